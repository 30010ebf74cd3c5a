/*
 * Shows the user's orders from a server in a one-column pull-to-refresh grid, revealing them
 * pageSize rows at a time. bindOrders posts the request once at creation and copies the first page
 * of the returned JSON array into ordersList. It then builds the adapter and installs the
 * item-click and refresh listeners. The whole response stays in jsonOrders: a footer pull starts a
 * one-second TimeCount whose onFinish calls loadMoreData to append the next slice from that cached
 * array. A header pull calls refreshData, which re-posts the request and refills the first page in
 * place, so both rely on bindOrders having succeeded once.
 */
package com.eltera.weplay;

import android.app.Activity;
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
import com.eltera.weplay.util.AdapterOrdersO2O;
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

public class BrandOrders extends Activity implements View.OnClickListener {
	String TAG = "==OrdersO2O==";
	LinearLayout bt_goback;
	LinearLayout bt_right;
	View head;
	TextView tv_title;
	TextView tv_right;
	LayoutInflater inflater;
	AdapterOrdersO2O adapter;
	GridView mListView;
	LinearLayout ll_nogoods;
	LinearLayout layoutFoot;
	LinearLayout layoutHead;
	/**
	 * Rows currently shown; the adapter is built on this same list instance, so refreshData and
	 * loadMoreData modify it in place and notifyDataSetChanged picks up the change. bindOrders
	 * replaces it with a new list on each call.
	 */
	public static ArrayList<HashMap<String, String>> ordersList;
	SharedPreferenceUtil spUtil;
	/**
	 * The countdown currently in use; a footer pull assigns one, and its onFinish assigns a second
	 * one for the follow-up scroll.
	 */
	private TimeCount time;
	String getOrdersUrl = "http://api.orders.example/android/2014-10-10/getOrdersO2O.aspx";
	/**
	 * The full last successful response; pages after the first are copied from it rather than
	 * requested again.
	 */
	JSONArray jsonOrders;
	/**
	 * Rows added per page: with 40 orders the first page shows 15, then footer pulls add 15 and
	 * 10.
	 */
	int pageSize = 15;
	ProgressBar pb_progress;
	/**
	 * The view passed to the latest onRefresh, kept so TimeCount can end the refresh indicator
	 * after its delay.
	 */
	PullToRefreshBase<GridView> mRefreshView;
	private PullToRefreshGridView mPullToRefreshListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand_orders);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);
		ll_nogoods = (LinearLayout) findViewById(R.id.ll_nogoods);
		// The common header is inflated and replaces whatever the head container held, so the
		// title, back button, count text and spinner are looked up inside head, not the activity
		// layout.
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("连锁订单");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		// 转圈
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		// Listview
		mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_list);
		// Spacing and column count apply to the inner GridView, not to the pull-to-refresh
		// wrapper.
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setHorizontalSpacing(Common.dip2px(this, 10));
		mListView.setVerticalSpacing(Common.dip2px(this, 10));
		// Must be created before bindOrders, since the request reads the user id and latlng from
		// these "loginState" preferences.
		spUtil = new SharedPreferenceUtil(this, "loginState");
		bindOrders();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;
		}
	}

	/**
	 * Starts from a fresh ordersList and shows the spinner in place of the count while the post
	 * runs; onFinish restores them after either outcome.
	 */
	public void bindOrders() {
		ordersList = new ArrayList<HashMap<String, String>>();
		mListView.setNumColumns(1);
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		// The same keycode is sent as a parameter and passed as the key to EncryptDES for the user
		// id; refreshData builds identical parameters with a new keycode.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("type", "OrdersO2O");
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getOrdersUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e) {
				// A network failure on the first load closes the screen, so it never stays without
				// data or listeners.
				Common.createToastDialog(BrandOrders.this, "网络异常，请稍后再试",
						3000, false).show();
				finish();
			}

			@Override
			public void onSuccess(JSONArray jsonArray) {
				// Any JSON error, such as an element lacking one of the read keys, lands in the
				// catch below and also closes the screen.
				try {
					if (jsonArray.length() > 0) {
						jsonOrders = jsonArray;
						// Shows the total number of orders returned, not the page size: 40 orders
						// gives "(40)".
						tv_right.setText("(" + String.valueOf(jsonArray.length())
								+ ")");
						// Only the first min(length, pageSize) elements are copied: 8 orders
						// copies all 8, 40 copies 15 and leaves the rest in jsonOrders.
						if (jsonArray.length() < pageSize) {
							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jsonArray.getJSONObject(i)
										.getString("id"));
								map.put("buyid", jsonArray.getJSONObject(i)
										.getString("buyid"));
								map.put("goodsid", jsonArray.getJSONObject(i)
										.getString("gid"));
								map.put("cover", jsonArray.getJSONObject(i)
										.getString("cover"));
								map.put("totalprice", jsonArray.getJSONObject(i)
										.getString("tprice"));
								map.put("ordersum", jsonArray.getJSONObject(i)
										.getString("osum"));
								map.put("state", jsonArray.getJSONObject(i)
										.getString("state"));
								map.put("orderdate", jsonArray.getJSONObject(i)
										.getString("odate"));
								map.put("paystate", jsonArray.getJSONObject(i)
										.getString("pstate"));
								map.put("income", jsonArray.getJSONObject(i)
										.getString("income"));
								map.put("o2ostate", jsonArray.getJSONObject(i)
										.getString("o2ostate"));
								ordersList.add(map);
							}
						} else {
							for (int i = 0; i < pageSize; i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jsonArray.getJSONObject(i)
										.getString("id"));
								map.put("buyid", jsonArray.getJSONObject(i)
										.getString("buyid"));
								map.put("goodsid", jsonArray.getJSONObject(i)
										.getString("gid"));
								map.put("cover", jsonArray.getJSONObject(i)
										.getString("cover"));
								map.put("totalprice", jsonArray.getJSONObject(i)
										.getString("tprice"));
								map.put("ordersum", jsonArray.getJSONObject(i)
										.getString("osum"));
								map.put("state", jsonArray.getJSONObject(i)
										.getString("state"));
								map.put("orderdate", jsonArray.getJSONObject(i)
										.getString("odate"));
								map.put("paystate", jsonArray.getJSONObject(i)
										.getString("pstate"));
								map.put("income", jsonArray.getJSONObject(i)
										.getString("income"));
								map.put("o2ostate", jsonArray.getJSONObject(i)
										.getString("o2ostate"));
								ordersList.add(map);
							}
						}

						// The adapter is created only here; loadMoreData, refreshData and
						// TimeCount all work through it and through ordersList being its backing
						// list.
						adapter = new AdapterOrdersO2O(BrandOrders.this,
								ordersList);
						mListView.setAdapter(adapter);
						mListView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> arg0, View arg1,
											int arg2, long arg3) {
										// arg2 indexes ordersList directly because the adapter
										// shows that list; only rows whose o2ostate equals this
										// literal open OrdersDetails with the order id, others get
										// a toast.
										if (ordersList.get(arg2).get("o2ostate").equals("可以送货")) {
											Bundle data = new Bundle();
											data.putString("id", String
													.valueOf(ordersList.get(arg2)
															.get("id")));
											Intent i = new Intent(
													BrandOrders.this,
													OrdersDetails.class);
											i.putExtras(data);
											startActivity(i);
										} else {
											Common.createToastDialog(
													BrandOrders.this,
													"该订单不符合O2O送货标准",
													2000, false).show();
										}
									}
								});
						// 支持滑动到底部自动加载
						if (jsonArray.length() > pageSize) {
							mPullToRefreshListView
									.setMode(PullToRefreshBase.Mode.BOTH);
						} else {
							mPullToRefreshListView
									.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						// Set a listener to be invoked when the list should be
						// refreshed.
						mPullToRefreshListView
								.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
									@Override
									public void onRefresh(
											PullToRefreshBase<GridView> refreshView) {
										mRefreshView = refreshView;
										// A pull on a closing screen just ends the indicator so it
										// is not left spinning.
										if (BrandOrders.this.isFinishing()) {
											refreshView.onRefreshComplete();
											return;
										}
										// A header pull re-requests at once; a footer pull waits
										// one second in TimeCount, which then appends and ends the
										// refresh itself.
										if (refreshView.isHeaderShown()) {
											if (Common.isNetworkAvailable(BrandOrders.this)) {
												refreshData();// 去往刷新数据的具体执行方法
											} else {
												Common.createToastDialog(
														BrandOrders.this,
														"无法访问网络",
														3000, false)
														.show();
												refreshView.onRefreshComplete();
											}
										} else if (refreshView.isFooterShown()) {
											time = new TimeCount(1000, 1000,
													"refreshfooter");
											time.start();
										}
									}
								});
					} else {
						// An empty array hides the grid and shows the empty layout; no adapter or
						// listeners are installed then.
						mPullToRefreshListView.setVisibility(View.GONE);
						ll_nogoods.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Common.createToastDialog(BrandOrders.this, "数据错误，请稍后再试",
							3000, false).show();
					finish();
				}
			}

			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				tv_right.setVisibility(View.VISIBLE);
			}

		});
	}

	/**
	 * Uses adapter.getCount() as the index of the next element and appends up to pageSize more
	 * from jsonOrders. With 40 orders and 15 shown, 15+15<=40 copies 15..29; then 30+15>40 copies
	 * 30..39; then 40<40 fails and it returns false. It also returns false on any exception,
	 * keeping rows copied before the failure.
	 */
	private boolean loadMoreData() {
		try {
			int page = adapter.getCount();
			if (page < jsonOrders.length()) {
				if ((page + pageSize) <= jsonOrders.length()) {
					for (int i = page; i < (page + pageSize); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonOrders.getJSONObject(i).getString(
								"id"));
						map.put("buyid", jsonOrders.getJSONObject(i).getString(
								"buyid"));
						map.put("goodsid", jsonOrders.getJSONObject(i)
								.getString("gid"));
						map.put("cover", jsonOrders.getJSONObject(i).getString(
								"cover"));
						map.put("totalprice", jsonOrders.getJSONObject(i)
								.getString("tprice"));
						map.put("ordersum", jsonOrders.getJSONObject(i)
								.getString("osum"));
						map.put("state", jsonOrders.getJSONObject(i).getString(
								"state"));
						map.put("orderdate", jsonOrders.getJSONObject(i)
								.getString("odate"));
						map.put("paystate", jsonOrders.getJSONObject(i)
								.getString("pstate"));
						map.put("income", jsonOrders.getJSONObject(i)
								.getString("income"));
						map.put("o2ostate", jsonOrders.getJSONObject(i)
								.getString("o2ostate"));
						ordersList.add(map);
					}
				} else {
					for (int i = page; i < (jsonOrders.length()); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonOrders.getJSONObject(i).getString(
								"id"));
						map.put("buyid", jsonOrders.getJSONObject(i).getString(
								"buyid"));
						map.put("goodsid", jsonOrders.getJSONObject(i)
								.getString("gid"));
						map.put("cover", jsonOrders.getJSONObject(i).getString(
								"cover"));
						map.put("totalprice", jsonOrders.getJSONObject(i)
								.getString("tprice"));
						map.put("ordersum", jsonOrders.getJSONObject(i)
								.getString("osum"));
						map.put("state", jsonOrders.getJSONObject(i).getString(
								"state"));
						map.put("orderdate", jsonOrders.getJSONObject(i)
								.getString("odate"));
						map.put("paystate", jsonOrders.getJSONObject(i)
								.getString("pstate"));
						map.put("income", jsonOrders.getJSONObject(i)
								.getString("income"));
						map.put("o2ostate", jsonOrders.getJSONObject(i)
								.getString("o2ostate"));
						ordersList.add(map);
					}
				}
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Re-posts the same request and on success refills the first page into the existing list and
	 * adapter instead of building new ones; failures only show a toast and leave the shown rows as
	 * they were.
	 */
	public void refreshData() {
		try {
			String keycode = Common.getDateTime();
			RequestParams params = new RequestParams();
			params.put("userid",
					EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
			params.put("latlng", spUtil.getLatlng());
			params.put("type", "OrdersO2O");
			params.put("keycode", keycode);

			AsyncHttpUtil.post(getOrdersUrl, params,
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(Throwable e) {
							Common.createToastDialog(BrandOrders.this, "网络异常，请稍后再试",
									3000, false).show();
						}

						@Override
						public void onSuccess(JSONArray jsonArray) {
							// The list is cleared before the length check, so an empty response
							// leaves it empty with the grid hidden, and a parse error keeps only
							// the rows copied before the failure.
							ordersList.clear();
							try {
								if (jsonArray.length() > 0) {
									// Replacing jsonOrders makes later footer pulls page through
									// the new response, starting after the refilled first page.
									jsonOrders = jsonArray;
									tv_right.setText("("
											+ String.valueOf(jsonArray
													.length()) + ")");
									// The mode is reset from the new count; here exactly pageSize
									// orders selects BOTH, whereas bindOrders needs more than
									// pageSize.
									if (jsonArray.length() < pageSize) {
										mPullToRefreshListView
												.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
										for (int i = 0; i < jsonArray.length(); i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("id", jsonArray
													.getJSONObject(i)
													.getString("id"));
											map.put("buyid", jsonArray
													.getJSONObject(i)
													.getString("buyid"));
											map.put("goodsid", jsonArray
													.getJSONObject(i)
													.getString("gid"));
											map.put("cover", jsonArray
													.getJSONObject(i)
													.getString("cover"));
											map.put("totalprice", jsonArray
													.getJSONObject(i)
													.getString("tprice"));
											map.put("ordersum", jsonArray
													.getJSONObject(i)
													.getString("osum"));
											map.put("state", jsonArray
													.getJSONObject(i)
													.getString("state"));
											map.put("orderdate", jsonArray
													.getJSONObject(i)
													.getString("odate"));
											map.put("paystate", jsonArray
													.getJSONObject(i)
													.getString("pstate"));
											map.put("income", jsonArray
													.getJSONObject(i)
													.getString("income"));
											map.put("o2ostate", jsonArray
													.getJSONObject(i)
													.getString("o2ostate"));
											ordersList.add(map);
										}
									} else {
										mPullToRefreshListView
												.setMode(PullToRefreshBase.Mode.BOTH);
										for (int i = 0; i < pageSize; i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("id", jsonArray
													.getJSONObject(i)
													.getString("id"));
											map.put("buyid", jsonArray
													.getJSONObject(i)
													.getString("buyid"));
											map.put("goodsid", jsonArray
													.getJSONObject(i)
													.getString("gid"));
											map.put("cover", jsonArray
													.getJSONObject(i)
													.getString("cover"));
											map.put("totalprice", jsonArray
													.getJSONObject(i)
													.getString("tprice"));
											map.put("ordersum", jsonArray
													.getJSONObject(i)
													.getString("osum"));
											map.put("state", jsonArray
													.getJSONObject(i)
													.getString("state"));
											map.put("orderdate", jsonArray
													.getJSONObject(i)
													.getString("odate"));
											map.put("paystate", jsonArray
													.getJSONObject(i)
													.getString("pstate"));
											map.put("income", jsonArray
													.getJSONObject(i)
													.getString("income"));
											map.put("o2ostate", jsonArray
													.getJSONObject(i)
													.getString("o2ostate"));
											ordersList.add(map);
										}
									}
									Common.createToastDialog(BrandOrders.this, "刷新成功", 0,
											false).show();
									adapter.notifyDataSetChanged();
									// The list again starts at the first page, so it scrolls back
									// to the top.
									mListView.smoothScrollToPosition(0);
								} else {
									mPullToRefreshListView
											.setVisibility(View.GONE);
									ll_nogoods.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
							}
						}

						@Override
						public void onFinish() {
							// Runs after success or failure and ends the pull indicator only if
							// one is still showing.
							if (mPullToRefreshListView.isRefreshing()) {
								// 加载提示结束
								mPullToRefreshListView.onRefreshComplete();
							}
						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * One-shot countdown used as a delay: onTick does nothing, and onFinish picks its action from
	 * the tag given at construction.
	 */
	class TimeCount extends CountDownTimer {
		String itemFrom = null;

		public TimeCount(long millisInFuture, long countDownInterval,
				String from) {
			super(millisInFuture, countDownInterval);
			itemFrom = from;
		}

		@Override
		public void onFinish() { // 计时完毕时触发
			if (itemFrom.equals("refreshfooter")) {
				if (Common.isNetworkAvailable(BrandOrders.this)) {
					// After appending, the list is nudged by -60/20 = -3 pixels, and a second
					// one-second countdown tagged "scroll" then moves it 50 pixels on.
					if (loadMoreData()) {
						adapter.notifyDataSetChanged();
						mListView.smoothScrollBy((int) (-60 / 20), 0);
						time = new TimeCount(1000, 1000, "scroll");
						time.start();
					} else {
						Common.createToastDialog(BrandOrders.this, "已经到底了",
								3000, false).show();
					}
				} else {
					Common.createToastDialog(BrandOrders.this,
							"无法访问网络或者网络异常", 2000, false)
							.show();
				}
				// The indicator is ended whatever the outcome, through the view saved in
				// onRefresh.
				mRefreshView.onRefreshComplete();
			} else if (itemFrom.equals("refreshheader")) {
				if (Common.isNetworkAvailable(BrandOrders.this)) {
					refreshData();// 去往刷新数据的具体执行方法
				} else {
					Common.createToastDialog(BrandOrders.this, "无法访问网络或者网络异常",
							2000, false).show();
				}
				mRefreshView.onRefreshComplete();
			} else if (itemFrom.equals("scroll")) {
				time.cancel();
				mListView.smoothScrollBy(50, 0);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}
}
