/*
 * Builds a view for every adapter item on the first layout after a data change, measures each at
 * most the view's width and places them left to right starting at -mOffset. Drags and flings
 * change mOffset through scrollTo, which clamps it to the range maxOffset allows and shifts the
 * existing children instead of laying them out again; a fling steps the Scroller once per
 * animation frame through mFling. The DataSetObserver and setAdapter set mDataChanged so the next
 * layout rebuilds the children.
 */
package com.velvevex.android.photoprocessing;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays its adapter's views out side by side in one row, which scrolls sideways by drag and fling.
 * A tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Pixels scrolled from the start; children are laid out shifted left by this much.
	 */
	private int mOffset = 0;
	private boolean mDataChanged = true;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any running fling so the finger takes over.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the last step of the move, positive when the finger moves left,
				// which scrolls toward later items.
				scrollTo(mOffset + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling, with negative velocityX, must
				// raise the offset; the range is 0..maxOffset().
				mScroller.fling(mOffset, 0, (int) -velocityX, 0, 0, maxOffset(), 0, 0);
				postOnAnimation(mFling);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Children are added one per adapter item in order, so the child index is the
				// adapter position.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	private final Runnable mFling = new Runnable() {
		@Override
		public void run() {
			// Reposts itself each frame until the Scroller reports the fling finished.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX());
				postOnAnimation(this);
			}
		}
	};

	private int maxOffset() {
		if (getChildCount() == 0) {
			return 0;
		}
		// The last child's right edge is already shifted by mOffset, so adding it back gives the
		// row's full width. Example: a 1500 px row in a 1080 px view gives 420; a row narrower
		// than the view gives 0.
		return Math.max(0, getChildAt(getChildCount() - 1).getRight() + mOffset - getWidth());
	}

	@Override
	public void scrollTo(int x, int y) {
		// Only x is used; y is ignored because the row scrolls one way.
		scrollTo(x);
	}

	private void scrollTo(int offset) {
		offset = Math.max(0, Math.min(maxOffset(), offset));
		// Example: going from 100 to 160 gives dx -60, moving every child 60 px left.
		int dx = mOffset - offset;
		mOffset = offset;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetLeftAndRight(dx);
		}
		invalidate();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/** Replaces the row with the views of the new adapter, scrolled back to its start. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		mScroller.forceFinished(true);
		// A new adapter always starts at the beginning with no fling running.
		mOffset = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mDataChanged) {
			// Children are rebuilt with no view recycling: getView always gets a null convertView.
			removeAllViewsInLayout();
			for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
			mDataChanged = false;
		}
		int height = bottom - top;
		int x = -mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Width is capped at the view's width so one item cannot outgrow it; height fills the
			// row.
			child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}
}
