/*
 * Fills the subcategory grid inside each expanded group of AdapterShopGoodsCategory, one name cell
 * per map in the list it receives. A tap opens ShopSearch with the same sort, sorttype, sortname
 * and urlname extras as a group header tap. Here they come from the tapped cell's map, and Shop's
 * category popup is then dismissed when one exists.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.weplay.R;
import com.eltera.weplay.Shop;
import com.eltera.weplay.ShopSearch;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterShopGoodsCategorySort extends BaseAdapter {

	private Context mContext;
	ArrayList<HashMap<String, String>> mList;
	SQLiteDatabase db;

	public AdapterShopGoodsCategorySort(Context context,
			ArrayList<HashMap<String, String>> mList) {
		mContext = context;
		this.mList = mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mList.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GViewHolder holder;
		if (convertView == null) {
			holder = new GViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_shop_goods_category_sort, null, false);
			holder.tvname = (TextView) convertView.findViewById(R.id.tv_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.bt_selector = (LinearLayout) convertView
					.findViewById(R.id.bt_selector);
			convertView.setTag(holder);
		} else {
			holder = (GViewHolder) convertView.getTag();
		}

		// A null "name" throws here, and the catch leaves the cell without new text or a new
		// listener. Exceptions while starting the search are dropped inside onClick.
		try {
			holder.tvname.setText(mList.get(position).get("name").trim());

			// 设置itemOnClick
			holder.bt_selector.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Bundle b = new Bundle();// 存放数据
						b.putString("sort", mList.get(position).get("id"));
						b.putString("sorttype", mList.get(position).get("type"));
						b.putString("sortname", mList.get(position).get("name"));
						b.putString("urlname", Shop.getInstance().urlname);
						Intent to_in = new Intent(mContext, ShopSearch.class);
						to_in.putExtras(b);
						mContext.startActivity(to_in);
						if (Shop.getInstance().popup_category != null) {
							Shop.getInstance().popup_category.dismiss();
						}
					} catch (Exception e) {
					}
				}
			});

		} catch (Exception e) {

		}
		return convertView;
	}

	public static class GViewHolder {
		ImageView icon;
		TextView tvname;
		LinearLayout bt_selector;
	}

}
