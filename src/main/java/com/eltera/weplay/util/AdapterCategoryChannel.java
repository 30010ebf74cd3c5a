/*
 * Feeds the first level of a three-level category picker: each row shows a channel name from
 * mList, and tapping its arrow image fills mFist with that channel's top categories, redraws the
 * second-level adapter and slides the ViewFlipper forward. The item mode string picks the data
 * source. shopindex parses nested JSON from jsonChannel, while default, goodspublish, services and
 * servicespublish query the category table in db. mFist is cleared and refilled on every tap, and
 * the redraw only changes what is shown if adapter_father reads that same list.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class AdapterCategoryChannel extends BaseAdapter
{
	private ArrayList<HashMap<String, String>> mList;
	/**
	 * Output list for second-level rows; each entry carries name, id and type, plus chposition in
	 * shopindex mode.
	 */
	private ArrayList<HashMap<String, String>> mFist;
	private Context mContext;
	private AdapterCategoryFather adapter_father;
	private ViewFlipper viewflipper;
	SQLiteDatabase db;
	/**
	 * In shopindex mode this is indexed by row position, so entry i must describe the same channel
	 * as mList row i.
	 */
	JSONArray jsonChannel;
	/**
	 * Compared with equals in every click, so it must not be null.
	 */
	String item;
	
	public AdapterCategoryChannel(Context context, ArrayList<HashMap<String, String>> list,
			ArrayList<HashMap<String, String>> Fist, AdapterCategoryFather adapter, ViewFlipper vf,
			SQLiteDatabase _db,JSONArray json,String item)
	{
		mContext = context;
		mList = list;
		mFist = Fist;
		adapter_father = adapter;
		viewflipper = vf;
		db = _db;
		jsonChannel = json;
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
	
	/**
	 * 一级菜单(置顶频道)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflates item_category only when no recycled row is given; the holder is kept as the
		// view's tag so recycled rows skip findViewById.
		ViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_category, parent, false);
			holder.tvname = (TextView) convertView.findViewById(R.id.tv_name);
			holder.iv = (ImageView) convertView.findViewById(R.id.iv_gosort);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tvname.setText(mList.get(position).get("name")); // 名称
		// A new listener is made on each bind to capture the current position, so a recycled row
		// never acts on the channel it showed before.
		holder.iv.setOnClickListener(new MyListener(position, holder, mContext));
		
		return convertView;
	}
	
	public static class ViewHolder
	{
		TextView tvname; // 类型名称
		ImageView iv; // 图片
	}
	
	/**
	 * Click handler bound to one row; mPosition indexes mList and, in shopindex mode, jsonChannel
	 * too.
	 */
	private class MyListener implements View.OnClickListener
	{
		int mPosition;
		AdapterCategoryChannel.ViewHolder holder;
		Context mContext;
		
		public MyListener(int inPosition, AdapterCategoryChannel.ViewHolder vh, Context context)
		{
			mPosition = inPosition;
			holder = vh;
			mContext = context;
		}
		
		@Override
		public void onClick(View v)
		{
			if (v == holder.iv) // 点击一级进入二级
			{
				// Cleared before any branch runs, so an item with no matching branch, such as
				// baikepublish, leaves the second level empty.
				mFist.clear();
				try
				{
					if (item.equals("default"))
					{
						if (db != null)
						{
							// Top categories of the tapped channel are rows with FatherId '0'
							// whose ChannelId is this row's id, highest viewindex first and ties
							// by _id; column 1 is read as id and column 2 as name, so the table
							// must keep that column order.
							Cursor cursor = db.rawQuery("select * from category where FatherId='0' and ChannelId=? order by viewindex desc,_id asc",
									new String[] { String.valueOf(mList.get(mPosition).get("id")) });
							while (cursor.moveToNext())
							{
								HashMap<String, String> hashmap = new HashMap<String, String>();
								hashmap.put("name", cursor.getString(2).trim());
								hashmap.put("id", cursor.getString(1).trim());
								hashmap.put("type", "category"); // 一大类
								mFist.add(hashmap);
							}
							cursor.close();
						}
					}
					else if (item.equals("shopindex"))
					{
						// The channel entry stores its category list as a string with quotes
						// written as #2, and replacing them gives parseable JSON, e.g.
						// [{#2categoryid#2:#25#2}] becomes [{"categoryid":"5"}].
						JSONArray jsonCategory = new JSONArray(jsonChannel.getJSONObject(mPosition).getString(
								"jsoncategory").replace("#2", "\""));
						for (int i = 0; i < jsonCategory.length(); i++)
						{
							HashMap<String, String> hashmap = new HashMap<String, String>();
							hashmap.put("name", jsonCategory.getJSONObject(i).getString("categoryname"));
							hashmap.put("id", jsonCategory.getJSONObject(i).getString("categoryid"));
							hashmap.put("type", "category"); // 一大类
							// Lets the second level find this channel's jsoncategory again when it
							// builds each category's sort grid.
							hashmap.put("chposition", String.valueOf(mPosition)); // 最近所在频道位置(需要它的jsonsort)
							mFist.add(hashmap);
						}
					}
					else if (item.equals("goodspublish"))
					{
						// Same query and row layout as default; the database modes differ only in
						// the item value.
						if (db != null)
						{
							Cursor cursor = db.rawQuery("select * from category where FatherId='0' and ChannelId=? order by viewindex desc,_id asc",
									new String[] { String.valueOf(mList.get(mPosition).get("id")) });
							while (cursor.moveToNext())
							{
								HashMap<String, String> hashmap = new HashMap<String, String>();
								hashmap.put("name", cursor.getString(2).trim());
								hashmap.put("id", cursor.getString(1).trim());
								hashmap.put("type", "category"); // 一大类
								mFist.add(hashmap);
							}
							cursor.close();
						}
					}
					else if (item.equals("services"))
					{
						if (db != null)
						{
							Cursor cursor = db.rawQuery("select * from category where FatherId='0' and ChannelId=? order by viewindex desc,_id asc",
									new String[] { String.valueOf(mList.get(mPosition).get("id")) });
							while (cursor.moveToNext())
							{
								HashMap<String, String> hashmap = new HashMap<String, String>();
								hashmap.put("name", cursor.getString(2).trim());
								hashmap.put("id", cursor.getString(1).trim());
								hashmap.put("type", "category"); // 一大类
								mFist.add(hashmap);
							}
							cursor.close();
						}
					}
					else if (item.equals("servicespublish"))
					{
						if (db != null)
						{
							Cursor cursor = db.rawQuery("select * from category where FatherId='0' and ChannelId=? order by viewindex desc,_id asc",
									new String[] { String.valueOf(mList.get(mPosition).get("id")) });
							while (cursor.moveToNext())
							{
								HashMap<String, String> hashmap = new HashMap<String, String>();
								hashmap.put("name", cursor.getString(2).trim());
								hashmap.put("id", cursor.getString(1).trim());
								hashmap.put("type", "category"); // 一大类
								mFist.add(hashmap);
							}
							cursor.close();
						}
					}
				}
				catch (Exception e)
				{
				}
				
				// The redraw comes before the flip so the incoming page already holds the new
				// categories. Any exception above ends loading early, but the rows added so far
				// stay in mFist and this still runs.
				adapter_father.notifyDataSetChanged();
				
				Animation lInAnim = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
				Animation lOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
				// Both halves of the slide are forced to 500 ms with ease-in-out, whatever
				// durations the anim resources define.
				lInAnim.setDuration(500);
				lOutAnim.setDuration(500);
				lInAnim.setInterpolator(new AccelerateDecelerateInterpolator());
				lOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
				viewflipper.setInAnimation(lInAnim);
				viewflipper.setOutAnimation(lOutAnim);
				viewflipper.showNext();
				
			}
			else if (v == holder.tvname)
			{
				
				// Logs the clicked view and does nothing else.
				Log.d("======v======", v.toString());
				
			}
			
		}
	}
	
}
