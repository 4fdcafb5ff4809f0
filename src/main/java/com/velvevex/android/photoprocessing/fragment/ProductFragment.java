/*
 * Searches product photos on the server by a text term and shows them in a paged grid. The term
 * comes either from the search box or from a "search" argument that hides the box. loadlist posts
 * the page number and term from a background AsyncTask, and parsePhotoList turns the JSON reply
 * into string maps appended to listPhotos, which MyCustomAdapter renders with Picasso. Scrolling
 * to the end requests the next page through iCount, with the loading flag keeping requests from
 * overlapping. Tapping a cell opens a fragment with that item's fields, and OnRefresh applies like
 * changes or deletions reported back for a photo id.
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

public class ProductFragment extends SuperFragment {

    GridView gridView;
    /**
     * Lives on the retained instance, so it survives a rotation; each map holds the string fields
     * of one photo, keyed as parsePhotoList writes them.
     */
    List<HashMap<String, String>> listPhotos = new ArrayList<HashMap<String, String>>();
    /**
     * The first search submit always requests page 0. Scroll loads use iCount, which a new search
     * resets.
     */
    int iCurrentPage = 0;
    int iDataCount = 0;
    /**
     * Guards against overlapping requests while scrolling. It is reset in doneLoading and set
     * again when a page comes back empty or malformed.
     */
    boolean loading = false;
    /**
     * Holds the last term handed to loadlist, even a blank one. Scroll loads reuse it, and
     * responses for any other term are dropped.
     */
    String sSearchValue = null;
    /**
     * Page number of the latest scroll load: each scroll trigger increments it before the request,
     * and a null response decrements it again.
     */
    int iCount = 0;

    /**
     * Set by onScrollStateChanged. Scroll loads fire only when it is not idle, so onScroll calls
     * made while the grid is idle start nothing.
     */
    private int currentScrollState;

    MyCustomAdapter mAdapter;
    public String previousUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.tag_list, container,
                false);

        ((TextView) rootView.findViewById(R.id.title_text)).setText("Search Product");
        gridView = (GridView) rootView.findViewById(R.id.gridGallery);
        mAdapter = new MyCustomAdapter();
        gridView.setAdapter(mAdapter);
        gridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Only keys present in the tapped map are copied; image is the only key
                        // that parsePhotoList may leave out.
                        Bundle bundle = new Bundle();
                        HashMap<String, String> hmap = (HashMap<String, String>) gridView
                                .getAdapter().getItem(position);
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
                        getCustomActivity().removeCustomFragment(String.valueOf(101));
                        if (getCustomActivity() != null) {
                            ((MainActivity) getCustomActivity())
                                    .addCustomFragment("", getCustomActivity().getCurrentPosition(),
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
                // Load the next page once the user scrolls to the end of the grid
                if (!loading && (firstVisibleItem + visibleItemCount >= totalItemCount)
                        && currentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Example: with 20 items, 14 as the first visible and 6 visible, 14 + 6 >= 20
                    // triggers; iCount goes from 0 to 1 and page 1 is requested for the current
                    // term.
                    Toast.makeText(getActivity(), "Loading.. Please wait...", Toast.LENGTH_SHORT).show();
                    loading = true;
                    iCount++;
                    loadlist(iCount, sSearchValue);
                }
            }
        });


        final SearchView searchView = (SearchView) rootView.findViewById(R.id.search);
        // The search box opens already expanded, so typing can start without tapping its icon.
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String value) {
                if (searchView.hasFocus()) {
                    searchView.clearFocus();
                }
                // A new search empties the grid and restarts paging at 0, so the next scroll asks
                // for page 1. The empty list also makes loadlist show the progress bar.
                listPhotos.clear();
                mAdapter.notifyDataSetChanged();
                iCurrentPage = 0;
                iCount = 0;
                loadlist(iCurrentPage, value);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // With a "search" argument the term is fixed and the box hidden, and onViewCreated then
        // loads page 0 for that term.
        Bundle b = getArguments();
        if (b != null && b.containsKey("search")) {
            sSearchValue = b.getString("search");
            searchView.setVisibility(View.GONE);
        }
        // The progress bar starts hidden. loadlist shows it only while the first page of a search
        // is pending, and doneLoading hides it.
        rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page loads once the view exists, because loadlist touches getView(). With no
        // search term it returns at once. A view made again over a kept list loads nothing.
        if (listPhotos.size() == 0)
            loadlist(0, sSearchValue);
    }

    void loadlist(final int icount, final String sSearchValue) {
        // The parameter shadows the field. Storing it first makes the field name the newest
        // requested term, which onPostExecute compares against. A blank term returns before any
        // request, so after a scroll trigger loading stays true.
        this.sSearchValue = sSearchValue;
        if (sSearchValue == null || sSearchValue.trim().length() == 0) {
            return;
        }
        if (listPhotos.size() == 0)
            getView().findViewById(R.id.progressbar).setVisibility(View.VISIBLE);

        // The key and the URL are read here on the calling thread, so the background work needs no
        // activity; the key is sent as the Authorization header.
        final String api_key = App.LoadStringPreferences("api_key", getActivity());

        final String url = ((App) getActivity().getApplication()).getServerPath() + "search_product_photos";

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;

                FormEncodingBuilder builder = new FormEncodingBuilder();
                // The form carries the page number as text and the term, for example page=1 and
                // product=shoes for the first scroll load after searching shoes.
                builder.add("page", String.valueOf(icount));
                builder.add("product", sSearchValue);
                RequestBody formBody = builder.build();
                Request request = new Request.Builder().header("Authorization", api_key).url(url).post(formBody).build();

                OkHttpClient client = new OkHttpClient();


                try {
                    Response response = client.newCall(request).execute();
                    // result stays null on any network or body-read failure. parsePhotoList then
                    // steps the page back so that a later scroll retries it.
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
                Log.i("result", response + "");

                // The fragment may already be detached when the response arrives, or a newer search
                // submitted. In that case the result is dropped.
                if (getActivity() != null && sSearchValue.equals(ProductFragment.this.sSearchValue)) {
                    // onPostExecute already runs on the main thread, so runOnUiThread runs the
                    // parse there at once.
                    getActivity().runOnUiThread(new Runnable() {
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
     * Called at the start of every parse, whatever the response, so the flag and progress bar are
     * cleared before parsePhotoList decides whether to block paging again.
     */
    void doneLoading() {
        if (getView() != null)
            getView().findViewById(R.id.progressbar).setVisibility(View.GONE);
        loading = false;
    }

    /**
     * A reply counts as a page only when status is true. A false status, a missing or empty list,
     * or JSON that fails to parse all leave loading set, which blocks scroll loads. A null
     * response skips the adapter refresh.
     */
    void parsePhotoList(String response) {
        doneLoading();
        System.out.println("out put is " + response);
        JSONObject output;
        if (response != null) {
            try {
                output = new JSONObject(response);
                if (output.optBoolean("status")) {
                    JSONArray jsonList = output.optJSONArray("list");
                    // An empty page stops further paging until the next load completes
                    if (jsonList == null || jsonList.length() == 0)
                        loading = true;
                    else {
                        for (int j = 0; j < jsonList.length(); j++) {
                            JSONObject jsonItem = jsonList.optJSONObject(j);
                            // Entries that are not objects are skipped, so one bad entry does not
                            // drop the rest of the page.
                            if (jsonItem == null)
                                continue;
                            HashMap<String, String> map = new HashMap<String, String>();
                            // The image path is prefixed with the server path to form a full URL.
                            // It is left out when the key is missing or null, and the cell then
                            // shows a blank.
                            if (!jsonItem.isNull("image"))
                                map.put("image", ((App) getActivity().getApplication()).getServerPath() + jsonItem.optString("image").trim());
                            // optString yields a string for a missing key rather than null, so
                            // these checks pass and userid, photo_id, description, name and
                            // like_status are always in the map.
                            if (jsonItem.optString("userid") != null)
                                map.put("userid", jsonItem.optString("userid").trim());
                            if (jsonItem.optString("photo_id") != null)
                                map.put("photo_id", jsonItem.optString("photo_id").trim());
                            if (jsonItem.optString("description") != null)
                                map.put("description", jsonItem.optString("description").trim());
                            if (jsonItem.optString("name") != null)
                                map.put("name", jsonItem.optString("name").trim());
                            // likes is stored as text, and is 0 when the field is missing or not a
                            // number.
                            map.put("likes", String.valueOf(jsonItem.optInt("likes")));
                            if (jsonItem.optString("like_status") != null)
                                map.put("like_status", jsonItem.optString("like_status").trim());
                            listPhotos.add(map);

                        }
                    }
                } else
                    loading = true;
            } catch (Exception e) {
                loading = true;
            }
            // The refresh runs after every non-null reply, since items may have been added before
            // an exception.
            mAdapter.notifyDataSetChanged();
        } else
            iCount--; // a failed page is asked for again on the next scroll
    }

    /**
     * Applies a change made elsewhere to one photo, matched by photo_id after trimming, so " 42"
     * matches "42"; only the first match is changed.
     */
    @Override
    public void OnRefresh(Bundle bundle) {
        super.OnRefresh(bundle);
        if (bundle != null) {
            if (bundle.containsKey("like_status")) {
                String photo_id = bundle.getString("photo_id");
                if (photo_id != null) {
                    HashMap<String, String> hmap;
                    for (int i = 0; i < listPhotos.size(); i++) {
                        // The adapter's getItem returns the same map held in listPhotos, so
                        // reading through the adapter and writing through listPhotos touch one
                        // object.
                        hmap = (HashMap<String, String>) gridView
                                .getAdapter().getItem(i);
                        if (hmap.containsKey("photo_id") && hmap.get("photo_id") != null && hmap.get("photo_id").trim().equals(photo_id.trim())) {
                            listPhotos.get(i).put("like_status", bundle.getString("like_status"));
                            listPhotos.get(i).put("likes", bundle.getString("likes"));
                            break;
                        }
                    }
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                }
            } else if (bundle.containsKey("delete")) {
                // delete and photo_id are taken out of the bundle, so handing the same bundle in
                // again finds no delete key and removes nothing more.
                bundle.remove("delete");
                String photo_id = bundle.getString("photo_id");
                bundle.remove("photo_id");
                if (photo_id != null) {
                    HashMap<String, String> hmap;
                    for (int i = 0; i < listPhotos.size(); i++) {
                        hmap = listPhotos.get(i);
                        if (hmap != null && hmap.containsKey("photo_id") && hmap.get("photo_id") != null && hmap.get("photo_id").trim().equals(photo_id.trim())) {
                            // Only the first match is removed; breaking right after remove(i)
                            // stops the loop from walking indices that shifted down by one.
                            listPhotos.remove(i);
                            break;
                        }
                    }
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A view over listPhotos. Every change to that list must be followed by notifyDataSetChanged.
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
            // Ids are positions, so an item's id changes when an earlier item is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflator = getActivity().getLayoutInflater();
            HashMap<String, String> hmap = getItem(position);
            ViewHolder viewholder;
            // Cells are recycled: a view is inflated only when none is offered, and the holder
            // kept in its tag saves the findViewById lookup.
            if (convertView == null) {
                viewholder = new ViewHolder();
                convertView = inflator.inflate(R.layout.user_photo_item, parent, false);

                viewholder.userphoto = (ImageView) convertView.findViewById(R.id.iv_user_photo);
                convertView.setTag(viewholder);

            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }
            // Picasso loads the image and crops it to 220 by 220. Without an image the cell is set
            // to transparent, so a recycled view does not keep the previous photo.
            if (hmap != null && hmap.containsKey("image") && hmap.get("image") != null)
                Picasso.with(getActivity()).load(hmap.get("image")).resize(220, 220).centerCrop().noFade().into(viewholder.userphoto);
            else
                viewholder.userphoto.setImageResource(android.R.color.transparent);
            return convertView;
        }

    }

    /**
     * Static, so each holder keeps no reference to the fragment.
     */
    private static class ViewHolder {
        ImageView userphoto;
    }
}
