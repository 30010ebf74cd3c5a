/*
 * Pager adapter that gives one zoomable image page per map. Each page shows the map's "url" by
 * passing it, with the page's GestureImageView and loading ProgressBar, to an image loader. The
 * inflated page view is itself the key returned by instantiateItem, which is why isViewFromObject
 * compares by identity and destroyItem removes that same object.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.eltera.weplay.R;
import com.polites.android.GestureImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterGestureImageView extends PagerAdapter {

	private static LayoutInflater inflater = null;

	public ImageLoaderGestureImageView imageLoader;

	private Activity activity;
	private ArrayList<HashMap<String, String>> mList;

	public AdapterGestureImageView(Activity activity,
			ArrayList<HashMap<String, String>> mList) {
		this.activity = activity;
		this.mList = mList;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The loader is built with the application context and the window width from
		// Common.getWindowWidth.
		imageLoader = new ImageLoaderGestureImageView(
				this.activity.getApplicationContext(), Common
						.getWindowWidth(activity));
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// A new page is inflated for each position; ViewPager calls destroyItem for pages it
		// drops.
		final View vi = inflater
				.inflate(R.layout.page_gesture_imageview, null);

		final GestureImageView giv_image = (GestureImageView) vi
				.findViewById(R.id.giv_image);
		final ProgressBar pbar = (ProgressBar) vi
				.findViewById(R.id.pb_loading);

		HashMap<String, String> _map = new HashMap<String, String>();
		// Every map must carry a "url" entry for the page's image.
		_map = mList.get(position);

		Log.d("==gesture adapter==", "===url===" + _map.get("url")
				+ "===========");

		imageLoader.DisplayImage(_map.get("url"), giv_image, pbar);

		((ViewPager) container).addView(vi, 0);
		return vi;
	}

}
