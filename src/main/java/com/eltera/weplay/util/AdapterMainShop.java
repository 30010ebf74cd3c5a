/*
 * Binds a JSON array of shops to list rows showing logo, name, slogan, distance from the user and
 * a follow toggle, plus a nested grid of the shop's goods through AdapterMainShopGoods. Views are
 * reused through GViewHolder, and every field is reread from jsonArray by position on each bind.
 * Tapping the toggle either opens Login or posts to the attention endpoint; the reply restyles the
 * button and writes the new flag into FragMainShopping's shop array. Rebinding reads jsonArray, so
 * the toggle state survives scrolling only if that array is the one passed in here. Tapping the
 * shop area opens Shop.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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

import com.eltera.fragment.FragMainShopping;
import com.eltera.weplay.Login;
import com.eltera.weplay.R;
import com.eltera.weplay.Shop;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;

public class AdapterMainShop extends BaseAdapter {
	private Context mContext;
	JSONArray jsonArray;
	public ImageLoader imageLoader;
	SQLiteDatabase db;
	String insertAttentionUrl = "http://api.shop.example/android/2015-08-18/insertAttention.aspx";
	/**
	 * The loginState preferences supply the current user id and the user's comma-separated
	 * latitude,longitude string.
	 */
	SharedPreferenceUtil spUtil;

	public AdapterMainShop(Context context, JSONArray jsonArray) {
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
			// JSONArray.get throws for an out-of-range position; the empty catch turns that into a
			// null result.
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
			// The first use inflates the row and caches its children in a holder on the view's
			// tag; recycled rows reuse those references.
			if (convertView == null) {
				holder = new GViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_main_shop, null, false);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_slogan = (TextView) convertView.findViewById(R.id.tv_slogan);
				holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
				holder.bt_attention = (TextView) convertView.findViewById(R.id.bt_attention);
				holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
				holder.gv_goods = (GridViewCustomer) convertView.findViewById(R.id.gv_goods);
				holder.bt_shop = (LinearLayout) convertView.findViewById(R.id.bt_shop);
				convertView.setTag(holder);
			} else {
				holder = (GViewHolder) convertView.getTag();
			}

			// A missing key or bad value throws out of this block; the catch logs it and the row
			// keeps whatever was set before the failure.
			imageLoader.DisplayImage(jsonArray.getJSONObject(position).getString("logo").trim(), holder.iv_logo);
			holder.tv_title.setText(jsonArray.getJSONObject(position).getString("shopname").trim());
			// Both coordinates are "lat,lng" strings split on the comma, so "31.2,121.4" yields
			// 31.2 and 121.4. The Common.getDistance result is shown with a km suffix.
			holder.tv_distance.setText(String.valueOf(Common.getDistance(
			        Double.valueOf(spUtil.getLatlng().split(",")[0]), Double.valueOf(spUtil.getLatlng().split(",")[1]),
			        Double.valueOf(jsonArray.getJSONObject(position).getString("latlng").trim().split(",")[0]),
			        Double.valueOf(jsonArray.getJSONObject(position).getString("latlng").trim().split(",")[1])))
			        + "km");

			holder.tv_slogan.setText(jsonArray.getJSONObject(position).getString("slogan").trim());

			// The flag is stored as the string "true"; any other value shows the follow style.
			if (jsonArray.getJSONObject(position).getString("attention").trim().equals("true")) {
				holder.bt_attention.setText("取消关注");
				holder.bt_attention.setBackgroundResource(R.drawable.button_corner_box_hover);
				holder.bt_attention.setTextColor(Color.parseColor("#ff4400"));
			} else {
				holder.bt_attention.setText("+关注");
				holder.bt_attention.setBackgroundResource(R.drawable.button_corner_box_selector);
				holder.bt_attention.setTextColor(Color.parseColor("#666666"));
			}

			// A final copy so the listener can pass this row's button to insertAttention.
			final GViewHolder holder1 = holder;

			holder.bt_attention.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// user id "1000" means nobody is logged in
						if (spUtil.getUserId().equals("1000")) {
							Intent intent2 = new Intent(mContext, Login.class);
							mContext.startActivity(intent2);
						} else {
							// Passes the bound position so the reply updates the same entry in
							// FragMainShopping's shop array.
							insertAttention(jsonArray.getJSONObject(position).getString("shopid").trim(),
							        jsonArray.getJSONObject(position).getString("brandid").trim(), holder1.bt_attention,
							        position);
						}
					} catch (Exception e) {
					}
				}
			});

			holder.bt_shop.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Bundle data = new Bundle();
						// The shop id travels to the started activity as the id extra.
						data.putString("id", "" + jsonArray.getJSONObject(position).getString("shopid").trim());
						Intent intent2 = new Intent(mContext, Shop.class);
						intent2.putExtras(data);
						mContext.startActivity(intent2);
					} catch (Exception e) {
					}
				}
			});

			// A new goods adapter is built on every bind, so a recycled row's grid always shows
			// this shop's listgoods array.
			AdapterMainShopGoods adapter_goods = new AdapterMainShopGoods(mContext,
			        jsonArray.getJSONObject(position).getJSONArray("listgoods"));
			holder.gv_goods.setAdapter(adapter_goods);

		} catch (

		Exception ex)

		{
			Log.d("==main==", "=====" + "ex=" + ex.getMessage() + "======================");
		}

		return convertView;
	}

	public static class GViewHolder {

		TextView tv_title;
		TextView tv_slogan;
		TextView tv_distance;
		TextView bt_attention;
		ImageView iv_logo;
		GridViewCustomer gv_goods;
		LinearLayout bt_shop;

	}

	/**
	 * Sends one toggle request for the shop. The reply's statecode tells whether the shop ended up
	 * followed (add_success) or unfollowed (del_success), so the same call serves both directions.
	 */
	public void insertAttention(String shopid, String brandid, final TextView bt_attention, final int position) {
		// Stays disabled until onFinish, so repeated taps cannot send overlapping requests.
		bt_attention.setEnabled(false);
		// The current date-time string is the DES key for the user id and is also sent as keycode
		// alongside it.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("attentionid", shopid);
		params.put("type", "shop");
		params.put("brandid", brandid);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(insertAttentionUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					// Only the first object of the reply array is read; it carries state,
					// stateinfo and statecode.
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					String statecode = jsonArray.getJSONObject(0).getString("statecode");

					if (state.equals("success")) {
						if (statecode.equals("add_success")) {
							bt_attention.setText("取消关注");
							bt_attention.setBackgroundResource(R.drawable.button_corner_box_hover);
							bt_attention.setTextColor(Color.parseColor("#ff4400"));
							// Writes the flag back so later binds of this position show the
							// followed style.
							FragMainShopping.getInstance().jsonShops.getJSONObject(position).put("attention", "true");

						} else if (statecode.equals("del_success")) {
							bt_attention.setText("+关注");
							bt_attention.setBackgroundResource(R.drawable.button_corner_box_selector);
							bt_attention.setTextColor(Color.parseColor("#666666"));
							FragMainShopping.getInstance().jsonShops.getJSONObject(position).put("attention", "false");
						}
					} else {
						// If the state is not success, the server's stateinfo text is shown in a
						// toast dialog.
						Common.createToastDialog(mContext, stateinfo, 0, false).show();
					}
				} catch (Exception e) {
					// Reached when the reply lacks an expected field or the shop array entry
					// cannot be updated.
					Common.createToastDialog(mContext, "数据错误，请稍后再试", 0, false).show();
				}
			}

			@Override
			public void onFinish() {
				// Runs after either outcome, re-enabling the button that insertAttention disabled.
				bt_attention.setEnabled(true);
			}

			@Override
			public void onFailure(Throwable e) {

			}

		});

	}

}
