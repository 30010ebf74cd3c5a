/*
 * Shows the user's shopping cart as an expandable list, with one group per shop and one child per
 * cart row, and lets the user select rows and go on to Buy. bindData clears the shared groupList
 * and childList, posts the user id with a time-based key, fills both lists from the JSON reply and
 * attaches a new AdapterShopcart over them. After any change to a row's select value,
 * notifyDataSetInvalidated_Adapter_Shopcart must run. It rebuilds settleCarts, the total, the
 * count and the select-all state from childList, then redraws the adapter.
 */
package com.eltera.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.eltera.weplay.Buy;
import com.eltera.weplay.Login;
import com.eltera.weplay.R;
import com.eltera.weplay.util.AdapterShopcart;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.GridViewCustomer;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FragShopcart extends Fragment {
	private PullToRefreshExpandableListView mPullToRefreshListView;
	ExpandableListView mListView;

	public AdapterShopcart adapter_shopcart;
	GridViewCustomer gv_list;
	SharedPreferenceUtil spUtil;
	View foot;
	LinearLayout ll_nothing_show;
	TextView tv_title, bt_refresh, tv_totalprice, bt_settle;
	CheckBox cb_selectall;

	Dialog dialog_loading;
	/**
	 * Set at the end of onCreateView, so getInstance returns the fragment whose view was created
	 * most recently, or null before any view exists.
	 */
	public static FragShopcart mShopcart;

	String getCartUrl = "http://api.shopapp.example/android/2015-08-18/getShopcart.aspx";

	/**
	 * These lists run in parallel: groupList.get(i) is a shop and childList.get(i) holds its cart
	 * rows, so both are filled and cleared together. The adapter is built over these same list
	 * objects, so edits made here show after notifyDataSetChanged.
	 */
	public ArrayList<HashMap<String, String>> groupList = new ArrayList<HashMap<String, String>>();
	public ArrayList<ArrayList<HashMap<String, String>>> childList = new ArrayList<ArrayList<HashMap<String, String>>>();

	/**
	 * Holds the selected cart ids, each with a leading bar; for example, ids 5 and 9 give "|5|9".
	 * An empty value means nothing is selected and blocks the settle button.
	 */
	String settleCarts = "";
	/**
	 * True while the recalculation sets the select-all box itself, so the box's listener ignores
	 * that change.
	 */
	private boolean updatingSelectAll = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The loading dialog is created once per view; bindData shows it and the response
		// handler's onFinish dismisses it.
		dialog_loading = Common.createLoadingDialog(getActivity(), "");
		View v = inflater.inflate(R.layout.fragment_shopcart, container, false);

		LinearLayout head = (LinearLayout) v.findViewById(R.id.head);
		View h = inflater.inflate(R.layout.head_shopcart, null);
		head.removeAllViews();
		head.addView(h);
		tv_title = (TextView) h.findViewById(R.id.tv_title);

		foot = inflater.inflate(R.layout.foot_shopcart, null);
		LinearLayout fl = (LinearLayout) v.findViewById(R.id.foot);
		fl.removeAllViews();
		fl.addView(foot);
		// The footer stays hidden until the server returns at least one shop.
		foot.setVisibility(View.GONE);
		cb_selectall = (CheckBox) foot.findViewById(R.id.cb_selectall);
		tv_totalprice = (TextView) foot.findViewById(R.id.tv_totalprice);
		bt_settle = (TextView) foot.findViewById(R.id.bt_settle);
		bt_settle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// settleCarts changes only in notifyDataSetInvalidated_Adapter_Shopcart, so this
				// check uses the selection as of the last recalculation.
				if (!settleCarts.equals("")) {
					Bundle bundle = new Bundle();
					bundle.putString("carts", settleCarts);

					Intent intent = new Intent(getActivity(), Buy.class);
					intent.putExtras(bundle);
					getActivity().startActivity(intent);
				} else {
					Common.createToastDialog(getActivity(), "请先挑选商品", 2000,
							false).show();
				}
			}
		});
		cb_selectall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Without this return, the recalculation's setChecked(false) after a single row is
				// deselected would clear the selection of every row.
				if (updatingSelectAll) {
					return;
				}
				// Sets every child row in all groups to the box's state. The set calls store back
				// the same map objects, so the put already changed the shared lists.
				if (isChecked) {
					for (int i = 0; i < childList.size(); i++) {
						ArrayList<HashMap<String, String>> childItem = childList
								.get(i);
						for (int j = 0; j < childItem.size(); j++) {
							HashMap<String, String> map = childItem.get(j);
							map.put("select", "true");
							// 更改数组数据
							childItem.set(j, map);
						}
						childList.set(i, childItem);
					}
				} else {
					for (int i = 0; i < childList.size(); i++) {
						ArrayList<HashMap<String, String>> childItem = childList
								.get(i);
						for (int j = 0; j < childItem.size(); j++) {
							HashMap<String, String> map = childItem.get(j);
							map.put("select", "false");
							// 更改数组数据
							childItem.set(j, map);
						}
						childList.set(i, childItem);
					}
				}

				// Recomputes the total, count and settleCarts from the new flags and redraws the
				// list.
				notifyDataSetInvalidated_Adapter_Shopcart();
			}
		});

		spUtil = new SharedPreferenceUtil(getActivity(), "loginState");
		mPullToRefreshListView = (PullToRefreshExpandableListView) v
				.findViewById(R.id.pull_refresh_list);
		mListView = mPullToRefreshListView.getRefreshableView();

		ll_nothing_show = (LinearLayout) v
				.findViewById(R.id.ll_nothing_show);
		bt_refresh = (TextView) v.findViewById(R.id.bt_refresh);
		bt_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A user id of "1000" opens Login instead of reloading; the same check below
				// decides whether the cart is loaded at all.
				if (spUtil.getUserId().equals("1000")) {
					Intent intent = new Intent(getActivity(), Login.class);
					getActivity().startActivity(intent);
				} else {
					bindData();
				}
			}
		});

		if (spUtil.getUserId().equals("1000")) {
			mPullToRefreshListView.setVisibility(View.GONE);
			ll_nothing_show.setVisibility(View.VISIBLE);
			bt_refresh.setText("请先登录");
			tv_title.setText("请先登录");
		} else {
			bindData();
		}
		mShopcart = this;
		return v;
	}

	/**
	 * Returns mShopcart as it stands, which is null until some onCreateView has finished.
	 */
	public static FragShopcart getInstance() {
		if (mShopcart != null) {
			return mShopcart;
		} else {
			return null;
		}
	}

	/**
	 * Resets the selection state and footer totals, shows the loading dialog, then posts the
	 * request; the reply rebuilds groupList and childList and replaces the adapter. It runs on
	 * first view, from the refresh button and on pull-down refresh.
	 */
	public void bindData() {
		groupList.clear();
		childList.clear();

		cb_selectall.setChecked(false);
		tv_totalprice.setText("￥0.00");
		bt_settle.setText("结算(0)");
		settleCarts = "";
		dialog_loading.show();

		ll_nothing_show.setVisibility(View.GONE);
		bt_refresh.setText("刷新");
		mPullToRefreshListView.setVisibility(View.VISIBLE);

		// The same time-based keycode is both the key that EncryptDES uses on the user id and a
		// separate request parameter.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getCartUrl, params, new JsonHttpResponseHandler() {
			// Each array element is a shop with id, name, latlng and a carts array. A missing
			// field throws and lands in the catch, which hides the list. Every child row starts
			// with select, editor and changed set to "false".
			public void onSuccess(org.json.JSONArray response) {
				try {

					if (response.length() > 0) {
						foot.setVisibility(View.VISIBLE);
						for (int i = 0; i < response.length(); i++) {
							String shopid = response.getJSONObject(i)
									.getString("id");
							String shopname = response.getJSONObject(i)
									.getString("name");
							String latlng = response.getJSONObject(i)
									.getString("latlng");
							HashMap<String, String> mapShop = new HashMap<String, String>();
							mapShop.put("id", shopid);
							mapShop.put("name", shopname);
							mapShop.put("latlng", latlng);
							mapShop.put("select", "false");
							groupList.add(mapShop);

							JSONArray jsonCarts = response.getJSONObject(i)
									.getJSONArray("carts");
							ArrayList<HashMap<String, String>> cartItem = new ArrayList<HashMap<String, String>>();
							for (int j = 0; j < jsonCarts.length(); j++) {
								HashMap<String, String> mapChild = new HashMap<String, String>();
								mapChild.put("id", jsonCarts.getJSONObject(j)
										.getString("id"));
								mapChild.put("goodsid",
										jsonCarts.getJSONObject(j).getString(
												"goodsid"));
								mapChild.put("cover", jsonCarts.getJSONObject(j)
										.getString("cover"));
								mapChild.put("title", jsonCarts.getJSONObject(j)
										.getString("title"));
								mapChild.put("price", jsonCarts.getJSONObject(j)
										.getString("price"));
								mapChild.put("stock", jsonCarts.getJSONObject(j)
										.getString("stock"));
								mapChild.put("ordersum", jsonCarts
										.getJSONObject(j).getString("ordersum"));
								mapChild.put("propertyvalue", jsonCarts
										.getJSONObject(j).getString(
												"propertyvalue"));
								mapChild.put("msg", jsonCarts.getJSONObject(j)
										.getString("msg"));
								mapChild.put("select", "false");
								mapChild.put("editor", "false");
								mapChild.put("changed", "false");
								cartItem.add(mapChild);
							}

							childList.add(cartItem);
						}

						// A new adapter is built on each successful load over the freshly filled
						// lists, and every group is then expanded.
						adapter_shopcart = new AdapterShopcart(getActivity(),
								groupList, childList);
						mListView.setAdapter(adapter_shopcart);

						// 展开所有组
						int groupCount = adapter_shopcart.getGroupCount();
						for (int i = 0; i < groupCount; i++) {
							mListView.expandGroup(i);
						}

						// BOTH allows both pull-down and pull-up; this listener is attached only
						// after a non-empty load.
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						mPullToRefreshListView
								.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
									@Override
									public void onRefresh(
											PullToRefreshBase<ExpandableListView> refreshView) {
										if (!getActivity().isFinishing()) {
											// Pull-down reloads through bindData, whose onFinish
											// ends the refresh. Pull-up has nothing more to load,
											// so it shows a toast and ends the refresh at once.
											if (refreshView.isHeaderShown()) {
												// 下拉刷新
												bindData();
											} else if (refreshView
													.isFooterShown()) {
												// 上拉加载
												Common.createToastDialog(
														getActivity(), "已经到底了",
														2000, false).show();
												if (mPullToRefreshListView
														.isRefreshing()) {
													mPullToRefreshListView
															.onRefreshComplete();
												}
											}
										} else {
											refreshView.onRefreshComplete();
										}
									}
								});
					} else {
						// An empty reply shows the empty panel and disables the refresh button, so
						// that button no longer reloads.
						mPullToRefreshListView.setVisibility(View.GONE);
						ll_nothing_show.setVisibility(View.VISIBLE);
						bt_refresh.setText("没有商品");
						bt_refresh.setTextColor(Color.parseColor("#666666"));
						bt_refresh.setBackgroundColor(Color
								.parseColor("#00000000"));
						bt_refresh.setEnabled(false);
						foot.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Log.e("====", e.getMessage());
					Common.createToastDialog(getActivity(), "数据错误，请稍后再试", 0,
							false).show();
					mPullToRefreshListView.setVisibility(View.GONE);
					ll_nothing_show.setVisibility(View.VISIBLE);
				}
			};

			// On a network failure the list is hidden and the empty panel is shown, and the
			// refresh button stays enabled.
			public void onFailure(Throwable e) {
				Common.createToastDialog(getActivity(), "网络异常，请稍后再试", 0, false)
						.show();
				mPullToRefreshListView.setVisibility(View.GONE);
				ll_nothing_show.setVisibility(View.VISIBLE);
			};

			// Runs after either success or failure, ending any pull refresh and closing the dialog
			// that bindData opened.
			public void onFinish() {
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
				dialog_loading.dismiss();
			};
		});
	}

	/**
	 * Walks every child row. A selected row appends "|" plus its id to settleCarts, adds one to
	 * the count and adds price times ordersum to the total; any unselected row clears isSelectAll.
	 * For example, rows at 12.5 x 2 and 3 x 1, both selected, give a total of 28.0, a count of 2
	 * and a checked select-all box.
	 */
	public void notifyDataSetInvalidated_Adapter_Shopcart() {
		double totalprice = 0;
		int selRowsCount = 0;
		Boolean isSelectAll = true;
		settleCarts = "";
		for (int i = 0; i < childList.size(); i++) {
			ArrayList<HashMap<String, String>> childItem = childList.get(i);
			for (int j = 0; j < childItem.size(); j++) {
				HashMap<String, String> map = childItem.get(j);
				if (map.get("select").equals("true")) {
					settleCarts = settleCarts + "|" + map.get("id");
					selRowsCount++;
					double itemPrice = Double.valueOf(map.get("price"));
					double itemOrdersum = Double.valueOf(map.get("ordersum"));
					double itemTotal = itemPrice * itemOrdersum;

					totalprice = totalprice + itemTotal;
				} else {
					isSelectAll = false;
				}
			}
		}

		// setChecked would otherwise fire the select-all listener, which would overwrite every
		// row's flag with the box's derived state.
		updatingSelectAll = true;
		if (isSelectAll == true) {
			cb_selectall.setChecked(true);
		} else {
			cb_selectall.setChecked(false);
		}
		updatingSelectAll = false;
		// Shows the total as the plain double, such as "￥28.0", without the fixed two decimals of
		// the "￥0.00" reset in bindData.
		tv_totalprice.setText("￥" + totalprice);
		bt_settle.setText("结算(" + selRowsCount + ")");

		// Relies on bindData having already created adapter_shopcart; the adapter rereads the
		// shared lists.
		adapter_shopcart.notifyDataSetChanged();

	}
}
