/*
 * Builds the home screen: the user's name and round profile picture above a tab strip and a pager
 * of four UserPhotos pages that share one CoordinatedHeader. User details are fetched in onCreate,
 * and parseUserDetails stores them in fields and preferences before setViews draws them. The
 * fragment object can outlive its view, so onViewCreated carries the header coordinates, the
 * selected page and the existing adapter over from the previous view. It also rewires the old
 * pages to the new header and tabs. Each time pager scrolling stops, the header is restored for
 * the current page, and OnRefresh passes a bundle to every created page.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.App;
import com.velvevex.android.photoprocessing.MainActivity;
import com.velvevex.android.photoprocessing.helper.CircleTransform;
import com.velvevex.android.photoprocessing.helper.SuperFragment;
import com.velvevex.android.photoprocessing.ui.CoordinatedHeader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends SuperFragment implements ViewPager.OnPageChangeListener {

    private PagerSlidingTabStrip tabs;
    private MyPagerAdapter adapter;
    CoordinatedHeader header;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started here rather than with the view, so it runs once per fragment object. The reply
        // may arrive before or after onViewCreated, and setViews runs on both paths.
        LoadUserDetails();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        ((TextView) rootView.findViewById(R.id.title_text)).setText("Home Page");

        // The header and pager fields still point at the previous view at this point, so their
        // state is read before the fields are replaced.
        float[] mCoordinates = null;
        if (header != null) {
            mCoordinates = header.getCoordinate();
        }

        header = (CoordinatedHeader) rootView.findViewById(R.id.header);

        int CurrentItem = 0;
        if(mViewPager != null) {
            CurrentItem = mViewPager.getCurrentItem();
        }

        // Coordinates saved from the old header are applied to the new one.
        if (mCoordinates != null) {
            header.restoreCoordinate(mCoordinates);
        }

        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);

        Log.e("HomeFragment", "onViewCreated CurrentItem " + CurrentItem);
        // A surviving adapter means the page fragments may still be held by the child fragment
        // manager. getItem is not called for them again, so they are handed the new header and
        // tabs here, and the header is restored for the page that was showing.
        if(adapter != null) {
            for (int i=0; i<adapter.getCount(); i++) {
                UserPhotos fragment = (UserPhotos) adapter.getItemInstance(i);
                if (fragment != null) {
                    fragment.setCoordinatedHeader(header, tabs );
                }
            }

            header.restoreCoordinate(CurrentItem, 250);
        } else {
            // On the first view a new adapter is made. Its getItem passes header and tabs to each
            // page, so both must be assigned before the pager asks for pages, which happens after
            // setAdapter.
            adapter = new MyPagerAdapter(getChildFragmentManager());
        }

        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(adapter);

        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);

        tabs.setViewPager(mViewPager);
        // The strip forwards the pager's page events to this class, which reacts in
        // onPageScrollStateChanged.
        tabs.setOnPageChangeListener(this);

        changeColor(getResources().getColor(android.R.color.transparent));

        // Returns to the page that was selected in the previous view, or page 0 on the first view.
        mViewPager.setCurrentItem(CurrentItem);

        ((ImageView) getView().findViewById(R.id.iv_userimage_on_home)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = ((MainActivity) getActivity());
                activity.selectImage();
            }
        });

        // Draws any details already loaded. If the fetch has not answered yet, parseUserDetails
        // calls setViews again.
        setViews();

        // The is_alert flag is removed once used, so the image picker opens only once even if the
        // view is built again from the same arguments. The run skips it when the fragment has
        // meanwhile left its activity.
        Bundle b = getArguments();
        if(b != null && b.containsKey("is_alert") && b.getBoolean("is_alert", false))
        {
            b.remove("is_alert");

            // Delayed by 500 ms; skipped when the screen was left in the meantime.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).selectImage();
                }
            }, 500);
        }
    }

    private void changeColor(int newColor) {
        tabs.setIndicatorColor(newColor);
    }

// adapter started

    public class MyPagerAdapter extends FragmentPagerAdapter {

        private final int[] TITLES = { R.string.gallery, R.string.popular, R.string.selfy_stick, R.string.selfy_social};


        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }

        @Override
        public int getCount() {
            return TITLES.length ;
        }

        @Override
        public UserPhotos getItem(int position) {

            // getItem is called only for pages not yet in the fragment manager, which is why
            // onViewCreated rewires existing pages itself.
            UserPhotos fragment = getTabFragment(position);
            fragment.setCoordinatedHeader(header, tabs);
            return fragment;
        }

        public Fragment getItemInstance(int pos) {

            // Returns an already-added page by its FragmentPagerAdapter tag, or null if none
            // exists; it never creates one.
            Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:"+R.id.pager+":" + pos);
            return fragment;
        }
    }

    public UserPhotos getTabFragment(int pos) {
        UserPhotos userPhotos = new UserPhotos();
        Bundle bundle = new Bundle();
        bundle.putInt("position", pos);
        userPhotos.setArguments(bundle);

        return userPhotos;
    }

//  adapter closed


    String sProfilePicture;
    /**
     * The user name and the picture path relative to the server path are both null until loaded.
     */
    String sUserName;
    /**
     * Set by the first reply, whether or not that reply parsed.
     */
    boolean isLoaded = false;


    /**
     * Sends a GET to fetch_user_details with the stored api_key as Authorization. It needs the
     * fragment attached, because the key and address are read through getActivity(). A network
     * failure or an unparseable body reaches parseUserDetails as null, which still marks the load
     * done and redraws.
     */
    void LoadUserDetails() {

        final String api_key = App.LoadStringPreferences("api_key", getActivity());
        final String url = ((App)getActivity().getApplication()).getServerPath()+"fetch_user_details";

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;

                Request request = new Request.Builder()
                        .header("Authorization", api_key)
                        .url(url)
                        .get()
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

                return result;
            }

            @Override
            protected void onPostExecute(final String response) {
                Log.i("result", "" + response);
                // Skipped when the fragment has left its activity, so parseUserDetails then never
                // runs.
                if(getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            JSONObject output = null;

                            // Parse JSON
                            try {
                                if (response != null) {
                                    output = new JSONObject(response);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            parseUserDetails(output);
                        }
                    });
                }
            }
        }.execute();

    }

    /**
     * Replaces the picture path and redraws at once. The view must exist, since setViews looks up
     * its views through getView().
     */
    public void setProfile(String sProfilePicture) {
        this.sProfilePicture = sProfilePicture;
        setViews();
    }
    /**
     * Each part is drawn only when known. The name is set as text. The picture is loaded from the
     * server path plus the relative path, cropped to a centered square of the home_user_profile
     * size, and made round.
     */
    private void setViews() {
        if(sUserName != null)
            ((TextView) getView().findViewById(R.id.iv_username_on_home)).setText(sUserName);

        if(sProfilePicture != null) {

            Picasso.with(getActivity())
                    .load(((App)getActivity().getApplication()).getServerPath() + sProfilePicture)
                    .resizeDimen(R.dimen.home_user_profile, R.dimen.home_user_profile)
                    .centerCrop()
                    .transform(new CircleTransform())
                    .into(((ImageView) getView().findViewById(R.id.iv_userimage_on_home)));
        }
    }

    /**
     * The fields are only filled when "status" is true. The preferences, however, are written
     * whenever a body arrives, for each key that it holds.
     */
    void parseUserDetails(JSONObject response) {
        if(!isLoaded) {
            isLoaded = true;
        }
        if(response != null && getView() != null) {
            // optString yields an empty string for a missing key, so a true status without those
            // keys sets the fields to empty strings rather than leaving them null.
            if(response.optBoolean("status")) {
                sProfilePicture = response.optString("profile_picture");
                sUserName = response.optString("user_name");
            }

            // isNull is true both for a missing key and for a JSON null, so only keys present with
            // a real value are saved.
            if(!response.isNull("share"))
                App.SaveStringPreferences("share", response.optString("share"), getActivity());

            if(!response.isNull("profile_picture"))
                App.SaveStringPreferences("user_image", response.optString("profile_picture"), getActivity());

            if(!response.isNull("user_name"))
                App.SaveStringPreferences("user_name", response.optString("user_name"), getActivity());

        }
        setViews();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only a settled pager restores the header for the page now showing. Events during a swipe
        // are ignored here.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            header.restoreCoordinate(mViewPager.getCurrentItem(), 250);
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

    }
    @Override
    public void OnRefresh(Bundle bundle) {
        super.OnRefresh(bundle);

        // Pages not yet created are not found and receive no refresh.
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Fragment fragment = adapter.getItemInstance(i);
                if (fragment != null && fragment instanceof UserPhotos) {
                    ((UserPhotos)fragment).OnRefresh(bundle);
                }
            }
        }
    }
}
