/*
 * Shows the user's followed people, shops and groups in an expandable list, grouped and sorted
 * through an AssortPinyinList. The constructor copies every Attention into assort's hash list,
 * sorts the group keys with cnSort2 and each group's entries with cnSort. After that, every
 * adapter method reads by group and child index through assort.getHashList(), so positions only
 * mean something in that sorted order. Child rows show avatar, title, type icon and, for users and
 * shops with coordinates, the distance from the login location saved in preferences. Tapping a row
 * opens User, Shop or Group with the item id, and most lookups swallow exceptions.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.util.AssortPinyinList;
import com.eltera.util.Attention;
import com.eltera.util.LanguageComparator_CN;
import com.eltera.util.LanguageComparator_CN2;
import com.eltera.weplay.Group;
import com.eltera.weplay.R;
import com.eltera.weplay.Shop;
import com.eltera.weplay.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdapterAttention extends BaseExpandableListAdapter {
	private LayoutInflater inflater = null;
	Context mContext;
	SharedPreferenceUtil spUtil;
	ImageLoaderCorner imageLoader;
	// 数据源
	private ArrayList<Attention> attenList = null;
	/**
	 * Holds the grouped and sorted entries that every getter and view binder reads.
	 */
	private AssortPinyinList assort = new AssortPinyinList();
	/**
	 * Orders the entries inside each group, while cnSort2 orders the group keys themselves.
	 */
	private LanguageComparator_CN cnSort = new LanguageComparator_CN();
	private LanguageComparator_CN2 cnSort2 = new LanguageComparator_CN2();

	/**
	 * 构造，初始化相应参数
	 * 
	 * @param context
	 *            载体
	 * @param attenList
	 *            数据list
	 */
	public AdapterAttention(Context context, ArrayList<Attention> attenList) {
		this.mContext = context;
		this.inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.attenList = attenList;
		imageLoader = new ImageLoaderCorner(mContext, 100);
		imageLoader.setCorner(50);
		imageLoader.setPreLoadingImageResource(R.drawable.icon_loading_gray);
		spUtil = new SharedPreferenceUtil(mContext, "loginState");
		// Must finish before the adapter is attached, because getGroupCount and the view methods
		// read assort directly and never sort again.
		sort();
	}

	/**
	 * Fills assort in three steps: add all entries, order the keys, then order each group's list.
	 * Any exception silently skips the remaining steps, which can leave the groups partly sorted.
	 */
	private void sort() {
		try {
			for (Attention a : attenList) {
				assort.getHashList().add(a);
			}
			// Keys are ordered before the per-group loop so that index i below already refers to
			// the final header order; with two distinct keys, size is 2 and two lists get sorted.
			assort.getHashList().sortKeyComparator(cnSort2);
			int size = assort.getHashList().size();
			for (int i = 0; i < size; i++) {
				Collections.sort(assort.getHashList().getValueListIndex(i),
						cnSort);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Attention attention = null;
		// An out-of-range group or child index throws inside the lookup, and the swallowed
		// exception leaves this method returning null.
		try {
			attention = assort.getHashList().getValueIndex(groupPosition,
					childPosition);
		} catch (Exception e) {
		}
		return attention;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups because they are only positions, which is why
		// hasStableIds reports false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Falls back to 1 only when the group lookup throws; otherwise it is the real size of that
		// group's list.
		int size = 1;
		try {
			size = assort.getHashList().getValueListIndex(groupPosition).size();
		} catch (Exception e) {
		}
		return size;
	}

	@Override
	public Object getGroup(int groupPosition) {
		List<Attention> attenList = null;
		try {
			// Returns the group's entry list itself, or null when the index is out of range.
			attenList = assort.getHashList().getValueListIndex(groupPosition);
		} catch (Exception e) {
		}
		return attenList;
	}

	@Override
	public int getGroupCount() {
		// One group per key in the hash list, in the order set by cnSort2.
		return assort.getHashList().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		try {
			// Recycled rows are reused as they are, so every view below is rebound on each call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_index_customer,
						null);
			}
			ImageView ivc_photo = (ImageView) convertView
					.findViewById(R.id.ivc_photo);
			TextView tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			TextView tv_tips = (TextView) convertView
					.findViewById(R.id.tv_tips);
			TextView tv_location = (TextView) convertView
					.findViewById(R.id.tv_location_distance);
			ImageView iv_title_icon = (ImageView) convertView
					.findViewById(R.id.iv_title_icon);
			LinearLayout ll_location_box = (LinearLayout) convertView
					.findViewById(R.id.ll_location_box);
			RelativeLayout rl_itemclick = (RelativeLayout) convertView
					.findViewById(R.id.rl_itemclick);
			// Drops the listener left from the row's previous item, so a bind that throws part way
			// cannot leave a click that opens another entry.
			rl_itemclick.setOnClickListener(null);
			imageLoader.DisplayImage(
					assort.getHashList()
							.getValueIndex(groupPosition, childPosition)
							.getItemIcon(), ivc_photo);
			tv_title.setText(assort.getHashList()
					.getValueIndex(groupPosition, childPosition).getItemTitle());
			iv_title_icon.setVisibility(View.VISIBLE);
			// Each field is looked up again by group and child index rather than through one
			// cached Attention.
			final String latlng = assort.getHashList()
					.getValueIndex(groupPosition, childPosition).getLatlng();
			final String type = assort.getHashList()
					.getValueIndex(groupPosition, childPosition).getItemType();
			String msg = assort.getHashList()
					.getValueIndex(groupPosition, childPosition).getMsg();
			final String itemid = assort.getHashList()
					.getValueIndex(groupPosition, childPosition).getItemId();
			if (type.equals("user")) {
				iv_title_icon.setImageResource(R.drawable.icon_personal);
				if (!latlng.equals("")) {
					ll_location_box.setVisibility(View.VISIBLE);
					tv_tips.setVisibility(View.GONE);
					// Both locations are "lat,lng" strings split on the comma. A saved
					// "30.5,114.3" and an item "30.6,114.4" give getDistance(30.5, 114.3, 30.6,
					// 114.4), shown with a "km" suffix. A missing or malformed saved location
					// throws here and the catch ends the bind.
					tv_location
							.setText(""
									+ String.valueOf(Common.getDistance(Double
											.valueOf(spUtil.getLatlng().split(
													",")[0]), Double
											.valueOf(spUtil.getLatlng().split(
													",")[1]), Double
											.valueOf(latlng.split(",")[0]),
											Double.valueOf(latlng.split(",")[1])))
									+ "km");
				} else {
					// Without coordinates, the location box is hidden and the tips line shows
					// "..." in its place.
					ll_location_box.setVisibility(View.GONE);
					tv_tips.setVisibility(View.VISIBLE);
					tv_tips.setText("...");
				}
			} else if (type.equals("shop")) {
				iv_title_icon.setImageResource(R.drawable.icon_shop);
				if (!latlng.equals("")) {
					ll_location_box.setVisibility(View.VISIBLE);
					tv_tips.setVisibility(View.GONE);
					tv_location
							.setText(""
									+ String.valueOf(Common.getDistance(Double
											.valueOf(spUtil.getLatlng().split(
													",")[0]), Double
											.valueOf(spUtil.getLatlng().split(
													",")[1]), Double
											.valueOf(latlng.split(",")[0]),
											Double.valueOf(latlng.split(",")[1])))
									+ "km");
				} else {
					ll_location_box.setVisibility(View.GONE);
					tv_tips.setVisibility(View.VISIBLE);
					tv_tips.setText("...");
				}
			} else if (type.equals("group")) {
				// Groups never show a distance; the tips line shows the group's msg, or "..." when
				// it is empty.
				iv_title_icon.setImageResource(R.drawable.icon_group);
				ll_location_box.setVisibility(View.GONE);
				tv_tips.setVisibility(View.VISIBLE);
				if (!msg.equals("")) {
					tv_tips.setText(msg);
				} else {
					tv_tips.setText("...");
				}
			}

			// The listener captures this row's final type and itemid. A new listener is set on
			// every bind, so a recycled row opens the entry it currently shows.
			rl_itemclick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each known type passes the id under the "id" key to its own screen; any
					// other type does nothing on tap.
					if (type.equals("user")) {
						Bundle data = new Bundle();
						data.putString("id", itemid);
						Intent intent = new Intent(mContext, User.class);
						intent.putExtras(data);
						mContext.startActivity(intent);
					} else if (type.equals("shop")) {
						Bundle data = new Bundle();
						data.putString("id", itemid);
						Intent intent = new Intent(mContext, Shop.class);
						intent.putExtras(data);
						mContext.startActivity(intent);
					} else if (type.equals("group")) {
						Bundle data = new Bundle();
						data.putString("id", itemid);
						Intent intent = new Intent(mContext, Group.class);
						intent.putExtras(data);
						mContext.startActivity(intent);
					}
				}
			});
		} catch (Exception e) {
		}
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		try {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_list_group, null);
				// Clickable only when first inflated, and the header keeps that setting when
				// recycled.
				convertView.setClickable(true);
			}
			TextView textView = (TextView) convertView
					.findViewById(R.id.tv_name);
			// The header label is getFirstChar of the group's first title, so a group needs at
			// least one child or the catch leaves the label unset.
			textView.setText(assort.getFirstChar(assort.getHashList()
					.getValueIndex(groupPosition, 0).getItemTitle()));
		} catch (Exception e) {
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * 为ListView子项设置点击属性
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * 字母栏View
	 */
	public static class GroupHolderView {
		TextView tv_name;
		TextView bt_all;
		RelativeLayout bt_click;
	}

	/**
	 * 子条目View，存放的GridView
	 */
	public static class ChildHolderView {
		GridViewCustomer gv;
	}

	/**
	 * Hands out the same AssortPinyinList instance the adapter reads from.
	 */
	public AssortPinyinList getAssort() {
		return this.assort;
	}
}
