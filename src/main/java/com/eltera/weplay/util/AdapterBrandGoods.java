/*
 * Lists goods that a brand offers to agents, showing market price, an agent price chosen by
 * agentgrade, a cover image and a button that puts the goods into the user's shop. The button's
 * look follows each row's "isexist" flag. A tap on a row not yet added calls insertGoodsO2O, which
 * disables the button and posts the encrypted user, goods and shop ids. On success it marks every
 * map with that id in mList as existing, so recycled rows bind as added later. onFinish re-enables
 * the button in every case.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.weplay.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class AdapterBrandGoods extends BaseAdapter {
	/**
	 * Static, shared by all instances and replaced by each constructor call; the toasts in
	 * insertGoodsO2O use it.
	 */
	public static Activity A;
	private ArrayList<HashMap<String, String>> mList;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	SharedPreferenceUtil spUtil;
	String insertGoodsO2OUrl = "http://api.service.example/android/2014-10-10/insertGoodsO2O.aspx";
	/**
	 * Chooses the agent price text: "0" shows firstprice and secondprice, "1" firstprice, "2"
	 * secondprice; any other value leaves the text a recycled row already had.
	 */
	String agentgrade;

	public AdapterBrandGoods(Activity a,
			ArrayList<HashMap<String, String>> _list, String agentgrade) {
		A = a;
		mList = _list;
		this.agentgrade = agentgrade;
		inflater = (LayoutInflater) A
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Display display = a.getWindowManager().getDefaultDisplay();
		// For a display 720 wide this gives (720-20)/2+65 = 415, passed to the ImageLoader, while
		// covers below load through the Universal Image Loader.
		int width = (display.getWidth() - 20) / 2 + 65;
		imageLoader = new ImageLoader(A.getApplicationContext(), width);
		spUtil = new SharedPreferenceUtil(A, "loginState");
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
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.item_brand_goods, null);
		TextView tv_mallprice = (TextView) vi.findViewById(R.id.tv_mallprice);
		TextView tv_agentprice = (TextView) vi.findViewById(R.id.tv_agentprice);
		final TextView bt_seton_myshop = (TextView) vi
				.findViewById(R.id.bt_seton_myshop);
		ImageView iv_cover = (ImageView) vi.findViewById(R.id.iv_cover);
		HashMap<String, String> _list = new HashMap<String, String>();
		_list = mList.get(position);
		final String goodsid = _list.get("id");
		// The map itself is captured, so "isexist" is read at tap time; after a successful insert
		// sets it to "true", later taps do nothing.
		final HashMap<String, String> item = _list;
		bt_seton_myshop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"true".equals(item.get("isexist"))) {
					insertGoodsO2O(goodsid, bt_seton_myshop);
				}
			}
		});
		// Text, background and padding are set on every bind because a recycled button may still
		// show the previous row's state.
		if (_list.get("isexist").equals("true")) {
			bt_seton_myshop.setText("已经\n添加");
			bt_seton_myshop.setBackgroundResource(R.drawable.button_gray_hover);
			bt_seton_myshop.setPadding(5, 3, 5, 3);
		} else {
			bt_seton_myshop.setText("添加\n上架");
			bt_seton_myshop.setBackgroundResource(R.drawable.button_gray_selector);
			bt_seton_myshop.setPadding(5, 3, 5, 3);
		}

		tv_mallprice.setText("市场价:￥" + _list.get("mallprice"));
		if (agentgrade.equals("0")) {
			tv_agentprice.setText("代理价:1￥" + _list.get("firstprice") + "/2￥"
					+ _list.get("secondprice"));
		} else if (agentgrade.equals("1")) {
			tv_agentprice.setText("代理价:￥" + _list.get("firstprice"));
		} else if (agentgrade.equals("2")) {
			tv_agentprice.setText("代理价:￥" + _list.get("secondprice"));
		}

		com.nostra13.universalimageloader.core.ImageLoader.getInstance()
				.displayImage(_list.get("cover"), iv_cover);
		return vi;

	}

	/**
	 * Needs a logged-in user and shop id in spUtil, since both go into the request. The button
	 * stays disabled while the request runs, which stops duplicate inserts from repeated taps.
	 */
	public void insertGoodsO2O(final String goodsid, final TextView bt_seton_myshop) {
		bt_seton_myshop.setEnabled(false);
		bt_seton_myshop.setText("稍后");
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("goodsid", EncryptDecrypt.EncryptDES(goodsid, keycode));
		params.put("shopid",
				EncryptDecrypt.EncryptDES(spUtil.getShopId(), keycode));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(insertGoodsO2OUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								String state = jsonArray.getJSONObject(0)
										.getString("state");
								jsonArray.getJSONObject(0)
										.getString("statecode");
								String stateinfo = jsonArray.getJSONObject(0)
										.getString("stateinfo");
								if (state.equals("success")) {
									// Marks every map with this goods id as existing, so any row
									// bound to it later shows the added state.
									for (HashMap<String, String> m : mList) {
										if (goodsid.equals(m.get("id"))) {
											m.put("isexist", "true");
										}
									}
									bt_seton_myshop.setText("已经\n添加");
									bt_seton_myshop
											.setBackgroundResource(R.drawable.button_gray_hover);
									bt_seton_myshop.setPadding(5, 3, 5, 3);
								} else {
									// The label is restored to its unadded text, and the server's
									// stateinfo explains the refusal.
									bt_seton_myshop.setText("添加\n上架");
									Common.createToastDialog(A,
											stateinfo, 0,
											false).show();
								}
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Common.createToastDialog(A, "数据错误，请稍后再试",
								0, false).show();
					}

					@Override
					public void onFinish() {
						// Runs after both success and failure, so the button always becomes
						// tappable again.
						bt_seton_myshop.setEnabled(true);
					}
				});
	}
}
