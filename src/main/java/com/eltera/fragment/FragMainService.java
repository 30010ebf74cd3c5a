/*
 * Shows a pull-to-refresh list of services loaded from a remote endpoint, along with two buttons
 * that open the user's own services or the publish screen, or the login screen when the stored
 * user id is the default one. onCreateView wires up the views and immediately calls bindData.
 * bindData clears the list, shows a loading dialog and posts a request for the first page. Its
 * success handler rebuilds the adapter, and only then enables pulling at both ends and installs
 * the refresh listener. After that, a header pull calls refreshData and a footer pull calls
 * loadMoreData. All three methods share serviceList, the adapter, and the index, sort, sorttype
 * and latlng fields that the request parameters are built from.
 */
package com.eltera.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.eltera.weplay.Login;
import com.eltera.weplay.MyServices;
import com.eltera.weplay.R;
import com.eltera.weplay.ServicesPublish;
import com.eltera.weplay.util.AdapterServices;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FragMainService extends Fragment implements OnClickListener {
	/**
	 * Captured in onCreateView and used afterwards as the context for the dialog, toasts, intents
	 * and adapter, including inside the asynchronous callbacks.
	 */
	Activity getTheActivity;
	public PullToRefreshListView mPullToRefreshListView;
	ListView mListView;
	TextView bt_refresh;
	LinearLayout ll_nothing_show;
	RelativeLayout bt_myservice, bt_pubservice;

	String getServiceListUrl = "http://api.app.example/android/2015-08-18/getServiceList.aspx";
	AdapterServices adapter_service;
	Dialog dialog_loading;

	/**
	 * latlng is read from preferences only by bindData and refreshData, and loadMoreData reuses
	 * it, so every later page uses the location from the last full load; index stays "latest" in
	 * every request.
	 */
	String latlng, index = "latest";
	/**
	 * bindData resets these to empty, but refreshData and loadMoreData send whatever values they
	 * currently hold, so code that sets them before calling refreshData changes the ordering.
	 */
	public String sort = "", sorttype = "";
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;

	/**
	 * The single backing list for every adapter built here; it is cleared in place on a full load
	 * and appended to when loading more, and each map holds the same ten string keys.
	 */
	ArrayList<HashMap<String, String>> serviceList = new ArrayList<HashMap<String, String>>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getTheActivity = getActivity();
		// Created after getTheActivity is assigned because the dialog needs that context; only
		// bindData shows it.
		dialog_loading = Common.createLoadingDialog(getTheActivity, "");

		View v = inflater.inflate(R.layout.fragment_main_service, container,
				false);
		RelativeLayout rl_body = (RelativeLayout) v
				.findViewById(R.id.rl_body);
		// The body container takes focus itself, so focus does not fall to a child view when the
		// screen opens.
		rl_body.setFocusable(true);
		rl_body.setFocusableInTouchMode(true);
		rl_body.requestFocus();

		mPullToRefreshListView = (PullToRefreshListView) v
				.findViewById(R.id.pull_refresh_list);
		mListView = mPullToRefreshListView.getRefreshableView();

		ll_nothing_show = (LinearLayout) v
				.findViewById(R.id.ll_nothing_show);
		bt_refresh = (TextView) v.findViewById(R.id.bt_refresh);
		bt_refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshData();
			}
		});

		bt_myservice = (RelativeLayout) v.findViewById(R.id.bt_myservice);
		bt_pubservice = (RelativeLayout) v.findViewById(R.id.bt_pubservice);
		bt_myservice.setOnClickListener(this);
		bt_pubservice.setOnClickListener(this);

		// Supplies both the user id and the saved latlng used when building requests.
		spUtil = new SharedPreferenceUtil(getTheActivity, "loginState");

		// Must come after all the findViewById calls and spUtil, because bindData touches those
		// views and reads the preferences immediately.
		bindData();
		// Assigned after bindData, so the static reference always points at the most recently
		// created view.
		mActivity = this;
		return v;
	}

	public static FragMainService mActivity = null;

	/**
	 * Returns mActivity unchanged, which is null until onCreateView has run at least once.
	 */
	public static FragMainService getInstance() {
		return (mActivity != null) ? mActivity : null;
	}

	/**
	 * Both buttons apply the same rule: any stored user id other than "1000" opens the target
	 * screen, and otherwise the login screen opens.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_myservice:
			// user id "1000" means not logged in
			if (!spUtil.getUserId().equals("1000")) {
				Intent i = new Intent(getTheActivity, MyServices.class);
				startActivity(i);
			} else {
				Intent i = new Intent(getTheActivity, Login.class);
				startActivity(i);
			}
			break;
		case R.id.bt_pubservice:
			if (!spUtil.getUserId().equals("1000")) {
				Intent i = new Intent(getTheActivity, ServicesPublish.class);
				startActivity(i);
			} else {
				Intent i = new Intent(getTheActivity, Login.class);
				startActivity(i);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Full reload of the first page with the sort reset and a blocking loading dialog, run
	 * whenever the view is created.
	 */
	public void bindData() {
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		ll_nothing_show.setVisibility(View.GONE);
		// Only pull-down is allowed until a response arrives; Mode.BOTH is set in the success
		// handler, so a footer pull cannot reach loadMoreData before adapter_service exists.
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mPullToRefreshListView.setRefreshing();
		dialog_loading.show();
		sort = "";
		sorttype = "";
		// Clearing in place and notifying the existing adapter removes the old rows while the
		// request is in flight.
		serviceList.clear();
		if (adapter_service != null) {
			adapter_service.notifyDataSetChanged();
		}

		latlng = spUtil.getLatlng();
		// One timestamp serves both as the DES key for the user id and as the keycode parameter,
		// so the encrypted id and keycode in a request always match.
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("index", index);
		params.put("sort", sort);
		params.put("sorttype", sorttype);
		// A rowcount of 0 requests rows from the beginning, while loadMoreData sends the number of
		// rows already shown.
		params.put("rowcount", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getServiceListUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						try {
							// An empty result replaces the list with the placeholder and turns the
							// refresh button into disabled grey text on a transparent background,
							// and a non-empty result restores its normal selector styling and
							// enables it again.
							if (jsonArray.length() == 0) {
								mPullToRefreshListView.setVisibility(View.GONE);
								ll_nothing_show.setVisibility(View.VISIBLE);
								bt_refresh.setText("没有服务");
								bt_refresh.setTextColor(Color
										.parseColor("#666666"));
								bt_refresh.setBackgroundColor(Color
										.parseColor("#00000000"));
								bt_refresh.setEnabled(false);
							} else {
								mPullToRefreshListView
										.setVisibility(View.VISIBLE);
								ll_nothing_show.setVisibility(View.GONE);
								bt_refresh.setText("刷新");
								bt_refresh.setTextColor(getResources()
										.getColorStateList(
												R.drawable.text_black_selector));
								bt_refresh
										.setBackgroundResource(R.drawable.button_corner_box_selector);
								bt_refresh.setEnabled(true);
							}

							// Every field is trimmed, and only userid and title pass through
							// Common.DecodeJsonContent. getString throws if a key is missing,
							// which jumps to the catch block before the adapter is rebuilt.
							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put(
											"id",
											jsonArray.getJSONObject(i)
													.getString("id").trim());
									map.put(
											"userid",
											Common.DecodeJsonContent(jsonArray
													.getJSONObject(i)
													.getString("userid").trim()));
									map.put(
											"title",
											Common.DecodeJsonContent(jsonArray
													.getJSONObject(i)
													.getString("title").trim()));
									map.put(
											"cover",
											jsonArray.getJSONObject(i)
													.getString("cover").trim());
									map.put(
											"pubdate",
											jsonArray.getJSONObject(i)
													.getString("pubdate").trim());
									map.put(
											"latlng",
											jsonArray.getJSONObject(i)
													.getString("latlng").trim());
									map.put(
											"channelname",
											jsonArray
													.getJSONObject(i)
													.getString("channelname")
													.trim());
									map.put(
											"distance",
											jsonArray.getJSONObject(i)
													.getString("distance").trim());
									map.put(
											"categoryname",
											jsonArray
													.getJSONObject(i)
													.getString("categoryname")
													.trim());
									map.put(
											"isforever",
											jsonArray.getJSONObject(i)
													.getString("isforever").trim());
									serviceList.add(map);
								}
							}
							// A fresh adapter and listener are installed on every successful load,
							// replacing any earlier ones.
							adapter_service = new AdapterServices(
									getTheActivity, serviceList);
							mListView.setAdapter(adapter_service);
							mPullToRefreshListView.setMode(Mode.BOTH);
							mPullToRefreshListView
									.setOnRefreshListener(new OnRefreshListener<ListView>() {
										public void onRefresh(
												PullToRefreshBase<ListView> refreshView) {
											// When the activity is finishing, the pull gesture is
											// ended without sending a request.
											if (!getTheActivity.isFinishing()) {
												if (refreshView
														.isHeaderShown()) {
													refreshData();
												} else if (refreshView
														.isFooterShown()) {
													loadMoreData();
												}
											} else {
												refreshView
														.onRefreshComplete();
											}
										}
									});
						} catch (Exception ex) {
							// Any parse exception shows the placeholder, while the button keeps
							// whatever state the length check above gave it.
							mPullToRefreshListView.setVisibility(View.GONE);
							ll_nothing_show.setVisibility(View.VISIBLE);
						}
					}

					// A network failure shows a toast and the placeholder, and onFinish still runs
					// afterwards to stop the refresh and close the dialog.
					public void onFailure(Throwable e) {
						Common.createToastDialog(getTheActivity, "网络异常，请稍后再试",
								Toast.LENGTH_SHORT, false).show();
						mPullToRefreshListView.setVisibility(View.GONE);
						ll_nothing_show.setVisibility(View.VISIBLE);
					}

					// Runs after either success or failure, ending the pull animation and
					// dismissing the dialog that bindData showed.
					public void onFinish() {
						if (mPullToRefreshListView.isRefreshing()) {
							mPullToRefreshListView.onRefreshComplete();
						}
						dialog_loading.dismiss();
					}
				});
	}

	/**
	 * Same first-page request as bindData, but without the loading dialog and without resetting
	 * sort and sorttype, so the current ordering is kept; it is called by the refresh button and
	 * by header pulls.
	 */
	public void refreshData() {
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		ll_nothing_show.setVisibility(View.GONE);
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mPullToRefreshListView.setRefreshing();
		serviceList.clear();
		if (adapter_service != null) {
			adapter_service.notifyDataSetChanged();
		}

		latlng = spUtil.getLatlng();
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));

		params.put("latlng", latlng);
		params.put("index", index);
		params.put("sort", sort);
		params.put("sorttype", sorttype);
		params.put("rowcount", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getServiceListUrl, params,
				new JsonHttpResponseHandler() {
					// Mirrors bindData's handler step for step, so the empty state, field parsing,
					// adapter rebuild and listener setup behave the same after a pull-down
					// refresh.
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() == 0) {
								mPullToRefreshListView.setVisibility(View.GONE);
								ll_nothing_show.setVisibility(View.VISIBLE);
								bt_refresh.setText("没有服务");
								bt_refresh.setTextColor(Color
										.parseColor("#666666"));
								bt_refresh.setBackgroundColor(Color
										.parseColor("#00000000"));
								bt_refresh.setEnabled(false);
							} else {
								mPullToRefreshListView
										.setVisibility(View.VISIBLE);
								ll_nothing_show.setVisibility(View.GONE);
								bt_refresh.setText("刷新");
								bt_refresh.setTextColor(getResources()
										.getColorStateList(
												R.drawable.text_black_selector));
								bt_refresh
										.setBackgroundResource(R.drawable.button_corner_box_selector);
								bt_refresh.setEnabled(true);
							}

							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put(
											"id",
											jsonArray.getJSONObject(i)
													.getString("id").trim());
									map.put(
											"userid",
											Common.DecodeJsonContent(jsonArray
													.getJSONObject(i)
													.getString("userid").trim()));
									map.put(
											"title",
											Common.DecodeJsonContent(jsonArray
													.getJSONObject(i)
													.getString("title").trim()));
									map.put(
											"cover",
											jsonArray.getJSONObject(i)
													.getString("cover").trim());
									map.put(
											"pubdate",
											jsonArray.getJSONObject(i)
													.getString("pubdate").trim());
									map.put(
											"latlng",
											jsonArray.getJSONObject(i)
													.getString("latlng").trim());
									map.put(
											"channelname",
											jsonArray
													.getJSONObject(i)
													.getString("channelname")
													.trim());
									map.put(
											"distance",
											jsonArray.getJSONObject(i)
													.getString("distance").trim());
									map.put(
											"categoryname",
											jsonArray
													.getJSONObject(i)
													.getString("categoryname")
													.trim());
									map.put(
											"isforever",
											jsonArray.getJSONObject(i)
													.getString("isforever").trim());
									serviceList.add(map);
								}
							}

							adapter_service = new AdapterServices(
									getTheActivity, serviceList);
							mListView.setAdapter(adapter_service);
							mPullToRefreshListView.setMode(Mode.BOTH);
							mPullToRefreshListView
									.setOnRefreshListener(new OnRefreshListener<ListView>() {
										public void onRefresh(
												PullToRefreshBase<ListView> refreshView) {
											if (!getTheActivity.isFinishing()) {
												if (refreshView
														.isHeaderShown()) {
													refreshData();
												} else if (refreshView
														.isFooterShown()) {
													loadMoreData();
												}
											} else {
												refreshView
														.onRefreshComplete();
											}
										}
									});
						} catch (Exception ex) {
							mPullToRefreshListView.setVisibility(View.GONE);
							ll_nothing_show.setVisibility(View.VISIBLE);
						}
					}

					public void onFailure(Throwable e) {
						Common.createToastDialog(getTheActivity, "网络异常，请稍后再试",
								Toast.LENGTH_SHORT, false).show();
						mPullToRefreshListView.setVisibility(View.GONE);
						ll_nothing_show.setVisibility(View.VISIBLE);
					}

					// Only ends the pull animation, because refreshData never shows the loading
					// dialog.
					public void onFinish() {
						if (mPullToRefreshListView.isRefreshing()) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
	}

	/**
	 * Requests the page after the rows already shown. For example, with 20 rows in the adapter it
	 * sends rowcount "20" and appends whatever comes back; it relies on adapter_service, which
	 * exists only after a successful first load.
	 */
	public void loadMoreData() {
		int adapterCount = adapter_service.getCount();
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();

		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));

		// The location is reused from the last full load instead of being reread, so later pages
		// are computed from the same point as the first.
		params.put("latlng", latlng);
		params.put("index", index);
		params.put("sort", sort);
		params.put("sorttype", sorttype);
		params.put("rowcount", String.valueOf(adapterCount));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getServiceListUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						try {
							// New rows are appended to the shared list and the existing adapter is
							// notified rather than replaced, so rows already on screen stay in
							// place.
							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put(
											"id",
											jsonArray.getJSONObject(i)
													.getString("id").trim());
									map.put(
											"userid",
											Common.DecodeJsonContent(jsonArray
													.getJSONObject(i)
													.getString("userid").trim()));
									map.put(
											"title",
											Common.DecodeJsonContent(jsonArray
													.getJSONObject(i)
													.getString("title").trim()));
									map.put(
											"cover",
											jsonArray.getJSONObject(i)
													.getString("cover").trim());
									map.put(
											"pubdate",
											jsonArray.getJSONObject(i)
													.getString("pubdate").trim());
									map.put(
											"latlng",
											jsonArray.getJSONObject(i)
													.getString("latlng").trim());
									map.put(
											"channelname",
											jsonArray
													.getJSONObject(i)
													.getString("channelname")
													.trim());
									map.put(
											"distance",
											jsonArray.getJSONObject(i)
													.getString("distance").trim());
									map.put(
											"categoryname",
											jsonArray
													.getJSONObject(i)
													.getString("categoryname")
													.trim());
									map.put(
											"isforever",
											jsonArray.getJSONObject(i)
													.getString("isforever").trim());
									serviceList.add(map);
								}
								adapter_service.notifyDataSetChanged();
								// With 20 rows before the page, this scrolls toward position 21,
								// into the newly appended rows.
								mListView.smoothScrollToPosition(adapterCount + 1);
							} else {
								// An empty page means the end of the list has been reached; the
								// user gets a toast and the list stays unchanged.
								Common.createToastDialog(getTheActivity,
										"已经到底了", Toast.LENGTH_SHORT, false)
										.show();
							}
						} catch (Exception ex) {
							// A parse error shows a toast with a 2000 duration instead of a Toast
							// constant.
							Common.createToastDialog(getTheActivity, "数据错误，请稍后再试",
									2000, false).show();
						}
					}

					public void onFailure(Throwable e) {
						// The failure toast shows the exception message prefixed with "1=".
						Common.createToastDialog(getTheActivity,
										"1=" + e.getMessage(), Toast.LENGTH_SHORT, false)
								.show();
					}

					public void onFinish() {
						// Ends the footer pull animation whether the page loaded, was empty or
						// failed.
						if (mPullToRefreshListView.isRefreshing()) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
	}
}
