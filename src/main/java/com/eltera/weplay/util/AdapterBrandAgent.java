/*
 * Lists brand-agent shops from string maps, each row showing the shop name, cover photo, distance
 * from the user's saved location, and delete and message buttons. Delete sends the user id and
 * shop id, each DES-encrypted with a keycode from Common.getDateTime, to the delete endpoint. On a
 * "success" state it asks the BrandAgent singleton to refresh, and in every parsed reply it shows
 * stateinfo as a toast. Message opens Chat with the shop's userid and the shop name as username.
 * The activity and inflater are static, so the most recently built adapter sets them for every
 * instance.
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
import android.widget.TextView;

import com.eltera.weplay.BrandAgent;
import com.eltera.weplay.Chat;
import com.eltera.weplay.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class AdapterBrandAgent extends BaseAdapter {
	/**
	 * Static, so it is shared by all instances and replaced each time an adapter is constructed;
	 * the toasts and Chat launches use whichever activity was set last.
	 */
	public static Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater = null;
	public ImageLoaderCorner imageLoader;
	SharedPreferenceUtil spUtil;
	/**
	 * Target of the delete button's POST.
	 */
	String deleteShopUrl = "http://api.service.example/android/2014-10-10/deleteShopO2O.aspx";

	public AdapterBrandAgent(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		activity.getWindowManager().getDefaultDisplay();
		// Integer arithmetic on the window width: 720 gives (720-320)/8+65 = 115 and a corner of
		// 115*10/50 = 23; 1080 gives 160 and 32.
		int width = (Common.getWindowWidth(activity) - 320) / 8 + 65;
		imageLoader = new ImageLoaderCorner(activity, width);
		int corner = width * 10 / 50;// 圆角
		imageLoader.setCorner(corner);// 设置header圆角
		spUtil = new SharedPreferenceUtil(activity, "loginState");
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position, not the row's map.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.item_brand_agent, null);
		TextView tv_distance = (TextView) vi.findViewById(R.id.tv_distance);
		TextView tv_name = (TextView) vi.findViewById(R.id.tv_name);
		ImageView iv_cover = (ImageView) vi.findViewById(R.id.iv_cover);
		TextView bt_delete = (TextView) vi.findViewById(R.id.bt_delete);
		TextView bt_send_msg = (TextView) vi.findViewById(R.id.bt_send_msg);
		// The new map is replaced at once by the row's own map from data.
		HashMap<String, String> _list = new HashMap<String, String>();
		_list = data.get(position);
		// Captured as finals for the click listeners, so each button acts on the row it was bound
		// with.
		final String shopid = _list.get("id");
		final String userid = _list.get("userid");
		final String shopname = _list.get("name");
		bt_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One keycode is both the DES key for both ids and a plain parameter of its own.
				String keycode = Common.getDateTime();
				RequestParams params = new RequestParams();
				params.put("userid",
						EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
				params.put("shopid",
						EncryptDecrypt.EncryptDES(shopid, keycode));
				params.put("keycode", keycode);
				AsyncHttpUtil.post(deleteShopUrl, params,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONArray jsonArray) {
								try {
									String state = jsonArray.getJSONObject(0)
											.getString("state");
									jsonArray.getJSONObject(0).getString(
											"statecode");
									String stateinfo = jsonArray
											.getJSONObject(0).getString(
													"stateinfo");
									// Success only triggers BrandAgent's refresh; this adapter's
									// data list is not changed here.
									if (state.equals("success")) {
										BrandAgent.getInstance().refreshData();
										Common.createToastDialog(activity,
												stateinfo,
												2000, false)
												.show();
									} else {
										Common.createToastDialog(activity,
												stateinfo,
												2000, false)
												.show();
									}
								} catch (Exception e) {
								}
							}

							// Network failures and completion have no handling, so a failed delete
							// shows no message.
							@Override
							public void onFailure(Throwable error) {
							}

							@Override
							public void onFinish() {
							}
						});
			}
		});

		bt_send_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				data.putString("userid", userid);
				data.putString("username", shopname);
				Intent intent = new Intent(activity, Chat.class);
				intent.putExtras(data);
				activity.startActivity(intent);
			}
		});

		// Missing or malformed coordinates throw NumberFormatException, NullPointerException or an
		// index error, all of them RuntimeExceptions, and the distance text is then blanked.
		try {
			double distance = Common.getDistance(
					Double.valueOf(spUtil.getLatlng().split(",")[0]),
					Double.valueOf(spUtil.getLatlng().split(",")[1]),
					Double.valueOf(_list.get("latitude")),
					Double.valueOf(_list.get("longitude")));
			tv_distance.setText("约" + distance + "km");
		} catch (RuntimeException e) {
			tv_distance.setText("");
		}
		tv_name.setText(_list.get("name") + "");
		// Covers are loaded through the global Universal Image Loader instance, not through the
		// imageLoader field.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance()
				.displayImage(_list.get("photo"), iv_cover);

		return vi;
	}
}
