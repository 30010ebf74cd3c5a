/*
 * Loads the shops the current user follows and shows them in an expandable list, with a letter
 * index beside it that scrolls to the matching group. onCreateView finds the views, registers the
 * refresh button and index listeners, and then either shows a login prompt or calls bindAttention.
 * bindAttention posts a "shop" request. On success its handler fills attenList, sets a fresh
 * AdapterAttention, expands all groups and then allows pulling in both directions. onFinish, which
 * runs after success or failure, ends the refresh animation and dismisses the loading dialog.
 */
package com.eltera.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.eltera.util.AssortView;
import com.eltera.util.AssortView.OnTouchAssortListener;
import com.eltera.util.Attention;
import com.eltera.weplay.Login;
import com.eltera.weplay.R;
import com.eltera.weplay.util.AdapterAttention;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;

public class FragAttentionShops extends Fragment {
	Dialog dialog_loading;
	Activity getTheActivity;
	PullToRefreshExpandableListView mPullToRefreshListView;
	AdapterAttention adapter;
	ExpandableListView mListView;
	String getUrl = "http://api.service.example/android/2015-08-18/getAttentionList.aspx";
	/**
	 * Shared by the response handler and the adapter; cleared at the start of each bindAttention
	 * so a reload never stacks old rows under new ones.
	 */
	ArrayList<Attention> attenList = new ArrayList<Attention>();
	LinearLayout ll_nothing_show;
	SharedPreferenceUtil spUtil;
	TextView bt_refresh;
	private AssortView assortView;

