/*
 * Lays out two children stacked at the origin, the actions view narrowed by the spacing widths and
 * the content at full width, and shows or hides the actions by sliding the content's translationX
 * between 0 and openOffset(). The public show calls and a released swipe all end in setState,
 * which records the state, animates through slideTo and tells the listener only when the state
 * actually flips. onInterceptTouchEvent and onTouchEvent share mDownX, mDownOffset and mDragging,
 * and onLayout reapplies the resting offset only when neither a drag nor an animation owns the
 * translation.
 */
package com.brarivan.actionscontentview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A sliding menu: the first child is the actions (menu) view, the second the content. Showing the
 * actions slides the content to the right until only the spacing width of it stays in view.
 * Swiping the content sideways opens and closes the menu when swiping is enabled.
 */
public class ActionsContentView extends ViewGroup {

    /**
     * With FULL, a closed menu may be opened by a swipe starting anywhere on the content; with
     * EDGE, only by one starting within mEdgeWidth of the left edge.
     */
    public static final int SWIPING_TYPE_FULL = 0;
    public static final int SWIPING_TYPE_EDGE = 1;

    /**
     * Length in milliseconds of every slide run by slideTo.
     */
    private static final int DURATION = 250;

    public interface OnActionsContentListener {
        void onContentStateChanged(ActionsContentView v, boolean isContentShown);
    }

    private OnActionsContentListener mListener;
    private boolean mActionsShown = false;
    private boolean mSwipingEnabled = true;
    private int mSwipingType = SWIPING_TYPE_FULL;
    /**
     * Extra width taken off the actions view in onMeasure only; it does not change how far the
     * content slides.
     */
    private int mActionsSpacing;
    /**
     * 50dp in pixels: the strip of content left visible when the actions are shown, so
     * openOffset() is the width minus this.
     */
    private final int mSpacing;
    private final int mEdgeWidth;
    private final int mTouchSlop;

    /**
     * Pointer position and content translation at ACTION_DOWN; a drag sets the translation to
     * mDownOffset plus the pointer's travel from mDownX.
     */
    private float mDownX, mDownY, mDownOffset;
    /**
     * True once a horizontal drag owns the gesture; it makes onInterceptTouchEvent take events
     * from the children and stops onLayout from resetting the translation.
     */
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mAnimator;

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mSpacing = (int) (50 * density);
        mEdgeWidth = (int) (50 * density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Children are addressed by index, so the view needs two children in this order before any
     * measure, layout or slide.
     */
    private View getActionsView() {
        return getChildAt(0);
    }

    private View getContentView() {
        return getChildAt(1);
    }

    /** How far the content moves when the actions are shown. */
    private int openOffset() {
        // Example: on a 1080 px wide view at density 3, mSpacing is 150, so the content slides 930
        // px and 150 px of it stay on screen.
        return getWidth() - mSpacing;
    }

    public void setActionsSpacingWidth(int width) {
        mActionsSpacing = width;
        requestLayout();
    }

    public void setSwipingType(int type) {
        mSwipingType = type;
    }

    public void setSwipingEnabled(boolean enabled) {
        mSwipingEnabled = enabled;
    }

    public void setOnActionsContentListener(OnActionsContentListener listener) {
        mListener = listener;
    }

    public boolean isActionsShown() {
        return mActionsShown;
    }

    public boolean isContentShown() {
        return !mActionsShown;
    }

    public void showActions() {
        setState(true);
    }

    public void showContent() {
        setState(false);
    }

    private void setState(boolean actionsShown) {
        // changed is read before the field is overwritten so the listener hears only real flips,
        // while the slide still runs every time to settle a half-dragged content.
        boolean changed = mActionsShown != actionsShown;
        mActionsShown = actionsShown;
        slideTo(actionsShown ? openOffset() : 0);
        if (changed && mListener != null) {
            // The listener gets whether the content is shown, the inverse of the new actions
            // state.
            mListener.onContentStateChanged(this, !actionsShown);
        }
    }

    private void slideTo(float offset) {
        if (mAnimator != null) {
            // Cancelling the running animation first keeps two animators from writing the
            // translation at once.
            mAnimator.cancel();
        }
        // Starting from the current translation lets a slide after a partial drag continue from
        // where the finger left the content.
        mAnimator = ValueAnimator.ofFloat(getContentView().getTranslationX(), offset);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                getContentView().setTranslationX((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // Example: width 1080, mSpacing 150 and mActionsSpacing 0 give a 930 px actions view; the
        // max keeps the size from going negative on narrow views.
        int actionsWidth = Math.max(0, width - mSpacing - mActionsSpacing);
        getActionsView().measure(MeasureSpec.makeMeasureSpec(actionsWidth, MeasureSpec.EXACTLY), exactHeight);
        getContentView().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View actions = getActionsView();
        actions.layout(0, 0, actions.getMeasuredWidth(), actions.getMeasuredHeight());
        View content = getContentView();
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        // A layout during a drag or an animation leaves the translation alone; otherwise a
        // relayout snaps the content to the resting position of the current state.
        if (!mDragging && (mAnimator == null || !mAnimator.isRunning())) {
            content.setTranslationX(mActionsShown ? openOffset() : 0);
        }
    }

    /** Where a swipe may start: the left edge (edge type) or anywhere on the content. */
    private boolean canStartSwipe(float x) {
        float contentLeft = getContentView().getTranslationX();
        // When the actions are shown, only touches on the visible strip of content, right of its
        // translated left edge, may start a swipe.
        if (mActionsShown) {
            return x >= contentLeft;
        }
        return mSwipingType != SWIPING_TYPE_EDGE || x <= mEdgeWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownOffset = getContentView().getTranslationX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // Intercepts only a mostly horizontal move past the touch slop whose down point
                // could start a swipe; vertical moves stay with the children.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && canStartSwipe(mDownX)) {
                    mDragging = true;
                }
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownOffset = getContentView().getTranslationX();
        }
        // The down point decides for the whole gesture; returning false on ACTION_DOWN means this
        // view receives no further events of it.
        if (!mSwipingEnabled || !canStartSwipe(mDownX)) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                mDragging = true;
                // Clamped to 0..openOffset(). Example: open at 930 with the finger down at x 1000
                // and moved to 700, the offset becomes 930 - 300 = 630.
                float offset = Math.max(0, Math.min(openOffset(), mDownOffset + ev.getX() - mDownX));
                getContentView().setTranslationX(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second. A fling faster than the system minimum decides by
                // its direction; otherwise the actions open only when the content was released
                // past half the open offset, e.g. beyond 465 of 930.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                // The tracker is recycled and cleared at the end of each gesture, so the next
                // gesture obtains a fresh one.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                float position = getContentView().getTranslationX();
                float minFling = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
                boolean open = Math.abs(velocity) > minFling ? velocity > 0 : position > openOffset() / 2f;
                mDragging = false;
                setState(open);
                return true;
        }
        return true;
    }
}
