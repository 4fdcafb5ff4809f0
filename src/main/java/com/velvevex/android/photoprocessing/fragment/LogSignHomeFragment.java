/*
 * Shows the entry screen before sign-in: a two-image swipeable slider with page dots, plus login
 * and sign-up buttons that hand control back to LoginActivity through updateRegisterFragment.
 * onCreateView builds the slider from a list of drawable ids, wraps that list in MyPagerAdapter
 * and adds a page listener that calls setcheck, so the dots follow the visible page. The instance
 * is retained across configuration changes, and each new view reassigns rootView, which setcheck
 * reads.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.LoginActivity;
import com.velvevex.android.photoprocessing.helper.SuperFragment;
import com.velvevex.android.photoprocessing.ui.PagerContainer;

import java.util.ArrayList;
import java.util.List;

public class LogSignHomeFragment extends SuperFragment {
	ViewPager pager = null;
	ImageButton iBtLeft, iBtRight;
	PagerContainer mContainer;
	View rootView;

	/**
	 * Both buttons share this listener and are told apart by view id: login passes 2 and sign-up
	 * passes 1 to updateRegisterFragment, each with byte 1 and false.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.bt_login_log_sign_home)
				((LoginActivity) getActivity()).updateRegisterFragment(2, (byte) 1, false);
			else if (v.getId() == R.id.bt_signup_log_sign_home)
				((LoginActivity) getActivity()).updateRegisterFragment(1, (byte) 1, false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.log_sign_home_screen, container, false);
		((Button) rootView.findViewById(R.id.bt_signup_log_sign_home)).setOnClickListener(onClickListener);
		((Button) rootView.findViewById(R.id.bt_login_log_sign_home)).setOnClickListener(onClickListener);
		mContainer = (PagerContainer) rootView.findViewById(R.id.pager_container);
		List<Integer> list = new ArrayList<Integer>();
		list.add(R.drawable.slider_image_1);
		list.add(R.drawable.slider_image_2);
		pager = mContainer.getViewPager();
		final PagerAdapter adapter = new MyPagerAdapter(list);
		pager.setAdapter(adapter);
		// The limit equals the slide count, so both slides stay instantiated and the adapter
		// builds each ImageView only once while the view lives.
		pager.setOffscreenPageLimit(adapter.getCount());
		pager.setPageMargin(0);
		pager.setCurrentItem(pager.getCurrentItem());
		// onPageSelected fires only when the page changes, so the dots are set once here for the
		// starting page, which is 0 on a fresh pager.
		setcheck(pager.getCurrentItem());
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				setcheck(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		return rootView;
	}

	// Highlights the page indicator dot for the given slider position.
	void setcheck(int position) {
		// All three dots are reset to white first, so only one ends red after the branch below.
		// For example, swiping to page 1 leaves icon white and icon1 red. The third dot is hidden
		// on every call, leaving one visible dot per slide.
		rootView.findViewById(android.R.id.icon).setBackgroundResource(R.drawable.rounded_white_circle);
		rootView.findViewById(android.R.id.icon1).setBackgroundResource(R.drawable.rounded_white_circle);
		rootView.findViewById(android.R.id.icon2).setBackgroundResource(R.drawable.rounded_white_circle);
		rootView.findViewById(android.R.id.icon2).setVisibility(View.GONE);
		if (position == 1) {
			rootView.findViewById(android.R.id.icon1).setBackgroundResource(R.drawable.rounded_red_circle);
		} else if (position == 2) {
			rootView.findViewById(android.R.id.icon2).setBackgroundResource(R.drawable.rounded_red_circle);
		} else {
			rootView.findViewById(android.R.id.icon).setBackgroundResource(R.drawable.rounded_red_circle);
		}
	}

	private class MyPagerAdapter extends PagerAdapter {

		List<Integer> list = null;

		public MyPagerAdapter(List<Integer> list) {
			this.list = list;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new ImageView cropped to fill the pager, and the view itself is
			// returned as the page key. That is why isViewFromObject compares by identity and
			// destroyItem can cast the key back to a View.
			ImageView view = new ImageView(getActivity());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setImageDrawable(getResources().getDrawable(list.get(position)));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

}
