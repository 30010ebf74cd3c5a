/*
 * Lists found treasures, with each map's "type" choosing one of three looks. "商品" shows the
 * "goodscover" image, "红包" shows a fixed drawable icon inside the icon box, and "积分" shows the
 * "price" value as text in the icon box. Every kind shows the "name" after a fixed label and
 * passes the "photo" url to an ImageLoaderCorner.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterHuntLocation extends BaseAdapter {

	private static LayoutInflater inflater = null;
	private Activity activity;
	private ArrayList<HashMap<String, String>> mList;
	public ImageLoaderCorner imageLoader;
	int iconWidth = 0;

	public AdapterHuntLocation(Activity activity,
			ArrayList<HashMap<String, String>> _list) {
		this.activity = activity;
		this.mList = _list;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Same integer sizing as the chat list: a 720-pixel-wide window gives (720 - 320) / 8 + 65
		// = 115.
		iconWidth = (Common.getWindowWidth(this.activity) - 320) / 8 + 65;

		imageLoader = new ImageLoaderCorner(this.activity, iconWidth);
		// Multiplication happens first, so the corner is one fifth of the width: 115 * 10 / 50 =
		// 23.
		int corner = iconWidth * 10/50;
		imageLoader.setCorner(corner);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every view state set below may come from an earlier item.
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.item_hunt_location, null);

		TextView tv_title = (TextView) vi.findViewById(R.id.tv_title);
		TextView tv_tips = (TextView) vi.findViewById(R.id.tv_tips);
		ImageView iv_photo = (ImageView) vi.findViewById(R.id.iv_photo);
		ImageView iv_icon = (ImageView) vi.findViewById(R.id.iv_icon);
		ImageView iv_cover = (ImageView) vi.findViewById(R.id.iv_cover);
		TextView tv_icon = (TextView) vi.findViewById(R.id.tv_icon);
		LinearLayout ll_icon_box = (LinearLayout) vi
				.findViewById(R.id.ll_icon_box);

		HashMap<String, String> _list = new HashMap<String, String>();
		_list = mList.get(position);

		// A missing "type" entry throws NullPointerException. A type that matches none of the
		// three branches leaves the row's views as they were.
		if (_list.get("type").equals("商品")) {
			tv_title.setText("寻获一个商品宝藏");
			tv_tips.setText("用户：" + _list.get("name"));

			// Each branch sets the visibility of all four of tv_icon, iv_icon, ll_icon_box and
			// iv_cover, because a recycled row may carry the settings of another type.
			tv_icon.setVisibility(vi.GONE);
			iv_icon.setVisibility(vi.VISIBLE);
			
			ll_icon_box.setVisibility(vi.GONE);
			iv_cover.setVisibility(vi.VISIBLE);

			imageLoader.DisplayImage(_list.get("goodscover"), iv_cover);
			imageLoader.DisplayImage(_list.get("photo"), iv_photo);

		} else if (_list.get("type").equals("红包")) {
			tv_title.setText("寻获一个红包宝藏");
			tv_tips.setText("用户：" + _list.get("name"));

			iv_icon.setImageResource(R.drawable.icon_white_redbag);

			tv_icon.setVisibility(vi.GONE);
			iv_icon.setVisibility(vi.VISIBLE);

			ll_icon_box.setVisibility(vi.VISIBLE);
			iv_cover.setVisibility(vi.GONE);

			imageLoader.DisplayImage(_list.get("photo"), iv_photo);

		} else if (_list.get("type").equals("积分")) {
			tv_title.setText("寻获一个积分宝藏");
			tv_tips.setText("用户：" + _list.get("name"));

			iv_icon.setVisibility(vi.GONE);
			tv_icon.setVisibility(vi.VISIBLE);
			// For example, a price of "50" shows "+积分" with "50" on a second line.
			tv_icon.setText("+积分\n" + _list.get("price"));

			ll_icon_box.setVisibility(vi.VISIBLE);
			iv_cover.setVisibility(vi.GONE);

			imageLoader.DisplayImage(_list.get("photo"), iv_photo);

		}

		return vi;
	}

}
