/*
 * Fills the goods grid inside each shop row from a JSON array of goods, showing cover, title and
 * price. Tapping a cell opens GoodsDetails with the goods id. Cells are recycled through
 * GViewHolder, and every field is reread from jsonArray by position, so a cell always matches the
 * array's current entry.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.weplay.GoodsDetails;
import com.eltera.weplay.R;

import org.json.JSONArray;

public class AdapterMainShopGoods extends BaseAdapter {
	private Context mContext;
	JSONArray jsonArray;
	public ImageLoader imageLoader;
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;

	public AdapterMainShopGoods(Context context, JSONArray jsonArray) {
		this.mContext = context;
		this.jsonArray = jsonArray;
		imageLoader = new ImageLoader(context, 100);
		spUtil = new SharedPreferenceUtil(context, "loginState");
	}

	@Override
	public int getCount() {
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		Object object = null;
		try {
			// An out-of-range position makes JSONArray.get throw, and the empty catch returns null
			// instead.
			object = jsonArray.get(position);
		} catch (Exception e) {
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return jsonArray.length();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			GViewHolder holder;
			// The first use inflates the cell and caches its four children in a holder on the tag;
			// recycled cells skip the lookups.
			if (convertView == null) {
				holder = new GViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_main_shop_goods, null, false);
				holder.tv_price = (TextView) convertView
						.findViewById(R.id.tv_price);
				holder.iv_cover = (ImageView) convertView
						.findViewById(R.id.iv_cover);
				holder.bt_goods = (LinearLayout) convertView
						.findViewById(R.id.bt_goods);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				convertView.setTag(holder);
			} else {
				holder = (GViewHolder) convertView.getTag();
			}

			// Covers are shown through the Universal Image Loader singleton, which must already be
			// initialised or this call throws.
			com.nostra13.universalimageloader.core.ImageLoader
					.getInstance()
					.displayImage(
							jsonArray.getJSONObject(position).getString(
									"cover").trim(), holder.iv_cover);
			// The price is prefixed with a fullwidth yen sign, so "39.90" shows as ￥39.90.
			holder.tv_price
					.setText("￥"
							+ jsonArray.getJSONObject(position).getString(
									"mallprice").trim());
			holder.tv_title
					.setText(jsonArray.getJSONObject(position).getString(
							"title").trim());

			holder.bt_goods.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Bundle data = new Bundle();
						// The goods id travels to the started activity as the goodsid extra.
						data.putString("goodsid",
								""
										+ jsonArray.getJSONObject(position)
												.getString("id").trim());
						Intent intent2 = new Intent(mContext,
								GoodsDetails.class);
						intent2.putExtras(data);
						mContext.startActivity(intent2);
					} catch (Exception e) {
					}
				}
			});

		} catch (Exception ex) {
			// A missing field aborts the bind here, and the cell keeps what was set before the
			// exception.
			Log.d("==main==", "=====" + "ex=" + ex.getMessage()
					+ "======================");
		}

		return convertView;
	}

	public static class GViewHolder {

		TextView tv_price;
		ImageView iv_cover;
		LinearLayout bt_goods;
		TextView tv_title;

	}

}
