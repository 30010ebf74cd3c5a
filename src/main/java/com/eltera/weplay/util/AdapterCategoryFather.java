/*
 * Feeds the second level of the category picker: each row shows a category name and embeds a grid
 * of its sorts. The grid is rebuilt on every bind by loading the children and handing them to a
 * new AdapterCategorySort. Children come from the category table in db, or in shopindex mode from
 * the jsonsort string nested in jsonChannel, found through the chposition the first level stored.
 * Tapping a name in default or services mode writes the category id into the Shopping or Services
 * singleton, reloads that page's list, retitles it and closes its popup. Publish modes show a
 * prompt dialog from Common instead.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.eltera.weplay.R;
import com.eltera.weplay.Services;
import com.eltera.weplay.Shopping;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 二级分类
 */
public class AdapterCategoryFather extends BaseAdapter
{
	private ArrayList<HashMap<String, String>> mList; // 数据源
	private Context mContext;
	SQLiteDatabase db;
	/**
	 * Not used for this level's own taps; it is handed to each AdapterCategorySort built in
	 * getView.
	 */
	PopupWindow popupWindow;
	/**
	 * In shopindex mode each row's chposition indexes into this array.
	 */
	JSONArray jsonChannel;
	String item;
	
	public AdapterCategoryFather(Context context, ArrayList<HashMap<String, String>> list,SQLiteDatabase _db,
			JSONArray json,PopupWindow _popupWindow,String item)
	{
		mContext = context;
		mList = list;
		db = _db;
		popupWindow = _popupWindow;
		jsonChannel=json;
		this.item=item;
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{

		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{

		return mList.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Each bind reruns a query or a JSON parse for the grid. position is final because both
		// the click listener and the loaders below read it.
		GViewHolder gholder = null;
		if (convertView == null)
		{
			

			gholder = new GViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_category_father, parent, false);
			gholder.tvname = (TextView) convertView.findViewById(R.id.tv_name);
			gholder.gv = (GridViewCustomer) convertView.findViewById(R.id.gv_children);
			convertView.setTag(gholder);
		}
		else
		{
			gholder = (GViewHolder) convertView.getTag();
		}
		

		gholder.tvname.setText(mList.get(position).get("name"));
		gholder.tvname.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// shopindex has no branch here, so tapping a name in that mode does nothing.
				if (item.equals("default"))
				{
					// sort and sortname are written before refreshData runs, and the list is put
					// into pull-down mode and shown as refreshing first.
					Shopping.getInstance().sort = mList.get(position).get("id"); // 保留父页已得询的ID
					Shopping.getInstance().sortname="category"; //二级类名称
					Shopping.getInstance().mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
					Shopping.getInstance().mPullToRefreshListView.setRefreshing();
					
					Shopping.getInstance().refreshData();
					Shopping.getInstance().tv_title.setText(mList.get(position).get("name")); // 只显示二级名称
					// Dismisses the popup held by Shopping, not the one stored in this adapter;
					// the null check skips it when absent.
					if (Shopping.getInstance().popupWindow != null)
						Shopping.getInstance().popupWindow.dismiss();
				}
				else if (item.equals("goodspublish"))
				{
					
					// Publish modes make no choice at this level; only a prompt dialog is shown.
					Common.createToastDialog(mContext, "请选择详细分类", 2000, false).show();
					
				}
				else if (item.equals("baikepublish"))
				{
					
					Common.createToastDialog(mContext, "请选择详细分类", 2000, false).show();
					
				}
				else if (item.equals("services"))
				{
					
					Services.getInstance().sort = mList.get(position).get("id"); // 保留父页已得询的ID
					Services.getInstance().sortname = "category"; // 二级类名称
					Services.getInstance().mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
					Services.getInstance().mPullToRefreshListView.setRefreshing();
					
					Services.getInstance().refreshData();
					Services.getInstance().tv_title.setText(mList.get(position).get("name")); // 只显示二级名称
					if (Services.getInstance().popupWindow != null)
						Services.getInstance().popupWindow.dismiss();
				}
				else if (item.equals("servicespublish"))
				{
					
					Common.createToastDialog(mContext, "请选择详细分类", 2000, false).show();
					
				}
			}
		});
		
		// A new list and grid adapter on every bind, so recycled rows never share sort data.
		ArrayList<HashMap<String, String>> mGist = new ArrayList<HashMap<String, String>>(); // 孙级数据源
		
		mGist.clear();
		try
		{
			if (item.equals("default"))
			{
				if (db != null)
				{
					// Children of this category have FatherId equal to the row's id and ChannelId
					// '0', with the same ordering and column layout as the first level; each gets
					// type 'sort' and the parent's name as caname.
					Cursor cursor = db.rawQuery("select * from category where FatherId=? and ChannelId='0' order by viewindex desc,_id asc",
							new String[] { String.valueOf(mList.get(position).get("id")) });
					while (cursor.moveToNext())
					{
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("name", cursor.getString(2).trim());
						hashmap.put("id", cursor.getString(1).trim());
						hashmap.put("type", "sort"); // 小类
						hashmap.put("caname", mList.get(position).get("name")); // 记录下当前主分类名称，需用于当前子分类下的选择筛选
						mGist.add(hashmap);
					}
					cursor.close();
				}
			}
			else if (item.equals("shopindex"))
			{
				// chposition, stored by the first level, selects the channel, whose jsoncategory
				// is decoded as there, with #2 turned back into quotes.
				JSONArray jsonCategory=new JSONArray(jsonChannel.getJSONObject(Integer.valueOf(mList.get(position).get(
						"chposition"))).getString(
						"jsoncategory").replace("#2", "\""));
				// The category at this row's position holds its sorts as a string with #1 for
				// quotes. This relies on the rows keeping jsoncategory's order, as the first level
				// adds them, e.g. row 2 reads the jsonsort of jsoncategory entry 2.
				JSONArray jsonSort=new JSONArray(jsonCategory.getJSONObject(position).getString("jsonsort").replace("#1", "\""));
				for(int i=0;i<jsonSort.length();i++){
					HashMap<String, String> hashmap = new HashMap<String, String>();
					hashmap.put("name", jsonSort.getJSONObject(i).getString(
							"sortname"));
					hashmap.put("id", jsonSort.getJSONObject(i).getString("sortid"));
					hashmap.put("type", "sort"); // 小类
					hashmap.put("caname", mList.get(position).get("name")); // 记录下当前主分类名称，需用于当前子分类下的选择筛选
					mGist.add(hashmap);
				}
			}
			else if (item.equals("goodspublish"))
			{
				if (db != null)
				{
					Cursor cursor = db.rawQuery("select * from category where FatherId=? and ChannelId='0' order by viewindex desc,_id asc",
							new String[] { String.valueOf(mList.get(position).get("id")) });
					while (cursor.moveToNext())
					{
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("name", cursor.getString(2).trim());
						hashmap.put("id", cursor.getString(1).trim());
						hashmap.put("type", "sort"); // 小类
						hashmap.put("caname", mList.get(position).get("name")); // 记录下当前主分类名称，需用于当前子分类下的选择筛选
						mGist.add(hashmap);
					}
					cursor.close();
				}
			}
			else if (item.equals("baikepublish"))
			{
				if (db != null)
				{
					Cursor cursor = db.rawQuery("select * from category where FatherId=? and ChannelId='0' order by viewindex desc,_id asc",
							new String[] { String.valueOf(mList.get(position).get("id")) });
					while (cursor.moveToNext())
					{
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("name", cursor.getString(2).trim());
						hashmap.put("id", cursor.getString(1).trim());
						hashmap.put("type", "sort"); // 小类
						hashmap.put("caname", mList.get(position).get("name")); // 记录下当前主分类名称，需用于当前子分类下的选择筛选
						mGist.add(hashmap);
					}
					cursor.close();
				}
			}
			else if (item.equals("services"))
			{
				if (db != null)
				{
					Cursor cursor = db.rawQuery("select * from category where FatherId=? and ChannelId='0' order by viewindex desc,_id asc",
							new String[] { String.valueOf(mList.get(position).get("id")) });
					while (cursor.moveToNext())
					{
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("name", cursor.getString(2).trim());
						hashmap.put("id", cursor.getString(1).trim());
						hashmap.put("type", "sort"); // 小类
						hashmap.put("caname", mList.get(position).get("name")); // 记录下当前主分类名称，需用于当前子分类下的选择筛选
						mGist.add(hashmap);
					}
					cursor.close();
				}
			}
			else if (item.equals("servicespublish"))
			{
				if (db != null)
				{
					Cursor cursor = db.rawQuery("select * from category where FatherId=? and ChannelId='0' order by viewindex desc,_id asc",
							new String[] { String.valueOf(mList.get(position).get("id")) });
					while (cursor.moveToNext())
					{
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("name", cursor.getString(2).trim());
						hashmap.put("id", cursor.getString(1).trim());
						hashmap.put("type", "sort"); // 小类
						hashmap.put("caname", mList.get(position).get("name")); // 记录下当前主分类名称，需用于当前子分类下的选择筛选
						mGist.add(hashmap);
					}
					cursor.close();
				}
			}
		}
		catch (Exception e)
		{
		}

		
		// The grid adapter gets the same popupWindow, db and item, so a tap at the third level
		// acts in the same mode.
		AdapterCategorySort ga = new AdapterCategorySort(mContext, mGist, popupWindow,db,item);
		ga.getCount();
		// Width fills the row and height wraps the grid; the params are set again on every bind.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        gholder.gv.setLayoutParams(params);

		// A recycled row still holds the previous row's grid adapter, which is detached before the
		// new one is attached.
		if (gholder.gv.getAdapter() != null) 
		{
			gholder.gv.setAdapter(null);
		}
		gholder.gv.setAdapter(ga);
		
		return convertView;
	}

	/**
	 * Holds the name view and the embedded sort grid of one inflated row.
	 */
	public static class GViewHolder
	{
		TextView tvname; // 类型名称
		GridViewCustomer gv; // 分类项
	}
	
	
}
