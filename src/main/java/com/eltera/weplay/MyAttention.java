/*
 * Shows the user's followed shops and followed groups as two pages of a ViewPager, with two tab
 * labels above it. Tapping a tab and swiping both go through pagerSelecter, so the highlighted
 * label always matches the visible page. The fragment list is built once in onCreate and handed to
 * the inner adapter, and its order fixes the page indexes: 0 is shops, 1 is groups.
 */
package com.eltera.weplay;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.fragment.FragAttentionGroups;
import com.eltera.fragment.FragAttentionShops;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的关注界面
 */
public class MyAttention extends FragmentActivity {
	
	TextView select_shops,select_groups;
	ViewPager vp_attention;
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_attention);
		
		LinearLayout bt_goback=(LinearLayout)findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyAttention.this.finish();
			}
		});
		
		select_shops=(TextView)findViewById(R.id.select_shops);
		select_groups=(TextView)findViewById(R.id.select_groups);
		vp_attention=(ViewPager)findViewById(R.id.vp_attention);
		// Keeps the tabs in sync when swiping: page 0 maps to "message" (shops) and any other page
		// to "users" (groups).
		vp_attention.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {		
			}	
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	
			}
			@Override
			public void onPageSelected(int position) {
				if(position==0){
					pagerSelecter("message");
				}else{
					pagerSelecter("users");
				}
			}
		});
		
		select_shops.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tab is highlighted before the page scrolls; onPageSelected then applies the
				// same highlight again.
				pagerSelecter("message");
				vp_attention.setCurrentItem(0,true);
			}
		});
		
		select_groups.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerSelecter("users");
				vp_attention.setCurrentItem(1,true);
			}
		});
		
		// Cleared before filling so the list holds exactly the two pages the adapter expects.
		mFragments.clear();
		mFragments.add(new FragAttentionShops());
		mFragments.add(new FragAttentionGroups());
		AdapterViewPager adapter = new AdapterViewPager(getSupportFragmentManager(), mFragments);
		vp_attention.setAdapter(adapter);
	}
	
	/**
	 * "message" highlights the left (shops) label; any other value highlights the right (groups)
	 * label.
	 */
	public void pagerSelecter(String which){
		if(which.equals("message")){
			select_shops.setBackgroundResource(R.drawable.button_select_left_hover);
			select_shops.setTextColor(Color.parseColor("#ffffff"));
			select_groups.setBackgroundResource(R.drawable.button_select_right_wait);
			select_groups.setTextColor(Color.parseColor("#ff4400"));
		}else{
			select_shops.setBackgroundResource(R.drawable.button_select_left_wait);
			select_shops.setTextColor(Color.parseColor("#ff4400"));
			select_groups.setBackgroundResource(R.drawable.button_select_right_hover);
			select_groups.setTextColor(Color.parseColor("#ffffff"));
		}
	}
	
	public class AdapterViewPager extends FragmentPagerAdapter {
		/**
		 * getItem hands out fragments only when the list holds at least this many entries;
		 * otherwise it returns null.
		 */
		private final static int TAB_COUNT = 2;

		private List<Fragment> mFragmentList;

		public AdapterViewPager(final FragmentManager fm, final List<Fragment> fragments) {
			super(fm);
			mFragmentList = fragments;
		}

		/**
		 * The empty body skips the base class's detach, so fragments stay attached after their
		 * page scrolls away.
		 */
		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
		}

		@Override
		public Fragment getItem(int position) {
			if (mFragmentList != null && mFragmentList.size() >= TAB_COUNT) {
				return mFragmentList.get(position);
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			// The page count follows the list size and is 0 when there is no list.
			if (mFragmentList == null) {
				return 0;
			} else {
				return mFragmentList.size();
			}
		}
	}
}
