/*
 * Binds a list of service entries, each a string map, into list rows, and opens ServicesDetails
 * with the row's "id" when a row is tapped. getView reuses recycled rows through ViewHolder and
 * fills in the distance, a channel>category path, the title passed through ToDBC, an optional
 * cover and a tips icon chosen by "isforever". The activity and inflater are static fields set by
 * the constructor, so each new adapter replaces the ones used by every instance.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.R;
import com.eltera.weplay.ServicesDetails;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterServices extends BaseAdapter {

	public static Activity mContext;
	private static LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> mList;
	public ImageLoader imageLoader;

	public AdapterServices(Activity activity,
			ArrayList<HashMap<String, String>> _list) {
		mContext = activity;
		mList = _list;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int width = 80;
		imageLoader = new ImageLoader(mContext.getApplicationContext(), width);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * Returns the position itself, not the row map; callers wanting the data must index mList.
	 */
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
		HashMap<String, String> _list = new HashMap<String, String>();
		final ViewHolder holder;
		// With no recycled row, one is inflated and its child views are cached in a ViewHolder
		// stored as the tag, so later binds skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_services, null);

			holder.tv_distance = (TextView) convertView
					.findViewById(R.id.tv_distance);
			holder.tv_tree = (TextView) convertView.findViewById(R.id.tv_tree);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.bt_selector = (RelativeLayout) convertView
					.findViewById(R.id.bt_selector);
			holder.iv_cover = (ImageView) convertView
					.findViewById(R.id.iv_cover);
			holder.iv_tips = (ImageView) convertView.findViewById(R.id.iv_tips);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each row map needs non-null "title", "cover" and "isforever" entries, or ToDBC or trim()
		// throws; a missing "distance" or "channelname" only prints as null.
		_list = mList.get(position);
		holder.tv_distance.setText(_list.get("distance") + "km");
		holder.tv_title.setText(ToDBC(_list.get("title")));
		holder.tv_tree.setText(_list.get("channelname") + ">"
				+ _list.get("categoryname"));

		// Visibility is set in both branches because a recycled row may still carry the other
		// state.
		if (!_list.get("cover").trim().equals("")) {
			holder.iv_cover.setVisibility(View.VISIBLE);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance()
					.displayImage(_list.get("cover"), holder.iv_cover);
		} else {
			holder.iv_cover.setVisibility(View.GONE);
		}
		// Only the exact text "true", after trimming, picks the forever icon; anything else,
		// "TRUE" included, gets the seven-day icon.
		if (_list.get("isforever").trim().equals("true")) {
			holder.iv_tips.setImageResource(R.drawable.icon_red_forever);
		} else {
			holder.iv_tips.setImageResource(R.drawable.icon_red_seven_day);
		}
		// Replaced on every bind so the click reads the position now shown, not the one the
		// recycled row was built for.
		holder.bt_selector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Bundle b = new Bundle();
					b.putString("id", mList.get(position).get("id"));
					Intent to_in = new Intent(mContext, ServicesDetails.class);
					to_in.putExtras(b);
					mContext.startActivity(to_in);
				} catch (Exception e) {
				}
			}
		});

		return convertView;
	}

	public static class ViewHolder {
		TextView tv_distance, tv_tree, tv_title;
		RelativeLayout bt_selector;
		ImageView iv_cover, iv_tips;
	}

	// Converts full-width characters to their half-width forms.
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// 12288 becomes 32 and skips the range test below.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			// Values strictly between 65280 and 65375 move down by 65248, e.g. 65281 becomes 33
			// and 65374 becomes 126; all other characters are kept.
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}
}
