package com.velvevex.android.photoprocessing.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * The header over a pager of scrolling pages. Each page keeps its own vertical offset (0 is fully
 * open, negative values slide the header up); the header shows the offset of the page in front.
 */
public class CoordinatedHeader extends LinearLayout {

    private float[] mCoordinates = new float[0];

    public CoordinatedHeader(Context context) {
        super(context);
    }

    public CoordinatedHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stores the offset of a page and moves the header to it at once. */
    public void storeCoordinate(int page, float y) {
        // The array grows to page + 1 and new slots are 0, fully open. Storing page 3 into an
        // empty array gives length 4.
        if (page >= mCoordinates.length) {
            mCoordinates = Arrays.copyOf(mCoordinates, page + 1);
        }
        mCoordinates[page] = y;
        // Cancelled so a running slide cannot carry the header away from this offset.
        animate().cancel();
        setTranslationY(y);
    }

    /** Slides the header to the offset stored for the page. */
    public void restoreCoordinate(int page, int duration) {
        // A page never stored shows the header fully open.
        float y = page < mCoordinates.length ? mCoordinates[page] : 0;
        animate().translationY(y).setDuration(duration).start();
    }

    public float[] getCoordinate() {
        // Copies in both directions, so stored offsets change only through this class.
        return mCoordinates.clone();
    }

    public void restoreCoordinate(float[] coordinates) {
        // This does not move the header. A null array throws NullPointerException.
        mCoordinates = coordinates.clone();
    }
}
