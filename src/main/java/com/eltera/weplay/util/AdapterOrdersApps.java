/*
 * Lists an order's applications, labeling each row by who filed it and turning the two known
 * application types into Chinese labels. The applicant is matched first against the logged-in user
 * from SharedPreferenceUtil, then the buyer id, then the delivery shop id. Anyone else is shown as
 * the seller. Rows are recycled through a ViewHolder tag, and getItem returns the position.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 订单申请记录 (OrdersDetails): userid, type (refund / lengthen), appvalue, contents, pubdate, replydate, appstate.
 * Each row says who applied: me, the buyer (buyuserid), the delivery shop (mailuserid) or the shop.
 */
public class AdapterOrdersApps extends BaseAdapter {
	private ArrayList<HashMap<String, String>> mList;
	private static LayoutInflater inflater = null;
	SharedPreferenceUtil spUtil;
	/**
	 * Compared exactly as passed: the row's userid and the preference id are trimmed, but these
	 * are not.
	 */
	String buyuserid, mailuserid;

	public AdapterOrdersApps(Activity a, ArrayList<HashMap<String, String>> d,
			SharedPreferenceUtil _spUtil, AdapterOrdersApps adapter, ListView lv_apps,
			boolean isShopUser, String _buyuserid, String _mailuserid) {
		mList = d;
		spUtil = _spUtil;
		buyuserid = _buyuserid;
		mailuserid = _mailuserid;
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
			convertView = inflater.inflate(R.layout.item_orders_apps, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			holder.tv_contents = (TextView) convertView.findViewById(R.id.tv_contents);
			holder.tv_pubdate = (TextView) convertView.findViewById(R.id.tv_pubdate);
			holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> _list = mList.get(position);
		// A row without a userid throws NullPointerException here.
		String userid = _list.get("userid").trim();
		if (userid.equals(spUtil.getUserId().trim())) {
			holder.tv_name.setText("我");
		} else if (userid.equals(buyuserid)) {
			holder.tv_name.setText("买家");
		} else if (userid.equals(mailuserid)) {
			holder.tv_name.setText("送货商家");
		} else {
			holder.tv_name.setText("卖家");
		}

		String type = _list.get("type");
		// An unknown type shows its raw value, and a missing type throws NullPointerException.
		if (type.equals("refund")) {
			holder.tv_type.setText("退款申请");
		} else if (type.equals("lengthen")) {
			holder.tv_type.setText("延时申请");
		} else {
			holder.tv_type.setText(type);
		}
		holder.tv_contents.setText(_list.get("contents"));
		holder.tv_pubdate.setText(_list.get("pubdate"));
		// Example: appstate "1" shows as "状态:1"; the state value is not translated.
		holder.tv_state.setText("状态:" + _list.get("appstate"));
		return convertView;
	}

	public static class ViewHolder {
		TextView tv_name;
		TextView tv_type;
		TextView tv_contents;
		TextView tv_pubdate;
		TextView tv_state;
	}
}
