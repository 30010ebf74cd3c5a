/*
 * Feeds the third level of the category picker: a grid of sorts, each a map with name, id and
 * caname, where a tap makes the final choice for the host page named by item. In default and
 * services mode a tap writes the sort id, with sortname 'sort', into the Shopping or Services
 * singleton, reloads its list, retitles it and closes its popup. In baikepublish mode it stores
 * the id on BaikePublish and labels its button with the parent category and the sort name. Other
 * modes ignore the tap.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.eltera.weplay.BaikePublish;
import com.eltera.weplay.R;
import com.eltera.weplay.Services;
import com.eltera.weplay.Shopping;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 三级分类
 */
public class AdapterCategorySort extends BaseAdapter
{
	/**
	 * AdapterCategoryFather builds a new list for each instance, so this list belongs to one grid
	 * only.
	 */
	private ArrayList<HashMap<String, String>> mGist;
	private Context mContext;
	/**
	 * Only checked in default mode, where a null db blocks the selection.
	 */
	SQLiteDatabase db;
	PopupWindow popupWindow;
	String item;
	
	public AdapterCategorySort(Context context, ArrayList<HashMap<String, String>> gist,
			PopupWindow _popupWindow,SQLiteDatabase _db,String item)
	{
		mContext = context;
		mGist = gist;
		db = _db;
		popupWindow = _popupWindow;
		this.item=item;
	}
	
	@Override
	public int getCount()
	{
		return mGist.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		
		return null;
	}
	
	@Override
	public long getItemId(int position)
	{
		
		return mGist.size();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		GViewHolder holder = null;
		if (convertView == null)
		{
			
			
			holder = new GViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_category_sort, null, false);
			holder.tvname = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		}
		else
		{
			holder = (GViewHolder) convertView.getTag();
		}
		
		// position is final so the listener acts on the sort this cell showed when it was bound.
		holder.tvname.setText(mGist.get(position).get("name"));
		holder.tvname.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (item.equals("default"))
				{
					// Unlike services, the default branch needs db even though it only writes to
					// the Shopping singleton.
					if (db != null)
					{
						Shopping.getInstance().sort = mGist.get(position).get("id"); // 保留父页已得询的ID
						Shopping.getInstance().sortname = "sort"; // 小类名称
						Shopping.getInstance().mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
						Shopping.getInstance().mPullToRefreshListView.setRefreshing();
						Shopping.getInstance().refreshData();
						Shopping.getInstance().tv_title.setText(mGist.get(position).get("name")); // 显示三级名称
						if (Shopping.getInstance().popupWindow != null)
							Shopping.getInstance().popupWindow.dismiss();
					}
				}
				else if (item.equals("goodspublish"))
				{
					
				}
				else if (item.equals("baikepublish"))
				{
					
					BaikePublish.getInstance().sortid = mGist.get(position).get("id");
					// Two-line label: the parent category between == marks, then a line break and
					// the sort name, e.g. caname Phones and name Cases give ==Phones== over Cases.
					BaikePublish.getInstance().bt_selectsort.setText(
							"==" + mGist.get(position).get("caname") + "==\n" + mGist.get(position).get("name"));
					if (BaikePublish.getInstance().popupWindow != null)
						BaikePublish.getInstance().popupWindow.dismiss();
					
				}
				else if (item.equals("services"))
				{
					
					Services.getInstance().sort = mGist.get(position).get("id"); // 保留父页已得询的ID
					Services.getInstance().sortname = "sort"; // 小类名称
					Services.getInstance().mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
					Services.getInstance().mPullToRefreshListView.setRefreshing();
					Services.getInstance().refreshData();
					Services.getInstance().tv_title.setText(mGist.get(position).get("name")); // 显示三级名称
					if (Services.getInstance().popupWindow != null)
						Services.getInstance().popupWindow.dismiss();
				}
				else if (item.equals("servicespublish"))
				{
					
				}
			}
		});
		
		return convertView;
	}
	
	public static class GViewHolder
	{
		TextView tvname; // 类型名称
	}
	
}
