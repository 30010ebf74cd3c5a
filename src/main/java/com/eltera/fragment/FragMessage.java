/*
 * Builds the message screen as two swipeable pages, a message list and a user list, with two tab
 * labels above them. Swiping fires onPageSelected and tapping a label calls setCurrentItem, and
 * both routes go through pagerSelecter to restyle the labels, so tab look and page stay in step.
 * The pages are child fragments held in mFragments.
 */
package com.eltera.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltera.weplay.R;
import com.eltera.weplay.util.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * @TODO 消息模块
 */
public class FragMessage extends Fragment {
	
	TextView select_message, select_users;
	ViewPager vp_message;

	Activity getTheActivity;

	Dialog dialog_loading;
	
	/**
	 * Index 0 is the message page and index 1 the users page; the tab handlers and onPageSelected
	 * depend on this order.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();

	public FragMessage() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getTheActivity = this.getActivity();
		dialog_loading = Common.createLoadingDialog(getTheActivity, "");
		View resultView = inflater
				.inflate(R.layout.fragment_message, container, false);

			select_users = (TextView) resultView.findViewById(R.id.select_users);
			select_message = (TextView) resultView.findViewById(R.id.select_message);

			vp_message = (ViewPager) resultView.findViewById(R.id.vp_message);

			// 只保留相邻一页
			vp_message.setOffscreenPageLimit(1);
			// Position 0 maps to "message", and every other position maps to "users".
			vp_message.addOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					if (position == 0) {
						pagerSelecter("message");
					} else {
						pagerSelecter("users");
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});

			select_message.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					pagerSelecter("message");
					// pagerSelecter runs before the page change and runs again when onPageSelected
					// fires.
					vp_message.setCurrentItem(0, true);
				}
			});

			select_users.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					pagerSelecter("users");
					vp_message.setCurrentItem(1, true);
				}
			});

			// The field list outlives the view, so without the clear a second onCreateView would
			// leave four pages.
			mFragments.clear();
			mFragments.add(new FragMessageList());//消息
			mFragments.add(new FragMessageUsers());
			
			// The child fragment manager is used because the pages are nested inside this
			// fragment.
			AdapterViewPager adapter = new AdapterViewPager(
					getChildFragmentManager(), mFragments);
			vp_message.setAdapter(adapter);

		return resultView;
	}

	public class AdapterViewPager extends FragmentPagerAdapter {
		private List<Fragment> mFragmentList;
		private static final int TAB_COUNT = 2;

		public AdapterViewPager(FragmentManager fm, List<Fragment> mFragList) {
			super(fm);
			this.mFragmentList = mFragList;
		}

		/**
		 * The empty body skips FragmentPagerAdapter's detach, so a page fragment stays attached
		 * after it leaves the offscreen limit.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public Fragment getItem(int position) {
			// Returns null unless both pages are present, so a shorter list yields no page
			// fragment.
			return (mFragmentList != null && mFragmentList.size() >= 2) ? mFragmentList
					.get(position) : null;
		}

		@Override
		public int getCount() {
			return (mFragmentList == null) ? 0 : mFragmentList.size();
		}
	}
	
	/**
	 * 控制点击不同分类产生的字体与图片
	 * 
	 * @param item
	 */
	public void pagerSelecter(String item) {
		// Any value other than "message" takes the users branch. Only select_message gets new
		// padding, 22 dp horizontally and 3 dp vertically, converted to pixels.
		int padding_17 = Common.dip2px(getActivity(), 22);
		int padding_3 = Common.dip2px(getActivity(), 3);
		if (item.equals("message")) {
			select_message.setBackgroundResource(R.drawable.button_select_left_hover);
			select_message.setTextColor(Color.parseColor("#ffffff"));
			select_message.setPadding(padding_17, padding_3, padding_17,
					padding_3);

			select_users.setBackgroundResource(R.drawable.button_select_right_wait);
			select_users.setTextColor(Color.parseColor("#ff4400"));
		} else {
			select_message.setBackgroundResource(R.drawable.button_select_left_wait);
			select_message.setTextColor(Color.parseColor("#ff4400"));
			select_message.setPadding(padding_17, padding_3, padding_17,
					padding_3);

			select_users.setBackgroundResource(R.drawable.button_select_right_hover);
			select_users.setTextColor(Color.parseColor("#ffffff"));
		}
	}
}
