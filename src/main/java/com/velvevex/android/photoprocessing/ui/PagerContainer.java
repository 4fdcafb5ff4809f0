/*
 * A FrameLayout whose getViewPager casts its first child to ViewPager, so that child must be a
 * ViewPager; with no children getChildAt gives null.
 */
package com.velvevex.android.photoprocessing.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the landing screen's ViewPager, its first child.
 */
public class PagerContainer extends FrameLayout {

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPager getViewPager() {
        return (ViewPager) getChildAt(0);
    }
}
