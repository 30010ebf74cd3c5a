/*
 * Sets up the shopping-cart screen: header, a footer that starts hidden, a single-column
 * pull-to-refresh grid and a loading dialog, and it exposes itself through a static getInstance.
 * bindShopcart posts the user id (DES-encrypted with a time keycode) and the saved location, adds
 * one map per item to the static cartList and sums the order total into allprice. An empty reply
 * hides the grid and shows the no-goods panel; a non-empty one enables pulling at both ends and
 * shows the footer. The loading dialog is dismissed in onFinish whatever the outcome.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterShopcart;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class Shopcart extends Activity implements View.OnClickListener {
	
	String TAG = "==Shopcart==";
	
	public TextView tv_title;
	LayoutInflater inflater;
	GridView mListView;//获取数据显示列表
	PullToRefreshBase<GridView> mRefreshView;
	View head,foot;
	public LinearLayout layoutHead,layoutFoot;
	LinearLayout ll_nogoods;//无物品时显示
    private PullToRefreshGridView mPullToRefreshListView;
    Dialog dialog_loading;
    // 静态购物车列表
    public static ArrayList<HashMap<String, String>> cartList;
    AdapterShopcart adapter;
    // 数据库相应操作
 	SQLiteDatabase db;
 	SharedPreferenceUtil spUtil;//获取用户信息
 	//商品总价 
 	double allprice = 0;
 	// 接口实例
  	String getCartUrl = "http://api.shopapp.example/android/2015-08-18/getShopcart.aspx";
 	
 	/**
 	 * Set at the end of onCreate and never cleared, so getInstance can return this activity even
 	 * after it has been destroyed.
 	 */
 	private static Shopcart mActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopcart);
		BaiduLocation.getInstance().addActivity(this);
		ll_nogoods = (LinearLayout) findViewById(R.id.ll_nogoods);
		inflater = LayoutInflater.from(this);
		//设置头部
		head = inflater.inflate(R.layout.head_shopcart, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("购物车");

		foot = inflater.inflate(R.layout.foot_common, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		foot.setVisibility(View.GONE);

		spUtil = new SharedPreferenceUtil(Shopcart.this, "loginState");
		// Created once here and shown in bindShopcart, so bindShopcart must not run before
		// onCreate.
		dialog_loading = Common.createLoadingDialog(Shopcart.this, "");
		
		mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_list);
        mListView = mPullToRefreshListView.getRefreshableView();
        // 购物车列表
        cartList = new ArrayList<HashMap<String, String>>();
        // 设置列场，对齐主页Item的排列
        mListView.setNumColumns(1);
        // One column with 1px spacing and padding makes the grid look like a list, matching the
        // home screen's item rows.
        mListView.setGravity(Gravity.CENTER);
        mListView.setVerticalSpacing(1);
        mListView.setPadding(0, 1, 0, 1);
        
        mActivity = this;
	}
	/**
	 * Both branches return mActivity, so the result is null only before the first onCreate.
	 */
	public static Shopcart getInstance(){
        if(mActivity != null){
            return mActivity;
        }else{
            return null;
        }
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.bt_goback:
			finish();
			break;
		default:
			break;
		}
	}
	// 绑定购物车
	public void bindShopcart(){

		dialog_loading.show();		
		String keycode = Common.getDateTime();
		
		RequestParams params = new RequestParams();
		// The same keycode string is the DES key for the user id and is also sent in plain form.
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getCartUrl, params,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try{
					// Any parse error inside this block skips the rest, so allprice may already be
					// updated while cartList holds only some rows.
					if (jsonArray.length()>0){
						// 获取商品总价
						double _allprice = 0;
						// The total is quantity times unit price summed over all rows; for rows
						// with osum 2 and price 3.5 and osum 1 and price 10, allprice becomes 7.0
						// + 10.0 = 17.0.
						for(int i=0;i<jsonArray.length();i++){
							_allprice = _allprice + Double.valueOf(jsonArray.getJSONObject(i).getString("osum")) * Double.valueOf(jsonArray.getJSONObject(i).getString("price"));
						}
						allprice = _allprice;
						// Each row maps short server keys (sn, un, gid, osum, pvalue, msg) to
						// longer adapter keys, and adds a distance from the shop's lat/lng to the
						// saved "lat,lng" string, split on the comma.
						for (int i=0;i<jsonArray.length();i++){
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("shopname", jsonArray.getJSONObject(i).getString("sn"));
							map.put("urlname", jsonArray.getJSONObject(i).getString("un"));
							map.put("latitude", jsonArray.getJSONObject(i).getString("lat"));
							map.put("longitude", jsonArray.getJSONObject(i).getString("lng"));
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("goodsid", jsonArray.getJSONObject(i).getString("gid"));
							map.put("title", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("title")));
							map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
							map.put("price", jsonArray.getJSONObject(i).getString("price"));
							map.put("stock", jsonArray.getJSONObject(i).getString("stock"));
							map.put("ordersum", jsonArray.getJSONObject(i).getString("osum"));
							map.put("propertyvalue", jsonArray.getJSONObject(i).getString("pvalue"));
							map.put("message", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("msg")));
							// 计算距离
							map.put("distance",String.valueOf(Common.getDistance(
									jsonArray.getJSONObject(i).getDouble("lat"), 
									jsonArray.getJSONObject(i).getDouble("lng"), 
									Double.valueOf(spUtil.getLatlng().split(",")[0]), 
									Double.valueOf(spUtil.getLatlng().split(",")[1]))));
							cartList.add(map);
						}
						// 显示列表
			            mPullToRefreshListView.setMode(Mode.BOTH);
			            // 设置下拉刷新监听
			    		mPullToRefreshListView
			    				.setOnRefreshListener(new OnRefreshListener<GridView>() {
			    					@Override
			    					public void onRefresh(
			    							PullToRefreshBase<GridView> refreshView) {
			    						// Keeps the view that started the refresh so it can be
			    						// completed later.
			    						mRefreshView = refreshView;
			    						if(!isFinishing()){			    							
			    							if (refreshView.isHeaderShown()) {
			    								
			    							} else if (refreshView.isFooterShown()) {
			    							}
			    						}else{
			    							// When the activity is finishing, the refresh is ended
			    							// at once so the spinner does not keep turning.
			    							refreshView.onRefreshComplete();
			    						}
			    					}
			    				});
			    		// The footer starts hidden in onCreate and is shown only when the cart has
			    		// items.
			    		foot.setVisibility(View.VISIBLE);
						
					}else{
						// An empty array is not an error: the grid is hidden and the no-goods
						// panel takes its place.
						mPullToRefreshListView.setVisibility(View.GONE);
						ll_nogoods.setVisibility(View.VISIBLE);
					}
				}catch(Exception e){
					// A toast duration of 0 is passed here, while ShopSetting passes 2000.
					Toast toast = Common.createToastDialog(Shopcart.this,
							"数据错误，请稍后再试", 0, false);
					toast.show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Toast toast = Common.createToastDialog(Shopcart.this,
						"网络异常，请稍后再试", 0, false);
				toast.show();
			}
			@Override
			public void onFinish() {
				// Runs after both success and failure, so the dialog never stays open.
				dialog_loading.dismiss();
			}
		});
	}

	
	/**
	 * Only delegates to the superclass; mActivity and cartList are left as they are.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
