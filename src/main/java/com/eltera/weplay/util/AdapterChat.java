/*
 * Builds one chat list row per message map, choosing among three layouts: a system notice, a
 * message from the logged-in user, or a message from anyone else. Each row shows the "pubdate"
 * text and renders "contents" as HTML, with img tags turned into local drawables by imageGetter.
 * The two user layouts also pass the "photo" url to an ImageLoaderCorner whose size comes from the
 * window width.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterChat extends BaseAdapter {

	/**
	 * The inflater is static, so it is shared by all instances, and each constructor call
	 * overwrites it.
	 */
	private static LayoutInflater inflater = null;
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	public ImageLoaderCorner imageLoader;
	SharedPreferenceUtil spUtil;

	int iconWidth = 0;

	public AdapterChat(Activity activity,
			ArrayList<HashMap<String, String>> data) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		activity.getWindowManager().getDefaultDisplay();

		// The icon size grows with the window width and uses integer math. A 720-pixel-wide window
		// gives (720 - 320) / 8 + 65 = 115, and a 1080-pixel one gives 160. The corner set below
		// is half of that, 57 for 115.
		iconWidth = (Common.getWindowWidth(this.activity) - 320) / 8 + 65;

		imageLoader = new ImageLoaderCorner(this.activity, iconWidth);
		int corner = iconWidth / 2;
		imageLoader.setCorner(corner);

		spUtil = new SharedPreferenceUtil(activity, "loginState");
	}

	@Override
	public int getCount() {
		return data.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not used, because a recycled
		// view could hold any of the three layouts.
		View vi = null;
		HashMap<String, String> _list = new HashMap<String, String>();
		_list = data.get(position);

		// Every map needs a "msgtype" entry, and every non-system map a "userid", or the equals
		// call throws NullPointerException.
		if (_list.get("msgtype").equals("system")) {
			vi = inflater.inflate(R.layout.item_chat_system, null);

			TextView tv_msg = (TextView) vi.findViewById(R.id.tv_msg);
			TextView tv_datetime = (TextView) vi.findViewById(R.id.tv_datetime);
			tv_datetime.setText(_list.get("pubdate"));
			String details = _list.get("contents");
			Spanned text = Html.fromHtml(details, imageGetter, null);
			tv_msg.setText(text);

		} else {
			// A message whose userid equals the id held by spUtil goes to the right-hand layout;
			// all other messages go to the left.
			if (_list.get("userid").equals(spUtil.getUserId())) {
				vi = inflater.inflate(R.layout.item_chat_right, null);

				TextView tv_msg = (TextView) vi.findViewById(R.id.tv_msg);
				TextView tv_datetime = (TextView) vi
						.findViewById(R.id.tv_datetime);
				ImageView ivc_photo = (ImageView) vi
						.findViewById(R.id.ivc_photo);

				tv_datetime.setText(_list.get("pubdate"));
				String details = _list.get("contents");
				String url = _list.get("photo");

				imageLoader.DisplayImage(url, ivc_photo);

				Spanned text = Html.fromHtml(details, imageGetter, null);
				tv_msg.setText(text);

			} else {
				vi = inflater.inflate(R.layout.item_chat_left, null);

				TextView tv_msg = (TextView) vi.findViewById(R.id.tv_msg);
				TextView tv_datetime = (TextView) vi
						.findViewById(R.id.tv_datetime);
				ImageView ivc_photo = (ImageView) vi
						.findViewById(R.id.ivc_photo);

				tv_datetime.setText(_list.get("pubdate"));
				String details = _list.get("contents");
				String url = _list.get("photo");

				imageLoader.DisplayImage(url, ivc_photo);

				Spanned text = Html.fromHtml(details, imageGetter, null);
				tv_msg.setText(text);
			}
		}

		return vi;
	}

	// Resolves <img src> names in chat messages to local drawable resources
	final Html.ImageGetter imageGetter = new Html.ImageGetter() {

		// Looks up source as a drawable resource name in this app's package. An unknown name
		// yields id 0, getDrawable throws, and the catch returns null.
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			try {
				Log.d("==imggetter==", "" + source);
				int rId = activity.getResources().getIdentifier(source,
						"drawable", activity.getPackageName());
				drawable = activity.getResources().getDrawable(rId);
				// A new drawable has empty bounds and would take no space in the text, so it gets
				// a fixed 60 by 60 pixel size whatever the source.
				drawable.setBounds(0, 0, 60, 60);
			} catch (Exception e) {
				drawable = null;
			}
			return drawable;
		}
	};

}
