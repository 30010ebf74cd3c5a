/*
 * Shows delivery-task rows from item_order_task, each with the goods value, delivery fee and
 * distances, and opens detail screens on tap. getView reuses or inflates the row view, looks up
 * its children again on every call and rebinds them from the record at that position. Tapping the
 * row sends the shop's and user's contact and location fields, plus the constructor's type, to
 * TaskDetails. Tapping the cover sends goodsid to GoodsDetails.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.GoodsDetails;
import com.eltera.weplay.R;
import com.eltera.weplay.TaskDetails;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 接单列表展示
 * 
 **/
public class AdapterOrderTask extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> mList;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	/**
	 * Passed unchanged to TaskDetails as its type extra.
	 */
	String type;
	int iconWidth = 0;

	public AdapterOrderTask(Activity a, ArrayList<HashMap<String, String>> d, String _type) {
		activity = a;
		mList = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Integer arithmetic from the window width; for example, a width of 720 gives 400 / 8 + 70
		// = 120, and 1080 gives 95 + 70 = 165. The result sizes the ImageLoader.
		iconWidth = (Common.getWindowWidth(activity) - 320) / 8 + 70;
		imageLoader = new ImageLoader(activity, iconWidth);
		type = _type;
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
		// No holder is kept, so every call runs findViewById on the row.
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.item_order_task, null);
		}
		// 得到数据
		@SuppressWarnings("unused")
		HashMap<String, String> _list = new HashMap<String, String>();
		_list = mList.get(position);
		//整个展示块
		RelativeLayout rl_item=(RelativeLayout)vi.findViewById(R.id.rl_item);
		//商家信息
		final String shopname = _list.get("shopname");
		final String shoptel = _list.get("shoptel");
		final String shopaddress = _list.get("shopaddress");
		//用户信息
		final String name = _list.get("name");
		final String phone = _list.get("phone");
		final String tel = _list.get("tel");
		final String address = _list.get("address");
		//地址信息
		final String shoplatlng = _list.get("shoplatlng");
		final String userlatlng = _list.get("userlatlng");
		rl_item.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				try{
					Bundle data = new Bundle();  
	        		// String.valueOf turns a missing field into the text "null" rather than
	        		// throwing.
	        		data.putString("shopname", String.valueOf(shopname));
	        		data.putString("shoptel", String.valueOf(shoptel));
	        		data.putString("shopaddress", String.valueOf(shopaddress));
	        		data.putString("name", String.valueOf(name));
	        		data.putString("phone", String.valueOf(phone));
	        		data.putString("tel", String.valueOf(tel));
	        		data.putString("address", String.valueOf(address));
	        		data.putString("shoplatlng", String.valueOf(shoplatlng));
	        		data.putString("userlatlng", String.valueOf(userlatlng));
	        		data.putString("type", type);
	    			Intent i = new Intent(activity, TaskDetails.class);
	    			i.putExtras(data);
	    			activity.startActivity(i);
				}catch(Exception ex){
					// Any failure while starting TaskDetails shows its message in a 2000 toast
					// instead of leaving the click handler with an exception.
					Common.createToastDialog(activity, ""+ex.getMessage(), 2000, false).show();
				}
			}
			
		});
		TextView tv_totalprice = (TextView)vi.findViewById(R.id.tv_totalprice);
		TextView tv_taskprice = (TextView)vi.findViewById(R.id.tv_taskprice);
		TextView tv_distance = (TextView)vi.findViewById(R.id.tv_distance);
		ImageView iv_cover=(ImageView) vi.findViewById(R.id.iv_cover);
		final String goodsid=_list.get("goodsid");
		iv_cover.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Bundle data = new Bundle(); 
				data.putString("goodsid", String.valueOf(goodsid));
				Intent i = new Intent(activity, GoodsDetails.class);
    			i.putExtras(data);
    			activity.startActivity(i);
			}
			
		});
		tv_totalprice.setText("价值￥"+_list.get("totalprice"));
		tv_taskprice.setText("快送￥"+_list.get("taskprice"));
		// Combines the server's distance with one computed by Common.getDistance from the first
		// and second comma-separated numbers of shoplatlng and userlatlng. Each of those fields
		// must hold two numbers, or split or valueOf throws out of getView.
		tv_distance.setText("约"+_list.get("distance")+"km(快送约"+
							Common.getDistance(
									Double.valueOf(_list.get("shoplatlng").split(",")[0]), 
									Double.valueOf(_list.get("shoplatlng").split(",")[1]),
									Double.valueOf(_list.get("userlatlng").split(",")[0]), 
									Double.valueOf(_list.get("userlatlng").split(",")[1]))
							+"km)");
		// The cover loads through this adapter's ImageLoader, which was built with iconWidth.
		imageLoader.DisplayImage(_list.get("cover"), iv_cover);
		return vi;
	}
}
