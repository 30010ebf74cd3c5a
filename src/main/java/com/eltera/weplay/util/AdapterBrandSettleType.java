/*
 * Lists settlement-type choices as title and tips rows for the Brand screen. Tapping a row writes
 * the choice into the Brand singleton: its bt_selectsort label becomes the title wrapped in "==",
 * selectSort takes the row's value, and popup_settletype is dismissed when set.
 * Brand.getInstance() must return the live screen with bt_selectsort created before any tap.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.weplay.Brand;
import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterBrandSettleType extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater = null;

	public AdapterBrandSettleType(Activity a,
			ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position, not the row's map.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.item_brand_settle_type, null);
		LinearLayout bt_item = (LinearLayout) vi.findViewById(R.id.bt_item);
		TextView tv_title = (TextView) vi.findViewById(R.id.tv_title);
		TextView tv_tips = (TextView) vi.findViewById(R.id.tv_tips);
		HashMap<String, String> _list = new HashMap<String, String>();
		_list = data.get(position);
		// Captured per row so the tap reports the choice this row was bound with, even after the
		// view is recycled.
		final String title = _list.get("title");
		final String value = _list.get("value");
		bt_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Brand.getInstance().bt_selectsort.setText("==" + title + "==");
				Brand.getInstance().selectSort = value;
				// popup_settletype is dismissed only when Brand has set it; otherwise the tap just
				// updates the label and selectSort.
				if (Brand.getInstance().popup_settletype != null) {
					Brand.getInstance().popup_settletype.dismiss();
				}
			}
		});
		tv_title.setText(_list.get("title"));
		tv_tips.setText(_list.get("tips"));

		return vi;
	}

}
