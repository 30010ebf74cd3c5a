/*
 * Shows the signed-in user's conversations as a single-column pull-to-refresh grid loaded from the
 * server. onCreateView wires the views and calls bindMessage unless the stored user id is "1000",
 * the branch that asks the user to log in. Pull-down and the refresh button call bindMessage
 * again. bindMessage empties msgList, posts the encrypted user id, refills msgList from the JSON
 * reply and sets a fresh AdapterMessage over that same list. Tapping a row sets its unread count
 * to zero in place, then opens a chat or order screen according to its type.
 */
package com.eltera.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.Chat;
import com.eltera.weplay.R;
import com.eltera.weplay.util.AdapterMessage;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FragMessageList extends Fragment{
	
	Activity getTheActivity;
	PullToRefreshGridView mPullToRefreshListView;
	PullToRefreshBase<GridView> mRefreshView;
	AdapterMessage adapter;
	GridView mListView;
	LinearLayout ll_nothing_show;
	TextView bt_refresh;
	SharedPreferenceUtil spUtil;
	Dialog dialog_loading;
	
	String getMsgUrl = "http://api.example/android/2015-08-18/getMessageList.aspx";//取得聊天记录
	 
	/**
	 * Holds one map per row and is shared by the adapter and the item-click handler, so a grid
	 * position is always an index into this list.
	 */
	ArrayList<HashMap<String, String>> msgList = new ArrayList<HashMap<String, String>>();
	 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getTheActivity = getActivity();

		dialog_loading = Common.createLoadingDialog(getTheActivity, "");
		
		View resultView = inflater.inflate(R.layout.fragment_message_list, container,false);
	 	
		mPullToRefreshListView = (PullToRefreshGridView)resultView.findViewById(R.id.ptr_list);
		// Pull-down reloads everything, while pull-up has nothing more to load; every path must
		// end the refresh or the spinner stays visible.
		mPullToRefreshListView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<GridView>() {
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				mRefreshView = refreshView;
				// A closing activity only stops the spinner, so no request starts for a screen
				// that is going away.
				if (getTheActivity.isFinishing()) {
					refreshView.onRefreshComplete();
				} else {
					if (refreshView.isHeaderShown()) {
						bindMessage();
					} else if (refreshView.isFooterShown()) {
						// Pull-up shows a bottom-reached toast for 2000 and ends the refresh at
						// once, because no next page is ever fetched.
						Common.createToastDialog(getTheActivity, "已经到底了",2000, false).show();
						if (mPullToRefreshListView.isRefreshing()) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				}
			}
		});
		// 取得GridView
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setNumColumns(1);// 把列数设置为1
										
		mListView.setGravity(Gravity.CENTER);
		mListView.setVerticalSpacing(1); // 设置纵向间隔
		 
		ll_nothing_show = (LinearLayout)resultView.findViewById(R.id.ll_nothing_show);
		 
		bt_refresh = (TextView)resultView.findViewById(R.id.bt_refresh);
		// spUtil is assigned further down in onCreateView, which is safe here because a click can
		// only arrive after onCreateView has returned.
		bt_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				if (spUtil.getUserId().equals("1000")) {
					Intent intent = new Intent(getTheActivity, com.eltera.weplay.Login.class);
					getTheActivity.startActivity(intent);
				} else {
					//登录成功
					bindMessage();
				}
			}
		});
		
		// The login state is read once per view creation, so a login that happens while this view
		// is alive is picked up through the refresh button, not through this check.
		spUtil = new SharedPreferenceUtil(getTheActivity, "loginState");
        if (spUtil.getUserId().equals("1000")) {//未登录
        	mPullToRefreshListView.setVisibility(View.GONE);
			ll_nothing_show.setVisibility(View.VISIBLE);
			bt_refresh.setText("请先登录");			 
		}else{
			bindMessage();
		}
		return resultView;
	}
	
	
	public void bindMessage(){
		
		bt_refresh.setText("刷新");
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		ll_nothing_show.setVisibility(View.GONE);
		
		// Clearing and notifying before the request makes the old rows disappear while loading,
		// since the current adapter still reads msgList.
		msgList.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		dialog_loading.show();//显示加载loading
		// The same time-based keycode is both the DES key for the user id and a plain parameter,
		// so the server gets what it needs to decrypt.
		String keycode = Common.getDateTime();
	    RequestParams params = new RequestParams();
	    params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
	    params.put("latlng", spUtil.getLatlng());
        params.put("keycode", keycode);
		AsyncHttpUtil.post(getMsgUrl, params, new JsonHttpResponseHandler() 
		{
			@Override
			public void onSuccess(JSONArray jsonArray) {
				 
				try{
					if(jsonArray.length() > 0){
						int msgTotal = 0;
						// Integer.valueOf throws on a non-numeric noreader value, so one bad row
						// sends the whole reply to the catch branch before any row is added.
						for(int i=0;i<jsonArray.length();i++){
							 msgTotal = msgTotal + Integer.valueOf(jsonArray.getJSONObject(i).getString("noreader")).intValue();
						}
						
						// Each JSON object becomes a map of seven string fields, and a missing key
						// makes getString throw into the catch below.
						for(int i=0;i<jsonArray.length();i++){
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("title", jsonArray.getJSONObject(i).getString("title"));
							map.put("photo", jsonArray.getJSONObject(i).getString("photo"));
							map.put("type", jsonArray.getJSONObject(i).getString("type"));
							map.put("latestmsg", jsonArray.getJSONObject(i).getString("latestmsg"));
							map.put("latestdate", jsonArray.getJSONObject(i).getString("latestdate"));
							map.put("noreader", jsonArray.getJSONObject(i).getString("noreader"));
							msgList.add(map);
						} 
							 
						// A new adapter is built on every successful load, which also resets the
						// grid's scroll position.
						adapter = new AdapterMessage(getTheActivity,msgList);
						mListView.setAdapter(adapter);
						mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							 
							@Override
							public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
								 
								HashMap<String, String> _map = new HashMap<String, String>();
								_map = msgList.get(position);
								// The value is trimmed before parsing, so " 3" reads as 3.
								Integer noReadMsg = Integer.valueOf(_map.get("noreader").trim()).intValue();
								
								// The map object is changed in place and put back at the same
								// index, so row order holds; for example, row 2 with noreader "5"
								// stays at index 2 with "0" and its badge redraws after notify.
								_map.remove("noreader");
								_map.put("noreader", "0");
								//set no read msg num to 0
								 msgList.remove(position);
								 msgList.add(position, _map);
								 
								 adapter.notifyDataSetChanged();
								 
								 // "chat" passes id and title as userid and username, "order"
								 // passes only id, and any other type just clears the count.
								 if(_map.get("type").equals("chat")){
								 	Bundle bundle = new Bundle();
								 	bundle.putString("userid", _map.get("id"));
								 	bundle.putString("username", _map.get("title"));
								 	Intent i = new Intent(getTheActivity, Chat.class);
								 	i.putExtras(bundle);
								 	startActivity(i);  
								 }else if(_map.get("type").equals("order")){
								 	Bundle bundle = new Bundle();
								 	bundle.putString("id", _map.get("id"));
								 	Intent i = new Intent(getTheActivity, com.eltera.weplay.OrdersDetails.class);
								 	i.putExtras(bundle);
								 	startActivity(i);
								 }
							} 
						});  
						
						// Header and footer pulls are turned on only after a non-empty load.
						mPullToRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
						
					}else{
						// An empty reply replaces the grid with a grey, transparent, disabled "no
						// messages" label, so the button no longer triggers a reload.
						mPullToRefreshListView.setVisibility(View.GONE);
						ll_nothing_show.setVisibility(View.VISIBLE);
						bt_refresh.setText("没有消息");
						bt_refresh.setTextColor(Color.parseColor("#666666"));
						bt_refresh.setBackgroundColor(Color.parseColor("#00000000"));
						bt_refresh.setEnabled(false);
					}
				}catch(Exception ex){  
					Common.createToastDialog(getTheActivity, "数据错误，请稍后再试", 0, false).show();
					mPullToRefreshListView.setVisibility(View.GONE);
					ll_nothing_show.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				// A network failure shows the placeholder without changing the button text, so the
				// button still works as a retry.
				Common.createToastDialog(getTheActivity, "网络异常，请稍后再试", 0, false).show();
				mPullToRefreshListView.setVisibility(View.GONE);
				ll_nothing_show.setVisibility(View.VISIBLE);
			}
			
			@Override  
			public void onFinish() {
				// onFinish runs after success and after failure, so the refresh and the loading
				// dialog always close here.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
				dialog_loading.dismiss();//关闭提示
			}
		});  
		 
	}
	
 
}
