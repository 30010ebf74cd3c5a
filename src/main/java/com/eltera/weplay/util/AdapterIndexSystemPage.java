/*
 * Pages a ViewPager over a list of groups. Each page inflates a four-column grid and hands one
 * inner list of string maps to AdapterIndexSystem to fill its cells. The outer list's size sets
 * the page count. Pages are added to and removed from the pager container directly, with the
 * inflated view itself serving as the page key.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterIndexSystemPage extends PagerAdapter {

	/**
	 * The outer index is the page and each inner list holds that page's grid items; 10 groups of 8
	 * maps give 10 pages of two four-cell rows each.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> mList;
	private static LayoutInflater inflater = null;
	private Activity activity;
	SQLiteDatabase db;

	public AdapterIndexSystemPage(Activity act, ArrayList<ArrayList<HashMap<String, String>>> list) {
		activity = act;
		mList = list;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// This matches because instantiateItem returns the page view itself as the key object.
		return view == obj;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// Inflated without a parent; the view is attached to the pager at index 0 just before it
		// is returned.
		View vi = inflater.inflate(R.layout.page_index_system, null);
		GridView gv_index_system = (GridView) vi.findViewById(R.id.gv_index_system);
		gv_index_system.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv_index_system.setNumColumns(4);
		gv_index_system.setGravity(Gravity.CENTER);

		ArrayList<HashMap<String, String>> _mList = new ArrayList<HashMap<String, String>>();
		// The freshly allocated list is replaced at once, so the grid adapter works on the page's
		// own inner list.
		_mList = mList.get(position);
		AdapterIndexSystem adapter_system = new AdapterIndexSystem(activity, _mList);
		gv_index_system.setAdapter(adapter_system);
		((ViewPager) container).addView(vi, 0);
		return vi;
	}

}
