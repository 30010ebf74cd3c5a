/*
 * Runs the home-page shopping tab: a pull-to-refresh list of shops with a header holding an ad
 * carousel, both filled from one server endpoint. onCreateView wires the views and then calls
 * bindData. bindData's response replaces jsonShops and jsonFocus, stores the socket server address
 * in preferences, rebuilds the list adapter and then fills the carousel through initFocus.
 * refreshData repeats the request without the loading dialog or the carousel rebuild. loadMoreData
 * appends the next page to jsonShops using its current length as the offset.
 */
package com.eltera.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.eltera.util.CycleViewPager;
import com.eltera.util.FocusADS;
import com.eltera.util.ViewFactory;
import com.eltera.weplay.MainKaqi;
import com.eltera.weplay.R;
import com.eltera.weplay.Shop;
import com.eltera.weplay.util.AdapterMainShop;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * @TODO 主页的商场，目前显示广告位、商品信息等
 */
public class FragMainShopping extends Fragment {

	/**
	 * Static handle set in onCreateView so other screens can reach the live fragment; it stays
	 * null until the first onCreateView and always points at the latest instance.
	 */
	public static FragMainShopping mainShopping;
	
	Activity getTheActivity;
	LinearLayout ll_nothing_show;
	ListView mListView;
	Dialog dialog_loading;
	public PullToRefreshListView mPullToRefreshListView;
	AdapterMainShop adapter_shop;
	SharedPreferenceUtil spUtil;
	SQLiteDatabase db;
	CycleViewPager cycleViewPager;
	TextView bt_refresh;
	// 获取商品列表地址
	String getShopUrl = "http://api.shopserver.example/android/2015-08-18/getIndex.aspx";
	/**
	 * Raw carousel entries from the last bindData or refreshData response; initFocus reads
	 * "imgurl", "title", "url" and "type" from each element.
	 */
	JSONArray jsonFocus = new JSONArray();
	/**
	 * Shop rows shown by the list; each reply replaces it and loadMoreData appends to it, so its
	 * length is the paging offset.
	 */
	public JSONArray jsonShops = new JSONArray();
	/**
	 * Category filter sent with every request; bindData resets it to empty, while refreshData and
	 * loadMoreData send whatever value it holds.
	 */
	public String typeid = "";
	String latlng;

