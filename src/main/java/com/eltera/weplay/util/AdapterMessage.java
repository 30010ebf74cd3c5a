/*
 * Shows message threads as list rows with a title, an unread count in parentheses, a rounded cover
 * image and a type icon. Each row reads the title, noreader, photo and type keys from its map.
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

public class AdapterMessage extends BaseAdapter
{
	private ArrayList<HashMap<String, String>> mList;
	private static LayoutInflater inflater = null;
	public ImageLoaderCorner imageLoader;
	private Activity activity;
	int iconWidth = 0;

	public AdapterMessage(Activity act, ArrayList<HashMap<String, String>> _list)
	{
		activity = act;
		mList = _list;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Uses the same icon sizing as the login list: a 720 px window gives (720-320)/8+65 = 115.
		iconWidth = (Common.getWindowWidth(activity) - 320) / 8 + 65;
		imageLoader = new ImageLoaderCorner(activity, iconWidth);
		// The corner radius is one fifth of the icon, 115*10/50 = 23, which gives rounded squares
		// rather than circles.
		int corner = iconWidth * 10 / 50;
		imageLoader.setCorner(corner);
	}

	public int getCount()
	{
		return mList.size();
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		// Recycled views are reused without a holder, so the four child lookups run on every bind.
		if(convertView == null)
			vi = inflater.inflate(R.layout.item_message, null);
		TextView tv_title = (TextView) vi.findViewById(R.id.message_title_tv);
		TextView tv_count = (TextView) vi.findViewById(R.id.message_count_tv);
		ImageView ivc_cover = (ImageView) vi.findViewById(R.id.message_cover_ivc);
		ImageView iv_title_icon = (ImageView) vi.findViewById(R.id.message_title_icon);

		HashMap<String, String> _list = new HashMap<String, String>();
		_list = mList.get(position);
		tv_title.setText(_list.get("title"));
		// noreader is shown as given, so "3" becomes (3).
		tv_count.setText("(" + _list.get("noreader") + ")");
		imageLoader.DisplayImage(_list.get("photo"), ivc_cover);
		// Only chat and order set an icon; any other type keeps whatever icon the recycled row
		// last showed, and a missing type key throws here.
		if(_list.get("type").equals("chat"))
		{
			iv_title_icon.setImageResource(R.drawable.icon_personal);
		}
		else if(_list.get("type").equals("order"))
		{
			iv_title_icon.setImageResource(R.drawable.icon_orders);
		}
		return vi;
	}

}
