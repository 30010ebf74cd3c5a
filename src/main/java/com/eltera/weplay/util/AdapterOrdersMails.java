/*
 * Lists delivery companies by mailname only. The id and mailcode stay in the caller's list, and
 * getItem returns the position. A recycled row is reused as it is, and the name view is looked up
 * again on every bind instead of being cached in a holder.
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
 * 物流公司选择 (OrdersDetails): id, mailname, mailcode. The caller handles the item click.
 */
public class AdapterOrdersMails extends BaseAdapter {
	private ArrayList<HashMap<String, String>> mList;
	private static LayoutInflater inflater = null;

	public AdapterOrdersMails(Activity a, ArrayList<HashMap<String, String>> d) {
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
		// A recycled row only needs its text replaced, because every row comes from the same
		// item_orders_mails layout.
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.item_orders_mails, null);
		TextView tv_name = (TextView) vi.findViewById(R.id.tv_name);
		tv_name.setText(mList.get(position).get("mailname"));
		return vi;
	}
}
