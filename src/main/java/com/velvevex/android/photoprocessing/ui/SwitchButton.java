package com.velvevex.android.photoprocessing.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.intecons.selfysocial.R;

/**
 * An on/off switch: a track, sky blue when on and grey when off, with its knob at the matching
 * end. A tap toggles it.
 */
public class SwitchButton extends CompoundButton {

    /**
     * Kept so setChecked(checked, false) can put the listener back.
     */
    private OnCheckedChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /** With notify false the listener is not told of this change. */
    public void setChecked(boolean checked, boolean notify) {
        if (!notify) {
            // The listener is detached only for this call, so the change reaches no one.
            super.setOnCheckedChangeListener(null);
        }
        setChecked(checked);
        if (!notify) {
            super.setOnCheckedChangeListener(mListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Always 56x32 dp whatever the specs. At density 2 that is 112x64 px.
        setMeasuredDimension((int) (56 * density), (int) (32 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        mPaint.setColor(isChecked() ? getResources().getColor(R.color.sky_blue) : 0xFF9E9E9E);
        // A corner radius of half the height rounds the track's ends into semicircles.
        canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        // The knob's centre sits h / 2 from its end with a radius 3 px short of that, leaving a 3
        // px rim. At h 64 the radius is 29.
        canvas.drawCircle(isChecked() ? w - h / 2 : h / 2, h / 2, h / 2 - 3, mPaint);
    }
}
