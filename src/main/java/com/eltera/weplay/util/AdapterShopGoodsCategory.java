/*
 * Backs an expandable category list in which each group is a named category header. Each group's
 * single child is a two-column grid of that group's subcategories. groupList and childList are
 * parallel: childList entry i holds the subcategory maps for group i and is handed to a fresh
 * AdapterShopGoodsCategorySort on each child bind. Tapping a header opens ShopSearch with that
 * group's id, type and name plus Shop's urlname, then closes Shop's category popup if one exists.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.R;
import com.eltera.weplay.Shop;
import com.eltera.weplay.ShopSearch;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterShopGoodsCategory extends BaseExpandableListAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> groupList = null;
	private ArrayList<ArrayList<HashMap<String, String>>> childList = null;
	Context mContext;

	public AdapterShopGoodsCategory(Context context,
			ArrayList<HashMap<String, String>> _groupList,
			ArrayList<ArrayList<HashMap<String, String>>> _childList) {
		groupList = _groupList;
		childList = _childList;
		mContext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Always one child per group, so getChild and getChildView only see childPosition 0; the grid
	 * holds the actual subcategory entries.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids are plain positions, so they shift whenever the lists change.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ChildHolderView holder;
		if (convertView == null) {
			holder = new ChildHolderView();
			convertView = inflater
					.inflate(R.layout.item_goods_category_sort_layout, null);
			// Grid styling is applied only when the row is first inflated; recycled rows keep it.
			holder.gv = (GridViewCustomer) convertView
					.findViewById(R.id.gv_sorts);
			holder.gv.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.gv.setNumColumns(2);
			holder.gv.setHorizontalSpacing(5);
			holder.gv.setVerticalSpacing(5);

			convertView.setTag(holder);
		} else {
			holder = (ChildHolderView) convertView.getTag();
		}
		// A new grid adapter on every bind makes a recycled grid show the current group's
		// subcategories.
		AdapterShopGoodsCategorySort adapter = new AdapterShopGoodsCategorySort(
				mContext, childList.get(groupPosition));

		holder.gv.setAdapter(adapter);
		return convertView;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final GroupHolderView holder;
		if (convertView == null) {
			holder = new GroupHolderView();
			convertView = inflater.inflate(R.layout.item_goods_category, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_name.setTextSize(16f);
			holder.bt_all = (TextView) convertView.findViewById(R.id.bt_all);
			holder.bt_click = (RelativeLayout) convertView
					.findViewById(R.id.bt_click);
			holder.bt_click
					.setBackgroundResource(R.drawable.button_white_background_selector);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolderView) convertView.getTag();
		}

		holder.tv_name.setText(groupList.get(groupPosition).get("name"));

		// Replaced on each bind so the click carries the current groupPosition.
		holder.bt_click.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Bundle b = new Bundle();// 存放数据
				b.putString("sort", groupList.get(groupPosition).get("id"));
				b.putString("sorttype", groupList.get(groupPosition).get("type"));
				b.putString("sortname", groupList.get(groupPosition).get("name"));
				b.putString("urlname", Shop.getInstance().urlname);
				Intent to_in = new Intent(mContext, ShopSearch.class);
				to_in.putExtras(b);
				mContext.startActivity(to_in);
				// Dismissal is skipped when Shop holds no popup_category.
				if(Shop.getInstance().popup_category!=null){
					Shop.getInstance().popup_category.dismiss();
				}
			}

		});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public static class GroupHolderView {
		TextView tv_name, bt_all;
		RelativeLayout bt_click;
	}

	public static class ChildHolderView {
		GridViewCustomer gv;
	}
}
