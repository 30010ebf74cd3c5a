package com.eltera.weplay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

// 购买 (FragShopcart: carts, the selected cart rows as "|id|id"; GoodsDetails, HuntDetails: one goods):
// HuntAddress's screen, pricing and ordering only the selected cart rows.
public class Buy extends HuntAddress {

	String carts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		carts = getIntent().getStringExtra("carts");
		super.onCreate(savedInstanceState);
		bt_settle_accounts.setText("确认购买");
	}

	boolean selected(String cartid) {
		return (carts + "|").contains("|" + cartid + "|");
	}

	//所选购物车商品的总金额
	@Override
	public void bindAllPrice() {
		pb_progress.setVisibility(View.VISIBLE);

		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(userid, keycode));
		params.put("latlng", latlng);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getCartUrl, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					double _allprice = 0;
					int count = 0;
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject cart = jsonArray.getJSONObject(i);
						if (selected(cart.getString("id"))) {
							_allprice += Double.valueOf(cart.getString("osum")) * Double.valueOf(cart.getString("price"));
							count++;
						}
					}
					if (count > 0) {
						foot.setVisibility(View.VISIBLE);
						allprice = _allprice;
						tv_right.setText("￥" + String.valueOf(allprice));
					} else {
						Common.createToastDialog(Buy.this, "购物车中没有商品", 3000, false).show();
						finish();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
			}
		});
	}

	//所选购物车商品下单，再去付款
	@Override
	public void insertBuyOrder(String _name, String _phone, String _tel, String _address, String _citycode) {
		bt_settle_accounts.setEnabled(false);
		pb_progress.setVisibility(View.VISIBLE);

		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(userid, keycode));
		params.put("name", _name);
		params.put("phone", _phone);
		params.put("tel", _tel);
		params.put("address", _address);
		params.put("citycode", _citycode);
		params.put("latlng", latlng);
		params.put("carts", carts);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(insertBuyOrderUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					String state = jsonArray.getJSONObject(0).getString("state");
					String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
					if (state.equals("success")) {
						Bundle data = new Bundle();
						data.putString("buyid", stateinfo.trim());
						data.putString("buytype", "buy");
						Intent i = new Intent(Buy.this, Pay.class);
						i.putExtras(data);
						startActivity(i);
					} else {
						Common.createToastDialog(Buy.this, stateinfo, 3000, false).show();
					}
					finish();
				} catch (Exception e) {
					Common.createToastDialog(Buy.this, "数据错误，请稍后再试", 0, false).show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Buy.this, "网络异常，请稍后再试", 0, false).show();
			}

			@Override
			public void onFinish() {
				bt_settle_accounts.setEnabled(true);
				pb_progress.setVisibility(View.GONE);
			}
		});
	}
}
