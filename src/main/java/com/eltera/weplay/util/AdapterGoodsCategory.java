/*
 * Drives an expandable category list: each group row shows a category name, and its single child
 * row holds a grid of that category's sorts, filled by an AdapterGoodsSort built on the group's
 * child list. The mFrom string names the calling screen and decides what a group tap does. It
 * either opens GoodsSearch with the category as sort, sorttype and sortname extras, or pushes the
 * category into FragMainService, refreshes it and closes the dialog with a simulated back press.
 * groupList and childList match up by index.
 */
package com.eltera.weplay.util;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.fragment.FragMainService;
import com.eltera.weplay.GoodsSearch;
import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterGoodsCategory extends BaseExpandableListAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> groupList = null;
	private ArrayList<ArrayList<HashMap<String, String>>> childList = null;
	Context mContext;
	String mFrom;

	/**
	 * mFrom must be non-null, because it is later compared with equals.
	 */
	public AdapterGoodsCategory(Context context,
			ArrayList<HashMap<String, String>> groupList,
			ArrayList<ArrayList<HashMap<String, String>>> childList, String mFrom) {
		this.groupList = groupList;
		this.childList = childList;
		this.mContext = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mFrom = mFrom;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Uses childPosition as an index into the group's list of sorts, although each group
		// reports one child.
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	// Each group has a single child row holding a grid of all its sorts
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

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolderView holder;

		if (convertView == null) {
			holder = new ChildHolderView();
			// The grid and its 1-pixel spacing are set up only when a row is first inflated;
			// recycled rows keep them through the holder tag.
			convertView = inflater.inflate(
					R.layout.item_goods_category_sort_layout, null);
			holder.gv = (GridViewCustomer) convertView
					.findViewById(R.id.gv_sorts);
			holder.gv.setHorizontalSpacing(1);
			holder.gv.setVerticalSpacing(1);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolderView) convertView.getTag();
		}
		// A new grid adapter is built on every bind, so a recycled row shows the sorts of its
		// current group.
		AdapterGoodsSort adapter = new AdapterGoodsSort(mContext,
				childList.get(groupPosition), mFrom);
		holder.gv.setAdapter(adapter);
		return convertView;
	}

	static public class ChildHolderView {
		GridViewCustomer gv;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolderView holder;
		View vi = convertView;

		if (vi == null) {
			holder = new GroupHolderView();
			vi = inflater.inflate(R.layout.item_goods_category, null);

			holder.tv_name = (TextView) vi.findViewById(R.id.tv_name);

			holder.bt_all = (TextView) vi.findViewById(R.id.bt_all);
			holder.bt_click = (RelativeLayout) vi.findViewById(R.id.bt_click);

			vi.setTag(holder);
		} else {
			holder = (GroupHolderView) vi.getTag();
		}

		holder.tv_name.setText(groupList.get(groupPosition).get("name"));

		// Only the two editor sources hide bt_all.
		if (mFrom.equals("FragDialogEditorGoods")) {
			holder.bt_all.setVisibility(vi.GONE);
		} else if (mFrom.equals("FragDialogEditorService")) {
			holder.bt_all.setVisibility(vi.GONE);
		}

		// The listener is replaced on each bind, so groupPosition refers to the row's current
		// group.
		holder.bt_click.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mFrom.equals("FragGoodsCategory")) {
					Bundle data = new Bundle();
					data.putString("sort", groupList.get(groupPosition).get(
							"id"));
					data.putString("sorttype", groupList.get(groupPosition)
							.get("type"));
					data.putString("sortname", groupList.get(groupPosition)
							.get("name"));

					Intent intent = new Intent(mContext, GoodsSearch.class);
					intent.putExtras(data);

					mContext.startActivity(intent);
				} else if (mFrom.equals("FragDialogService")) {
					// Writes straight into the FragMainService instance before refreshData, so the
					// refresh uses the new sort and type.
					FragMainService.getInstance().sort = groupList.get(
							groupPosition).get("id");
					FragMainService.getInstance().sorttype = groupList.get(
							groupPosition).get("type");
					FragMainService.getInstance().refreshData();

					onBack();

				} else if (mFrom.equals("FragDialogEditorGoods")) {

				} else if (mFrom.equals("FragDialogEditorService")) {

				}
			}
		});

		return vi;
	}

	static public class GroupHolderView {
		TextView tv_name, bt_all;
		RelativeLayout bt_click;
	}

	// Simulates a back key press off the UI thread to close the current screen
	public void onBack() {
		// Instrumentation's sync key methods cannot run on the main thread, so the back press is
		// sent from a new thread, and any failure is only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				} catch (Exception e) {
					Log.e("Exception when onBack", e.toString());
				}
			}
		}.start();
	}

}
