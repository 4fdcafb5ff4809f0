/*
 * Collects four whole numbers from the user, each chosen on a wheel dialog, and returns them to
 * the calling activity as a result. Tapping one of the four text views opens show(). The dialog's
 * OK button writes the chosen number into that view as two digits and into the matching int field.
 * The screen's OK button then packs the four fields into an Intent under the keys iAfter, iTake,
 * iEvery and iFors, sets RESULT_OK and finishes. Cancel finishes without setting a result, and a
 * value the user never picked is returned as 0, the int default.
 */
package com.velvevex.android.photoprocessing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.helper.SuperActivity;

public class Timer extends SuperActivity {

	/**
	 * Chosen values, from 1 to 20 except iTake, which runs from 1 to 5. Each stays 0 until it is
	 * picked.
	 */
	int iAfter, iTake, iEvery, iFors;
	TextView etAfter, etTake, etEvery, etFors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer);

		etAfter = (TextView) findViewById(R.id.et_after_on_timer);
		etTake = (TextView) findViewById(R.id.et_take_on_timer);
		etEvery = (TextView) findViewById(R.id.et_every_on_timer);
		etFors = (TextView) findViewById(R.id.et_fors_on_timer);

		((ImageButton) findViewById(R.id.bt_ok_on_timer))
				.setOnClickListener(onClickListener);
		((ImageButton) findViewById(R.id.bt_cancel))
				.setOnClickListener(onClickListener);

		configureTextview(etAfter);
		configureTextview(etTake);
		configureTextview(etEvery);
		configureTextview(etFors);

	}

	/**
	 * Makes a text view act as a button: bold sans-serif text, with taps routed to the shared
	 * listener, which opens the picker for that view.
	 */
	void configureTextview(TextView view) {
		view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		view.setOnClickListener(onClickListener);
		view.setClickable(true);
	}

	/**
	 * One listener serves the screen's two buttons and the four text views, and it dispatches on
	 * view id. Any other id does nothing.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.bt_ok_on_timer) {
				Intent intent = new Intent();
				intent.putExtra("iAfter", iAfter);
				intent.putExtra("iTake", iTake);
				intent.putExtra("iEvery", iEvery);
				intent.putExtra("iFors", iFors);
				// Without setResult the caller would receive RESULT_CANCELED, as it does on
				// cancel.
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else if (v.getId() == R.id.bt_cancel) {

				finish();
			} else if (v.getId() == R.id.et_after_on_timer) {

				show(etAfter);
			} else if (v.getId() == R.id.et_take_on_timer) {
				show(etTake);

			} else if (v.getId() == R.id.et_every_on_timer) {
				show(etEvery);
			} else if (v.getId() == R.id.et_fors_on_timer) {
				show(etFors);
			}
		}
	};

	@SuppressLint("InflateParams")
	public void show(final TextView wheelTarget) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout;
		NumericWheelAdapter numericWheelAdapter = null;

		// Inflated with no parent because the dialog becomes its parent through setView.
		layout = inflater.inflate(R.layout.number_picker, null);
		Button b1 = (Button) layout.findViewById(R.id.ok);

		final AbstractWheel aw = (AbstractWheel) layout.findViewById(R.id.numberPicker);
		// The wheel's range depends on the target. After, every and fors get 1 to 20 with blue
		// items, and take gets 1 to 5 with red items. Labels are zero-padded to two digits.
		if (wheelTarget.getId() == R.id.et_after_on_timer) {

			numericWheelAdapter = new NumericWheelAdapter(this, 1, 20, "%02d");
			numericWheelAdapter.setItemResource(R.layout.wheel_text_centered_blue);
			numericWheelAdapter.setItemTextResource(R.id.text);
		} else if (wheelTarget.getId() == R.id.et_every_on_timer) {
			numericWheelAdapter = new NumericWheelAdapter(this, 1, 20, "%02d");
			numericWheelAdapter.setItemResource(R.layout.wheel_text_centered_blue);
			numericWheelAdapter.setItemTextResource(R.id.text);

		}

		else if (wheelTarget.getId() == R.id.et_take_on_timer) {

			numericWheelAdapter = new NumericWheelAdapter(this, 1, 5, "%02d");
			numericWheelAdapter.setItemResource(R.layout.wheel_text_centered_red);
			numericWheelAdapter.setItemTextResource(R.id.text);
		} else if (wheelTarget.getId() == R.id.et_fors_on_timer) {
			numericWheelAdapter = new NumericWheelAdapter(this, 1, 20, "%02d");
			numericWheelAdapter.setItemResource(R.layout.wheel_text_centered_blue);
			numericWheelAdapter.setItemTextResource(R.id.text);

		}
		aw.setViewAdapter(numericWheelAdapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(Timer.this);
		builder.setView(layout);
		// show() both builds and displays the dialog, so the button listener below can close it.
		final AlertDialog alertDialog = builder.show();
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
				// The wheel index starts at 0 for the first label, 1, so adding 1 turns the index
				// into the shown value. For example, index 4 on the take wheel gives 5, shown as
				// 05.
				int i = aw.getCurrentItem() + 1;
				wheelTarget.setText(String.format("%02d", i));

				if (wheelTarget.getId() == R.id.et_after_on_timer) {
					iAfter = i;

				}

				else if (wheelTarget.getId() == R.id.et_take_on_timer) {

					iTake = i;

				} else if (wheelTarget.getId() == R.id.et_every_on_timer) {
					iEvery = i;

				} else if (wheelTarget.getId() == R.id.et_fors_on_timer) {

					iFors = i;

				}
			}
		});
	}
}
