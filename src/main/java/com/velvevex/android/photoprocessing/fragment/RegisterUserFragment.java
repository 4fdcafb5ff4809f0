/*
 * Collects a profile image, user name, email and password, and passes them to the hosting
 * LoginActivity for registration. onCreateView binds the widgets, and a delayed setView fills them
 * from values that setViews may have stored. The image comes from a camera shot, a gallery pick or
 * a picker activity, and onActivityResult turns the result into a local path in sFilePath. On the
 * register click, if there is no local file, a remote picture URL is downloaded and cached to
 * become that path. The form is then checked and handed on.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.LoginActivity;
import com.velvevex.android.photoprocessing.helper.CircleTransform;
import com.velvevex.android.photoprocessing.helper.SuperFragment;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class RegisterUserFragment extends SuperFragment {

	ImageView imageViewPhoto = null;
	Button btUploadPic = null;
	String username;
	String email;
	String password;
	/**
	 * Remote image URL from setViews; choosing camera or gallery sets it to null, so it is not
	 * fetched at register time.
	 */
	String picture;
	EditText etUserName, etPassword1,etEmail;

	Context context = null;
	/**
	 * Registration type, passed through to registerUser; the value 2 also locks the user name
	 * field in setView.
	 */
	byte bRegType = 0;

	/**
	 * Local path of the chosen profile image; registration needs it to be non-null.
	 */
	String sFilePath = null;

	public static final int DATE_DIALOG_ID = 995;

	/**
	 * Runs setView 900 ms later on the UI thread, after onCreateView has bound the widgets it
	 * writes to; if the fragment is detached by then, getActivity is null and the call is dropped.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Handler handler = new Handler();
		final long delayMillis = 900;
		handler.postDelayed(new Runnable() {
			public void run() {
				if (getActivity() == null) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setView();
					}
				});
			}
		}, delayMillis);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		// The application context is kept for the Toasts in the click handler, since it does not
		// depend on the activity staying alive.
		context = getActivity().getApplicationContext();

		View rootView = inflater.inflate(R.layout.register_user_detail_screen,
				container, false);

		imageViewPhoto = (ImageView) rootView.findViewById(R.id.iv_reg_image);
		etEmail = (EditText) rootView.findViewById(R.id.et_login_email);
		etUserName = (EditText) rootView.findViewById(R.id.et_login_username);
		etPassword1 = (EditText) rootView.findViewById(R.id.et_login_password);
		imageViewPhoto.setOnClickListener(clickListener);
		
		((Button) rootView.findViewById(R.id.bt_register))
		.setOnClickListener(clickListener);
		
		((Button) rootView.findViewById(R.id.bt_register_fb))
		.setOnClickListener(clickListener);

		
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps sFilePath, picture and the other fields across configuration
		// changes, while onCreateView binds fresh views each time.
		setRetainInstance(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Dispatches by view id: the image opens the source chooser, the fb button delegates to the
	 * activity, and the register button validates and submits.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.iv_reg_image) {
				selectImage();
			} else if (v.getId() == R.id.bt_register_fb) {
				((LoginActivity) getActivity()).onClickLoginFb();
			} else if (v.getId() == R.id.bt_register) {

			
				try {
					// Only fetches when no local file was picked but a remote picture URL was
					// supplied through setViews; Picasso's get() runs on its own thread, which the
					// click handler waits for.
					if (sFilePath == null && picture != null
							&& picture.length() != 0) {
						Log.i("bitmap", "bitmap is null going to fetch");
						Bitmap bitmap=null;
						try {
							FutureTask<Bitmap> fetch = new FutureTask<Bitmap>(new Callable<Bitmap>() {
								public Bitmap call() throws Exception {
									return Picasso.with(getActivity()).load(picture)
									
									.get();
								}
							});
							new Thread(fetch).start();
							// get() blocks the click handler until the download ends; any failure
							// is printed and leaves bitmap null, so the toast asking for an image
							// follows.
							bitmap = fetch.get();
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (bitmap != null) {
							// Saved at its original size into the cache; because sFilePath is then
							// set, a later click does not download again.
							sFilePath = saveBitmap(bitmap, false);
						} else
							Log.i("bitmap", "bitmap is null");

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Checks run in order, image, user name, password, and only the first failure
				// shows a toast; email is not checked here.
				if (sFilePath == null) {
					Toast.makeText(context,
							"Select your profile image",
							Toast.LENGTH_SHORT).show();
				} else if (etUserName.getText().toString().trim().length() == 0) {
					Toast.makeText(context,
							"Enter your user name",
							Toast.LENGTH_SHORT).show();
				} else if (etPassword1.getText().toString().trim().length() == 0) {
					Toast.makeText(context,
							"Enter your password",
							Toast.LENGTH_SHORT).show();
				} 
				else {
					((LoginActivity) getActivity()).registerUser(
							etEmail.getText()
									.toString().trim(),
							etPassword1.getText().toString().trim(),
							etUserName.getText().toString()
									.trim(), null, null, sFilePath,
							"12345", bRegType);
				}
			}
		}
	};

	/**
	 * Fills a spinner from a string-array resource id, with a custom dropdown row layout.
	 */
	void setSpinnerAdapter(Spinner sp, int arrayList) {
		ArrayAdapter<CharSequence> adapter;
		adapter = ArrayAdapter.createFromResource(getActivity(), arrayList,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		sp.setAdapter(adapter);
	}

	/**
	 * Dialog indexes 0 to 3 map to camera, gallery, picker activity and cancel. Requests go
	 * through the activity's startActivityForResult, so results reach the activity first.
	 */
	private void selectImage() {
		final CharSequence[] items = { "Take Photo", "Choose from Gallery",
				"Choose from Facebook", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Photo");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					picture = null;
					
					try {
						 Intent startintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                        // The camera writes its full-size image to temp.jpg at the external
	                        // storage root, the name that the 101 branch of onActivityResult looks
	                        // for.
	                        File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
	                        if (f != null) {
	                            startintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
	                            getActivity().startActivityForResult(startintent,
	                                    101);
	                        }
						
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (item == 1) {
					picture = null;
					try {
						Intent photoPickerIntent = new Intent(
								Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						getActivity().startActivityForResult(
								photoPickerIntent,
								102);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (item == 2) {
					// A custom intent action; its result, under code 100, carries the file path in
					// the "single_path" extra.
					Intent i = new Intent("viyaa.ACTION_PICK_FB");
					getActivity().startActivityForResult(i,
							100);
				} else if (item == 3) {
					if (dialog != null)
						dialog.dismiss();
				}
			}

		});
		builder.show();

	}

	// request codes: 101 camera, 102 gallery, 100 Facebook picker
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The preview is cleared only for a returned pick, so a cancelled one keeps the image that
		// sFilePath still holds.
		try {

			if (resultCode == Activity.RESULT_OK) {
				imageViewPhoto.setImageDrawable(null);

				// Lists the external storage root and takes the entry named temp.jpg as the camera
				// output.
				if (requestCode == 101) {
					File f = new File(Environment
							.getExternalStorageDirectory().toString());
					for (File temp : f.listFiles()) {
						if (temp.getName().equals("temp.jpg")) {
							f = temp;
							break;
						}
					}
					sFilePath = f.getAbsolutePath();
					if (sFilePath != null) {
					
						Picasso.with(getActivity()).load(new File(sFilePath))
						.transform(new CircleTransform())
						.into(imageViewPhoto);
					
					}
				} else if (requestCode == 102) {
					// The gallery returns a content Uri, which getPath resolves to a file path via
					// MediaStore.
					Uri selectedImageUri = data.getData();

					 sFilePath = getPath(selectedImageUri, getActivity());
					if (sFilePath != null) {
					
						Picasso.with(getActivity()).load(new File(sFilePath))
						.transform(new CircleTransform())
						.into(imageViewPhoto);
					
					}
				}else if (requestCode == 100) {
					 // This path is passed to Picasso as a string rather than a File.
					 sFilePath = data .getStringExtra("single_path");
					if (sFilePath != null) {
					
						Picasso.with(getActivity()).load(sFilePath)
						.transform(new CircleTransform())
						.into(imageViewPhoto);
					
					}
				}
				Log.i("imagepath", "" + sFilePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	  /**
	   * Reads the DATA column for the Uri and returns null when the cursor has no row. Newer API
	   * levels query the ContentResolver directly; older ones use the activity's managedQuery.
	   */
	  public String getPath(Uri uri, Activity activity) {
	        String[] projection = { MediaStore.MediaColumns.DATA };
	        String res = null;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
	            if (cursor.moveToFirst()) {
	                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
	                res = cursor.getString(column_index);
	            }
	            cursor.close();
	        } else {
	            Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
	            if (cursor.moveToFirst()) {
	                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
	                res = cursor.getString(column_index);
	            }
	            cursor.close();
	        }
	        return res;
	    }
	
	protected String saveBitmap(Bitmap bm, boolean bNeedToResize)
			throws Exception {

		if (bNeedToResize == true) {
			// Scales to 1.5 times the preview's size; for example, a 200x120 view gives a 300x180
			// bitmap.
			bm = Bitmap.createScaledBitmap(bm, imageViewPhoto.getWidth()
					+ (imageViewPhoto.getWidth() / 2), imageViewPhoto.getHeight()
					+ (imageViewPhoto.getHeight() / 2), false);
		}

		// The name comes from the current time in milliseconds, so a second save in the same
		// millisecond would reuse the name; the delete below clears such a file.
		String tempFileName = System.currentTimeMillis() + ".jpg";
		String tempDirName = getActivity().getApplication().getCacheDir()
				+ "/" + tempFileName;
		File tempF = new File(tempDirName);
		if (tempF.exists()) {
			tempF.delete();
		}
		// The parent cache directory is created only when it is missing.
		if (tempF.exists() || tempF.getParentFile().exists()) {

		} else {
			tempF.getParentFile().mkdirs();
		}
		tempF.createNewFile();

		FileOutputStream pictureFile = new FileOutputStream(tempF);
		BufferedOutputStream bos;
		int quality = 100;
		bos = new BufferedOutputStream(pictureFile);
		// Written as JPEG at quality 100; the returned path is the cache-directory path that was
		// built above.
		bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		bos.flush();
		bos.close();
		pictureFile.close();
		return tempDirName;

	}

	/**
	 * Stores the values that setView shows later; birthday and gendr are not kept. The values take
	 * effect only if this runs before the delayed setView.
	 */
	public void setViews(String photo, String email, String password,
			String userName, String birthday, String gendr, byte type) {
		picture = photo;
		this.email = email;
		this.password = password;
		username = userName;
		bRegType = type;
	}

	/**
	 * Writes the stored user name into its field and loads the remote picture into the preview.
	 */
	public void setView() {
		

		if (username != null) {
			etUserName.setText("" + username);
		}
		if (picture != null&&picture.trim().length()!=0) {
			Picasso.with(getActivity()).load(picture)
			.transform(new CircleTransform())
			.into(imageViewPhoto);
		}

		// For type 2 the user name field stays visible but cannot be clicked, focused or edited,
		// so the value from setViews is kept.
		if (bRegType == 2) {
			etUserName.setVisibility(View.VISIBLE);
			etUserName.setClickable(false);
			etUserName.setEnabled(false);
			etUserName.setFocusable(false);
		}
	
		// Like the load above, this one skips a blank picture string.
		if (picture != null&&picture.trim().length()!=0) {
			Picasso.with(getActivity()).load(picture)
			.transform(new CircleTransform())
			.into(imageViewPhoto);
		}
	}
}
