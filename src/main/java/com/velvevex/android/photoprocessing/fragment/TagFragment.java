/*
 * Shows a grid of photos found for a tag and pages more in from the server as the user scrolls to
 * the end. A search submit or the "search" argument sets the tag, loadlist posts the page number
 * and tag on a background task, and parsePhotoList turns the JSON reply into maps appended to
 * listPhotos, which MyCustomAdapter draws. The loading flag is set before a scroll load and
 * cleared by doneLoading, so only one scroll-started request runs at a time, and iCount holds the
 * last page asked for. OnRefresh edits or drops a kept map when a bundle reports a like change or
 * a deletion.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.App;
import com.velvevex.android.photoprocessing.MainActivity;
import com.velvevex.android.photoprocessing.helper.SuperFragment;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagFragment extends SuperFragment {

    /**
     * Each map holds one photo's fields as strings, keyed by the JSON names. The adapter reads
     * this list directly, so any change must be followed by notifyDataSetChanged.
     */
    List<HashMap<String, String>> listPhotos = new ArrayList<HashMap<String, String>>();
    GridView gridView;
    MyCustomAdapter mAdapter;
    int iCurrentPage = 0;
    int iDataCount = 0;
    /**
     * True while a scroll-started page is in flight. It is also left true after an empty,
     * failed-status or unparseable reply, so reaching the end of the grid stops asking for pages
     * until a later reply passes through doneLoading.
     */
    boolean loading = false;
    /**
     * The tag being shown. loadlist overwrites it on each call, and onPostExecute drops replies
     * whose tag no longer matches it.
     */
    String sSearchValue = null;
    /**
     * Page number of the latest scroll load. It starts at 0 for the first page, goes up by one per
     * scroll load, and goes back down by one when a reply comes back null.
     */
    int iCount = 0;
    public String previousUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps listPhotos and the paging counters across configuration
        // changes.
        setRetainInstance(true);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tag_list, container, false);
        // When getFragmentCurrentPosition returns 100, the header shows the back button in place
        // of the drawer button.
        if (this.getFragmentCurrentPosition() == 100) {
            rootView.findViewById(R.id.bt_ic_back).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ibt_ic_drawer).setVisibility(View.GONE);
        }

        gridView = (GridView) rootView.findViewById(R.id.gridGallery);

        mAdapter = new MyCustomAdapter();
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Bundle bundle = new Bundle();
                // Only keys present in the map are copied, so the opened screen gets exactly the
                // fields parsePhotoList stored for this photo.
                HashMap<String, String> hmap = (HashMap<String, String>) gridView
                        .getAdapter().getItem(position);
                if (hmap.containsKey("image")) {
                    bundle.putString("image", hmap.get("image"));
                }
                if (hmap.containsKey("userid")) {
                    bundle.putString("userid", hmap.get("userid"));
                }
                if (hmap.containsKey("photo_id")) {
                    bundle.putString("photo_id", hmap.get("photo_id"));
                }
                if (hmap.containsKey("description")) {
                    bundle.putString("description", hmap.get("description"));
                }
                if (hmap.containsKey("name")) {
                    bundle.putString("name", hmap.get("name"));
                }
                if (hmap.containsKey("likes")) {
                    bundle.putString("likes", hmap.get("likes"));
                }
                if (hmap.containsKey("like_status")) {
                    bundle.putString("like_status", hmap.get("like_status"));
                }
                // The fragment tagged "101" is removed before a new one is added. The new one gets
                // position 101, the activity's current position and the copied bundle.
                getCustomActivity().removeCustomFragment(
                        "101");
                if (getCustomActivity() != null) {
                    ((MainActivity) getCustomActivity()).addCustomFragment("", getCustomActivity()
                            .getCurrentPosition(),
                            101, bundle);
                }
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = firstVisibleItem + visibleItemCount
                        - 1;
                // Example: with 20 items, first visible 12 and 8 visible, 12 + 8 = 20 reaches the
                // end. A load then starts only if no scroll load is pending and the grid is
                // moving, so onScroll calls made while the grid is idle start nothing.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount
                        && loading == false
                        && currentScrollState != SCROLL_STATE_IDLE) {

                    Toast.makeText(getActivity(), "Loading.. Please wait...",
                            Toast.LENGTH_SHORT).show();
                    // Set before the request so the rapid onScroll calls that follow do not ask
                    // for the next page again. parsePhotoList clears it through doneLoading.
                    loading = true;
                    iCount++;
                    loadlist(iCount, sSearchValue);
                }
            }

        });

        final SearchView searchView = (SearchView) rootView
                .findViewById(R.id.search);
        searchView.onActionViewExpanded();
        searchView
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String value) {

                        if (searchView.hasFocus()) {
                            searchView.clearFocus();
                        }

                        // Submitting a tag starts over: the grid empties, both page counters go
                        // back to 0, and page 0 is requested for the typed value, which loadlist
                        // also stores as the current tag.
                        listPhotos.clear();
                        mAdapter.notifyDataSetChanged();

                        iCurrentPage = 0;
                        iCount = 0;
                        loadlist(iCurrentPage, value);
                        // Returning false lets the SearchView run its own default submit handling
                        // as well.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });

        Bundle bundle = getArguments();
        // A tag passed in as the "search" argument fixes the search, so the search box is hidden
        // and the tag becomes the title.
        if (bundle != null && bundle.containsKey("search")) {
            sSearchValue = bundle.getString("search");
            searchView.setVisibility(View.GONE);
        }

        TextView tvTitle = (TextView) rootView.findViewById(R.id.title_text);
        if (sSearchValue != null) {
            tvTitle.setText(sSearchValue);
        } else {
            tvTitle.setText("");
        }
        // Hidden at first; loadlist shows it again only when it requests a page for an empty list.
        rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view made again over the kept list, as on coming back from a photo, loads nothing.
        if (listPhotos.size() == 0)
            loadlist(0, sSearchValue);
    }

    @SuppressWarnings("unchecked")
    void loadlist(final int icount, final String sSearchValue) {
        // Stored before the blank check, so even a blank value replaces the current tag. With no
        // usable tag, nothing is requested and the list is left as it is.
        this.sSearchValue = sSearchValue;
        if (sSearchValue == null || sSearchValue.trim().length() == 0) {

            return;
        }
        // The full-screen progress bar is shown only while the list is empty. Later pages rely on
        // the toast from the scroll listener.
        if (listPhotos.size() == 0) {
            this.getView().findViewById(R.id.progressbar)
                    .setVisibility(View.VISIBLE);
        }

        // The api_key preference is sent as the Authorization header. The page number and tag are
        // sent as form fields of a POST to the server path plus search_tag_photos.
        final String api_key = App.LoadStringPreferences("api_key",
                getActivity());

        final String url = ((App) getActivity().getApplication()).getServerPath()
                + "search_tag_photos";
        // AsyncTask runs the blocking OkHttp call off the main thread, and onPostExecute then runs
        // back on the main thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                FormEncodingBuilder builder = new FormEncodingBuilder();
                builder.add("page", String.valueOf(icount));
                if (sSearchValue != null) {
                    builder.add("tag", sSearchValue);
                }
                RequestBody formBody = builder.build();
                Request request = new Request.Builder()
                        .header("Authorization", api_key).url(url)
                        .post(formBody).build();

                OkHttpClient client = new OkHttpClient();
                try {
                    Response response = client.newCall(request).execute();
                    // Any failure leaves result null, which parsePhotoList ignores.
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
                // The fragment may have been detached while the request ran, or another tag
                // searched; results are dropped in that case.
                if (TagFragment.this.getActivity() != null && sSearchValue.equals(TagFragment.this.sSearchValue)) {
                    TagFragment.this.getActivity().runOnUiThread(
                            new Runnable() {

                                @Override
                                public void run() {

                                    parsePhotoList(response);
                                }

                            });
                }

            }

        }.execute();
    }

    /**
     * Ends a load on both signs. The view may already be gone, so the progress bar is hidden only
     * when getView is non-null, while the loading flag is reset either way.
     */
    void doneLoading() {
        if (getView() != null)
            getView().findViewById(R.id.progressbar).setVisibility(View.GONE);
        loading = false;
    }

    /**
     * Keeps the cell's image view so a recycled cell skips findViewById.
     */
    private static class ViewHolder {
        ImageView userphoto;
    }

    protected int currentVisibleItemCount = 0;
    private int currentScrollState;

    @SuppressWarnings("deprecation")
    void parsePhotoList(String response) {
        // doneLoading runs first, so the flag is cleared even for a null reply. The branches below
        // may set it back to true.
        doneLoading();
        System.out.println("out put is " + response);

        if (response != null) {
            try {
                JSONObject output = new JSONObject(response);
                if (output.optBoolean("status")) {
                    JSONArray jsonList = output.optJSONArray("list");
                    if (jsonList != null && jsonList.length() != 0) {
                        for (int j = 0; j < jsonList.length(); j++) {
                            JSONObject jsonItem = jsonList.optJSONObject(j);
                            if (jsonItem != null) {

                                HashMap<String, String> map = new HashMap<String, String>();
                                // optString gives an empty string, not null, for a missing key, so
                                // each map receives all of these keys. A missing image becomes the
                                // bare server path.
                                if (jsonItem.optString("image") != null) {
                                    map.put("image", ((App) getActivity()
                                            .getApplication()).getServerPath()
                                            + jsonItem.optString("image")
                                            .trim());
                                }
                                if (jsonItem.optString("userid") != null) {
                                    map.put("userid", jsonItem
                                            .optString("userid").trim());
                                }
                                if (jsonItem.optString("photo_id") != null) {
                                    map.put("photo_id", jsonItem
                                            .optString("photo_id").trim());
                                }
                                if (jsonItem.optString("description") != null) {
                                    map.put("description", jsonItem
                                            .optString("description")
                                            .trim());
                                }
                                if (jsonItem.optString("name") != null) {
                                    map.put("name", jsonItem
                                            .optString("name")
                                            .trim());
                                }


                                // likes is stored as text. optInt yields 0 when the field is
                                // missing or not a number, so a photo with no likes field is
                                // stored as "0".
                                map.put("likes",
                                        String.valueOf(jsonItem
                                                .optInt("likes")));
                                if (jsonItem.optString("like_status") != null) {
                                    map.put("like_status", jsonItem
                                            .optString("like_status")
                                            .trim());
                                }

                                listPhotos.add(map);
                            }
                        }
                    } else {
                        // An empty list marks the end of the results. The flag stays set so
                        // further scrolling does not request pages past the end.
                        loading = true;
                    }

                } else {

                    // A false status, like a reply that fails to parse below, also stops scroll
                    // loading instead of retrying it.
                    loading = true;
                }
            } catch (Exception e) {
                loading = true;
            }

            // Runs for every non-null reply, including replies that added nothing.
            mAdapter.notifyDataSetChanged();
        } else
            iCount--; // the failed page is the one the next scroll asks for

    }

    /**
     * Draws listPhotos as square thumbnails. The item id is just the position, so ids shift when a
     * photo is removed.
     */
    public class MyCustomAdapter extends BaseAdapter {
        @Override
        public int getCount() {

            return listPhotos.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            // Items are the same map objects held in listPhotos, so edits in OnRefresh show after
            // notifyDataSetChanged.
            return listPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflator = getActivity().getLayoutInflater();
            ViewHolder viewholder;
            HashMap<String, String> hmap = getItem(position);
            if (convertView == null) {
                viewholder = new ViewHolder();

                convertView = inflator.inflate(R.layout.user_photo_item, parent, false);

                viewholder.userphoto = (ImageView) convertView
                        .findViewById(R.id.iv_user_photo);
                convertView.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }
            // Picasso loads the image resized to 220 by 220 pixels and center-cropped. A cell with
            // no image is set to transparent, so a recycled cell does not keep the previous photo.
            if (hmap != null && hmap.containsKey("image")
                    && hmap.get("image") != null) {
                Picasso.with(getActivity())
                        .load(hmap.get("image"))
                        .resize(220, 220).centerCrop().noFade()
                        .into(viewholder.userphoto);
            } else {
                viewholder.userphoto
                        .setImageResource(android.R.color.transparent);
            }
            return convertView;
        }

    }

    /**
     * Applies changes sent back in the bundle. A "like_status" key updates likes and like status
     * on the map whose photo_id matches, and a "delete" key removes that map. In both cases only
     * the first match is touched.
     */
    @Override
    public void OnRefresh(Bundle bundle) {

        super.OnRefresh(bundle);
        if (bundle != null) {
            if (bundle.containsKey("like_status")) {
                String photo_id = bundle
                        .getString("photo_id");
                if (photo_id != null) {
                    for (int i = 0; i < listPhotos.size(); i++) {
                        // The adapter returns the same map objects held in listPhotos, so index i
                        // names the same photo in both.
                        HashMap<String, String> hmap = (HashMap<String, String>) gridView.getAdapter().getItem(i);
                        if (hmap.containsKey("photo_id") && hmap.get("photo_id") != null && hmap.get("photo_id").trim().equals(photo_id.trim())) {

                            // Example: a bundle photo_id of " 42" matches a stored "42", since
                            // both sides are trimmed before the comparison. The bundle's likes
                            // string replaces the stored count as it stands.
                            listPhotos.get(i).put("like_status",
                                    bundle.getString("like_status"));
                            listPhotos.get(i).put(
                                    "likes",
                                    bundle.getString("likes"));
                            break;
                        }
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else if (bundle.containsKey("delete")) {
                // The delete and photo_id keys are taken out of the bundle, so if the same bundle
                // reaches this method again it no longer asks for a deletion.
                bundle.remove("delete");
                String photo_id = bundle
                        .getString("photo_id");

                bundle.remove("photo_id");

                if (photo_id != null) {
                    for (int i = 0; i < listPhotos.size(); i++) {
                        HashMap<String, String> hmap = listPhotos.get(i);
                        if (hmap != null && hmap.containsKey("photo_id") && hmap.get("photo_id") != null && hmap.get("photo_id").trim().equals(photo_id.trim())) {
                            // The loop breaks right after removing by index, so it never reads the
                            // shifted items that follow.
                            listPhotos.remove(i);
                            break;
                        }
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
