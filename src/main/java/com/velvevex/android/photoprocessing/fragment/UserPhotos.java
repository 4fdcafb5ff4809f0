/*
 * Shows a paged grid of photos fetched from the server, with the endpoint and an optional tag
 * chosen by the position argument. onCreate picks the URL and requests page 0. loadlist posts the
 * page number from a background AsyncTask and hands the raw response to parsePhotoList on the UI
 * thread, which appends one map per photo to listPhotos and refreshes MyCustomAdapter. The scroll
 * listener moves an attached CoordinatedHeader and asks for the next page near the end of the
 * grid, with the loading flag keeping requests from overlapping. Tapping a cell passes that
 * photo's fields to fragment 101 through MainActivity, and OnRefresh applies like changes or
 * deletions reported back for a photo_id.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.App;
import com.velvevex.android.photoprocessing.MainActivity;
import com.velvevex.android.photoprocessing.helper.SuperFragment;
import com.velvevex.android.photoprocessing.ui.CoordinatedHeader;
import com.velvevex.android.photoprocessing.ui.HeaderGridView;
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

public class UserPhotos extends SuperFragment {

    HeaderGridView gridView;
    /**
     * One map per photo, in server order, with keys such as image, userid, photo_id, description,
     * name, likes and like_status; the adapter, parsePhotoList and OnRefresh all read or change
     * this same list.
     */
    List<HashMap<String, String>> listPhotos = new ArrayList<>();
    MyCustomAdapter mAdapter;
    String url;
    /**
     * Page number last requested: 0 for the first load, raised by one for each scroll-triggered
     * request and lowered again when a response comes back null.
     */
    int iCount = 0;
    /**
     * True while a request is in flight, and also left true by parsePhotoList after an empty or
     * failed page, which keeps the scroll listener from asking for more.
     */
    boolean loading = false;
    /**
     * Activity position read once, with -1 meaning not read yet; a value of 0 makes onViewCreated
     * add the header placeholder.
     */
    int iCurr = -1;
    /**
     * How many cells before the end of the grid the next page is requested: 0 by default, 4 once
     * the header placeholder is added.
     */
    int scrollitem = 0;

    View anchor;

    /**
     * Last scroll state reported; onScroll does nothing while it is idle, so onScroll calls made
     * while the grid is not moving neither move the header nor start a load.
     */
    private int currentScrollState;

    /**
     * Read from the arguments; picks the endpoint and tag, and is the key under which header
     * offsets are stored.
     */
    private int mPosition;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            mPosition = b.getInt("position", 0);
            b.remove("position");
        }

        // The URL is chosen only once per instance. Positions 2 and 3 share an endpoint and differ
        // only in the tag added in doInBackground; any other position leaves url null, so nothing
        // is loaded.
        if (url == null) {
            if (mPosition == 0) {
                url = ((App) getActivity().getApplication()).getServerPath() + "fetch_user_photos";
            } else if (mPosition == 1) {
                url = ((App) getActivity().getApplication()).getServerPath() + "popular";
            } else if (mPosition == 2) {
                url = ((App) getActivity().getApplication()).getServerPath() + "search_tag_photos";
            } else if (mPosition == 3) {
                url = ((App) getActivity().getApplication()).getServerPath() + "search_tag_photos";
            }
            Log.i("position", "position " + mPosition);
        }
        if (iCurr == -1)
            iCurr = getCustomActivity().getCurrentPosition();
        // Page 0 is requested before any view exists, so loadlist skips its progress-bar step;
        // onViewCreated shows the bar later if the list is still empty and loading.
        if (url != null) {
            loadlist(iCount);
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.user_photos, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
        // The spinner shows only when no photos have arrived and a request is outstanding, for
        // example when the view is created while the first page is still in flight.
        if (listPhotos.size() == 0 && loading)
            rootView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
        gridView = (HeaderGridView) rootView.findViewById(R.id.gridGallery);

        // With the placeholder header the grid gains a non-photo item, and paging starts 4 cells
        // earlier.
        if (iCurr == 0) {
            View header = View.inflate(getActivity(), R.layout.view_header_placeholder, null);
            gridView.addHeaderView(header);
            scrollitem = 4;
        }

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Header offsets are stored only after setCoordinatedHeader has run and while the
                // user is scrolling. maxScrollHeight is how far the header may travel: a 300 px
                // header with a 100 px anchor gives 200.
                if (UserPhotos.this.header != null && currentScrollState != SCROLL_STATE_IDLE) {
                    final int maxScrollHeight = UserPhotos.this.header.getHeight() - anchor.getHeight();
                    // Once the first item is scrolled away the header stays fully collapsed;
                    // either way the paging check below still runs
                    final View firstChild = view.getChildAt(0);
                    if (firstVisibleItem != 0) {
                        UserPhotos.this.header.storeCoordinate(mPosition, -maxScrollHeight);
                    } else if (firstChild != null) {
                        // With maxScrollHeight 200, a first child at y = -50 stores -50, while one
                        // at y = -250 is capped and stores -200.
                        final float offset = Math.min(-firstChild.getY(), maxScrollHeight);
                        UserPhotos.this.header.storeCoordinate(mPosition, -offset);
                    }
                }

                // With scrollitem 4 and 24 items, this fires once firstVisibleItem +
                // visibleItemCount reaches 20. loading is set and iCount advanced before the call,
                // so later onScroll callbacks skip this block and the request carries the new
                // page.
                if (!loading && (firstVisibleItem + visibleItemCount >= totalItemCount - scrollitem) && currentScrollState != SCROLL_STATE_IDLE) {
                    Toast.makeText(getActivity(), "Loading.. Please wait...", Toast.LENGTH_SHORT).show();
                    loading = true;
                    iCount++;
                    loadlist(iCount);
                }
            }

        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item comes from the grid's adapter, and only keys present in the map are
                // copied into the bundle.
                if (gridView != null && gridView.getAdapter() != null && gridView.getAdapter().getItem(position) != null) {
                    Bundle bundle = new Bundle();
                    HashMap<String, String> hmap = (HashMap<String, String>) gridView.getAdapter().getItem(position);
                    if (hmap.containsKey("image"))
                        bundle.putString("image", hmap.get("image"));
                    if (hmap.containsKey("userid"))
                        bundle.putString("userid", hmap.get("userid"));
                    if (hmap.containsKey("photo_id"))
                        bundle.putString("photo_id", hmap.get("photo_id"));
                    if (hmap.containsKey("description"))
                        bundle.putString("description", hmap.get("description"));
                    if (hmap.containsKey("name"))
                        bundle.putString("name", hmap.get("name"));
                    if (hmap.containsKey("likes"))
                        bundle.putString("likes", hmap.get("likes"));
                    if (hmap.containsKey("like_status"))
                        bundle.putString("like_status", hmap.get("like_status"));

                    // Opens fragment code 101 at the activity's current position with the photo's
                    // fields.
                    if (getCustomActivity() != null)
                        ((MainActivity) getCustomActivity()).addCustomFragment("", getCustomActivity().getCurrentPosition(), 101, bundle);
                }
            }
        });

        // The adapter outlives the view, so a recreated view shows the photos already loaded
        // without fetching them again.
        if (mAdapter == null)
            mAdapter = new MyCustomAdapter();
        gridView.setAdapter(mAdapter);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    void loadlist(final int iCount) {

        View rootView = getView();
        if (rootView != null) {
            // The bar shows only for an empty list with no request running; calls from the scroll
            // listener arrive with loading already true, so the bar stays hidden for later pages.
            if (listPhotos.size() == 0 && !loading)
                rootView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            else
                rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
        }
        if (!loading)
            loading = true;

        // Read on the calling thread before the task starts and sent as the Authorization header.
        final String api_key = App.LoadStringPreferences("api_key", getActivity());

        new AsyncTask<Void, Void, String>() {


            @Override
            protected String doInBackground(Void... params) {
                String result = null;

                FormEncodingBuilder builder = new FormEncodingBuilder();
                // The page is sent as a form field; only positions 2 and 3 add a tag.
                builder.add("page", String.valueOf(iCount));

                if (mPosition == 2) {
                    builder.add("tag", "selfystick selfylens");
                } else if (mPosition == 3) {
                    builder.add("tag", "selfy");
                }

                RequestBody formBody = builder.build();


                Request request = new Request.Builder()
                        .header("Authorization", api_key)
                        .url(url)
                        .post(formBody)
                        .build();
                OkHttpClient client = new OkHttpClient();

                try {
                    Response response = client.newCall(request).execute();
                    result = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any network or read failure returns null, which parsePhotoList treats as no
                // response.
                return result;
            }

            @Override
            protected void onPostExecute(final String response) {
                Log.i("result", "" + response);

                // When the fragment is no longer attached the response is dropped and
                // parsePhotoList is not called, so loading stays true.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parsePhotoList(response);
                        }
                    });

            }

        }.execute();
    }

    /**
     * Hides the progress bar and clears the in-flight flag; parsePhotoList may set the flag again
     * right after.
     */
    void doneLoading(View rootView) {
        if (rootView != null)
            rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
        loading = false;
    }

    /**
     * Appends one page of results to listPhotos. doneLoading clears the loading flag first. A
     * false status, an empty or missing list, or a parse error sets loading back to true, which
     * stops further paging requests from scrolling. A null response leaves loading false and steps
     * the page back, so scrolling requests the failed page again.
     */
    void parsePhotoList(String response) {

        doneLoading(getView());
        if (response != null) {

            try {

                JSONObject output = new JSONObject(response);
                // optBoolean yields false for a missing or non-boolean status, which is handled
                // like a failed page.
                if (output.optBoolean("status")) {
                    JSONArray jsonList = output.optJSONArray("list");
                    if (jsonList != null && jsonList.length() != 0) {
                        for (int j = 0; j < jsonList.length(); j++) {
                            JSONObject jsonItem = jsonList.optJSONObject(j);
                            if (jsonItem != null) {

                                HashMap<String, String> map = new HashMap<String, String>();
                                if (jsonItem.optString("image") != null) {
                                    // The image path from the server is trimmed and prefixed with
                                    // the server path, giving the URL Picasso loads.
                                    map.put("image", ((App) getActivity().getApplication()).getServerPath() + jsonItem.optString("image").trim());

                                }
                                if (jsonItem.optString("userid") != null) {
                                    map.put("userid", jsonItem.optString("userid").trim());
                                }
                                if (jsonItem.optString("photo_id") != null) {
                                    map.put("photo_id", jsonItem.optString("photo_id").trim());
                                }
                                if (jsonItem.optString("description") != null) {
                                    map.put("description", jsonItem.optString("description").trim());

                                }
                                if (jsonItem.optString("name") != null) {
                                    map.put("name", jsonItem.optString("name").trim());

                                }
                                // Stored as text; optInt gives 0 for a missing or non-numeric
                                // value, so the entry reads "0".
                                map.put("likes", String.valueOf(jsonItem.optInt("likes")));

                                if (jsonItem.optString("like_status") != null) {
                                    map.put("like_status", jsonItem.optString("like_status").trim());

                                }


                                listPhotos.add(map);

                            }
                        }
                    } else
                        loading = true;
                } else
                    loading = true;
            } catch (Exception e) {
                loading = true;
            }


            // Runs for every non-null response, including failed parses, so rows appended before
            // an error still show.
            mAdapter.notifyDataSetChanged();
        } else
            iCount--; // the failed page is asked for again by the next scroll
    }

    /**
     * Reads listPhotos directly, so any change to the list needs notifyDataSetChanged; item ids
     * are list indices.
     */
    public class MyCustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listPhotos.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return listPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewholder;
            final LayoutInflater inflator = getActivity().getLayoutInflater();
            final HashMap<String, String> hmap = getItem(position);
            // New cells are inflated and their ImageView cached in the tag; recycled cells reuse
            // that holder.
            if (convertView == null) {
                viewholder = new ViewHolder();
                convertView = inflator.inflate(R.layout.user_photo_item, parent, false);
                viewholder.userphoto = (ImageView) convertView.findViewById(R.id.iv_user_photo);

                convertView.setTag(viewholder);
            } else
                viewholder = (ViewHolder) convertView.getTag();

            if (hmap != null && hmap.containsKey("image") && hmap.get("image") != null) {
                // Each cell loads a 220 by 220 center-cropped image; cells without an image are
                // set transparent so a recycled cell drops the photo it showed before.
                Picasso.with(getActivity()).load(hmap.get("image")).resize(220, 220).centerCrop().noFade().into(viewholder.userphoto);
            } else
                viewholder.userphoto.setImageResource(android.R.color.transparent);


            return convertView;
        }
    }

    private static class ViewHolder {

        ImageView userphoto;
    }


    /**
     * Applies a change reported for one photo_id. Keys are removed once handled, so a later call
     * with the same bundle passes both branches.
     */
    @Override
    public void OnRefresh(Bundle bundle) {
        super.OnRefresh(bundle);
        if (bundle != null) {
            if (bundle.containsKey("like_status")) {
                String photo_id = bundle.getString("photo_id");
                if (photo_id != null) {
                    // Compares trimmed ids and updates only the first match, replacing both
                    // like_status and likes from the bundle.
                    for (int i = 0; i < listPhotos.size(); i++) {
                        HashMap<String, String> hmap = listPhotos.get(i);
                        if (hmap != null && hmap.containsKey("photo_id") && hmap.get("photo_id") != null) {
                            if (hmap.get("photo_id").trim().equals(photo_id.trim())) {
                                listPhotos.get(i).put("like_status", bundle.getString("like_status"));
                                listPhotos.get(i).put("likes", bundle.getString("likes"));
                                break;
                            }
                        }
                    }
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();

                }
                bundle.remove("photo_id");

                bundle.remove("like_status");

            } else if (bundle.containsKey("delete")) {

                // Removes the first photo whose trimmed photo_id matches, then refreshes the grid.
                bundle.remove("delete");
                String photo_id = bundle.getString("photo_id");
                bundle.remove("photo_id");
                if (photo_id != null) {
                    for (int i = 0; i < listPhotos.size(); i++) {
                        HashMap<String, String> hmap = listPhotos.get(i);
                        if (hmap != null && hmap.containsKey("photo_id") && hmap.get("photo_id") != null) {
                            if (hmap.get("photo_id").trim().equals(photo_id.trim())) {

                                listPhotos.remove(i);
                                break;
                            }
                        }
                    }
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();

                }

            }
        }
    }

    /**
     * Set by setCoordinatedHeader; while null, onScroll skips all header handling and only pages.
     */
    CoordinatedHeader header;

    /**
     * The anchor's height is subtracted from the header's height in onScroll to limit how far the
     * header moves.
     */
    public void setCoordinatedHeader(CoordinatedHeader header, View anchor) {
        this.header = header;
        this.anchor = anchor;
    }
}
