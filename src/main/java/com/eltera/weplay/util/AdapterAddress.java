/*
 * Shows each saved address as "name,phone" above the address line, reusing recycled rows through a
 * ViewHolder tag. Only the name, phone and address keys are read. getItem returns the position,
 * not the map, so callers look the row up in their own list.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 常用收货地址 (HuntAddress): name, phone, tel, address, citycode. The caller fills the form on item click.
 */
public class AdapterAddress extends BaseAdapter {
	private ArrayList<HashMap<String, String>> mList;
	/**
	 * Static, so every instance shares the inflater set by the most recent constructor.
	 */
	private static LayoutInflater inflater = null;

	public AdapterAddress(Activity a, ArrayList<HashMap<String, String>> d) {
		mList = d;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_address, null);
			holder.tv_name_address = (TextView) convertView.findViewById(R.id.tv_name_address);
			holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder stored in the branch above.
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> _list = mList.get(position);
		// A missing key prints as "null". For example, name "Li" with no phone shows "Li,null".
		holder.tv_name_address.setText(_list.get("name") + "," + _list.get("phone"));
		holder.tv_address.setText(_list.get("address"));
		return convertView;
	}

	public static class ViewHolder {
		TextView tv_name_address;
		TextView tv_address;
	}
}
