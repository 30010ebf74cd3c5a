/*
 * Shows one row per map with its name. When an icon key is present, it also shows an image looked
 * up by drawable name in the app's resources. Rows are recycled through a ViewHolder tag. getItem
 * returns the position, so the caller reads its own list. Subclasses pass their lists straight
 * through.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 论坛分类选择列表 (Forum, TopicPublish): name, and icon as a drawable name. The caller handles the item click.
 * AdapterGroups, AdapterBank and AdapterShopType list their names (without icon) the same way.
 */
public class AdapterForumCategory extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> mList;
	/**
	 * Static and reassigned by every constructor, so all instances use the inflater of the most
	 * recent activity.
	 */
	private static LayoutInflater inflater = null;

	public AdapterForumCategory(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		mList = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			convertView = inflater.inflate(R.layout.item_forum_category, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> _list = mList.get(position);
		holder.tv_name.setText(_list.get("name"));
		String icon = _list.get("icon");
		if (icon != null) { // 小组、银行、店铺类型没有图标
			// Trimming first lets a name with stray spaces resolve, so " forum_a " is looked up as
			// "forum_a" in the app's own package.
			holder.iv_icon.setImageResource(activity.getResources().getIdentifier(icon.trim(),
					"drawable", activity.getPackageName()));
		}
		return convertView;
	}

	public static class ViewHolder {
		TextView tv_name;
		ImageView iv_icon;
	}
}
