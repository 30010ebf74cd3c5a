/*
 * Binds a list of goods maps to item rows, where tapping the cover opens the goods details screen
 * and the two row buttons post a delete or on/off-shelf request to the server. getView wires
 * listeners that pass the row position and that row's two button views into updateGoodsState.
 * updateGoodsState disables the pressed button, shows the shared loading dialog and posts the
 * request. On the JSON reply it either removes the item through the ShopGoods singleton or
 * rewrites the row's "state" and restyles the button. onFinish then re-enables both buttons and
 * hides the dialog.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.weplay.GoodsDetails;
import com.eltera.weplay.R;
import com.eltera.weplay.ShopGoods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class AdapterShopGoods extends BaseAdapter {

	/**
	 * Static, and overwritten by every constructor call, so all instances use the most recently
	 * passed activity.
	 */
	public static Activity A;
	private static LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> mList;
	public ImageLoader imageLoader;

	SharedPreferenceUtil spUtil;
	/**
	 * One loading dialog shared by every row, so concurrent requests show and dismiss the same
	 * dialog.
	 */
	Dialog dialog_loading;
	String updateGoodsUrl = "http://api.shop.example/android/2014-10-10/updateGoodsState.aspx";

	public AdapterShopGoods(Activity activity,
			ArrayList<HashMap<String, String>> _list) {
		A = activity;
		mList = _list;
		inflater = (LayoutInflater) A
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Half the screen width less 20 px, for example 720 px gives (720 - 20) / 2 = 350 px.
		int width = (display.getWidth() - 20) / 2;
		imageLoader = new ImageLoader(A.getApplicationContext(),
				width);
		// Supplies the user id that updateGoodsState encrypts into each request.
		spUtil = new SharedPreferenceUtil(A, "loginState");
		dialog_loading = Common.createLoadingDialog(A, "");
	}

	@Override
	public int getCount() {
		return mList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Recycled rows are reused, so every view is looked up again and every listener and label
		// is reset below.
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.item_shopgoods, null);
		TextView tv_price = (TextView) vi.findViewById(R.id.tv_price);
		TextView tv_stock = (TextView) vi.findViewById(R.id.tv_stock);
		TextView tv_title = (TextView) vi.findViewById(R.id.tv_title);
		TextView tv_sales = (TextView) vi.findViewById(R.id.tv_sales);
		final TextView bt_set = (TextView) vi.findViewById(R.id.bt_set);
		final TextView bt_delete = (TextView) vi.findViewById(R.id.bt_delete);
		ImageView cover = (ImageView) vi.findViewById(R.id.iv_cover);
		HashMap<String, String> _list = new HashMap<String, String>();
		// The row's map: "state" picks the button look, and price, stock, title, sales and cover
		// fill the other views.
		_list = mList.get(position);

		// Set Listener
		cover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();// 存放数据
				// The id is read from mList when the click happens, through the captured final
				// position.
				b.putString("goodsid", String.valueOf(mList.get(position).get(
						"id")));
				Intent to_in = new Intent(A, GoodsDetails.class);
				to_in.putExtras(b);
				A.startActivity(to_in);
			}
		});

		bt_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons are passed so onFinish can re-enable them whichever action was
				// taken.
				updateGoodsState(
						String.valueOf(mList.get(position).get("id")),
						"delete", bt_set, bt_delete, position);
			}
		});
		int dpW = Common.dip2px(A, 5);
		int dpH = Common.dip2px(A, 3);
		bt_delete.setPadding(dpW, dpH, dpW, dpH);
		bt_delete.setGravity(Gravity.CENTER);

		bt_set.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateGoodsState(
						String.valueOf(mList.get(position).get("id")),
						"update", bt_set, bt_delete, position);
			}
		});
		// "销售中" or an empty state gives the green "下架" button, and "已下架" gives the gray "上架" one.
		// Any other state leaves whatever text the recycled view already had.
		if (_list.get("state").equals("销售中") || _list.get("state").equals("")) {
			bt_set.setText("下架");
			bt_set.setBackgroundResource(R.drawable.button_green_selector);
			bt_set.setTextColor(Color.parseColor("#ffffffff"));
		} else if (_list.get("state").equals("已下架")
				|| _list.get("state").equals("")) {
			bt_set.setText("上架");
			bt_set.setBackgroundResource(R.drawable.button_gray_selector);
			bt_set.setTextColor(Color.parseColor("#ff333333"));
		}
		// Padding is set after setBackgroundResource because a background drawable with its own
		// padding replaces the view's padding.
		bt_set.setPadding(dpW, dpH, dpW, dpH);
		bt_set.setGravity(Gravity.CENTER);

		tv_price.setText("价格:￥" + _list.get("price"));
		tv_stock.setText("库存:" + _list.get("stock"));
		tv_title.setText(_list.get("title"));
		tv_sales.setText("销量:" + _list.get("sales"));
		String url = _list.get("cover");
		// Loads through the universal image loader singleton rather than the imageLoader field.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, cover);
		return vi;
	}

	public void updateGoodsState(String goodsid, String item,
			final TextView bt_set, final TextView bt_delete, 
			final int position) {
		// Only the pressed button is disabled, and onFinish re-enables both.
		if (item.equals("delete")) {
			bt_delete.setEnabled(false);
		} else {
			bt_set.setEnabled(false);
		}
		dialog_loading.show();
		// The same date-time string is the DES key for the user id and is also sent as the keycode
		// parameter.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("goodsid", goodsid);
		params.put("item", item);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(updateGoodsUrl, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					// All three fields come from the first object of the reply array.
					String state = jsonArray.getJSONObject(0)
							.getString("state");
					String statecode = jsonArray.getJSONObject(0).getString(
							"statecode");
					String stateinfo = jsonArray.getJSONObject(0).getString(
							"stateinfo");
					if (state.equals("success")) {
						int dpW = Common.dip2px(A, 5);
						int dpH = Common.dip2px(A, 3);
						// delete_success removes the item from the ShopGoods list and moves the
						// selection one row up, so deleting row 0 requests selection -1.
						if (statecode.equals("delete_success")) {
							ShopGoods.getInstance().goodsList.remove(position);
							ShopGoods.getInstance().adapter.notifyDataSetInvalidated();
							ShopGoods.getInstance().mListView.setSelection(position-1);
						} else if (statecode.equals("seton_success")) {
							// The map is updated as well as the button so a later getView of this
							// row draws the new state.
							mList.get(position).put("state", "销售中");
							bt_set.setText("下架");
							bt_set.setBackgroundResource(R.drawable.button_green_selector);
							bt_set.setPadding(dpW, dpH, dpW, dpH);
							bt_set.setGravity(Gravity.CENTER);
							bt_set.setTextColor(Color.parseColor("#ffffffff"));
						} else if (statecode.equals("setoff_success")) {
							mList.get(position).put("state", "已下架");
							bt_set.setText("上架");
							bt_set.setBackgroundResource(R.drawable.button_gray_selector);
							bt_set.setPadding(dpW, dpH, dpW, dpH);
							bt_set.setGravity(Gravity.CENTER);
							bt_set.setTextColor(Color.parseColor("#ff333333"));
						}
						// The server's stateinfo text is shown for 2000 ms whether or not state is
						// success.
						Common.createToastDialog(A, stateinfo, 2000,
								false).show();
					} else {
						Common.createToastDialog(A, stateinfo, 2000,
								false).show();
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(Throwable e) {
				// Network or response failures get a fixed message instead of stateinfo.
				Common.createToastDialog(A, "数据错误，请稍后再试", 2000,
						false).show();
			}

			@Override
			public void onFinish() {
				// onFinish runs after both success and failure, so the buttons and dialog are
				// always restored.
				bt_set.setEnabled(true);
				bt_delete.setEnabled(true);
				dialog_loading.dismiss();
			}

		});
	}
}
