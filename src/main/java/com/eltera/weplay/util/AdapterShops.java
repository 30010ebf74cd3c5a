/*
 * Lists shops from search results, one row per map. Each row shows the map's "name", "type",
 * "distance" and "cover" values. The thumbnail size comes from the window width and is passed once
 * to an ImageLoaderCorner that loads every row's image.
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

public class AdapterShops extends BaseAdapter{
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so it holds the inflater from the most recently created adapter instance.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoaderCorner imageLoader;
	int iconWidth=0;
	public AdapterShops(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data=d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Integer arithmetic on the window width: 720 gives (720-320)/8+65 = 115 and 1080 gives
		// 760/8+65 = 160.
		iconWidth=(Common.getWindowWidth(a)-320)/8+65;
		imageLoader=new ImageLoaderCorner(activity, iconWidth);
	}
	public int getCount() {
		return data.size();
	}
	public Object getItem(int position) {
		// Returns the position, not the row's map; callers that need the data must index it
		// themselves.
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View vi = convertView;
		// Recycled rows are reused as they are, but their views are still looked up by id on every
		// bind.
		if(convertView == null)
			vi = inflater.inflate(R.layout.item_search_shops, null);

		TextView tv_title = (TextView)vi.findViewById(R.id.tv_name); // 标题
		TextView tv_distance = (TextView)vi.findViewById(R.id.tv_distance); // 位置
		TextView tv_type = (TextView)vi.findViewById(R.id.tv_type); // 类型
		ImageView iv_photo = (ImageView)vi.findViewById(R.id.iv_photo); // 图片

		HashMap<String, String> item = new HashMap<String, String>();
		item = data.get(position);
		tv_title.setText(item.get("name"));
		tv_type.setText(item.get("type"));
		// The distance value is shown unchanged with a prefix and a "km" suffix, and no rounding
		// is done here.
		tv_distance.setText("约"+item.get("distance")+"km");
		String strImgUrl=item.get("cover");
		imageLoader.DisplayImage(strImgUrl, iv_photo);
		return vi;
	}
}