	public FragMainShopping() {

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getTheActivity = this.getActivity();
		dialog_loading = Common.createLoadingDialog(getTheActivity, "");

		View resultView = inflater.inflate(R.layout.fragment_main_shopping,
				container, false);

		// 让容器获取焦点
		LinearLayout ll_body = (LinearLayout) resultView
				.findViewById(R.id.ll_body);
		ll_body.setFocusable(true);
		ll_body.setFocusableInTouchMode(true);
		ll_body.requestFocus();

		mPullToRefreshListView = (PullToRefreshListView) resultView
				.findViewById(R.id.pull_refresh_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		ll_nothing_show = (LinearLayout) resultView
				.findViewById(R.id.ll_nothing_show);

		bt_refresh = (TextView) resultView.findViewById(R.id.bt_refresh);
		bt_refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				refreshData();
			}
		});

		// 焦点位置
		View viewFocus = inflater.inflate(R.layout.header_main_shopping_listview,
				null);
		// The second argument is only attached data for the header; false makes the header
		// non-selectable, so list positions start after it.
		mListView.addHeaderView(viewFocus, container, false);

		// The carousel fragment is placed into R.id.cycle_focus, which only exists because the
		// header layout was inflated just above; initFocus configures it later, once data arrives.
		cycleViewPager = new CycleViewPager();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.cycle_focus, cycleViewPager);
		transaction.commit();

		spUtil = new SharedPreferenceUtil(getTheActivity, "loginState");
		// Opens, or creates, the judb database file in the app's private files directory.
		db = SQLiteDatabase.openOrCreateDatabase(getTheActivity.getFilesDir()
				.toString() + "/judb", null);
		latlng = spUtil.getLatlng();

		// Set before bindData so getInstance already returns this fragment while the first request
		// is in flight.
		mainShopping = this;
		bindData();

		return resultView;

	}

	public static FragMainShopping getInstance() {
		return (mainShopping != null) ? mainShopping : null;
	}

	List<ImageView> views = new ArrayList<ImageView>();
	List<FocusADS> infos = new ArrayList<FocusADS>();

	/**
	 * Turns jsonFocus into FocusADS entries and image views and hands both to the carousel. Any
	 * exception, including a missing key or an empty focus array, is swallowed, leaving the
	 * carousel as it was.
	 */
	public void initFocus() {
		infos.clear();
		views.clear();
		try {
			for (int i = 0; i < jsonFocus.length(); i++) {
				FocusADS info = new FocusADS();
				info.setImageUrl(jsonFocus.getJSONObject(i).getString("imgurl")
						.trim());
				info.setTitle(jsonFocus.getJSONObject(i).getString("title")
						.trim());

				info.setId(jsonFocus.getJSONObject(i).getString("url").trim());
				info.setType(jsonFocus.getJSONObject(i).getString("type")
						.trim());
				infos.add(info);
			}

			// The views list is padded at both ends for wrap-around: ads A, B, C give views C, A,
			// B, C, A, five views for three infos. With no ads, infos.get(-1) throws, and the
			// catch skips the carousel setup.
			views.add(ViewFactory.getImageView(getTheActivity,
					infos.get(infos.size() - 1).getImageUrl()));
			for (int i = 0; i < infos.size(); i++) {
				views.add(ViewFactory.getImageView(getTheActivity,
						infos.get(i).getImageUrl()));
			}
			views.add(ViewFactory.getImageView(getTheActivity, infos.get(0)
					.getImageUrl()));
			cycleViewPager.setCycle(true);
			cycleViewPager.setData(views, infos, mAdCycleViewListener);
			cycleViewPager.setWheel(true);
			cycleViewPager.setTime(4000);
			cycleViewPager.setIndicatorCenter();
		} catch (Exception e) {
		}
	}

	/**
	 * Carousel click handler; it only maps the clicked position back to an ad index and does
	 * nothing further.
	 */
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

		@Override
		public void onImageClick(FocusADS info, int position, View imageView) {
			if (cycleViewPager.isCycle()) {
				// In cycle mode view index 0 is the copied last ad, so view index 1 is infos index
				// 0.
				position = position - 1;
			}
		}
	};

	/**
	 * First load: clears the category filter, shows the loading dialog and requests the first
	 * page, rowcount 0. On success it rebuilds the adapter, enables pull-up paging and builds the
	 * carousel.
	 */
	public void bindData() {
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		ll_nothing_show.setVisibility(View.GONE);

		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		// Pull-down only while loading, so the footer cannot fire loadMoreData before jsonShops
		// and the adapter exist.
		mPullToRefreshListView.setRefreshing();

		dialog_loading.show();
		typeid = "";
		// The same keycode value is used as the key for both EncryptDES calls and is also sent as
		// its own parameter.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		// 获取商品列表
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("rowcount", "0");
		params.put("password",
				EncryptDecrypt.EncryptDES(spUtil.getPassword(), keycode));
		params.put("typeid", typeid);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getShopUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONArray json) {
				try {
					// An empty array shows the "no goods" layout, but the adapter below is still
					// rebuilt from the previous jsonShops.
					if (json.length() == 0) {
						ll_nothing_show.setVisibility(View.VISIBLE);
						bt_refresh.setText("没有商品");
						mPullToRefreshListView.setVisibility(View.GONE);
					}
					if (json.length() > 0) {
						String count = json.getJSONObject(0)
								.getString("message").trim();
						String error = json.getJSONObject(0).getString("state")
								.trim();
						String server = json.getJSONObject(0)
								.getString("server").trim();
						String port = json.getJSONObject(0).getString("port")
								.trim();
						// 长连接地址交给对话服务
						spUtil.setSocketServerIp(server);
						// A non-numeric port throws here; the catch then shows the empty layout,
						// and focus and list are not updated.
						spUtil.setSocketServePort(Integer.valueOf(port));

						jsonFocus = json.getJSONObject(0)
								.getJSONArray("focus");
						jsonShops = json.getJSONObject(0).getJSONArray(
								"listshop");
						// "message" holds a count; any value above zero makes MainKaqi show its
						// message badge.
						if (Integer.valueOf(count) > 0) {
							MainKaqi.getInstance().bt_message_tips.setVisibility(View.VISIBLE);
						}
					}
					adapter_shop = new AdapterMainShop(getTheActivity,
							jsonShops);
					mListView.setAdapter(adapter_shop);
					mListView
							.setOnItemClickListener(new ListView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									try {
										// Positions include the header, so with one header view a
										// tap at position 1 reads jsonShops index 0.
										Bundle bundle = new Bundle();
										// 列表位置包含头部视图
										bundle.putString("id", jsonShops
												.getJSONObject(arg2 - mListView.getHeaderViewsCount())
												.getString("id").trim());
										Intent i = new Intent(getTheActivity,
												Shop.class);
										i.putExtras(bundle);
										startActivity(i);
									} catch (Exception e) {
									}
								}
							});

					// Both directions are allowed only after a successful load; the listener sends
					// pull-down to refreshData and pull-up to loadMoreData.
					mPullToRefreshListView.setMode(Mode.BOTH);
					mPullToRefreshListView
							.setOnRefreshListener(new OnRefreshListener<ListView>() {

								@Override
								public void onRefresh(
										PullToRefreshBase<ListView> refreshView) {
									// If the activity is finishing, no request starts and the
									// spinner is stopped at once.
									if (!getTheActivity.isFinishing()) {
										if (refreshView.isHeaderShown()) {
											// 下拉刷新
											refreshData();
										} else if (refreshView
												.isFooterShown()) {
											// 上拉加载更多
											loadMoreData();
										}
									} else {
										refreshView.onRefreshComplete();
									}

								}

							});

					// Runs last, after jsonFocus has been replaced, and only on the success path.
					initFocus();

				} catch (Exception e) {
					// Any parse failure hides the list entirely in favour of the empty layout, the
					// same as a network failure.
					ll_nothing_show.setVisibility(View.VISIBLE);
					mPullToRefreshListView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				ll_nothing_show.setVisibility(View.VISIBLE);
				mPullToRefreshListView.setVisibility(View.GONE);
			}

			@Override
			public void onFinish() {
				// Clears the pull spinner started by setRefreshing and closes the loading dialog
				// for success and failure alike.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
				dialog_loading.dismiss();
			}
		});

	}

	/**
	 * Reloads the first page with the current typeid. Unlike bindData it shows no dialog and does
	 * not call initFocus, so the carousel keeps its earlier images even though jsonFocus is
	 * replaced.
	 */
	public void refreshData() {
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		ll_nothing_show.setVisibility(View.GONE);
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mPullToRefreshListView.setRefreshing();

		// Re-reads the location so a refresh sends the latest stored position, while loadMoreData
		// reuses this value.
		latlng = spUtil.getLatlng();

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		// 获取商品列表
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("rowcount", "0");
		params.put("password",
				EncryptDecrypt.EncryptDES(spUtil.getPassword(), keycode));
		params.put("typeid", typeid);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getShopUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONArray json) {
				try {
					if (json.length() == 0) {
						ll_nothing_show.setVisibility(View.VISIBLE);
						bt_refresh.setText("没有商品");
						mPullToRefreshListView.setVisibility(View.GONE);
					}
					if (json.length() > 0) {
						String count = json.getJSONObject(0)
								.getString("message").trim();
						String error = json.getJSONObject(0).getString("state")
								.trim();
						String server = json.getJSONObject(0)
								.getString("server").trim();
						String port = json.getJSONObject(0).getString("port")
								.trim();
						// 长连接地址交给对话服务
						spUtil.setSocketServerIp(server);
						spUtil.setSocketServePort(Integer.valueOf(port));

						jsonFocus = json.getJSONObject(0)
								.getJSONArray("focus");
						jsonShops = json.getJSONObject(0).getJSONArray(
								"listshop");
						
						if (Integer.valueOf(count) > 0) {
							MainKaqi.getInstance().bt_message_tips.setVisibility(View.VISIBLE);
						}
					}
					adapter_shop = new AdapterMainShop(getTheActivity,
							jsonShops);
					mListView.setAdapter(adapter_shop);
					mListView
							.setOnItemClickListener(new ListView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									try {
										Bundle bundle = new Bundle();
										// 列表位置包含头部视图
										bundle.putString("id", jsonShops
												.getJSONObject(arg2 - mListView.getHeaderViewsCount())
												.getString("id").trim());
										Intent i = new Intent(getTheActivity,
												Shop.class);
										i.putExtras(bundle);
										startActivity(i);
									} catch (Exception e) {
									}
								}
							});

					mPullToRefreshListView.setMode(Mode.BOTH);
					mPullToRefreshListView
							.setOnRefreshListener(new OnRefreshListener<ListView>() {

								@Override
								public void onRefresh(
										PullToRefreshBase<ListView> refreshView) {
									if (!getTheActivity.isFinishing()) {
										if (refreshView.isHeaderShown()) {
											// 下拉刷新
											refreshData();
										} else if (refreshView
												.isFooterShown()) {
											// 上拉加载更多
											loadMoreData();
										}
									} else {
										refreshView.onRefreshComplete();
									}

								}

							});
				} catch (Exception e) {
					ll_nothing_show.setVisibility(View.VISIBLE);
					mPullToRefreshListView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				ll_nothing_show.setVisibility(View.VISIBLE);
				mPullToRefreshListView.setVisibility(View.GONE);
			}

			@Override
			public void onFinish() {
				// No dialog is dismissed here because refreshData never shows one.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		});

	}

	/**
	 * Requests the next page with rowcount equal to the current number of shops, adds the rows to
	 * jsonShops and scrolls to the first new one.
	 */
	public void loadMoreData() {
		// Captured before the request so the scroll target refers to the list length before
		// appending.
		final int shopCount = jsonShops.length();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		// 获取商品列表
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("rowcount", String.valueOf(shopCount));
		params.put("typeid", typeid);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getShopUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONArray json) {
				try {
					if (json.length() > 0) {
						for (int i = 0; i < json.length(); i++) {
							// Rows are added to the same array object passed to AdapterMainShop
							// rather than replacing it, then notifyDataSetChanged redraws.
							jsonShops.put(json.getJSONObject(i));
						}
						adapter_shop.notifyDataSetChanged();
						// The one header occupies position 0, so with 10 shops the first new row
						// is at position 11.
						mListView.smoothScrollToPosition(shopCount + 1);
					} else {
						// An empty reply means no more rows; the list is left unchanged.
						Common.createToastDialog(getTheActivity, "已经到底了",
								Toast.LENGTH_SHORT, false).show();
					}
				} catch (Exception e) {
					Common.createToastDialog(getTheActivity, "数据错误，请稍后再试",
							2000, false).show();
				}

			}

			@Override
			public void onFailure(Throwable error) {
				// Shows the error message text behind the prefix "1=".
				Common.createToastDialog(getTheActivity,
						"1=" + error.getMessage(), Toast.LENGTH_SHORT, false)
						.show();
			}

			@Override
			public void onFinish() {
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		});

	}
}
