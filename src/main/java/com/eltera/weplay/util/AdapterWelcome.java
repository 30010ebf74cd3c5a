/*
 * Feeds a ViewPager with full-screen pages, one per map in the list, each showing the drawable
 * named by its img value. instantiateItem inflates a fresh item_image page, adds it to the pager
 * and returns the page view itself. That is why isViewFromObject compares by identity and
 * destroyItem removes that same view. On the last page the button is made visible; tapping it
 * records the current version code in the loginState preferences and leaves for MainKaqi through
 * goMainActivity.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.eltera.util.ServiceDialog;
import com.eltera.weplay.MainKaqi;
import com.eltera.weplay.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AdapterWelcome extends PagerAdapter {

	private Activity activity;
	private static LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> mList;
	SharedPreferenceUtil spUtil;
	
	public AdapterWelcome(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		mList = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		spUtil = new SharedPreferenceUtil(a,"loginState");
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
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ViewPager) arg0).removeView((View) arg2);
	}

	@Override
	public Object instantiateItem(View container, int position) {

		View vi = inflater.inflate(R.layout.item_image, null);
		ImageView iv_image = (ImageView) vi
				.findViewById(R.id.iv_image);
		ImageView iv_image_bt = (ImageView) vi
				.findViewById(R.id.iv_image_bt);
		iv_image_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				spUtil.setVersionCode(Common.getVersionCode(activity));
				goMainActivity();
			}
		});
		// Pages are inflated fresh, never recycled, so other pages keep whatever visibility the
		// layout gives the button and no else branch is needed.
		if (position == (mList.size() - 1)) {
			iv_image_bt.setVisibility(View.VISIBLE);
		}

		iv_image.setImageBitmap(readBitMap(
				activity,
				ResourceUtil.getDrawableId(activity, mList
						.get(position).get("img").trim())));

		((ViewPager) container).addView(vi, 0);
		return vi;
	}

	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving memory for these
		// full-screen images at the cost of alpha; the purgeable flags let the system reclaim the
		// decoded pixels.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片  
		InputStream is = context.getResources().openRawResource(resId);  
		return BitmapFactory.decodeStream(is, null, opt);
	}

	public void goMainActivity() {
		
		activity.startService(new Intent(activity, ServiceDialog.class));
		// The stored user id decides the extras: for "1000" MainKaqi gets from=welcome, and for
		// any other id it starts with none. Both paths finish this activity so Back does not
		// return to the welcome pages.
		if (!spUtil.getUserId().equals("1000")) {
			
			activity.startService(new Intent(activity, ServiceDialog.class));
			Intent intent = new Intent();
			intent.setClass(activity, MainKaqi.class);
			activity.startActivity(intent);
			activity.finish();
			
		}else {
			
			Bundle bundle = new Bundle();
			bundle.putString("from", "welcome");
			
			Intent intent = new Intent();
			intent.setClass(activity, MainKaqi.class);
			intent.putExtras(bundle);
			activity.startActivity(intent);
			activity.finish();
			
		}
	}

}
