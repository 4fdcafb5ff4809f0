/*
 * Lets the user caption a chosen or captured photo, stamp it with an icon, upload it to the app's
 * server as a multipart POST, and then pass the result on to Facebook, Twitter, the device gallery
 * and Instagram. onCreateView reads the file path from the arguments and wires up the checkboxes.
 * onViewCreated copies the photo into the app's DCIM folder, and every later step reads or
 * overwrites that copy, held in detinationFile. Tapping upload starts an AsyncTask; if the server
 * reply has a true status, it saves to the gallery and calls uploadToSocial, which posts to the
 * checked networks and returns home. Twitter and Facebook sign-ins start from checkbox taps and
 * finish in onActivityResult, and Twitter tokens are kept in a private preferences file.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Session;
import com.facebook.SessionState;
import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.App;
import com.velvevex.android.photoprocessing.MainActivity;
import com.velvevex.android.photoprocessing.PhotoProcessing;
import com.velvevex.android.photoprocessing.WebViewActivity;
import com.velvevex.android.photoprocessing.helper.GPSTracker;
import com.velvevex.android.photoprocessing.helper.SuperFragment;
import com.velvevex.android.photoprocessing.utils.BitmapUtils;
import com.velvevex.android.photoprocessing.utils.MediaUtils;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class UploadImageFragment extends SuperFragment {
	/**
	 * Keys in the private Twitter preferences file. saveTwitterInfo writes the token and secret
	 * together with the login flag, and uploadToSocial reads the tokens back.
	 */
	private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	private static final String PREF_KEY_TWITTER_LOGIN = "is_twitter_loggedin";
	private static final String PREF_USER_NAME = "twitter_user_name";

	private static final String PREF_NAME = "selfy_twitter_pref";
	/**
	 * onActivityResult matches this code to send the sign-in web view's result on to the token
	 * exchange.
	 */
	public static final int TWITTER_WEBVIEW_REQUEST_CODE = 100;

	/**
	 * Taken from the "file_path" argument. onViewCreated builds a File from it, so it must be set
	 * before the view is created.
	 */
	private String sFilePath = null;
	private ProgressDialog mProgressDialog = null;
	private ImageView imageViewPhoto;
	private EditText etDescription;
	private Button btDone;
	private CheckBox twitterCheck;
	private CheckBox fbCheck;
	private CheckBox cameraRollCheck;
	private CheckBox instaCheck;
	/**
	 * Static, so all instances share it; each onCreate assigns it again.
	 */
	private static SharedPreferences mSharedPreferences;
	/**
	 * These four are filled from string resources by initTwitterConfigs. oAuthVerifier is the
	 * extra key under which the web view returns the verifier.
	 */
	private String consumerKey = null;
	private String consumerSecret = null;
	private String callbackUrl = null;
	private String oAuthVerifier = null;

	/**
	 * Static, so the client and request token made in loginToTwitter are still there when
	 * onActivityResult exchanges the token for an access token.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;

	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * Copy of the photo in the DCIM folder. It stays null if the source file does not exist, and
	 * then both previews are skipped.
	 */
	File detinationFile;
	boolean isCamera = false;

	/**
	 * Publish permissions that isSubsetOf must find in the session's granted list. If any is
	 * missing, a Facebook login or a publish re-authorisation is started.
	 */
	private final List<String> PERMISSIONS = Arrays.asList("publish_actions",
			"publish_stream");
	/**
	 * onActivityResult matches this code and goes back to the home screen.
	 */
	public final int INSTAGRAM_REQUEST_CODE = 201;

	/**
	 * Hashtag texts that are inserted into the description and searched for in it; product_1 and
	 * product_2 are their checkboxes.
	 */
	private final String product1 = "SelfyStick";
	private final String product2 = "SelfyLens";

	CheckBox product_1, product_2;

	/**
	 * Both product checkboxes share this listener, which adds or removes the matching hashtag
	 * through setproduct.
	 */
	CompoundButton.OnCheckedChangeListener list = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			setproduct(buttonView.getId(), isChecked);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getString needs an attached fragment, which holds by the time onCreate runs.
		initTwitterConfigs();

		// Lifts all thread checks, so the Twitter requests in loginToTwitter, saveTwitterInfo and
		// onActivityResult can make network calls on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		mSharedPreferences = getActivity().getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.activity_upload_image,
				container, false);
		// Assumes arguments were supplied. Each key is removed once it is read, so a later
		// onCreateView on the same instance keeps the values already held in the fields.
		Bundle bundle = getArguments();
		if (bundle.containsKey("file_path")) {
			sFilePath = bundle.getString("file_path");
			bundle.remove("file_path");
		}
		if (bundle.containsKey("camera")) {
			isCamera = bundle.getBoolean("camera");
			bundle.remove("camera");
		}
		imageViewPhoto = (ImageView) rootView
				.findViewById(R.id.iv_user_on_upload);
		etDescription = (EditText) rootView
				.findViewById(R.id.et_description_on_upload);
		// The description starts with the first product's hashtag plus a space, which matches
		// product_1 being checked below.
		etDescription.setText("#" + product1.trim() + " ");
		btDone = (Button) rootView.findViewById(R.id.bt_upload);
		btDone.setOnClickListener(onClickListener);
		fbCheck = (CheckBox) rootView.findViewById(R.id.fb);
		fbCheck.setOnClickListener(onClickListener);

		twitterCheck = (CheckBox) rootView.findViewById(R.id.twitter);
		twitterCheck.setOnClickListener(onClickListener);

		instaCheck = (CheckBox) rootView.findViewById(R.id.instagram);
		instaCheck.setOnClickListener(onClickListener);

		cameraRollCheck = (CheckBox) rootView.findViewById(R.id.camera_roll);
		cameraRollCheck.setOnClickListener(onClickListener);

		// Closes a dialog left open from an earlier upload when the view is rebuilt.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		product_1 = (CheckBox) rootView.findViewById(R.id.product_1);
		product_1.setChecked(true);
		product_2 = (CheckBox) rootView.findViewById(R.id.product_2);
		product_1.setOnCheckedChangeListener(list);
		product_2.setOnCheckedChangeListener(list);

		// Keeps the product boxes in step with typed text. Typing a product's bare name without
		// "#" ticks its box, and the listener then appends "#name ", which fires this watcher once
		// more with no further change.
		etDescription.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s !=null)
				setproductText(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Copies the source into the app's DCIM folder unless it already lives there.
		try {

			File source = new File(sFilePath);

			if (source.exists()) {

				File createDir = new File(getPhotoDirectory());
				if (!createDir.exists()) {
					// mkdir creates only the last directory level, so it relies on the public DCIM
					// folder already existing.
					createDir.mkdir();
				}

				detinationFile = new File(createDir, source.getName());

				// When source and destination are the same path, the copy is skipped. Opening one
				// file for both reading and truncating writing would otherwise empty it.
				if (!detinationFile.getAbsolutePath().equals(
						source.getAbsolutePath())) {
					FileChannel src = new FileInputStream(source).getChannel();
					FileChannel dst = new FileOutputStream(detinationFile)
							.getChannel();
					// Copies src.size() bytes starting at position 0 of the destination.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}

			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Preview is a signup_usericon-sized square, centre-cropped.
		if (detinationFile != null) {
			Picasso.with(getActivity())

					.load(detinationFile)
					.centerCrop()
					.resizeDimen(R.dimen.signup_usericon,
							R.dimen.signup_usericon).into(imageViewPhoto);
		}

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Reloads the preview when the fragment is shown again. centerInside fits the whole photo
		// inside the square instead of cropping it.
		if (!hidden) {

			if (detinationFile != null) {
				Picasso.with(getActivity()).load(detinationFile).centerInside()
						.resizeDimen(R.dimen.signup_usericon,
								R.dimen.signup_usericon).into(imageViewPhoto);
			}

		}
	}

	/**
	 * Adds or removes "#p" for the checkbox that changed. For example, unchecking product A on "#A
	 * hello" gives " hello", which is trimmed to "hello " with one trailing space. Checking B on
	 * "hello" gives "hello #B ". replace removes every occurrence, and each setText fires the text
	 * watcher.
	 */
	void setproduct(int id, boolean is) {

		String text = etDescription.getText().toString().trim();
		String p = "";
		if (id == R.id.product_1) {
			p = product1;
		} else if (id == R.id.product_2) {
			p = product2;
		}
		if (is) {
			if (!text.contains("#" + p)) {
				if (text.trim().length() != 0)
					text = text + " ";
				text = text + "#" + p + " ";
				etDescription.setText(text);
			}
		} else {
			if (text.contains("#" + p)) {
				text = text.replace("#" + p, "");
				if (text.trim().length() != 0)
					text = text.trim() + " ";
				etDescription.setText(text);
			}
		}
	}

	/**
	 * Matches the bare product names, case-sensitively. setChecked fires the listener only when
	 * the state actually changes.
	 */
	void setproductText(String text) {
		if(text.contains(product1)){
			product_1.setChecked(true);
		}else{
			product_1.setChecked(false);
		}
		if(text.contains(product2)){
			product_2.setChecked(true);
		}else{
			product_2.setChecked(false);
		}
	}
	/**
	 * Returns true only when the Instagram package is found and enabled. Each failing case shows a
	 * toast, and a missing package is caught and treated as not installed.
	 */
	private boolean appInstalledOrNot() {
		boolean app_installed = false;
		try {
			ApplicationInfo info = getActivity().getPackageManager()
					.getApplicationInfo("com.instagram.android", 0);
			if (info != null && !info.enabled) {
				Toast.makeText(getActivity(),
						"Please enable your instagram app to share",
						Toast.LENGTH_SHORT).show();
			} else
				app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (!app_installed) {
			Toast.makeText(getActivity(),
					"Please install instagram app to share", Toast.LENGTH_SHORT)
					.show();
		}

		return app_installed;
	}

	/**
	 * The return value reflects only the app check. If the photo file is missing, it is only
	 * logged and true is still returned.
	 */
	boolean shareToInstagram() {

		if (appInstalledOrNot()) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			if (detinationFile != null && detinationFile.exists()) {

				Uri uri = Uri.fromFile(detinationFile);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						getDescriptionOfImage());
				// setPackage limits the share to Instagram's activities. The chooser still wraps
				// the intent.
				shareIntent.setPackage("com.instagram.android");
				startActivity(Intent.createChooser(shareIntent,
						"Share to Instagram"));

			} else {
				Log.e("shareToInstagram", "file does not exist");
			}

			return true;
		}
		return false;
	}

	/**
	 * Trimmed caption used for the server upload and for the Facebook, Twitter and Instagram
	 * shares.
	 */
	String getDescriptionOfImage() {
		String sShareText = etDescription.getText().toString().trim();
		return sShareText;
	}

	void upload(GPSTracker gps) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// The button stays disabled until onPostExecute turns it back on, which blocks a second
		// upload while one is running.
		btDone.setEnabled(false);

		// The stored api_key is sent as-is in the Authorization header.
		final String api_key = App.LoadStringPreferences("api_key",
				getActivity());
		final String url = ((App) getActivity().getApplication())
				.getServerPath() + "upload_photo";
		// The caption is read here on the UI thread, before the background work, because views
		// should only be touched from the main thread.
		final String sShareText = getDescriptionOfImage();

		AsyncTask<Void, Void, String> upload = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mProgressDialog = ProgressDialog.show(getActivity(), "",
						"Uploading...");
			}

			@Override
			protected String doInBackground(Void... arg0) {

				// The bitmap is decoded through BitmapUtils, sized against the screen's width and
				// height in pixels.
				Bitmap bitmap = BitmapUtils.getSampledBitmap(
						detinationFile.getAbsolutePath(),
						displayMetrics.widthPixels,
						displayMetrics.heightPixels);
				if (bitmap != null) {
					// A Canvas can draw only onto a mutable bitmap.
					if (!bitmap.isMutable()) {
						bitmap = PhotoProcessing.makeBitmapMutable(bitmap);
					}
				}

				/**
				 * if Position of the photo is rotated then rotate to make
				 * appropriate for upload
				 */
				try {
					// Rotates the bitmap by its EXIF angle. If reading or rotating fails, the
					// error is only printed and the bitmap is left unrotated.
					int angle = MediaUtils.getExifOrientation(detinationFile
							.getAbsolutePath());
					bitmap = PhotoProcessing.rotate(bitmap, angle);
				} catch (Exception e) {
					e.printStackTrace();
				}
				FileOutputStream fos = null;

				Bitmap icon = null;
				try {
					// Overwrites the DCIM copy itself, so the gallery save and the Twitter post
					// after the upload use the stamped JPEG.
					fos = new FileOutputStream(new File(detinationFile
							.getAbsolutePath()));

					Canvas canvas = new Canvas(bitmap);

					icon = BitmapFactory.decodeResource(getResources(),
							R.drawable.photo_icon);
					// Converts 65dp to pixels and places the icon's top-left corner that far from
					// the bottom-right corner. At density 2.0 that is 130 px, so on a 1080x1920
					// bitmap the icon goes at (950, 1790). The icon itself is not scaled, so any
					// part past the edge is clipped.
					int iconwidth = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 65, getResources()
									.getDisplayMetrics());

					canvas.drawBitmap(icon, bitmap.getWidth() - iconwidth,
							bitmap.getHeight() - iconwidth, null);

					// JPEG at quality 100.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

				} catch (FileNotFoundException e) {
					Log.w("", e);

				} finally {
					// The stream is flushed and closed before both bitmaps are recycled, since
					// compress has already written the pixels.
					if (fos != null) {
						try {
							fos.flush();
							fos.close();
							if (icon != null)
								icon.recycle();
							if (bitmap != null)
								bitmap.recycle();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				File file = new File(detinationFile.getAbsolutePath());
				MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");

				// The single "file" part carries the JPEG under its own file name.
				// RequestBody.create(MediaType, File) reads the file when the request is written.
				MultipartBuilder mb = new MultipartBuilder()
						.type(MultipartBuilder.FORM).addPart(
								Headers.of("Content-Disposition",
										"form-data; name=\"file\"; filename=\""
												+ file.getName() + "\""),
								RequestBody.create(MEDIA_TYPE, file));

				// Coordinates are added only when GPSTracker says a location is available.
				if (gps.canGetLocation()) {
					mb.addFormDataPart("latitude",
							String.valueOf(gps.getLatitude()));
					mb.addFormDataPart("longitude",
							String.valueOf(gps.getLongitude()));
				}

				mb.addFormDataPart("description", sShareText);

				RequestBody postBody = mb.build();

				Request request = new Request.Builder()
						.header("Authorization", api_key).url(url)
						.post(postBody).build();

				OkHttpClient client = new OkHttpClient();
				String result = null;
				try {
					// A blocking call, which is fine because it already runs off the main thread.
					// Any exception leaves result null.
					Response response = client.newCall(request).execute();
					result = response.body().string();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(final String response) {

				Log.i("result", "" + response);
				// onPostExecute already runs on the UI thread, where runOnUiThread runs the
				// Runnable right away.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}

						btDone.setEnabled(true);

						if (response != null) {
							JSONObject jObj = null;
							try {
								jObj = new JSONObject(response);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Success requires a JSON body whose "status" is true. optBoolean
							// returns false when the key is absent, so that goes to the error
							// toast.
							if (jObj != null && jObj.optBoolean("status")) {

								if (cameraRollCheck.isChecked()) {
									try {

										// detinationFile already sits in getPhotoDirectory, so the
										// paths usually match and only the media scan runs. The
										// scan registers the JPEG so the gallery lists it.
										if (detinationFile.exists()) {

											File createDir = new File(
													getPhotoDirectory());
											if (!createDir.exists()) {
												createDir.mkdir();
											}

											File detination = new File(
													createDir, detinationFile
															.getName());

											if (!detination.getAbsolutePath()
													.equals(detinationFile
															.getAbsolutePath())) {
												FileChannel src = new FileInputStream(
														detinationFile)
														.getChannel();
												FileChannel dst = new FileOutputStream(
														detination)
														.getChannel();
												dst.transferFrom(src, 0,
														src.size());
												src.close();
												dst.close();
											}

											MediaScannerConnection
													.scanFile(
															getActivity()
																	.getApplicationContext(),
															new String[] { detination
																	.getAbsolutePath() },
															new String[] { "image/jpeg" },
															null);

										}

									} catch (FileNotFoundException e) {
										e.printStackTrace();
									} catch (IOException e) {

										e.printStackTrace();
									}
								}

								// image_url is a path that uploadToSocial appends to the server
								// path.
								uploadToSocial(jObj.optString("image_url"));

							} else {
								Toast.makeText(getActivity(),
										"Error occurred. Please try again..",
										Toast.LENGTH_SHORT).show();
								if (mProgressDialog != null && mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
							}

						} else {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}

					}

				});

			}
		};

		upload.execute();

	}

	private void initTwitterConfigs() {
		consumerKey = getString(R.string.twitter_consumer_key);
		consumerSecret = getString(R.string.twitter_consumer_secret);
		callbackUrl = getString(R.string.twitter_callback);
		oAuthVerifier = getString(R.string.twitter_oauth_verifier);
	}

	private void loginToTwitter() {
		boolean isTwitterLoggedIn = mSharedPreferences.getBoolean(
				PREF_KEY_TWITTER_LOGIN, false);

		if (!isTwitterLoggedIn) {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			if (consumerKey != null)
				builder.setOAuthConsumerKey(consumerKey);
			if (consumerSecret != null)
				builder.setOAuthConsumerSecret(consumerSecret);
			Configuration configuration = builder.build();
			TwitterFactory factory = new TwitterFactory(configuration);
			if (factory != null)
				twitter = factory.getInstance();
			try {

				if (twitter != null && callbackUrl != null)
					requestToken = twitter.getOAuthRequestToken(callbackUrl);
				if (requestToken != null) {

					Intent intent = new Intent(getActivity(),
							WebViewActivity.class);
					intent.putExtra(WebViewActivity.EXTRA_URL,
							requestToken.getAuthenticationURL());
					startActivityForResult(intent, TWITTER_WEBVIEW_REQUEST_CODE);
				}
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		} else {

			twitterCheck.setChecked(true);
		}
	}

	private void saveTwitterInfo(AccessToken accessToken) {

		long userID = accessToken.getUserId();

		User user = null;
		try {
			if (twitter != null)
				user = twitter.showUser(userID);
			String username = null;
			if (user != null)
				username = user.getName();
			SharedPreferences.Editor e = mSharedPreferences.edit();

			e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());

			e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());

			e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
			e.putString(PREF_USER_NAME, username);

			e.commit();

			Log.d("userID", "userID " + userID);
		} catch (TwitterException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Posts only when Twitter or Facebook is checked and the server returned a URL. A server path
	 * P and an image_url u give the address P+u.
	 */
	void uploadToSocial(String url) {
		if ((twitterCheck.isChecked() || fbCheck.isChecked()) && url != null) {
			url = ((App) getActivity().getApplication()).getServerPath()
					+ url;

			if (fbCheck.isChecked()) {
				String sShareText = getDescriptionOfImage();
				uploadToFB(url, sShareText);
			}

			if (twitterCheck.isChecked()) {
				String sShareText = getDescriptionOfImage();
				// Argument order must match the indexes 0 to 5 read in doInBackground. Tokens
				// default to empty strings when none were saved.
				new updateTwitterStatus().execute(
						sShareText,
						consumerKey,
						consumerSecret,
						mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN,
								""),
						mSharedPreferences.getString(
								PREF_KEY_OAUTH_SECRET, ""),
						detinationFile.getAbsolutePath());
			}

			// Returns home straight after starting the asynchronous posts, without waiting for
			// them to finish.
			launchHome();
		} else
			launchHome();

	}

	/**
	 * Casts the host to MainActivity and opens side-menu entry 2.
	 */
	void launchHome() {
		((MainActivity) getActivity())
				.perFormSidemenuclick(2);
	}

	/**
	 * Returns true for an empty subset. Otherwise it needs every element to be found by
	 * superset.contains.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates and registers a session if none is active. An unopened, unclosed session is opened
	 * for read permissions; any other session is reopened with login UI allowed. The Facebook box
	 * stays disabled until onActivityResult, and SessionStatusCallback then asks for publish
	 * permissions.
	 */
	public void onClickLoginFb() {
		Session session = Session.getActiveSession();

		if (session == null) {
			Log.i("onClickLoginFb", "session is null");
			session = new Session(getActivity());
			Session.setActiveSession(session);
		}
		if (session != null) {

			Log.i("onClickLoginFb", "isOpened " + session.isOpened()
					+ " isClosed " + session.isClosed());
			List<String> permissions = session.getPermissions();

			if (!session.isOpened() && !session.isClosed()) {

				if (!isSubsetOf(PERMISSIONS, permissions)) {
					fbCheck.setEnabled(false);
					session.openForRead(new Session.OpenRequest(this)
							.setPermissions(
									Arrays.asList("public_profile", "email",
											"user_birthday", "user_photos"))
							.setCallback(statusCallback));

				}
			} else {

				if (!isSubsetOf(PERMISSIONS, permissions)) {
					fbCheck.setEnabled(false);
					Session.openActiveSession(getActivity(), true,
							statusCallback);
				}

			}
		}
	}

	/**
	 * Sends the photo to /me/photos by its server URL plus the caption, not as file bytes. The
	 * callback is empty, so the result is ignored.
	 */
	public void uploadToFB(String url, String sShareText) {

		Bundle params = new Bundle();
		params.putString("url", url);

		if (sShareText != null)
			params.putString("message", sShareText);

		com.facebook.Request request = new com.facebook.Request(Session.getActiveSession(), "/me/photos",
				params, HttpMethod.POST, new com.facebook.Request.Callback() {
					@Override
					public void onCompleted(com.facebook.Response response) {
					}
				});
		request.executeAsync();
	}

	/**
	 * Once a session is open and lacks any of PERMISSIONS, it asks for publish permissions using
	 * request code 100.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {

			if (session != null) {
				// Falls back to the active session when the one passed in is not open.
				if (!session.isOpened()) {
					session = Session.getActiveSession();
				}

				List<String> permissions = session.getPermissions();
				if (session.isOpened()) {
					Log.i("session", "session is Opened");
					if (!isSubsetOf(PERMISSIONS, permissions)) {

						Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(
								getActivity(), PERMISSIONS);
						reauthRequest.setRequestCode(100);
						session.requestNewPublishPermissions(reauthRequest);
						Log.i("session", "contains permissions");
					} else {
						Log.i("session", "has no permissions");
					}

				}
			} else {
				Log.i("session", "session is null");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook result is passed to the session only on RESULT_OK. The checkbox is
		// re-enabled in every case.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			Log.i("facebook result ", "facebook onActivityResult");
			if (resultCode == Activity.RESULT_OK) {
				Session.getActiveSession().onActivityResult(getActivity(),
						requestCode, resultCode, data);
			}
			fbCheck.setEnabled(true);
		} else if (requestCode == TWITTER_WEBVIEW_REQUEST_CODE) {
			Log.i("twitter result ", "twitter onActivityResult");
			if (resultCode == Activity.RESULT_OK) {
				Log.i("twitter result ", "twitter onActivityResult ok");
				String verifier = null;
				if (oAuthVerifier != null) {

					// Reads the verifier under the resource-defined key, then exchanges it
					// together with the static requestToken from loginToTwitter. Any exception in
					// the exchange is swallowed.
					verifier = data.getExtras().getString(oAuthVerifier);

				}
				AccessToken accessToken = null;
				try {
					if (twitter != null && verifier != null)
						accessToken = twitter.getOAuthAccessToken(requestToken,
								verifier);
					if (accessToken != null)
						saveTwitterInfo(accessToken);
					else {
						Log.e("accessToken", "accessToken is null");
					}
				} catch (Exception e) {

				}

			}
			// Re-enables the Twitter box whatever the result was.
			if (twitterCheck != null)
				twitterCheck.setEnabled(true);
		} else if (requestCode == INSTAGRAM_REQUEST_CODE) {
			launchHome();
		}
	}

	/**
	 * Shared click handler for all the controls. Upload first checks connectivity and shows the
	 * settings alert when offline. The Facebook and Twitter taps start a login only when the box
	 * becomes checked and, for Twitter, no login is stored.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.bt_back) {
				getActivity().onBackPressed();
			} else if (v.getId() == R.id.bt_upload) {
				GPSTracker gps = new GPSTracker(getActivity());
				if (gps.isConnectingToInternet(getActivity()))
					upload(gps);
				else
					gps.showInternetSettingsAlert();
			} else if (v.getId() == R.id.fb) {
				if (fbCheck.isChecked())
					onClickLoginFb();
			} else if (v.getId() == R.id.twitter) {
				if (twitterCheck.isChecked()) {

					boolean isTwitterLoggedIn = mSharedPreferences.getBoolean(
							PREF_KEY_TWITTER_LOGIN, false);
					if (!isTwitterLoggedIn) {
						loginToTwitter();
					}

				}
			} else if (v.getId() == R.id.instagram) {
				if (instaCheck.isChecked())
					shareToInstagram();
			}

		}
	};

	/**
	 * Posts the caption and photo to Twitter in the background, building a client from the
	 * consumer pair and the stored access token.
	 */
	class updateTwitterStatus extends AsyncTask<String, String, Void> {

		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected Void doInBackground(String... args) {
			String status = args[0];
			try {

				// A null caption is posted as an empty status.
				if (status == null)
					status = "";
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(args[1]);
				builder.setOAuthConsumerSecret(args[2]);

				String access_token = args[3];
				String access_token_secret = args[4];

				AccessToken accessToken = new AccessToken(access_token,
						access_token_secret);
				Twitter twitter = new TwitterFactory(builder.build())
						.getInstance(accessToken);

				StatusUpdate statusUpdate = new StatusUpdate(status);
				try {
					File file = new File(args[5]);
					InputStream is = new FileInputStream(file);
					// If the file is missing, the exception is printed and the status is posted as
					// text only.
					statusUpdate.setMedia(file.getName(), is);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				twitter4j.Status response = twitter.updateStatus(statusUpdate);
				Log.d("Status", response.getText());

			} catch (TwitterException e) {
				Log.d("Failed to post!", e.getMessage());

			}

			return null;
		}
	}

	/**
	 * Returns the public DCIM folder, then "/", the trimmed app name and a trailing "/". Both
	 * onViewCreated and the gallery save build their paths from it.
	 */
	protected String getPhotoDirectory() {
		return Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				+ "/"
				+ getResources().getString(
						R.string.app_name).trim() + "/";
	}
}
