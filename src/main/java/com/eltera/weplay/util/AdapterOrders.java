/*
 * Binds order records to item_orders rows that show price, status, date and cover. The cover opens
 * GoodsDetails for that order's goods. Views are looked up again on every call, and the cover
 * loads through the Universal Image Loader singleton.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.weplay.GoodsDetails;
import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterOrders extends BaseAdapter {
	/**
	 * A is public and static, so each new adapter replaces the activity that every instance uses
	 * for inflating and starting GoodsDetails.
	 */
	public static Activity A;
	private ArrayList<HashMap<String, String>> mList;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;

	public AdapterOrders(Activity a, ArrayList<HashMap<String, String>> d) {
		A = a;
		mList = d;
		inflater = (LayoutInflater) A.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Display display = a.getWindowManager().getDefaultDisplay();
		// Half the display width after a 20-pixel margin, so a width of 720 gives 350; this is the
		// size handed to ImageLoader.
		int width = (display.getWidth() - 20) / 2;
		imageLoader = new ImageLoader(A.getApplicationContext(), width);
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.item_orders, null);
		}
		TextView tv_price = (TextView) vi.findViewById(R.id.tv_price);
		TextView tv_state = (TextView) vi.findViewById(R.id.tv_state);
		TextView tv_time = (TextView) vi.findViewById(R.id.tv_time);
		ImageView cover = (ImageView) vi.findViewById(R.id.iv_cover);
		HashMap<String, String> _list = new HashMap<String, String>();
		_list = mList.get(position);
		cover.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				 Bundle data = new Bundle(); 
	        	  // Reads goodsid from mList at click time through the final position, so it
	        	  // reflects the list's content at that moment rather than when the row was bound.
	        	  data.putString("goodsid", String.valueOf(mList.get(position).get("goodsid")));
	        	  Intent i = new Intent(A, GoodsDetails.class);
	  			i.putExtras(data);
	  			A.startActivity(i);
			}
		});
		tv_price.setText("价格:￥" + _list.get("totalprice"));
		// When the trimmed state is "未处理", the row shows paystate instead; every other state is
		// shown as it is.
		if(_list.get("state").trim().equals("未处理")){
			tv_state.setText("状态:" + _list.get("paystate"));
		}else{
			tv_state.setText("状态:" + _list.get("state"));
		}
		tv_time.setText("日期:" + _list.get("orderdate"));
		String url = _list.get("cover");
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, cover);
		return vi;
	}
}