	/**
	 * The suppression covers the popup layout inflated with a null parent inside the index
	 * listener.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getTheActivity = getActivity();
		dialog_loading = Common.createLoadingDialog(getTheActivity, "");
		View root = inflater.inflate(R.layout.fragment_attention_shops, container, false);
		mPullToRefreshListView = (PullToRefreshExpandableListView) root.findViewById(R.id.ptr_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		ll_nothing_show = (LinearLayout) root.findViewById(R.id.ll_nothing_show);
		bt_refresh = (TextView) root.findViewById(R.id.bt_refresh);

		bt_refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A "1000" user id sends the user to Login; otherwise the button reloads the list.
				if (spUtil.getUserId().equals("1000")) {
					Intent it = new Intent(getTheActivity, Login.class);
					getTheActivity.startActivity(it);
				} else {
					bindAttention();
				}
			}
		});

		assortView = (AssortView) root.findViewById(R.id.assort);
		assortView.setOnTouchAssortListener(new OnTouchAssortListener() {

			// Inflated once when the listener is created, so every popup in every gesture reuses
			// this view and its label.
			View layoutView = inflater.inflate(R.layout.dialog_list_group, null);
			TextView text = (TextView) layoutView.findViewById(R.id.tv_name);
			PopupWindow popupWindow;

			public void onTouchAssortListener(String str) {
				// Maps the touched letter to a group through the adapter's keys; -1 means no such
				// group, and the list is not moved.
				int position = adapter.getAssort().getHashList().indexOfKey(str);
				if (position != -1) {
					mListView.setSelectedGroup(position);
				}
				if (popupWindow != null) {
					text.setText(str);
				} else {
					// The popup is only created when none exists, so one gesture shows one 150 by
					// 150 popup centred on the window, and later letters just update its text.
					popupWindow = new PopupWindow(layoutView, 150, 150, false);
					popupWindow.showAtLocation(getTheActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}
				text.setText(str);
			}

			public void onTouchAssortUP() {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				// Clearing the reference on release means the next gesture starts with a new
				// popup.
				popupWindow = null;
			}
		});

		spUtil = new SharedPreferenceUtil(getTheActivity, "loginState");
		// spUtil is created here, before the view is returned and so before any click can read it;
		// the "1000" case shows the login prompt and skips the request.
		if (spUtil.getUserId().equals("1000")) {
			mPullToRefreshListView.setVisibility(View.GONE);
			ll_nothing_show.setVisibility(View.VISIBLE);
			bt_refresh.setText("请先登录");
			assortView.setVisibility(View.GONE);
		} else {
			bindAttention();
		}
		return root;
	}

	/**
	 * Restores the list, hides the empty panel and starts the refresh indicator before the
	 * request. Pull-up stays off until a non-empty result arrives.
	 */
	public void bindAttention() {
		bt_refresh.setText("刷新");
		dialog_loading.show();
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mPullToRefreshListView.setRefreshing();
		ll_nothing_show.setVisibility(View.GONE);
		attenList.clear();

		// One keycode serves as the DES key for the user id and as a separate parameter, so the
		// two values always match.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("type", "shop");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getUrl, params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(Throwable throwable) {
				// On network failure the list and index are hidden and the empty panel is left for
				// the user to retry.
				Common.createToastDialog(getTheActivity, "网络异常，请稍后再试", 0, false).show();
				mPullToRefreshListView.setVisibility(View.GONE);
				ll_nothing_show.setVisibility(View.VISIBLE);
				assortView.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(JSONArray response) {
				try {
					if (response.length() > 0) {
						assortView.setVisibility(View.VISIBLE);
						// Each row needs all eight keys. A missing one throws into the catch,
						// leaving the rows added so far in attenList.
						for (int i = 0; i < response.length(); i++) {
							Attention atten = new Attention();
							atten.setId(response.getJSONObject(i).getString("id"));
							atten.setUserId(response.getJSONObject(i).getString("userid"));
							atten.setItemIcon(response.getJSONObject(i).getString("itemicon"));
							atten.setItemId(response.getJSONObject(i).getString("itemid"));
							atten.setItemTitle(response.getJSONObject(i).getString("itemtitle"));
							atten.setItemType(response.getJSONObject(i).getString("itemtype"));
							atten.setLatlng(response.getJSONObject(i).getString("latlng"));
							atten.setMsg(response.getJSONObject(i).getString("msg"));
							attenList.add(atten);
						}
						// A new adapter replaces the old one on each non-empty load, and every
						// group is expanded afterwards.
						adapter = new AdapterAttention(getTheActivity, attenList);
						mListView.setAdapter(adapter);
						for (int i = 0, length = adapter.getGroupCount(); i < length; i++) {
							mListView.expandGroup(i);
						}
						// Pulling in both directions starts only here. The header reloads through
						// bindAttention, and the footer shows an end-of-list toast and closes the
						// refresh state itself.
						mPullToRefreshListView.setMode(Mode.BOTH);
						mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ExpandableListView>() {

							@Override
							public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
								// While the activity is finishing, a pull only completes the
								// refresh and sends nothing.
								if (!getTheActivity.isFinishing()) {
									if (refreshView.isHeaderShown()) {
										bindAttention();
									} else if (refreshView.isFooterShown()) {
										Common.createToastDialog(getTheActivity, "已经到底了", 2000, false).show();
										if (mPullToRefreshListView.isRefreshing()) {
											mPullToRefreshListView.onRefreshComplete();
										}
									}
								} else {
									refreshView.onRefreshComplete();
								}
							}
						});
					} else {
						// With no followed shops, the button is disabled and restyled as grey text
						// on a transparent background, so it reads as a message rather than a
						// retry button.
						mPullToRefreshListView.setVisibility(View.GONE);
						ll_nothing_show.setVisibility(View.VISIBLE);
						bt_refresh.setText("没有关注商家");
						bt_refresh.setTextColor(Color.parseColor("#666666"));
						bt_refresh.setBackgroundColor(Color.parseColor("#00000000"));
						bt_refresh.setEnabled(false);
						assortView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					// A parse error hides the list and index just like a network failure, but with
					// its own toast.
					Log.e("====", "ex===" + e.getMessage());
					Common.createToastDialog(getTheActivity, "数据错误，请稍后再试", 0, false).show();
					mPullToRefreshListView.setVisibility(View.GONE);
					ll_nothing_show.setVisibility(View.VISIBLE);
					assortView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFinish() {
				// Called after both success and failure, so the refresh animation and loading
				// dialog are always closed here.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
				dialog_loading.dismiss();
			}
		});
	}
}
