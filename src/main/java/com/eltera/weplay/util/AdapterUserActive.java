/*
 * Lists a user's activity entries, each map filling four text views of item_active_topic. The
 * views are found once per inflated row and kept in a ViewHolder stored as the row's tag. A
 * recycled row is then refilled without any findViewById calls.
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
 * 用户动态 (User): title (what the user did), itemtitle (the topic), contents and pubdate.
 * User opens the topic (itemid) on item click.
 */
public class AdapterUserActive extends BaseAdapter {
	private ArrayList<HashMap<String, String>> mList;
	private static LayoutInflater inflater = null;

	public AdapterUserActive(Activity a, ArrayList<HashMap<String, String>> d) {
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
			convertView = inflater.inflate(R.layout.item_active_topic, null);
			holder.tv_title_active = (TextView) convertView.findViewById(R.id.tv_title_active);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_contents = (TextView) convertView.findViewById(R.id.tv_contents);
			holder.tv_pubdate = (TextView) convertView.findViewById(R.id.tv_pubdate);
			// Storing the holder as the tag is what lets the else branch get the same four views
			// back when the row is reused.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> _list = mList.get(position);
		holder.tv_title_active.setText(_list.get("title"));
		holder.tv_title.setText(_list.get("itemtitle"));
		holder.tv_contents.setText(_list.get("contents"));
		// The date is trimmed and turned into relative text by Common.DateFomat. For example, one
		// posted 90 seconds ago shows as one minute ago; text that cannot be parsed is shown as
		// given.
		holder.tv_pubdate.setText(Common.DateFomat(_list.get("pubdate").trim()));
		return convertView;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter.
	 */
	public static class ViewHolder {
		TextView tv_title_active;
		TextView tv_title;
		TextView tv_contents;
		TextView tv_pubdate;
	}
}
