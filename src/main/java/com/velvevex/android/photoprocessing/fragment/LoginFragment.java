/*
 * Collects an email and password and forwards them to LoginActivity.login with a fixed "0" third
 * argument once both fields are non-empty; otherwise it shows a short toast. The Facebook button
 * and the forgot-password text also delegate to the activity, and one shared listener picks the
 * action by view id.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.LoginActivity;
import com.velvevex.android.photoprocessing.helper.SuperFragment;

public class LoginFragment extends SuperFragment {
	EditText etEmail = null;
	EditText etPassword = null;

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Any exception thrown while handling a click, such as the activity not being a
			// LoginActivity, is printed and the click is otherwise ignored.
			try {
				if (v.getId() == R.id.bt_login) {
					if (etEmail.getText().toString().length() != 0 && etPassword.getText().toString().length() != 0)
						((LoginActivity) getActivity()).login(etEmail.getText().toString(), etPassword.getText()
								.toString(), "0");
					else
						Toast.makeText(getActivity(), "Enter your email and password", Toast.LENGTH_SHORT).show();
				} else if (v.getId() == R.id.bt_login_fb)
					((LoginActivity) getActivity()).onClickLoginFb();
				else if (v.getId() == R.id.tv_forgot_pass)
					((LoginActivity) getActivity()).updateRegisterFragment(3, (byte) 1, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.login_screen, container, false);
		((Button) rootView.findViewById(R.id.bt_login)).setOnClickListener(onClickListener);
		((Button) rootView.findViewById(R.id.bt_login_fb)).setOnClickListener(onClickListener);
		((TextView) rootView.findViewById(R.id.tv_forgot_pass)).setOnClickListener(onClickListener);
		// These references are refreshed on each onCreateView because the retained instance
		// outlives its views; the listener reads them only at click time.
		etEmail = (EditText) rootView.findViewById(R.id.et_login_email);
		etPassword = (EditText) rootView.findViewById(R.id.et_login_password);
		return rootView;
	}

}
