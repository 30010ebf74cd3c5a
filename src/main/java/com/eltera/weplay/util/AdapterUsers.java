/*
 * Shows user search results as rows from item_search_users with a name, an approximate distance
 * and an avatar whose size and corner come from the window width.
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

public class AdapterUsers extends BaseAdapter {
	
	private Activity activity;
	private static LayoutInflater inflater=null;
	int iconWidth = 0;
	public ImageLoaderCorner imageLoader;
	private ArrayList<HashMap<String, String>> data;
	
	
	public AdapterUsers(Activity a,ArrayList<HashMap<String, String>> d) {
		activity = a;
		data=d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Integer arithmetic: a 720-pixel-wide window gives (720 - 320) / 8 + 65 = 115, and the
		// corner is 115 * 10 / 50 = 23; widths under 320 shrink the icon below 65.
		iconWidth = (Common.getWindowWidth(activity) - 320)/8 + 65;
		imageLoader=new ImageLoaderCorner(activity,iconWidth);
		int c = iconWidth * 10 / 50;
		imageLoader.setCorner(c);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// No holder is kept, so the three children are looked up on every bind, recycled or not.
		if(convertView==null)
			vi = inflater.inflate(R.layout.item_search_users, null);
		
		TextView tv_name = (TextView)vi.findViewById(R.id.tv_name);
		TextView tv_distance = (TextView)vi.findViewById(R.id.tv_distance);
		ImageView iv_photo = (ImageView)vi.findViewById(R.id.iv_photo);
		
		HashMap<String, String> chatMsg = new HashMap<String, String>();
		chatMsg = data.get(position);
		
		tv_name.setText(chatMsg.get("name"));
		// The raw distance string gets the 约 prefix and a km suffix; a missing key prints as null.
		tv_distance.setText("约"+chatMsg.get("distance")+"km");
		String url = chatMsg.get("photo");
		
		imageLoader.DisplayImage(url,iv_photo);
		
		return vi;
		
	}

}
