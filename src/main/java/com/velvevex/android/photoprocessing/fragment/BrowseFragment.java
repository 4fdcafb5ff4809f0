/*
 * Shows a tab strip over a view pager of four UserPhotos pages, one per title resource, each told
 * its tab index through a "position" argument. Once the view exists, the pager gets its adapter
 * and the strip is bound to the pager. The host activity's current position then picks the opening
 * page and the header title. OnRefresh passes a refresh bundle on to each page fragment that the
 * child fragment manager currently holds.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.helper.SuperFragment;

public class BrowseFragment extends SuperFragment {

    private PagerSlidingTabStrip tabs;
    private MyPagerAdapter adapter;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.browse_screen, container, false);

        tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);

        // 4 dp converted to pixels for this screen's density; for example, 8 px at a density of
        // 2.0.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);

        // A transparent indicator color hides the strip's marker under the selected tab.
        changeColor(getResources().getColor(android.R.color.transparent));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new MyPagerAdapter(getChildFragmentManager());
        // A limit of four pages on each side covers all four tabs, so every page stays alive once
        // created and can be found later by OnRefresh.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(adapter);

        // The strip must be bound after setAdapter because it requires the pager to have an
        // adapter and reads its tab titles from it.
        tabs.setViewPager(mViewPager);

        int i = getCustomActivity().getCurrentPosition();

        TextView tvTitle = (TextView) view.findViewById(R.id.title_text);
        // Position codes 21, 22 and 23 open tabs 0, 1 and 2 with matching titles. Any other value
        // leaves the pager on tab 0 and the title as laid out.
        if (i == 21) {

            mViewPager.setCurrentItem(0);
            tvTitle.setText("Gallery");
        } else if (i == 22) {

            mViewPager.setCurrentItem(1);
            tvTitle.setText("Popular");

        } else if (i == 23) {
            mViewPager.setCurrentItem(2);
            tvTitle.setText("Selfie Products");

        }
    }

    private void changeColor(int newColor) {
        tabs.setIndicatorColor(newColor);
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        private final int[] TITLES = { R.string.gallery, R.string.popular, R.string.selfy_stick, R.string.selfy_social};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString( TITLES[position]);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {

            UserPhotos fragment = getTabFragment(position);
            return fragment;
        }

        public Fragment getItemInstance(int pos) {

            // Finds a page the adapter has already added, using the tag FragmentPagerAdapter
            // builds from the pager id and position. It returns null for a page not yet created
            // and never creates one.
            Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:"+R.id.pager+":" + pos);
            return fragment;
        }
    }

    /**
     * Each call makes a new page fragment. The pager asks for one only when no fragment with that
     * page's tag exists.
     */
    public UserPhotos getTabFragment(int pos) {
        UserPhotos userPhotos = new UserPhotos();
        Bundle bundle = new Bundle();
        bundle.putInt("position", pos);
        userPhotos.setArguments(bundle);

        return userPhotos;
    }
    @Override
    public void OnRefresh(Bundle bundle) {
        super.OnRefresh(bundle);

        if (adapter != null) {
            // Pages that were never created return null and are skipped, so they receive no
            // refresh.
            for (int i = 0; i < adapter.getCount(); i++) {
                Fragment fragment = adapter.getItemInstance(i);
                if (fragment != null && fragment instanceof UserPhotos) {
                    ((UserPhotos)fragment).OnRefresh(bundle);
                }
            }
        }
    }
}
