/*
 * Lets a holder adjust to a scroll height and receive list scroll events tagged with a page
 * position.
 */
package com.velvevex.android.photoprocessing.helper;

import android.widget.AbsListView;

public interface ScrollTabHolder {

	void adjustScroll(int scrollHeight);

	void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount, int pagePosition);
}
