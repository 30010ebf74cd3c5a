/*
 * Shows one grid tile for each entry in a list of string maps, using each map's title, icon,
 * colour, tip flag and item type, and turns a tap on a tile into navigation. The constructor sets
 * up the local "judb" database, the login preferences, an image loader and a loading dialog once,
 * and getView reuses them for every tile. Most item types start a matching activity with "from"
 * set to "main". "setting" instead reads the current user's system items from the database into a
 * full-screen popup. "hunt" first posts to the server through getHunt and opens its screen only
 * with the returned JSON. When no network is available, every tap only shows a toast.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.BaikePublish;
import com.eltera.weplay.Forum;
import com.eltera.weplay.Hunt;
import com.eltera.weplay.Orders;
import com.eltera.weplay.R;
import com.eltera.weplay.Search;
import com.eltera.weplay.Services;
import com.eltera.weplay.ShopGoods;
import com.eltera.weplay.ShopHome;
import com.eltera.weplay.ShopOrders;
import com.eltera.weplay.Shopcart;
import com.eltera.weplay.Shopping;
import com.eltera.weplay.Tasker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class AdapterIndexSystem extends BaseAdapter {

	String TAG = "==adapter index system==";
	AdapterIndexSystem adapter;
	/**
	 * Holds only the most recent settings popup; each "setting" tap replaces it, and the popup's
	 * go-back button dismisses whatever is stored here.
	 */
	PopupWindow popupWindow;
	GridView gv_index_system;
	String getHuntListUrl = "http://api.example/android/2014-10-10/getHuntList.aspx";
	private Activity activity;
	/**
	 * Backing rows read by getCount and getView; each map needs "itemtype", "color", "itemicon",
	 * "tips" and "itemtitle", since getView calls methods on those values without a null check.
	 */
	private ArrayList<HashMap<String, String>> mList;
	private static LayoutInflater inflater = null;
	/**
	 * Pixel edge of a tile icon, computed once from the window width in the constructor; the tile
	 * frame is 20 pixels larger on each axis.
	 */
	int iconWidth = 0;
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;
	public ImageLoader imageLoader;
	Dialog dialog_loading;
	
	/**
	 * Builds every shared helper up front, so getView and the click handlers need no setup of
	 * their own; the database, preferences and image loader all come from the given activity.
	 */
	public AdapterIndexSystem(Activity activity,
			ArrayList<HashMap<String, String>> list) {
		this.activity = activity;
		this.mList = list;
		this.inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The database file lives in the app's private files directory and is created if absent;
		// the settings popup queries its user_index table.
		db = SQLiteDatabase.openOrCreateDatabase(activity.getFilesDir()
				.toString() + "/judb", null);
		spUtil = new SharedPreferenceUtil(activity, "loginState");
		
		// Integer arithmetic, so a 1080-pixel-wide window gives (1080 - 320) / 8 + 30 = 95 + 30 =
		// 125, and a 720-pixel window gives 400 / 8 + 30 = 80.
		this.iconWidth = (Common.getWindowWidth(this.activity) - 320) / 8 + 30;
		// The loader receives the same icon width that the image views are later sized to.
		imageLoader = new ImageLoader(this.activity,this.iconWidth);
		this.dialog_loading = Common.createLoadingDialog(this.activity, "");
	}

	@Override
	public int getCount() {
		return this.mList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused as they are; the tips label below is only ever switched to
		// visible, never back.
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.item_index_system, null);

		TextView tv_title = (TextView) vi
				.findViewById(R.id.index_system_title_tv);
		TextView tv_tips = (TextView) vi.findViewById(R.id.index_system_tips_tv);
		ImageView iv_icon = (ImageView) vi
				.findViewById(R.id.index_system_icon_iv);
		LinearLayout ll_box = (LinearLayout) vi
				.findViewById(R.id.index_system_box_ll);
		FrameLayout fl_box = (FrameLayout) vi.findViewById(R.id.index_system_frame);
		// With iconWidth 125 the frame becomes 145 by 145, giving 20 pixels of room around the
		// 125-pixel icon sized further down.
		LinearLayout.LayoutParams lp_box = new LinearLayout.LayoutParams(iconWidth + 20, iconWidth + 20);
		fl_box.setLayoutParams(lp_box);
		
		HashMap<String, String> _list = new HashMap<String, String>();
		_list = this.mList.get(position);

		// Captured as final for the listener; a new listener is attached on every getView call, so
		// a recycled view always acts on its current row.
		final String itemType = _list.get("itemtype");
		/**
		 * click
		 */
		ll_box.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The network check gates every item type, including those that only open a local
				// screen; without a connection only the toast appears.
				if (Common
						.isNetworkAvailable(AdapterIndexSystem.this.activity)) {
					// One Bundle is made per tap; every branch except "baike" puts "from" = "main"
					// in it before starting the activity.
					Bundle data = new Bundle();
					if (itemType.equals("shopping")) {
						Intent i = new Intent(
								AdapterIndexSystem.this.activity, Shopping.class);
						data.putString("from", "main");
						i.putExtras(data);
						AdapterIndexSystem.this.activity.startActivity(i);
					} else if (itemType.equals("forum")) {
						Intent i = new Intent(
								AdapterIndexSystem.this.activity, Forum.class);
						data.putString("from", "main");
						i.putExtras(data);
						AdapterIndexSystem.this.activity.startActivity(i);
					} else if (itemType.equals("service")) {
						Intent i = new Intent(
								AdapterIndexSystem.this.activity, Services.class);
						data.putString("from", "main");
						i.putExtras(data);
						AdapterIndexSystem.this.activity.startActivity(i);
					} else if (itemType.equals("search")) {
						Intent i = new Intent(
								AdapterIndexSystem.this.activity, Search.class);
						data.putString("from", "main");
						i.putExtras(data);
						AdapterIndexSystem.this.activity.startActivity(i);
					} else if (itemType.equals("setting")) {
						/**
						 * 系统应用
						 */
						RelativeLayout rl_body = (RelativeLayout) AdapterIndexSystem.this.activity
								.findViewById(R.id.rl_body);
						View vPop_System = inflater.inflate(
								R.layout.popup_index_system, null);
						ListView lv_index_system = (ListView) vPop_System.findViewById(R.id.lv_list);
						TextView tv_tips = (TextView) vPop_System.findViewById(R.id.tv_tips);
						LinearLayout iv_goback = (LinearLayout) vPop_System
								.findViewById(R.id.bt_popup_goback);

						iv_goback.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (popupWindow != null)
									popupWindow.dismiss();
							}
						});
						
						//获取系统应用集合
						ArrayList<HashMap<String, String>> indexSystemList = new ArrayList<HashMap<String, String>>();
						// Rows are fetched for the logged-in user id, highest ItemIndex first, so
						// the popup lists items in descending index order.
						Cursor cursor = db
								.rawQuery(
										"select * from user_index where UserId=? order by ItemIndex desc",
										new String[] { String.valueOf(spUtil.getUserId()) });
						if (cursor != null) {
							if (cursor.getCount() > 0) {
								try {
									while (cursor.moveToNext()) {
										// Columns are read by position starting at 1, so any
										// change to the user_index column order shifts every key
										// below; only rows whose column 8 is "system" are kept.
										if(cursor.getString(8).trim().equals("system")){
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("id", cursor.getString(1).trim());
											map.put("userid", cursor.getString(2).trim());
											map.put("itemtitle", cursor.getString(3).trim());
											map.put("itemtype", cursor.getString(4).trim());
											map.put("itemindex", cursor.getString(5).trim());
											map.put("itemicon", cursor.getString(6).trim());
											map.put("itemid", cursor.getString(7).trim());
											map.put("type", cursor.getString(8).trim());
											map.put("state", cursor.getString(9).trim());
											// The tip flag is not read from the table; every popup
											// row starts with its tip hidden.
											map.put("tips", "offshow");
											map.put("color", cursor.getString(10).trim());
											map.put("fixed", cursor.getString(11).trim());
											map.put("indexable", cursor.getString(12).trim());
											map.put("isindex", cursor.getString(13).trim());
											indexSystemList.add(map);
										}
									}
								} catch (Exception e) {

								} finally {
									cursor.close();
								}
							}

						}
						// An empty result, including a null cursor or a cursor with no rows,
						// leaves the list without an adapter and shows a zero count in the heading
						// instead.
						if (indexSystemList.size() > 0) {
							AdapterIndexSystemAll adapter_system_all = new AdapterIndexSystemAll(
									AdapterIndexSystem.this.activity,
									indexSystemList,
									lv_index_system,
									AdapterIndexSystem.this.iconWidth);
							lv_index_system.setAdapter(adapter_system_all);
						} else {
							tv_tips.setText("我的应用（0）");
						}
						
						// A new popup is created on each "setting" tap and stored in the field so
						// that the go-back listener can dismiss it.
						popupWindow = new PopupWindow(vPop_System,
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						// Being focusable lets the popup take key input, and touches outside it
						// are not allowed to dismiss it.
						popupWindow.setFocusable(true);
						popupWindow.setOutsideTouchable(false);
						popupWindow
								.setBackgroundDrawable(new BitmapDrawable());
						popupWindow.showAtLocation(rl_body,
								Gravity.CENTER, 0, 0);
					} else if (itemType.equals("shopcart")) {
						Intent i = new Intent(
								AdapterIndexSystem.this.activity, Shopcart.class);
						data.putString("from", "main");
						i.putExtras(data);
						AdapterIndexSystem.this.activity.startActivity(i);
					} else if (itemType.equals("orders")) {
						Intent i = new Intent(
								AdapterIndexSystem.this.activity, Orders.class);
						data.putString("from", "main");
						i.putExtras(data);
						AdapterIndexSystem.this.activity.startActivity(i);
					} else if (itemType.equals("shop")) {
						Intent i = new Intent(
								AdapterIndexSystem.this.activity, ShopHome.class);
						data.putString("from", "main");
						i.putExtras(data);
						AdapterIndexSystem.this.activity.startActivity(i);
					} else if (itemType.equals("shoporders")) {
						Intent i = new Intent(
								AdapterIndexSystem.this.activity, ShopOrders.class);
						data.putString("from", "main");
						i.putExtras(data);
						AdapterIndexSystem.this.activity.startActivity(i);
					} else if (itemType.equals("shopgoods")) {
						Intent i = new Intent(
								AdapterIndexSystem.this.activity, ShopGoods.class);
						data.putString("from", "main");
						i.putExtras(data);
						AdapterIndexSystem.this.activity.startActivity(i);
					} else if (itemType.equals("tasker")) {
						Intent i = new Intent(
								AdapterIndexSystem.this.activity, Tasker.class);
						data.putString("from", "main");
						i.putExtras(data);
						AdapterIndexSystem.this.activity.startActivity(i);
					} else if (itemType.equals("hunt")) {
						
						// Unlike the other types, "hunt" opens its screen only after the server
						// call in getHunt succeeds.
						getHunt();
						
					}else if (itemType.equals("baike")) {
						// This branch starts its activity without the "from" extra.
						Intent i = new Intent(
								AdapterIndexSystem.this.activity, BaikePublish.class);
						AdapterIndexSystem.this.activity.startActivity(i);
					}

				} else {
					Common.createToastDialog(AdapterIndexSystem.this.activity,
							"无法访问网络或者网络异常", 2000, false).show();
				}
			}
		});

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				iconWidth, iconWidth);
		iv_icon.setLayoutParams(lp);
		
		// Unknown colour names fall back to the yellow background, the same as "yellow" itself; a
		// missing "color" key would throw here.
		String color = _list.get("color");
		
		if(color.equals("red")){
			ll_box.setBackgroundResource(R.drawable.corner_index_red);
		}else if(color.equals("red_bright")){
			ll_box.setBackgroundResource(R.drawable.corner_index_red_bright);
		}else if(color.equals("green")){
			ll_box.setBackgroundResource(R.drawable.corner_index_green);
		}else if(color.equals("green_bright")){
			ll_box.setBackgroundResource(R.drawable.corner_index_green_bright);
		}else if(color.equals("orange")){
			ll_box.setBackgroundResource(R.drawable.corner_index_orange);
		}else if(color.equals("blue")){
			ll_box.setBackgroundResource(R.drawable.corner_index_blue);
		}else if(color.equals("blue_bright")){
			ll_box.setBackgroundResource(R.drawable.corner_index_blue_bright);
		}else if(color.equals("blue_gray")){
			ll_box.setBackgroundResource(R.drawable.corner_index_blue_gray);
		}else if(color.equals("yellow")){
			ll_box.setBackgroundResource(R.drawable.corner_index_yellow);
		}else{
			ll_box.setBackgroundResource(R.drawable.corner_index_yellow);
		}
		
		
		//设置图片
		if(_list.get("itemicon").trim().replace("http://", "") != _list.get("itemicon").trim()){
			// This branch loads the icon string through the image loader, with a transparent
			// placeholder shown until the image arrives.
			imageLoader.setPreLoadingImageResource(R.drawable.icon_loading_transparent);
			imageLoader.DisplayImage(_list.get("itemicon").trim(), iv_icon);
		}else{
			// Otherwise the icon string is treated as a drawable resource name and resolved
			// through ResourceUtil.
			iv_icon.setImageResource(ResourceUtil.getDrawableId(activity, _list.get("itemicon").trim()));
		}
		// Only the exact value "onshow" reveals the tip label; any other value leaves its
		// visibility unchanged.
		if (_list.get("tips").equals("onshow")) {
			tv_tips.setVisibility(View.VISIBLE);
		}
		tv_title.setText(_list.get("itemtitle"));
		return vi;
	}

	/**
	 * Posts the encrypted user id, the stored location and a time-based key to the hunt list
	 * service. On a JSON array reply it opens Hunt with that array as a string, and the loading
	 * dialog covers the request.
	 */
	public void getHunt() {
		this.dialog_loading.show();
		
		// The same time string is both the DES key for the user id and the plain "keycode"
		// parameter sent next to the id it encrypted.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
					keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getHuntListUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						// Any exception while building or starting the Hunt activity shows the
						// same toast as a failed request.
						try {
							
							Intent i = new Intent(AdapterIndexSystem.this.activity, Hunt.class);
							Bundle data = new Bundle();
							data.putString("from", "main");
							// The array travels as its string form under the "json" key.
							data.putString("json", ""+jsonArray.toString());
							i.putExtras(data);
							AdapterIndexSystem.this.activity.startActivity(i);
						} catch (Exception e) {
							Common.createToastDialog(
									AdapterIndexSystem.this.activity, "数据错误，请稍后再试",
									2000, false).show();
						}

					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(
								AdapterIndexSystem.this.activity, "数据错误，请稍后再试",
								2000, false).show();
					}

					@Override
					public void onFinish() {
						// onFinish runs after both success and failure, so the dialog shown at the
						// start of getHunt is dismissed in either case.
						AdapterIndexSystem.this.dialog_loading.dismiss();
					}
				});
	}
}
