/*
 * Sends the user straight on when an api_key is already stored; otherwise hosts the landing
 * fragment and switches between the register, login and forgot-password screens. Every server call
 * goes through post, which sends a form to the server path plus an endpoint on a background
 * thread. Back on the main thread it either stores the returned session values and opens
 * MainActivity, sends a refused Facebook login to a prefilled register screen, or shows the
 * server's msg. Facebook login first opens a session, fetches the user into facebookUser and then
 * posts a login of type 1 with the Facebook id as password.
 */
package com.velvevex.android.photoprocessing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.intecons.selfysocial.R;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.velvevex.android.photoprocessing.fragment.LogSignHomeFragment;
import com.velvevex.android.photoprocessing.fragment.LoginFragment;
import com.velvevex.android.photoprocessing.fragment.RegisterUserFragment;
import com.velvevex.android.photoprocessing.helper.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;

/**
 * The app's start: a stored api_key goes straight to MainActivity; otherwise the landing screen,
 * with sign up, log in, forgot password and Facebook login.
 */
public class LoginActivity extends FragmentActivity {

	/**
	 * Created on the first post and reused for later ones.
	 */
	CustomProgressDialog progressDialog;
	/** The Facebook user being logged in, kept to fill the register screen if needed. */
	GraphUser facebookUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A stored key is what startSession saves, so the login screens are skipped and this
		// activity closes, keeping it out of the Back path.
		if (App.CheckPreferences("api_key", this)) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_login);
		// Only a fresh start adds the landing fragment; after recreation the fragment manager
		// restores the one shown.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.login_container, new LogSignHomeFragment()).commit();
		}
	}

	/**
	 * screen 1 opens the register screen, 2 the login screen, 3 asks for the email of a forgotten
	 * password. A register screen from Facebook is filled with the Facebook user's details.
	 */
	public void updateRegisterFragment(int screen, byte regType, boolean fromFacebook) {
		Fragment fragment = null;
		if (screen == 1) {
			RegisterUserFragment register = new RegisterUserFragment();
			// Without a stored Facebook user the register screen opens empty. The picture is the
			// Graph's large profile picture URL for that id, and regType is passed through
			// unchanged.
			if (fromFacebook && facebookUser != null) {
				register.setViews("https://graph.facebook.com/" + facebookUser.getId() + "/picture?type=large",
						(String) facebookUser.getProperty("email"), facebookUser.getId(), facebookUser.getName(),
						facebookUser.getBirthday(), (String) facebookUser.getProperty("gender"), regType);
			}
			fragment = register;
		} else if (screen == 2) {
			fragment = new LoginFragment();
		} else if (screen == 3) {
			// The forgot-password dialog replaces no fragment, so fragment stays null and nothing
			// goes on the back stack.
			forgotPassword();
		}
		if (fragment != null) {
			// Each screen goes on the back stack under its number, so Back returns to the previous
			// screen.
			getSupportFragmentManager().beginTransaction().replace(R.id.login_container, fragment)
					.addToBackStack(String.valueOf(screen)).commit();
		}
	}

	void forgotPassword() {
		final EditText input = new EditText(this);
		input.setHint("Email");
		input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		new AlertDialog.Builder(this).setTitle("Forgot password").setView(input)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String email = input.getText().toString().trim();
						// An empty address is refused here without sending a request.
						if (email.length() == 0) {
							Toast.makeText(LoginActivity.this, "Enter your email", Toast.LENGTH_SHORT).show();
						} else {
							post("forgotpassword", new FormEncodingBuilder().add("email", email).build(), false);
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public void login(String email, String password, String type) {
		// Type "1" marks a Facebook login, which lets post send a refused answer to registration
		// instead of showing its message.
		post("login", new FormEncodingBuilder().add("email", email).add("password", password).add("type", type)
				.build(), "1".equals(type));
	}

	public void registerUser(String email, String password, String userName, String birthday, String gender,
			String filePath, String deviceId, byte type) {
		MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM)
				.addFormDataPart("email", email).addFormDataPart("password", password)
				.addFormDataPart("user_name", userName).addFormDataPart("device_id", deviceId)
				.addFormDataPart("type", String.valueOf(type));
		if (birthday != null) {
			builder.addFormDataPart("birthday", birthday);
		}
		if (gender != null) {
			builder.addFormDataPart("gender", gender);
		}
		// A path holding an http or https URL is sent as file_url for the server to fetch;
		// anything else is read as a local file and uploaded as image/jpg.
		if (filePath.contains("http://") || filePath.contains("https://")) {
			builder.addFormDataPart("file_url", filePath);
		} else {
			File file = new File(filePath);
			builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
		}
		// Registration never counts as a Facebook login, so a refusal just shows msg.
		post("register", builder.build(), false);
	}

	/**
	 * Posts the form to the server. An answer with a session starts it; a refused Facebook login
	 * opens the register screen; otherwise the server's message is shown.
	 */
	void post(final String path, final RequestBody body, final boolean facebookLogin) {
		if (progressDialog == null) {
			progressDialog = new CustomProgressDialog(this);
		}
		progressDialog.showDialog();
		final String url = ((App) getApplication()).getServerPath() + path;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder().url(url)
							.post(body).build();
					// Any failure, network or otherwise, returns null, which onPostExecute reports
					// as an unreachable server.
					return new OkHttpClient().newCall(request).execute().body().string();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String response) {
				// The dialog is closed before any branch, failures included.
				progressDialog.cancelDialog();
				JSONObject result = null;
				try {
					if (response != null) {
						result = new JSONObject(response);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A body that is not JSON is treated like no answer at all.
				if (result == null) {
					Toast.makeText(LoginActivity.this, "Could not reach the server. Please try again.",
							Toast.LENGTH_SHORT).show();
				} else if (result.optBoolean("status") && result.has("api_key")) {
					// A session needs both status true and an api_key; status true without a key
					// falls through to the message.
					startSession(result);
				} else if (facebookLogin && !result.optBoolean("status")) {
					// A Facebook login the server refuses with status false opens registration
					// with type 2, prefilled from facebookUser.
					updateRegisterFragment(1, (byte) 2, true);
				} else {
					Toast.makeText(LoginActivity.this, result.optString("msg"), Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	void startSession(JSONObject result) {
		// optString stores missing fields as empty strings; the profile_picture field is saved
		// under user_image.
		App.SaveStringPreferences("api_key", result.optString("api_key"), this);
		App.SaveStringPreferences("user_id", result.optString("user_id"), this);
		App.SaveStringPreferences("user_name", result.optString("user_name"), this);
		App.SaveStringPreferences("user_image", result.optString("profile_picture"), this);
		App.SaveStringPreferences("share", result.optString("share"), this);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/** Opens a Facebook session, asks the Graph who the user is and logs in with that account. */
	public void onClickLoginFb() {
		// Asks for the profile, email and birthday, the details the register screen is filled
		// with.
		Session.openActiveSession(this, true, Arrays.asList("public_profile", "email", "user_birthday"),
				new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// The callback also fires for states short of open; those are ignored.
						if (!session.isOpened()) {
							return;
						}
						Request.newMeRequest(session, new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null) {
									facebookUser = user;
									Object email = user.getProperty("email");
									// A user who withholds the email logs in with an empty one;
									// the Facebook id serves as the password.
									login(email == null ? "" : email.toString(), user.getId(), "1");
								}
							}
						}).executeAsync();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook session opened here needs this result to finish opening.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.login_container);
		// Results also go to a register screen on display, since it may have started the request.
		if (fragment instanceof RegisterUserFragment) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
