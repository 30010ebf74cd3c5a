/*
 * Lists the shipment tracking steps of an order. Each map in the list is one row, and getView
 * fills item_orders_ship with the row's "time" and "context" values.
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
 * 物流跟踪 (OrdersDetails): time and context of each step.
 */
public class AdapterOrdersShip extends BaseAdapter {
	/**
	 * The caller's list is kept by reference, so changing it and then calling notifyDataSetChanged
	 * updates the rows.
	 */
	private ArrayList<HashMap<String, String>> mList;
	private static LayoutInflater inflater = null;

	public AdapterOrdersShip(Activity a, ArrayList<HashMap<String, String>> d) {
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
		View vi = convertView;
		// A recycled row already has the layout, so only a new row is inflated. The two text views
		// are still looked up on every call.
		if (vi == null)
			vi = inflater.inflate(R.layout.item_orders_ship, null);
		TextView tv_time = (TextView) vi.findViewById(R.id.tv_time);
		TextView tv_context = (TextView) vi.findViewById(R.id.tv_context);

		HashMap<String, String> _list = mList.get(position);
		// A missing key gives null, which TextView shows as empty text.
		tv_time.setText(_list.get("time"));
		tv_context.setText(_list.get("context"));
		return vi;
	}
}
