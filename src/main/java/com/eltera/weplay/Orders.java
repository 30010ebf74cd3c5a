/*
 * Shows the signed-in user's orders in a one-column pull-to-refresh grid and opens a detail screen
 * for a tapped order. bindOrders posts the user id, DES-encrypted with a per-request keycode, plus
 * the stored location and that keycode. It keeps the whole JSON reply in jsonOrders and copies at
 * most pageSize orders into the shared ordersList that the adapter shows. Pulling down calls
 * refreshData, which refetches and refills the same list in place. Pulling up starts a one-second
 * TimeCount whose loadMoreData call appends the next slice from jsonOrders without a new request.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterOrders;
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

public class Orders extends Activity implements View.OnClickListener
{
	String TAG="==Orders==";
	LayoutInflater inflater;
	Dialog dialog_loading;
	SharedPreferenceUtil spUtil;
	View head;
	LinearLayout layoutHead,bt_goback;
	LinearLayout bt_right,layoutFoot;
	TextView tv_title,tv_right;
	ProgressBar pb_progress;
	
	/**
	 * Widget that owns the pull gestures; mListView below is the GridView it wraps, and
	 * mRefreshView is the view from the last onRefresh, which TimeCount completes later.
	 */
	private PullToRefreshGridView mPullToRefreshListView;
	PullToRefreshBase<GridView> mRefreshView; 
	GridView mListView;
	
	String getOrdersUrl = "http://api.orders-service.example/android/2014-10-10/getOrdersList.aspx";
	
	/**
	 * Static and shared with the adapter: refreshData clears and refills this same instance, so
	 * notifyDataSetChanged is enough and the adapter never needs replacing.
	 */
	public static ArrayList<HashMap<String, String>> ordersList;
	
	AdapterOrders adapter;
	
	LinearLayout ll_nogoods;
	
	/**
	 * Orders shown per slice. For example, with 40 orders the grid shows 15, then 30, then 40.
	 */
	int pageSize = 15;
	
	/**
	 * Full reply from the last successful fetch; loadMoreData pages through it locally, so paging
	 * up never hits the network.
	 */
	JSONArray jsonOrders;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);
		
		// Registers this activity with a singleton helper; its use is not shown here.
		BaiduLocation.getInstance().addActivity(Orders.this);
		inflater=LayoutInflater.from(this);
		ll_nogoods = (LinearLayout)findViewById(R.id.ll_nogoods);
		
		// header bar
		head=inflater.inflate(R.layout.head_common, null);
		// The shared header layout is swapped in at runtime; removeAllViews keeps a re-inflated
		// header from stacking on an old one.
		layoutHead = (LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("我的订单");
		bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress = (ProgressBar)head.findViewById(R.id.pb_progress);
		
		
		// pull-to-refresh grid
		mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		
		// Preference store named "loginState"; both requests read the user id and latlng from it.
		spUtil=new SharedPreferenceUtil(Orders.this, "loginState");
		
		// Created once and reused; bindOrders shows it and its onFinish dismisses it.
		dialog_loading=Common.createLoadingDialog(Orders.this, "");
		
		// The first load also wires up the item click and refresh listeners, so refresh and paging
		// only become possible after it succeeds.
		bindOrders();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Loads the order list and sets up the grid.
	 */
	public void bindOrders(){
		
		// A new list is made here; refreshData later reuses this instance instead of making
		// another.
		ordersList = new ArrayList<HashMap<String, String>>();
		
		dialog_loading.show();
		
		// One column makes the grid behave as a vertical list; spacing is converted from dp to
		// pixels for the device.
		mListView.setNumColumns(1);
	    mListView.setVerticalSpacing(Common.dip2px(Orders.this, 10));
	    mListView.setHorizontalSpacing(Common.dip2px(Orders.this, 10));
	    
	    pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		
		// The same keycode value is both the encryption input for the user id and a plain request
		// parameter, so the two must come from one call.
		String keycode = Common.getDateTime();
		
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));  
		params.put("latlng", spUtil.getLatlng());
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getOrdersUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONArray jsonObject) 
					{
						try {
							// An empty array is not an error: it hides the grid and shows the
							// empty placeholder instead.
							if(jsonObject.length()>0){
								
								jsonOrders = jsonObject;
								
								// The header count is the full number of orders returned, not the
								// number shown so far.
								tv_right.setText("("+String.valueOf(jsonObject.length())+")");
								
								// Fills at most one slice. With 9 orders all 9 are added; with 40
								// only indexes 0 to 14 are added and the rest wait in jsonOrders.
								if(jsonObject.length()<pageSize){
									for(int i=0;i<jsonObject.length();i++){
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("id", jsonObject.getJSONObject(i).getString("id"));
										map.put("buyid", jsonObject.getJSONObject(i).getString("buyid"));
										map.put("goodsid", jsonObject.getJSONObject(i).getString("gid"));
										map.put("cover", jsonObject.getJSONObject(i).getString("cover"));
										map.put("totalprice", jsonObject.getJSONObject(i).getString("tprice"));
										map.put("ordersum", jsonObject.getJSONObject(i).getString("osum"));
										map.put("state", jsonObject.getJSONObject(i).getString("state"));
										map.put("orderdate", jsonObject.getJSONObject(i).getString("odate"));
										map.put("paystate", jsonObject.getJSONObject(i).getString("pstate"));
										
										ordersList.add(map);
									}
								}else{
									for(int i=0;i<pageSize;i++){
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("id", jsonObject.getJSONObject(i).getString("id"));
										map.put("buyid", jsonObject.getJSONObject(i).getString("buyid"));
										map.put("goodsid", jsonObject.getJSONObject(i).getString("gid"));
										map.put("cover", jsonObject.getJSONObject(i).getString("cover"));
										map.put("totalprice", jsonObject.getJSONObject(i).getString("tprice"));
										map.put("ordersum", jsonObject.getJSONObject(i).getString("osum"));
										map.put("state", jsonObject.getJSONObject(i).getString("state"));
										map.put("orderdate", jsonObject.getJSONObject(i).getString("odate"));
										map.put("paystate", jsonObject.getJSONObject(i).getString("pstate"));
										
										ordersList.add(map);
									}
								}
								// The adapter is made only here, so refreshData and TimeCount rely
								// on a first successful load having set it.
								adapter = new AdapterOrders(Orders.this, ordersList);
								
								mListView.setAdapter(adapter);
								
								mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> arg0,
											View arg1, int arg2,
											long arg3) {
										// The tap position indexes ordersList directly, since the
										// grid shows that list in order; only the order id is
										// passed to OrdersDetails.
										Bundle max = new Bundle();

										max.putString("id",
												String.valueOf(ordersList
														.get(arg2).get("id")));
										Intent cIntent = new Intent(Orders.this,
												OrdersDetails.class);

										cIntent.putExtras(max);

										startActivity(cIntent);
									}
								});
								
								
								// Pull-from-end, which pages locally, is enabled only when more
								// orders exist than the first slice shows.
								if (jsonObject.length() > pageSize) {
									mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
								} else {
									mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
								}
								
								mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
									public void onRefresh(
											PullToRefreshBase<GridView> refreshView) {

										// Saved so the delayed footer branch of TimeCount can call
										// onRefreshComplete on this view one second later.
										mRefreshView = refreshView;

										// A finishing activity just ends the gesture, so no
										// request or timer starts after the user has left.
										if (Orders.this.isFinishing() == false) {

											if (refreshView.isHeaderShown()) {

												if (Common
														.isNetworkAvailable(Orders.this)) {
													refreshData();
												} else {
													Common.createToastDialog(
															Orders.this,
															"无法访问网络",
															3000,
															false).show();
													refreshView.onRefreshComplete();
												}
											} else if (refreshView
													.isFooterShown()) {
												// Footer pulls wait one second before appending, so
												// the loading indicator stays visible briefly;
												// onRefreshComplete happens in TimeCount.
												time = new TimeCount(1000, 1000, "refreshfooter");
												time.start();
											}
										} else {

											refreshView.onRefreshComplete();
										}

									}
								});
								
								
							}else{
								// Shown when the reply is an empty array.
								mPullToRefreshListView.setVisibility(View.GONE);
								ll_nogoods.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {

							// Any missing key or parse error in an order closes the screen after
							// the toast.
							Common.createToastDialog(Orders.this,
									"数据错误，请稍后再试",
									3000, false).show();
							finish();
						}
					}

					@Override
					public void onFailure(Throwable e) {

						Common.createToastDialog(Orders.this,
								"网络异常，请稍后再试",
								3000, false).show();
						finish();
					}

					// The library calls this after success or failure, so the progress bar and
					// loading dialog are cleared either way.
					@Override
					public void onFinish() {

						pb_progress.setVisibility(View.GONE);
						tv_right.setVisibility(View.VISIBLE);
						
						dialog_loading.dismiss();
					}
				});
	}
	
	/**
	 * Appends the next page of already fetched orders to the list.
	 * 
	 */
	private boolean loadMoreData() {
		try {
			// The adapter count is the number of orders already shown and is used as the next
			// start index. With 40 orders: 15 becomes 30, 30 becomes 40, and at 40 the method
			// returns false. Any exception also returns false, which the caller reports as the end
			// of the list.
			int count = adapter.getCount();
			if (count < jsonOrders.length()) {
				if (pageSize + count <= jsonOrders
						.length()) {
					for (int i = count; i < (pageSize + count); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonOrders.getJSONObject(i).getString("id"));
						map.put("buyid", jsonOrders.getJSONObject(i).getString("buyid"));
						map.put("goodsid", jsonOrders.getJSONObject(i).getString("gid"));
						map.put("cover", jsonOrders.getJSONObject(i).getString("cover"));
						map.put("totalprice", jsonOrders.getJSONObject(i).getString("tprice"));
						map.put("ordersum", jsonOrders.getJSONObject(i).getString("osum"));
						map.put("state", jsonOrders.getJSONObject(i).getString("state"));
						map.put("orderdate", jsonOrders.getJSONObject(i).getString("odate"));
						map.put("paystate", jsonOrders.getJSONObject(i).getString("pstate"));

						ordersList.add(map);
					}

				} else {
					for (int i = count; i < jsonOrders
							.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonOrders.getJSONObject(i).getString("id"));
						map.put("buyid", jsonOrders.getJSONObject(i).getString("buyid"));
						map.put("goodsid", jsonOrders.getJSONObject(i).getString("gid"));
						map.put("cover", jsonOrders.getJSONObject(i).getString("cover"));
						map.put("totalprice", jsonOrders.getJSONObject(i).getString("tprice"));
						map.put("ordersum", jsonOrders.getJSONObject(i).getString("osum"));
						map.put("state", jsonOrders.getJSONObject(i).getString("state"));
						map.put("orderdate", jsonOrders.getJSONObject(i).getString("odate"));
						map.put("paystate", jsonOrders.getJSONObject(i).getString("pstate"));

						ordersList.add(map);
					}
				}
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Reloads the first slice for a pull-down. It sends the same parameters as bindOrders with a
	 * fresh keycode and requires that bindOrders has already created the adapter.
	 */
	public void refreshData(){
		
		try {
			String keycode = Common.getDateTime();
			RequestParams params = new RequestParams();
			params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));  
			params.put("latlng", spUtil.getLatlng());
			params.put("keycode", keycode);
			
			
			AsyncHttpUtil.post(getOrdersUrl, params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONArray jsonObject) 
						{
							try {
								if (jsonObject.length() > 0) {

									jsonOrders = jsonObject;

									tv_right.setText("("
											+ String.valueOf(jsonObject.length())
											+ ")");
									// The list is cleared only after a non-empty reply, so a
									// failed or empty refresh leaves the old orders on screen.
									ordersList.clear();
									
									// The mode is reset from the new size, so a list that shrank
									// below a slice turns off pull-from-end, and one that grew
									// turns it on.
									if (jsonObject.length() < pageSize) {
										mPullToRefreshListView
												.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
										for (int i = 0; i < jsonObject.length(); i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put(
													"id",
													jsonObject.getJSONObject(i)
															.getString("id"));
											map.put(
													"buyid",
													jsonObject.getJSONObject(i)
															.getString("buyid"));
											map.put(
													"goodsid",
													jsonObject.getJSONObject(i)
															.getString("gid"));
											map.put(
													"cover",
													jsonObject.getJSONObject(i)
															.getString("cover"));
											map.put(
													"totalprice",
													jsonObject.getJSONObject(i)
															.getString("tprice"));
											map.put(
													"ordersum",
													jsonObject.getJSONObject(i)
															.getString("osum"));
											map.put(
													"state",
													jsonObject.getJSONObject(i)
															.getString("state"));
											map.put(
													"orderdate",
													jsonObject.getJSONObject(i)
															.getString("odate"));
											map.put(
													"paystate",
													jsonObject.getJSONObject(i)
															.getString("pstate"));
	
											ordersList.add(map);
										}
	
									} else {
										mPullToRefreshListView
												.setMode(PullToRefreshBase.Mode.BOTH);
										for (int i = 0; i < pageSize; i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put(
													"id",
													jsonObject.getJSONObject(i)
															.getString("id"));
											map.put(
													"buyid",
													jsonObject.getJSONObject(i)
															.getString("buyid"));
											map.put(
													"goodsid",
													jsonObject.getJSONObject(i)
															.getString("gid"));
											map.put(
													"cover",
													jsonObject.getJSONObject(i)
															.getString("cover"));
											map.put(
													"totalprice",
													jsonObject.getJSONObject(i)
															.getString("tprice"));
											map.put(
													"ordersum",
													jsonObject.getJSONObject(i)
															.getString("osum"));
											map.put(
													"state",
													jsonObject.getJSONObject(i)
															.getString("state"));
											map.put(
													"orderdate",
													jsonObject.getJSONObject(i)
															.getString("odate"));
											map.put(
													"paystate",
													jsonObject.getJSONObject(i)
															.getString("pstate"));
	
											ordersList.add(map);
										}
									}
									
									Common.createToastDialog(Orders.this, "刷新成功", 0, false).show();
									// The adapter already holds ordersList, so notifying it
									// redraws the refilled data; the grid then scrolls back to the
									// top.
									adapter.notifyDataSetChanged(); 
									mListView.smoothScrollToPosition(0);

								} else {
									mPullToRefreshListView.setVisibility(View.GONE);
									ll_nogoods.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {

							}
						}
						

						@Override
						public void onFailure(Throwable e) {
							Common.createToastDialog(Orders.this,
									"网络异常，请稍后再试",
									3000, false).show();

						
						}

						@Override
						public void onFinish() {

							// Ends the pull-down animation after success or failure; the check
							// skips the call when no refresh is showing.
							if (mPullToRefreshListView.isRefreshing()) {
								mPullToRefreshListView.onRefreshComplete();
							}
						}
					});
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * The latest timer; the "scroll" step replaces it, and that step cancels itself.
	 */
	private TimeCount time;

	/**
	 * Runs a delayed action once: the count and interval are both 1000 ms, onTick is empty, and
	 * onFinish branches on the tag given at construction.
	 */
	class TimeCount extends CountDownTimer {
		String itemFrom = null;

		public TimeCount(long millisInFuture, long countDownInterval, String from) {
			super(millisInFuture, countDownInterval);
			itemFrom = from;
		}

		@Override
		public void onFinish() {

			// Footer path: append the next slice, or show an end-of-list toast when loadMoreData
			// returns false. The refresh view saved in onRefresh is completed in every case.
			if (itemFrom.equals("refreshfooter")) {
				if (Common.isNetworkAvailable(Orders.this)) {
					if (loadMoreData()) {

						adapter.notifyDataSetChanged();

						// A small upward nudge now, then the "scroll" timer moves 50 pixels down
						// one second later so the newly added rows come into view.
						mListView.smoothScrollBy(-3, 0);

						time = new TimeCount(1000, 1000, "scroll");
						time.start();
					} else {
						Common.createToastDialog(Orders.this,
								"已经到底了",
								3000, false).show();
					}
				} else {
					Common.createToastDialog(Orders.this,
							"无法访问网络或者网络异常",
							2000, false).show();
				}
				mRefreshView.onRefreshComplete();
			} else if (itemFrom.equals("refreshheader")) {
				if (Common.isNetworkAvailable(Orders.this)) {
					refreshData();
				} else {
					Common.createToastDialog(Orders.this,
							"无法访问网络或者网络异常",
							2000, false).show();
				}
				mRefreshView.onRefreshComplete();
			} else if (itemFrom.equals("scroll")) {
				// Cancelling is done before the final scroll, which ends this one-shot timer.
				time.cancel();
				mListView.smoothScrollBy(+50, 0);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
