/*
 * Lets the user filter or crop one photo file in place. The arguments give the path, and a camera
 * shot is first copied into the cache directory so that edits overwrite only the copy. A two-item
 * home menu in the horizontal list leads to a twelve-item filter list or a twelve-item crop list.
 * The int field type records which list is showing, and it decides what item taps, the done button
 * and onBack do. Filter previews run through FilterTask on a screen-sized decode kept in
 * cached.jpg; done then re-runs the chosen filter on the full file in SavePhotoTask, while the
 * crop path writes the cropped view over the file.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.HorizontalListView;
import com.velvevex.android.photoprocessing.MainActivity;
import com.velvevex.android.photoprocessing.PhotoProcessing;
import com.velvevex.android.photoprocessing.helper.SuperFragment;
import com.velvevex.android.photoprocessing.utils.BitmapUtils;
import com.velvevex.android.photoprocessing.utils.FileUtils;
import com.velvevex.android.photoprocessing.utils.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FilterFragment extends SuperFragment {

	private Bitmap mBitmap = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Position last tapped in the filter list, where 0 is the original photo; SavePhotoTask
	 * re-applies this index to the full file.
	 */
	private int mCurrentFilter = 0;
	/**
	 * Path of the photo being edited; after a camera copy it names the cache copy, and every save
	 * overwrites this file.
	 */
	private String mOriginalPhotoPath = null;

	private final static String SAVE_STATE_PATH = "com.velvevex.android.photoprocessing.PhotoProcessing.mOriginalPhotoPath";
	private final static String SAVE_CURRENT_FILTER = "com.velvevex.android.photoprocessing.PhotoProcessing.mCurrentFilter";
	/**
	 * Stores the same path as SAVE_STATE_PATH; on restore a non-null value under this key wins.
	 */
	private final static String SAVE_CAMERA_FILE_PATH = "com.velvevex.android.photoprocessing.PhotoProcessing.mCurrentCameraFilePath";

	TextView tvTitle = null;

	/**
	 * Static so that a running task outlives a recreated fragment; onResume hands it the new
	 * instance.
	 */
	private static FilterTask sFilterTask;
	private static SavePhotoTask sSavePhotoTask;

	Button btDone;
	CropImageView imageViewPhoto;
	ImageView imageViewPhoto2;
	HorizontalListView hListView;

	int mCurrentCrop = 0;
	/**
	 * 0 for the home menu, 1 for the filter list, 2 for the crop list; only
	 * HorizontalListViewAdapter's constructor sets it.
	 */
	int type = 0;

	/**
	 * Forwarded with the path when done is pressed at the home menu.
	 */
	boolean isCamera;

	// The tasks work through the application, which outlives this fragment's attachment.
	Context mContext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		mContext = getActivity().getApplicationContext();

		Bundle b = getArguments();
		// The arguments must exist and carry file_path, or later file calls get a null path.
		mOriginalPhotoPath = b.getString("file_path");

		if (b.containsKey("camera")) {
			isCamera = b.getBoolean("camera");
			// Removing the flag from the arguments means a recreated view finds no camera key and
			// does not copy the photo again.
			b.remove("camera");
			
			// copy the camera photo into the cache directory and work on the copy
			try {
				File directory = new File(getPhotoDirectory());
			    File file = new File(directory, getPhotoFilename());
				
				File source = new File(mOriginalPhotoPath);
				
				// If the source is missing, nothing is copied, yet the path below still switches
				// to the new, non-existent cache file.
				if (source.exists()) {
				    FileChannel src = new FileInputStream(source).getChannel();
				    FileChannel dst = new FileOutputStream(file).getChannel();
				    // Copies src.size() bytes starting at position 0 of the destination.
				    dst.transferFrom(src, 0, src.size());
				    src.close();
				    dst.close();
				}
				// If an exception is thrown before this line, the path keeps naming the original
				// photo.
				mOriginalPhotoPath = file.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		View rootView = inflater.inflate(R.layout.activity_instagram,
				container, false);
		
		tvTitle = (TextView) rootView.findViewById(R.id.title_text);
		tvTitle.setText(R.string.filter);
		
		hListView = (HorizontalListView) rootView.findViewById(R.id.lv_horizontal);
		hListView.setOnItemClickListener(onItemClickListener);

		Button btBack = (Button) rootView.findViewById(R.id.bt_back);
		btBack.setOnClickListener(onClickListener);
		
		btDone = (Button) rootView.findViewById(R.id.bt_done);
		btDone.setOnClickListener(onClickListener);

		imageViewPhoto2 = (ImageView) rootView.findViewById(R.id.imageViewPhoto2);
		imageViewPhoto2.setVisibility(View.VISIBLE);
		imageViewPhoto = (CropImageView) rootView.findViewById(R.id.imageViewPhoto);
		// The crop view stays hidden until the crop list is chosen; the plain image view shows the
		// photo meanwhile.
		imageViewPhoto.setVisibility(View.GONE);
		imageViewPhoto.setFixedAspectRatio(false);
		return rootView;
	}
	
	protected String getPhotoDirectory() {
        return getActivity().getCacheDir().getAbsolutePath();
    }
    
    protected String getPhotoFilename() {
        // Names have one-second resolution, so two copies made in the same second share a name and
        // the later one overwrites the earlier.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.US);
        final String timeStamp = sdf.format(new Date());
        return "Photo_"+timeStamp+".jpg";
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs after onCreateView has found the views; it sets type to 0, shows the full photo and
		// refreshes cached.jpg.
		sethomeAdapter();
	}

	@Override
	public void onPause() {
		// Any dialog is dismissed on pause; if a task is still running, onResume shows it again
		// through reattachFragment.
		this.hideProgressDialog();

		super.onPause();
	}

	@Override
	public void onResume() {
		// The static tasks may belong to an earlier instance of this fragment, so they are pointed
		// at this one.
		if (sFilterTask != null)
		{
			sFilterTask.reattachFragment(this);
		}
		if (sSavePhotoTask != null)
		{
			sSavePhotoTask.reattachFragment(this);
		}

		super.onResume();
	}

	private void saveToCache(Bitmap bitmap) {

		// A recycled bitmap can no longer be compressed, so it is skipped like null.
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}

		// The fixed name means each call overwrites the last; loadFromCache reads the same file
		// back.
		File cacheFile = new File(mContext.getCacheDir(), "cached.jpg");

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(cacheFile);
		} catch (FileNotFoundException e) {
			;
		} finally {
			// The write happens in finally only when the stream opened; if it failed to open,
			// nothing is written and no error surfaces.
			if (out != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	private void showTempPhotoInImageView() {

		if (mBitmap != null) {
			// Integer quarter size as a quick preview while the filter runs, e.g. 2000x1500
			// becomes 500x375.
			Bitmap bitmap = Bitmap.createScaledBitmap(mBitmap,
					(mBitmap.getWidth() / 4), (mBitmap.getHeight() / 4), true);
			imageViewPhoto2.setImageBitmap(bitmap);
		}
	}

	private void loadFromCache() {

		final DisplayMetrics dm = getResources().getDisplayMetrics();

		if (mBitmap != null) {
			// The old bitmap is recycled before the decode replaces it.
			mBitmap.recycle();
		}

		File cacheFile = new File(getActivity().getCacheDir(), "cached.jpg");

		// Sampled to the screen size in pixels rather than decoded at full size.
		mBitmap = BitmapUtils.getSampledBitmap(cacheFile.getAbsolutePath(),
				dm.widthPixels, dm.heightPixels);
	}

	private void showFilterProgressDialog() {
		String message = null;
		if (mCurrentFilter == 0) {
			message = getString(R.string.reverting_to_original);
		} else {
			// The list position is used as an index into PhotoProcessing.FILTERS, so positions 1
			// to 11 must be valid indexes there.
			int name = PhotoProcessing.FILTERS[mCurrentFilter];
			message = getString(R.string.applying_filter, getString( name));
		}

		mProgressDialog = ProgressDialog.show(getActivity(), "", message);
	}

	private void showSavingProgressDialog() {
		String message = "Saving...";
		mProgressDialog = ProgressDialog.show(getActivity(), "", message);
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void loadPhoto(String filepath) {

		final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

		if (mBitmap != null) {
			mBitmap.recycle();
		}

		// Decoded sampled to the screen size, so the preview is smaller than the file that
		// SavePhotoTask later processes.
		mBitmap = BitmapUtils.getSampledBitmap(filepath, dm.widthPixels,
				dm.heightPixels);

		if (mBitmap != null && !mBitmap.isMutable()) {
			// Made mutable before rotating and filtering.
			mBitmap = PhotoProcessing.makeBitmapMutable(mBitmap);
		}

		// rotate it according to its exif tags
		try {
			// A failure reading the exif tags leaves the bitmap unrotated instead of failing the
			// filter.
			int angle = MediaUtils.getExifOrientation(filepath);
			mBitmap = PhotoProcessing.rotate(mBitmap, angle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String savePhoto(Bitmap bitmap) {

		File savedFile = new File(mOriginalPhotoPath);
		// Creates the file if it is missing; an empty string is returned when it still does not
		// exist.
		if (!savedFile.exists()) {
			try {
				savedFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!savedFile.exists()) {

			return "";
		}

		FileOutputStream output = null;

		try {
			output = new FileOutputStream(savedFile);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);

		} catch (FileNotFoundException e) {
			Log.w("", e);
			return "";
		} finally {
			if (output != null) {
				try {
					output.flush();
					output.close();

					// The bitmap is recycled once the stream is closed, so callers must not use it
					// after saving.
					if (bitmap != null) {
						bitmap.recycle();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Returns the absolute path on success, or an empty string when the file could not be
		// created or opened.
		return savedFile.getAbsolutePath();
	}
	
	protected void saveRotatedBitmap(String sFilePath) {

		if (sFilePath != null) {
			// Takes the region currently selected in the crop view, at the aspect ratio set by
			// setCropItem.
			Bitmap bm = imageViewPhoto.getCroppedImage();
			if (bm != null) {
				boolean success = false;
				if (!success) {
					File file = null;
					try {
						if (!success) file = new File(sFilePath);

						if (file.getParentFile() != null
								&& file.getParentFile().exists())
							file.getParentFile().delete();

						if (!file.exists()
								&& !file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}

						// CREATE FILE
						if (!file.exists()) {
							file.createNewFile();
						}

						// The crop is written beside the photo, which it replaces only once written.
						File written = new File(sFilePath + ".tmp");
						FileOutputStream fOut = new FileOutputStream(written);

						bm.compress(Bitmap.CompressFormat.JPEG, 100,
								fOut);
						fOut.flush();
						fOut.close();
						if (file.exists())
							file.delete();
						// Moves the temporary file onto the photo path once the old file is
						// deleted.
						written.renameTo(file);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The cropped bitmap is recycled once written; the view below reloads the photo
				// from the file.
				bm.recycle();
			}
				// Back at the home menu, this shows the cropped file, as long as the path is
				// non-null.
				sethomeAdapter();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(SAVE_STATE_PATH, mOriginalPhotoPath);
		outState.putInt(SAVE_CURRENT_FILTER, mCurrentFilter);
		// The same path is written under two keys; restore prefers the second one.
		outState.putString(SAVE_CAMERA_FILE_PATH, mOriginalPhotoPath);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		mOriginalPhotoPath = savedInstanceState.getString(SAVE_STATE_PATH);
		mCurrentFilter = savedInstanceState.getInt(SAVE_CURRENT_FILTER);

		String cameraFilePath = savedInstanceState
				.getString(SAVE_CAMERA_FILE_PATH);

		if (cameraFilePath != null) {
			mOriginalPhotoPath = cameraFilePath;
		}

		if (mOriginalPhotoPath != null) {

			// Restores the filtered preview from cached.jpg rather than reapplying the filter.
			loadFromCache();
			imageViewPhoto2.setImageBitmap(mBitmap);
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.bt_back) {
				getActivity().onBackPressed();

			} else if (v.getId() == R.id.bt_done) {
				// What done does depends on the list showing: 1 saves the filter to the file, 2
				// saves the crop, and 0 opens the next screen.
				if (type == 1) {
					sSavePhotoTask = new SavePhotoTask(FilterFragment.this);
					sSavePhotoTask.execute();
				} else if (type == 2) {
					saveRotatedBitmap(mOriginalPhotoPath);
				} else if (type == 0) {
					// The next screen gets the path of the edited file, which may be the cache
					// copy, together with the camera flag.
					Bundle b = new Bundle();
					b.putString("file_path", mOriginalPhotoPath);
					b.putBoolean("camera", isCamera);
					((MainActivity) getActivity()).addCustomFragment(null,
							((MainActivity) getActivity()).getCurrentPosition(),
							12, b);
				}
			}
		}
	};


	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id) {

			// At the home menu, position 0 opens the filter list and position 1 the crop list;
			// these change type through the adapter constructor.
			if (type == 0) {
				if (position == 0) {
					setFilterAdapter();
				}
				else if (position == 1) {
					setCropAdapter();
				}
				return;
			} else if (type == 1) {
				sFilterTask = new FilterTask(FilterFragment.this);
				// Stored before the task starts so that the progress message and a later save use
				// this filter.
				mCurrentFilter = position;
				sFilterTask.execute(position);
			} else if (type == 2) {
				mCurrentCrop = position;
				// Only the crop view's aspect ratio changes; nothing is written until done is
				// pressed.
				setCropItem(position);
			}
		}
	};

	private static class FilterTask extends AsyncTask<Integer, Void, Bitmap> {

		WeakReference<FilterFragment> mFragmentRef;

		public FilterTask(FilterFragment fragment) {
			mFragmentRef = new WeakReference<FilterFragment>(fragment);
		}

		public void reattachFragment(FilterFragment fragment) {
			mFragmentRef = new WeakReference<FilterFragment>(fragment);
			// Re-shows the dialog that onPause dismissed if work is still in progress.
			if (getStatus().equals(FilterTask.Status.RUNNING))
			{
				fragment.showFilterProgressDialog();
			}
		}

		private FilterFragment getFragment() {
			// The weak reference returns null once the fragment is collected, and every callback
			// then does nothing.
			return mFragmentRef == null ? null : mFragmentRef.get();
		}

		@Override
		protected void onPreExecute() {
			final FilterFragment fragment = getFragment();
			if (fragment != null) {
				fragment.showFilterProgressDialog();
				// Shows a quarter-size copy of the current bitmap while the filter runs.
				fragment.showTempPhotoInImageView();
			}
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {

			final FilterFragment fragment = getFragment();
			Bitmap bitmap = null;

			if (fragment != null) {
				// Runs on the background thread and replaces fragment.mBitmap with a fresh
				// screen-sized decode of the file.
				fragment.loadPhoto(fragment.mOriginalPhotoPath);
				int filterIndex = params[0];
				bitmap = PhotoProcessing.filterPhoto(fragment.mBitmap,filterIndex);
				// cached.jpg now holds the filtered preview, so a restored state shows the last
				// filter.
				fragment.saveToCache(bitmap);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			final FilterFragment fragment = getFragment();
			if (fragment != null) {
				// The filtered bitmap becomes the current one that the crop list and later
				// previews use.
				fragment.mBitmap = result;
				fragment.imageViewPhoto2.setImageBitmap(result);
				fragment.hideProgressDialog();
			}
		}
	}

	private static class SavePhotoTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<FilterFragment> mFragmentRef;

		public SavePhotoTask(FilterFragment fragment) {
			mFragmentRef = new WeakReference<FilterFragment>(fragment);
		}

		public void reattachFragment(FilterFragment fragment) {
			mFragmentRef = new WeakReference<FilterFragment>(fragment);
			if (getStatus().equals(Status.RUNNING))
			{
				fragment.showSavingProgressDialog();
			}
		}

		private FilterFragment getFragment() {
			return mFragmentRef == null ? null : mFragmentRef.get();
		}

		@Override
		protected void onPreExecute() {

			FilterFragment fragment = getFragment();
			if (fragment != null) {
				fragment.showSavingProgressDialog();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			FilterFragment fragment = getFragment();

			if (fragment != null) {
				File savedFile = new File(fragment.mOriginalPhotoPath);

				try {
					byte[] data = FileUtils.readFileToByteArray(savedFile);

					PhotoProcessing.nativeLoadResizedJpegBitmap(data,data.length, 1024 * 1024 * 2);

					// Called with null in place of a Java bitmap, after the native load of the
					// file bytes above; the two calls must stay in this order.
					Bitmap processedBitmap = PhotoProcessing.filterPhoto(null, fragment.mCurrentFilter);

					// The rotation comes from the file's own exif tags and is applied after
					// filtering.
					int orientation = MediaUtils.getExifOrientation(fragment.mOriginalPhotoPath);
					processedBitmap = PhotoProcessing.rotate(processedBitmap,orientation);

					// Overwrites the photo file at full processed size; savePhoto recycles
					// processedBitmap, and its returned path is not used here.
					fragment.savePhoto(processedBitmap);

				} catch (IOException e) {
					Log.w("SavePhotoTask", e);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			FilterFragment fragFilter = getFragment();

			// isAdded guards against updating a fragment that has been detached while the save
			// ran.
			if (fragFilter != null && fragFilter.isAdded()) {
				fragFilter.hideProgressDialog();
				// Reloads the overwritten file and returns to the home menu.
				fragFilter.sethomeAdapter();
			}
		}
	}

	class HorizontalListViewAdapter extends BaseAdapter {

		public List<FilterItem> filterList = new ArrayList<FilterItem>();

		private LayoutInflater mInflater;

		public HorizontalListViewAdapter(Context context,int type) {
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Building an adapter switches the fragment's mode at once, even before the adapter is
			// set on the list.
			FilterFragment.this.type = type;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			Holder holder;
			FilterItem fitem = filterList.get(pos);
			// Views are reused through the Holder stored in the tag, so each row is inflated once.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.filter_item, parent,
						false);
				holder = new Holder();
				holder.filterImage = (ImageView) convertView.findViewById(R.id.iv_filter_item);
				holder.filterText = (TextView) convertView.findViewById(R.id.tv_filter_item);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// With a zero name id, a reused view keeps the text of its earlier row.
			if (fitem.iFilterNameResId != 0)
				holder.filterText.setText(fitem.iFilterNameResId);
			holder.filterImage.setImageResource(fitem.iFilterImageResId);
			return convertView;
		}

		@Override
		public int getCount() {
			return filterList.size();
		}

		@Override
		public Object getItem(int position) {
			return filterList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * add in cell list
		 * 
		 * @param Item
		 * @return the result of adding the item to the list
		 */
		public Object addtItem(FilterItem Item) {
			return filterList.add(Item);
		}
	}

	static class Holder {
		public TextView filterText;
		public ImageView filterImage;
	}

	/**
	 * create adapter
	 */
	void setFilterAdapter() {
		tvTitle.setText(R.string.filter);
		imageViewPhoto.setVisibility(View.GONE);
		imageViewPhoto2.setVisibility(View.VISIBLE);
		if (mBitmap != null)
			imageViewPhoto2.setImageBitmap(mBitmap);
	
		// Creating this adapter sets type to 1, so later taps run FilterTask with the tapped
		// position as the filter index.
		HorizontalListViewAdapter hlv = new HorizontalListViewAdapter(
				getActivity(), 1);
	
		hlv.addtItem(new FilterItem(R.string.filter_original,
				R.drawable.filter1));
		hlv.addtItem(new FilterItem(R.string.filter_instafix,
				R.drawable.filter2));
		hlv.addtItem(new FilterItem(R.string.filter_ansel, R.drawable.filter3));
		hlv.addtItem(new FilterItem(R.string.filter_testino,
				R.drawable.filter4));

		hlv.addtItem(new FilterItem(R.string.filter_xpro, R.drawable.filter1));
		hlv.addtItem(new FilterItem(R.string.filter_retro, R.drawable.filter2));
		hlv.addtItem(new FilterItem(R.string.filter_bw, R.drawable.filter3));
		hlv.addtItem(new FilterItem(R.string.filter_sepia, R.drawable.filter4));

		hlv.addtItem(new FilterItem(R.string.filter_cyano, R.drawable.filter1));
		hlv.addtItem(new FilterItem(R.string.filter_georgia,
				R.drawable.filter2));
		hlv.addtItem(new FilterItem(R.string.filter_sahara, R.drawable.filter3));
		hlv.addtItem(new FilterItem(R.string.filter_hdr, R.drawable.filter4));
	
		hListView.setAdapter(hlv);

		btDone.setText(R.string.apply);
	}
	void setCropAdapter() {
		tvTitle.setText(R.string.crop);
		imageViewPhoto2.setVisibility(View.GONE);
		imageViewPhoto.setVisibility(View.VISIBLE);

		if (mBitmap != null)
			imageViewPhoto.setImageBitmap(mBitmap);
		// Each time the crop list opens, the crop starts out free-form.
		imageViewPhoto.setFixedAspectRatio(false);

		HorizontalListViewAdapter hlv = new HorizontalListViewAdapter(
				getActivity(), 2);

		hlv.addtItem(new FilterItem(R.string.crop_1, R.drawable.filter2));
		hlv.addtItem(new FilterItem(R.string.crop_2, R.drawable.filter3));
		hlv.addtItem(new FilterItem(R.string.crop_3, R.drawable.filter4));
		hlv.addtItem(new FilterItem(R.string.crop_4, R.drawable.filter1));

		hlv.addtItem(new FilterItem(R.string.crop_5, R.drawable.filter2));
		hlv.addtItem(new FilterItem(R.string.crop_6, R.drawable.filter3));
		hlv.addtItem(new FilterItem(R.string.crop_7, R.drawable.filter4));
		hlv.addtItem(new FilterItem(R.string.crop_8, R.drawable.filter1));

		hlv.addtItem(new FilterItem(R.string.crop_9, R.drawable.filter2));
		hlv.addtItem(new FilterItem(R.string.crop_10, R.drawable.filter3));
		hlv.addtItem(new FilterItem(R.string.crop_11, R.drawable.filter4));
		hlv.addtItem(new FilterItem(R.string.crop_12, R.drawable.filter1));

		hListView.setAdapter(hlv);
		btDone.setText(R.string.apply);
	}

	/**
	 * Resets to the two-item home menu with type 0 and makes done lead to the next screen.
	 */
	void sethomeAdapter() {

		HorizontalListViewAdapter hlv = new HorizontalListViewAdapter(
				getActivity(), 0);

		hlv.addtItem(new FilterItem(R.string.filter, R.drawable.filter_icon));
		hlv.addtItem(new FilterItem(R.string.crop, R.drawable.crop_icon));

		hListView.setAdapter(hlv);
		btDone.setText(R.string.ok);

		imageViewPhoto.setVisibility(View.GONE);
		imageViewPhoto2.setVisibility(View.VISIBLE);

		// This decodes the whole file without sampling and refreshes cached.jpg from it; the
		// bitmap it replaces on screen is recycled.
		if (mOriginalPhotoPath != null) {

			Bitmap previous = mBitmap;
			mBitmap = BitmapFactory.decodeFile(mOriginalPhotoPath);
			if (mBitmap != null) {
				imageViewPhoto2.setImageBitmap(mBitmap);
				saveToCache(mBitmap);
				if (previous != null && previous != mBitmap)
					previous.recycle();
			}
		}
	}
	/**
	 * Position 0 is a free-form crop; positions 1 to 11 fix the ratio, e.g. position 10 gives 9 by
	 * 16. A higher position turns fixed ratio on but leaves the previous ratio in place.
	 */
	void setCropItem(int position) {
		if (position == 0) {
			imageViewPhoto.setFixedAspectRatio(false);
		} else {
			imageViewPhoto.setFixedAspectRatio(true);

			if (position == 1) {
				imageViewPhoto.setAspectRatio(1, 2);
			} else if (position == 2) {
				imageViewPhoto.setAspectRatio(2, 3);
			} else if (position == 3) {
				imageViewPhoto.setAspectRatio(3, 4);
			} else if (position == 4) {
				imageViewPhoto.setAspectRatio(3, 5);
			} else if (position == 5) {
				imageViewPhoto.setAspectRatio(4, 5);
			} else if (position == 6) {
				imageViewPhoto.setAspectRatio(4, 6);
			} else if (position == 7) {
				imageViewPhoto.setAspectRatio(5, 6);
			} else if (position == 8) {
				imageViewPhoto.setAspectRatio(5, 7);
			} else if (position == 9) {
				imageViewPhoto.setAspectRatio(11, 14);
			} else if (position == 10) {
				imageViewPhoto.setAspectRatio(9, 16);
			} else if (position == 11) {
				imageViewPhoto.setAspectRatio(10, 16);
			}
		}
	}

	class FilterItem {
		int iFilterNameResId;
		int iFilterImageResId;

		public FilterItem(int iFilterNameResId, int iFilterImageResId) {
			this.iFilterNameResId = iFilterNameResId;
			this.iFilterImageResId = iFilterImageResId;
		}
	}

	public boolean onBack() {
		
		// At the home menu it returns true without changing anything.
		if(type==0)
		{
			Log.e("onBack", "adding camera frag");
			return true;
		}
		else
		{
			// From the filter or crop list it returns to the home menu and returns false.
			sethomeAdapter();
		}

		return false;
	}

}
