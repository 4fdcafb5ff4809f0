/*
 * Exercises the Timer activity, whose number fields each open a dialog with a spinner wheel. pick
 * taps a field, drags its wheel up by a whole number of items with synthetic touches and presses
 * the dialog's OK; the tests then read the field texts and the result code and intent that Timer's
 * own OK or cancel button sets.
 */
package com.velvevex.android.photoprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.intecons.selfysocial.R;

import antistatic.spinnerwheel.AbstractWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimerTest {

    /** Opens a field's wheel, drags it up by the given number of items and presses OK. */
    static void pick(Timer timer, int fieldId, int itemsUp) {
        timer.findViewById(fieldId).performClick();
        // Idling shows the dialog before it is looked up as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        AbstractWheel wheel = (AbstractWheel) dialog.findViewById(R.id.numberPicker);
        // One item is taken as a third of the wheel's height, so a drag of n steps moves about n
        // items, and the extra pixel pushes just past the last boundary.
        float step = wheel.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // Down at y 140, then move and up 50 and 60 ms later at the same raised point.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 140, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 140 - step * itemsUp - 1, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 140 - step * itemsUp - 1, 0));
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okReturnsTheChosenValuesAndZeroForUnsetFields() {
        // Started with an explicit action and package, unlike the cancel test, which uses no
        // intent.
        Intent intent = new Intent("selfy.ACTION_TIMER");
        intent.setPackage("com.intecons.selfysocial");
        ActivityController<Timer> controller = Robolectric.buildActivity(Timer.class, intent).setup();
        Timer timer = controller.get();

        // Six items up must give After 07, and two up must give Every the value 3.
        pick(timer, R.id.et_after_on_timer, 6);
        pick(timer, R.id.et_take_on_timer, 9);
        pick(timer, R.id.et_every_on_timer, 2);

        assertEquals("07", ((TextView) timer.findViewById(R.id.et_after_on_timer)).getText().toString());
        // Take runs 1-5: dragging past its end stops at 5
        assertEquals("05", ((TextView) timer.findViewById(R.id.et_take_on_timer)).getText().toString());

        timer.findViewById(R.id.bt_ok_on_timer).performClick();
        // OK sets RESULT_OK with each field as an int extra.
        assertEquals(Activity.RESULT_OK, shadowOf(timer).getResultCode());
        Intent result = shadowOf(timer).getResultIntent();
        assertEquals(7, result.getIntExtra("iAfter", -1));
        assertEquals(5, result.getIntExtra("iTake", -1));
        assertEquals(3, result.getIntExtra("iEvery", -1));
        // Fors was never picked and comes back 0, not the -1 default, so unset fields are sent as
        // zero.
        assertEquals(0, result.getIntExtra("iFors", -1));
    }

    @Test
    public void cancelReturnsNoResult() {
        Timer timer = Robolectric.buildActivity(Timer.class).setup().get();
        // A field is set first, so the missing intent proves cancel drops chosen values.
        pick(timer, R.id.et_fors_on_timer, 1);
        timer.findViewById(R.id.bt_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(timer).getResultCode());
        // Cancel gives RESULT_CANCELED and no result intent at all.
        assertNull(shadowOf(timer).getResultIntent());
    }
}
