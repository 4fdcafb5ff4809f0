/*
 * Fills a three-column grid with pictures, either at once from the "images" path list of the
 * starting intent or, for the Facebook pick action, later, once a Facebook session opens and a
 * Graph request returns photo URLs. The click listener and the adapter both read the shared items
 * list. A tap returns the item's local path when it has one, else its source URL, as
 * "single_path", and finishes the activity.
 */
package com.velvevex.android.photoprocessing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.squareup.picasso.Picasso;
import com.velvevex.android.photoprocessing.helper.CustomGallery;
import com.velvevex.android.photoprocessing.helper.SuperActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks one picture from a grid: the timer's shots (ACTION_PICK_SELECTED, extra "images") or the
 * user's Facebook photos (viyaa.ACTION_PICK_FB). The picked one goes back as "single_path": the
 * local path, or the photo's URL.
 */
public class CustomGalleryActivity extends SuperActivity {

	public static final String ACTION_PICK_SELECTED = "ACTION_PICK_SELECTED";
	public static final String ACTION_PICK_FB = "viyaa.ACTION_PICK_FB";

	/**
	 * Backing list of the grid; the adapter reads it directly, so a change made after the grid is
	 * shown must be followed by notifyDataSetChanged.
	 */
	final List<CustomGallery> items = new ArrayList<CustomGallery>();
	GalleryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		grid.setHorizontalSpacing(2);
		grid.setVerticalSpacing(2);
		setContentView(grid);
		adapter = new GalleryAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CustomGallery item = items.get(position);
				Intent data = new Intent();
				// A non-null sdcardPath is returned in preference to source.
				data.putExtra("single_path", item.sdcardPath != null ? item.sdcardPath : item.source);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		if (ACTION_PICK_FB.equals(getIntent().getAction())) {
			// The callback fires on session state changes; photos load only once the session is
			// open.
			Session.openActiveSession(this, true, Arrays.asList("user_photos"), new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						loadFacebookPhotos(session);
					}
				}
			});
		} else {
			// A missing extra leaves the grid empty instead of failing.
			ArrayList<String> paths = getIntent().getStringArrayListExtra("images");
			if (paths != null) {
				for (String path : paths) {
					items.add(new CustomGallery(path, path, false));
				}
			}
		}
	}

	/** Asks the Graph for the user's photos and lists their largest pictures' URLs. */
	void loadFacebookPhotos(Session session) {
		Bundle params = new Bundle();
		// Only the source field is requested, the URL each item keeps.
		params.putString("fields", "source");
		new Request(session, "me/photos/uploaded", params, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				// An error or an empty body shows a toast and leaves the grid as it was.
				if (response.getError() != null || response.getGraphObject() == null) {
					Toast.makeText(CustomGalleryActivity.this, "Could not load your Facebook photos", Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject result = response.getGraphObject().getInnerJSONObject();
				JSONArray data = result.optJSONArray("data");
				// A missing data array adds nothing, and an entry without source gives an empty
				// string.
				for (int i = 0; data != null && i < data.length(); i++) {
					items.add(new CustomGallery(data.optJSONObject(i).optString("source"), false));
				}
				// Items were appended after the adapter was attached, so the grid must be told to
				// redraw.
				adapter.notifyDataSetChanged();
			}
		}).executeAsync();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes on the result of the Facebook login screen so the pending session can finish
		// opening.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	class GalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public CustomGallery getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids; the list is only ever appended to.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused as they are; only a new cell gets its square size of a
			// third of the screen width and its centre crop.
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = new ImageView(CustomGalleryActivity.this);
				int size = getResources().getDisplayMetrics().widthPixels / 3;
				view.setLayoutParams(new AbsListView.LayoutParams(size, size));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			CustomGallery item = getItem(position);
			// Local items load from the file, others from the URL; either way Picasso fits the
			// image to the cell.
			if (item.sdcardPath != null) {
				Picasso.with(CustomGalleryActivity.this).load(new File(item.sdcardPath)).fit().centerCrop().into(view);
			} else {
				Picasso.with(CustomGalleryActivity.this).load(item.source).fit().centerCrop().into(view);
			}
			return view;
		}
	}
}
