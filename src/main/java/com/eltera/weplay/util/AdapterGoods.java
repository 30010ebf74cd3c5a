/*
 * Binds goods maps to rows of the given layout. Text fields get fixed prefixes and suffixes, and
 * the cover goes to ImageLoader.DisplayImage. The protected constructor lets subclasses swap the
 * layout while keeping this binding, so any layout they pass must contain all seven view ids. Rows
 * are recycled with a ViewHolder tag, and getItem returns the position.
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

/**
 * 商品列表 (Favorites, Shopping): id, title, distance, price, sales, shopname, cover.
 * The goods id goes into tv_hidden, which the callers read on item click.
 * AdapterGoodsSearch, AdapterSearchGoods and AdapterShopGoodsList show the same goods in their own layouts.
 */
public class AdapterGoods extends BaseAdapter {
	private ArrayList<HashMap<String, String>> mList;
	private static LayoutInflater inflater = null;
	private int layout;
	/**
	 * One loader per adapter, created with the width computed in the constructor.
	 */
	public ImageLoader imageLoader;

	public AdapterGoods(Activity a, ArrayList<HashMap<String, String>> d) {
		this(a, d, R.layout.item_goods);
	}

	protected AdapterGoods(Activity a, ArrayList<HashMap<String, String>> d, int layout) {
		mList = d;
		this.layout = layout;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Example: a window width of 720 gives (720 - 20) / 2 = 350, the width passed to the
		// loader.
		int width = (Common.getWindowWidth(a) - 20) / 2;
		imageLoader = new ImageLoader(a.getApplicationContext(), width);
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

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(layout, null);
			holder.tv_hidden = (TextView) convertView.findViewById(R.id.tv_hidden);
			holder.iv_cover = (ImageView) convertView.findViewById(R.id.iv_cover);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tv_sales = (TextView) convertView.findViewById(R.id.tv_sales);
			holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
			holder.tv_shopname = (TextView) convertView.findViewById(R.id.tv_shopname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> _list = mList.get(position);
		// tv_hidden carries the goods id on the row itself, because getItem gives only the
		// position.
		holder.tv_hidden.setText(_list.get("id"));
		holder.tv_title.setText(_list.get("title"));
		// Example: price "12.5", sales "30" and distance "1.2" show as "￥12.5", "销量:30" and
		// "约1.2km".
		holder.tv_price.setText("￥" + _list.get("price"));
		holder.tv_sales.setText("销量:" + _list.get("sales"));
		holder.tv_distance.setText("约" + _list.get("distance") + "km");
		holder.tv_shopname.setText(_list.get("shopname"));
		// Called on every bind, recycled rows included.
		imageLoader.DisplayImage(_list.get("cover"), holder.iv_cover);
		return convertView;
	}

	public static class ViewHolder {
		TextView tv_hidden;
		ImageView iv_cover;
		TextView tv_title;
		TextView tv_price;
		TextView tv_sales;
		TextView tv_distance;
		TextView tv_shopname;
	}
}
