/*
 * Shows the forum's topic list in a pull-to-refresh list and pages through it with POST requests
 * to one topic-list endpoint, parsing each JSON array into string maps held in topicList. bindData
 * runs once from onCreateView: it shows a loading dialog, clears typeid and fetches the first
 * page. Only after a successful response does it enable both pull directions and register the
 * listener. That listener routes pull-down to refreshData and pull-up to loadMoreData, which uses
 * the current row count as the offset. The two header buttons open other screens, or the login
 * screen when the stored user id is "1000".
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
import com.eltera.weplay.MyTopics;
import com.eltera.weplay.R;
import com.eltera.weplay.TopicPublish;
import com.eltera.weplay.util.AdapterTopic;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FragMainForum extends Fragment implements OnClickListener {
	
	/**
	 * Set at the end of every onCreateView, so it holds the most recently created view of this
	 * fragment; getInstance hands it out.
	 */
	public static FragMainForum mActivity;
	
	Dialog dialog_loading;
	/**
	 * Captured in onCreateView and used later by the async callbacks and listeners to start
	 * activities, build toasts and check isFinishing.
	 */
	Activity getTheActivity;
	LinearLayout foot;
	SQLiteDatabase db;
	RelativeLayout bt_mytopic,bt_pubtopic;
	public PullToRefreshListView mPullToRefreshListView;
	ListView mListView;
	LinearLayout ll_nothing_show;
	TextView bt_refresh;
	AdapterTopic adapter_topic;
	SharedPreferenceUtil spUtil;
	
	/**
	 * Endpoint shared by all three loaders; only the rowcount and typeid parameters change between
	 * them.
	 */
	String getTopicListUrl = "http://api.forum.example/android/2015-08-18/getTopicList.aspx";
	/**
	 * Public and sent by every request, but only bindData resets it to ""; a value set from
	 * outside stays in effect for refreshData and loadMoreData until the next bindData.
	 */
	public String typeid = "";
	String index = "latest";
	String rowcount = "0";
	/**
	 * Read from preferences by bindData and refreshData only; loadMoreData reuses the stored
	 * value, so every page of one listing is requested with the same position.
	 */
	String latlng;
	/**
	 * Single backing list shared with every AdapterTopic built here: full loads clear and refill
	 * it, while loadMoreData appends to it.
	 */
	ArrayList<HashMap<String, String>> topicList = new ArrayList<HashMap<String, String>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getTheActivity = getActivity();
		// Created once per view; only bindData shows it, and only bindData's onFinish dismisses
		// it.
		dialog_loading = Common.createLoadingDialog(getTheActivity, ""); 
		
		View resultView = inflater.inflate(R.layout.fragment_main_forum, container, false);
		
		RelativeLayout rl_body = (RelativeLayout)resultView.findViewById(R.id.rl_body);
		foot = (LinearLayout)resultView.findViewById(R.id.foot);
		// Take focus on the body so no child view grabs it first
		rl_body.setFocusable(true);
		rl_body.setFocusableInTouchMode(true);
		rl_body.requestFocus();
		
		mPullToRefreshListView = (PullToRefreshListView) resultView.findViewById(R.id.pull_refresh_list);
        mListView = mPullToRefreshListView.getRefreshableView();
        
        // Layout shown when there is nothing to list
        ll_nothing_show = (LinearLayout)resultView.findViewById(R.id.ll_nothing_show);
        bt_refresh = (TextView)resultView.findViewById(R.id.bt_refresh);
        bt_refresh.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				refreshData();
			}
        });
        
        bt_mytopic = (RelativeLayout)resultView.findViewById(R.id.bt_mytopic);
        bt_pubtopic = (RelativeLayout)resultView.findViewById(R.id.bt_pubtopic);
        bt_mytopic.setOnClickListener(this);
        bt_pubtopic.setOnClickListener(this);
        
        // Must exist before bindData runs, because bindData immediately reads the location and
        // user id from it.
        spUtil = new SharedPreferenceUtil(getTheActivity, "loginState");
        
		// Runs before mActivity is assigned, so getInstance still returns the previous value (or
		// null) while this first request is in flight.
		bindData();
		
		mActivity = this;

		return resultView;
	}
	
	/**
	 * Returns whatever onCreateView last stored, so it is null until a view has been created once.
	 */
	public static FragMainForum getInstance(){

		if(mActivity!=null){
			return mActivity;
		}else{
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_mytopic:{
				// Both buttons use the same gate: any stored user id other than "1000" opens the
				// target screen, while "1000" opens Login instead.
				if(!spUtil.getUserId().equals("1000")){
					Intent i = new Intent(getTheActivity,MyTopics.class);
					startActivity(i);
				}
				else{
					Intent i = new Intent(getTheActivity,Login.class);
					startActivity(i);
				}
				break;
			}
			case R.id.bt_pubtopic:{
				if(!spUtil.getUserId().equals("1000")){
					Intent i = new Intent(getTheActivity,TopicPublish.class);
					startActivity(i);
				}
				else{
					Intent i = new Intent(getTheActivity,Login.class);
					startActivity(i);
				}
				break;
			}
			default:
				break;
		}
	}

	
	// Loads the first page of topics
	public void bindData() {
		
		// Undo any empty-state layout left by an earlier load, so the refresh indicator is visible
		// while the request runs.
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		ll_nothing_show.setVisibility(View.GONE);
		
		// Pull-down only until a response arrives, so pull-up cannot call loadMoreData before an
		// adapter exists to count rows.
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mPullToRefreshListView.setRefreshing();
		dialog_loading.show();
		
		// A full bind always lists all types, discarding any typeid set from outside.
		typeid = "";
		// Clearing and notifying before the request removes the old rows at once instead of
		// leaving them on screen until the response arrives.
		topicList.clear();
		if (adapter_topic != null) {
			adapter_topic.notifyDataSetChanged();
		}
		latlng = spUtil.getLatlng();
		// The same timestamp string goes out in plain as keycode and serves as the DES key for the
		// user id, so both must come from this one call.
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("index", index);
		params.put("groupid", "");
		params.put("typeid", typeid);
		// Offset 0 asks for the first page.
		params.put("rowcount", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getTopicListUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						
						try {
							
							// An empty array switches to the empty layout and turns the refresh
							// button into a disabled grey "no topics" label on a transparent
							// background; a non-empty array restores the clickable button styling.
							if(jsonArray.length()==0){
								mPullToRefreshListView.setVisibility(View.GONE);
								ll_nothing_show.setVisibility(View.VISIBLE);
								bt_refresh.setText("没有话题");
				            	bt_refresh.setTextColor(Color.parseColor("#666666"));
				            	bt_refresh.setBackgroundColor(Color.parseColor("#00000000"));
				            	bt_refresh.setEnabled(false);
							}
			            	else{
			            		mPullToRefreshListView.setVisibility(View.VISIBLE);
								ll_nothing_show.setVisibility(View.GONE);
			            		bt_refresh.setText("刷新");
				            	bt_refresh.setTextColor(getResources().getColorStateList(R.drawable.text_black_selector));
				            	bt_refresh.setBackgroundResource(R.drawable.button_corner_box_selector);
				            	bt_refresh.setEnabled(true);
			            	}
							
							if (jsonArray.length() > 0) {
			            		
			            		for (int i = 0; i < jsonArray.length(); i++) {
									
									HashMap<String, String> map = new HashMap<String, String>();
									// Every field is read by name; a missing key makes getString
									// throw, which skips setAdapter and lands in the catch while
									// rows parsed so far stay in topicList.
									map.put("id", jsonArray.getJSONObject(i).getString("id").trim());
									map.put("groupname", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("groupname").trim()));
									map.put("title", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("title").trim()));
									map.put("cover", jsonArray.getJSONObject(i).getString("cover").trim());
									map.put("summary", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("summary").trim()));
									map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate").trim());
									map.put("latlng", jsonArray.getJSONObject(i).getString("latlng").trim());
									map.put("favorites", jsonArray.getJSONObject(i).getString("favorites").trim());
									map.put("comments", jsonArray.getJSONObject(i).getString("comments").trim());
									map.put("type", jsonArray.getJSONObject(i).getString("type").trim());
									map.put("distance", jsonArray.getJSONObject(i).getString("distance").trim());
									// The JSON field "name" is stored under the key "username".
									map.put("username", jsonArray.getJSONObject(i).getString("name").trim());
									map.put("photo", jsonArray.getJSONObject(i).getString("photo").trim());
									map.put("sex", jsonArray.getJSONObject(i).getString("sex").trim());
									
									topicList.add(map);
								}
			            	}
							
			            	// A fresh adapter is built on every full load over the same topicList
			            	// instance.
			            	adapter_topic = new AdapterTopic(getTheActivity, topicList);
							mListView.setAdapter(adapter_topic);
							
							// Both pull directions are enabled only here, after a successful
							// parse; the listener is registered again on every success and
							// replaces the previous one.
							mPullToRefreshListView.setMode(Mode.BOTH);
							// Pull down refreshes, pull up loads more
							mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

								@Override
								public void onRefresh(
										PullToRefreshBase<ListView> refreshView) {
									// If the activity is finishing, no request is started and the
									// pull is just closed.
									if (getTheActivity.isFinishing() == false) {
										if (refreshView.isHeaderShown()) {
											refreshData();
										} else if (refreshView.isFooterShown()) {
											loadMoreData();
										}
									} else {
										refreshView.onRefreshComplete();
									}
								}

							});
							
						} catch (Exception e) {
			            	// A parse error hides the list and shows the empty layout, without a
			            	// toast in this method.
			            	mPullToRefreshListView.setVisibility(View.GONE);
							ll_nothing_show.setVisibility(View.VISIBLE);
						}
					};

					// On network failure the user gets a toast asking to try again later, and the
					// list is replaced by the empty layout.
					public void onFailure(Throwable error) {
						Common.createToastDialog(getTheActivity, "网络异常，请稍后再试", Toast.LENGTH_SHORT,false).show();
						mPullToRefreshListView.setVisibility(View.GONE);
		            	ll_nothing_show.setVisibility(View.VISIBLE);
					};

					// Runs after both success and failure, so the pull indicator and the loading
					// dialog are always cleared.
					public void onFinish() {
						if (mPullToRefreshListView.isRefreshing()) {
							mPullToRefreshListView.onRefreshComplete();
						}
						dialog_loading.dismiss();
					}
				});
	}
	
	// Reloads the first page of topics
	public void refreshData() {
		
		// Same request and parsing as bindData, but it shows no loading dialog and keeps the
		// current typeid. A parse error shows a data-error toast, while a network failure only
		// swaps in the empty layout.
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		ll_nothing_show.setVisibility(View.GONE);
		
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mPullToRefreshListView.setRefreshing();
		
		topicList.clear();
		if (adapter_topic != null) {
			adapter_topic.notifyDataSetChanged();
		}
		// The location is re-read on every refresh, so later loadMoreData pages follow the
		// position used by the latest full load.
		latlng = spUtil.getLatlng();
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("index", index);
		params.put("groupid", "");
		params.put("typeid", typeid);
		params.put("rowcount", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getTopicListUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						
						try {
							
							if(jsonArray.length()==0){
								mPullToRefreshListView.setVisibility(View.GONE);
								ll_nothing_show.setVisibility(View.VISIBLE);
								bt_refresh.setText("没有话题");
				            	bt_refresh.setTextColor(Color.parseColor("#666666"));
				            	bt_refresh.setBackgroundColor(Color.parseColor("#00000000"));
				            	bt_refresh.setEnabled(false);
							}
			            	else{
			            		mPullToRefreshListView.setVisibility(View.VISIBLE);
								ll_nothing_show.setVisibility(View.GONE);
			            		bt_refresh.setText("刷新");
				            	bt_refresh.setTextColor(getResources().getColorStateList(R.drawable.text_black_selector));
				            	bt_refresh.setBackgroundResource(R.drawable.button_corner_box_selector);
				            	bt_refresh.setEnabled(true);
			            	}
							
							if (jsonArray.length() > 0) {
			            		
			            		for (int i = 0; i < jsonArray.length(); i++) {
									
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", jsonArray.getJSONObject(i).getString("id").trim());
									map.put("groupname", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("groupname").trim()));
									map.put("title", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("title").trim()));
									map.put("cover", jsonArray.getJSONObject(i).getString("cover").trim());
									map.put("summary", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("summary").trim()));
									map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate").trim());
									map.put("latlng", jsonArray.getJSONObject(i).getString("latlng").trim());
									map.put("favorites", jsonArray.getJSONObject(i).getString("favorites").trim());
									map.put("comments", jsonArray.getJSONObject(i).getString("comments").trim());
									map.put("type", jsonArray.getJSONObject(i).getString("type").trim());
									map.put("distance", jsonArray.getJSONObject(i).getString("distance").trim());
									map.put("username", jsonArray.getJSONObject(i).getString("name").trim());
									map.put("photo", jsonArray.getJSONObject(i).getString("photo").trim());
									map.put("sex", jsonArray.getJSONObject(i).getString("sex").trim());
									
									topicList.add(map);
								}
			            	}
							
			            	adapter_topic = new AdapterTopic(getTheActivity, topicList);
							mListView.setAdapter(adapter_topic);
							
							mPullToRefreshListView.setMode(Mode.BOTH);
							// Pull down refreshes, pull up loads more
							mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

								@Override
								public void onRefresh(
										PullToRefreshBase<ListView> refreshView) {
									// The listener registered here is the same as bindData's, so
									// repeated refreshes keep re-registering it and the routing
									// stays unchanged.
									if (getTheActivity.isFinishing() == false) {
										if (refreshView.isHeaderShown()) {
											refreshData();
										} else if (refreshView.isFooterShown()) {
											loadMoreData();
										}
									} else {
										refreshView.onRefreshComplete();
									}
								}

							});
							
						} catch (Exception e) {
							// Unlike bindData, a parse failure here shows a data-error toast
							// before hiding the list.
							Common.createToastDialog(getTheActivity, "数据错误，请稍后再试", Toast.LENGTH_SHORT,false).show();
			            	mPullToRefreshListView.setVisibility(View.GONE);
							ll_nothing_show.setVisibility(View.VISIBLE);
						}
					};

					public void onFailure(Throwable error) {
						mPullToRefreshListView.setVisibility(View.GONE);
						ll_nothing_show.setVisibility(View.VISIBLE);
					};

					// Only the pull indicator is closed here, because refreshData never shows the
					// loading dialog.
					public void onFinish() {
						if (mPullToRefreshListView.isRefreshing()) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
	}

	// Appends the next page of topics after the ones already shown
	public void loadMoreData() {
		
		// Only reachable through the pull-up listener, which is registered after a successful load
		// has set adapter_topic. The current row count becomes the offset: with 20 rows shown,
		// rowcount is "20".
		int topicCount = adapter_topic.getCount();
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		// Reuses latlng from the last full load rather than re-reading preferences.
		params.put("latlng", latlng);
		params.put("index", index);
		params.put("groupid", "");
		params.put("typeid", typeid);
		params.put("rowcount", String.valueOf(topicCount));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getTopicListUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						
						try {
							// New rows are appended to the shared list and the existing adapter is
							// notified, so rows already on screen are kept rather than rebuilt.
							if (jsonArray.length() > 0) {
			            		
			            		for (int i = 0; i < jsonArray.length(); i++) {
									
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", jsonArray.getJSONObject(i).getString("id").trim());
									map.put("groupname", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("groupname").trim()));
									map.put("title", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("title").trim()));
									map.put("cover", jsonArray.getJSONObject(i).getString("cover").trim());
									map.put("summary", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("summary").trim()));
									map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate").trim());
									map.put("latlng", jsonArray.getJSONObject(i).getString("latlng").trim());
									map.put("favorites", jsonArray.getJSONObject(i).getString("favorites").trim());
									map.put("comments", jsonArray.getJSONObject(i).getString("comments").trim());
									map.put("type", jsonArray.getJSONObject(i).getString("type").trim());
									map.put("distance", jsonArray.getJSONObject(i).getString("distance").trim());
									map.put("username", jsonArray.getJSONObject(i).getString("name").trim());
									map.put("photo", jsonArray.getJSONObject(i).getString("photo").trim());
									map.put("sex", jsonArray.getJSONObject(i).getString("sex").trim());
									
									topicList.add(map);
								}
			            		
			            		adapter_topic.notifyDataSetChanged();
			            		
			            		// Scroll to the first newly loaded item
			            		mListView.smoothScrollToPosition(topicCount+1);
			            	}
			            	else{
			            		
			            		// An empty page leaves the list unchanged and only shows an
			            		// "already at the bottom" toast.
			            		Common.createToastDialog(getTheActivity, "已经到底了", Toast.LENGTH_SHORT, false).show();
			            	}
						} catch (Exception e) {
							// If a row fails to parse, the rows appended before it stay in
							// topicList, but notifyDataSetChanged is not reached for them.
							Common.createToastDialog(getTheActivity, "数据错误，请稍后再试", 2000, false).show();
						}
					};

					public void onFailure(Throwable error) {
						// Shows the raw error message prefixed with "1=".
						Common.createToastDialog(getTheActivity, "1="+error.getMessage(), Toast.LENGTH_SHORT, false).show();
					};

					// Closes the pull-up indicator after either outcome; no dialog is involved in
					// paging.
					public void onFinish() {
						if (mPullToRefreshListView.isRefreshing()) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
	}	
}
