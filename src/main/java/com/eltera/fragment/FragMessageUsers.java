/*
 * Shows the users the current user follows as an expandable list grouped by a letter index, loaded
 * from the server with type "user". onCreateView wires the views, the AssortView side index and
 * the refresh button, then calls bindAttention unless the stored id is "1000", the branch that
 * asks the user to log in. bindAttention empties attenList, posts the encrypted id and, on a
 * non-empty reply, builds a new AdapterAttention, expands every group and only then installs the
 * pull-to-refresh listener. Touching a letter jumps to its group and shows that letter in a
 * centered popup until the finger lifts.
 */
package com.eltera.fragment;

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
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.eltera.util.AssortView;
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

public class FragMessageUsers extends Fragment {

	/**
	 * The index strip is shown only while the list has entries and is hidden in every empty, error
	 * or logged-out state.
	 */
	private AssortView assortView;
	
	Activity getTheActivity;
	ExpandableListView mListView;
	PullToRefreshExpandableListView mPullToRefreshListView;
	AdapterAttention adapter;
	
	SharedPreferenceUtil spUtil;
	LinearLayout ll_nothing_show;
	TextView bt_refresh;
	Dialog dialog_loading;
	
	String getUrl = "http://api.example/android/2015-08-18/getAttentionList.aspx";
	  
	/**
	 * The adapter is built over this list, which is emptied at the start of every load.
	 */
	ArrayList<com.eltera.util.Attention> attenList = new ArrayList<com.eltera.util.Attention>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getTheActivity = getActivity();
		dialog_loading = Common.createLoadingDialog(getTheActivity, "");
		
		View resultView = inflater.inflate(R.layout.fragment_message_users, container,false);
	 	
		mPullToRefreshListView = (PullToRefreshExpandableListView)resultView.findViewById(R.id.ptr_list);
 
		// 取得ExpandableListView
		mListView = mPullToRefreshListView.getRefreshableView();
		 
		ll_nothing_show = (LinearLayout)resultView.findViewById(R.id.ll_nothing_show);
		 
		bt_refresh = (TextView)resultView.findViewById(R.id.bt_refresh);
		// spUtil is set later in onCreateView, which is safe because a click can only arrive after
		// onCreateView has returned.
		bt_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				if (spUtil.getUserId().equals("1000")) {
					Intent intent = new Intent(getTheActivity, com.eltera.weplay.Login.class);
					getTheActivity.startActivity(intent);
				} else {
					//登录成功
					bindAttention();
				}
			}
		});
		
		assortView = (AssortView)resultView.findViewById(R.id.assort);
		
		// The popup's layout and label are inflated once with this listener, while the PopupWindow
		// itself is recreated for each touch and released on lift.
		assortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
			//init view
			View layoutView = inflater.inflate(R.layout.dialog_list_group, null);
			TextView text = (TextView)layoutView.findViewById(R.id.tv_name);
			PopupWindow popupWindow;
			@Override
			public void onTouchAssortListener(String str) {
				// The letter is looked up in the adapter's grouping, and indexOfKey returns -1
				// when no group has that letter, so the list does not move in that case.
				int index = adapter.getAssort().getHashList().indexOfKey(str);
				if(index!=-1){
					mListView.setSelectedGroup(index);
				}
				
				// While a finger slides, the popup already exists, so only the label changes; the
				// first touch creates a 150 by 150 non-focusable popup centered on the window.
				if (popupWindow != null) {
					 
					 text.setText(str);
				} else {

					popupWindow = new PopupWindow(layoutView, 150, 150, false);

					popupWindow.showAtLocation(getTheActivity.getWindow().getDecorView(),
							Gravity.CENTER, 0, 0);
				}
				text.setText(str);
			}
			@Override
			public void onTouchAssortUP() {
				 
				if (popupWindow != null)
					popupWindow.dismiss();
				// The field is reset to null so the next touch builds and shows a new popup.
				popupWindow = null;
			}
		});
		 
		spUtil = new SharedPreferenceUtil(getTheActivity, "loginState");
        // The logged-out state hides the index strip too, so it cannot be touched before any
        // adapter exists.
        if (spUtil.getUserId().equals("1000")) {//未登录
        	mPullToRefreshListView.setVisibility(View.GONE);
			ll_nothing_show.setVisibility(View.VISIBLE);
			bt_refresh.setText("请先登录");
			assortView.setVisibility(View.GONE);
		}else{
			bindAttention();
		}
		return resultView;
	}
	
	
	public void bindAttention(){
		
		bt_refresh.setText("刷新");
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		ll_nothing_show.setVisibility(View.GONE);
		
		attenList.clear();
		
		dialog_loading.show();//显示加载loading
		String keycode = Common.getDateTime();
	    RequestParams params = new RequestParams();
	    // The same time-based keycode is both the DES key for the user id and a plain parameter.
	    params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
	    params.put("latlng", spUtil.getLatlng());
        params.put("type", "user");
        params.put("keycode", keycode);
		AsyncHttpUtil.post(getUrl, params, new JsonHttpResponseHandler() 
		{
			@Override
			public void onSuccess(JSONArray jsonArray) {
				 
				try{
					if(jsonArray.length() > 0){
						assortView.setVisibility(View.VISIBLE);
						 
						// Every field is read with getString, so a missing key in any object
						// throws and sends the whole reply to the catch branch.
						for(int i=0;i<jsonArray.length();i++){
							
							com.eltera.util.Attention atten = new com.eltera.util.Attention();
							atten.setId(jsonArray.getJSONObject(i).getString("id"));
							atten.setUserId(jsonArray.getJSONObject(i).getString("userid"));
							atten.setItemIcon(jsonArray.getJSONObject(i).getString("itemicon"));
							atten.setItemId(jsonArray.getJSONObject(i).getString("itemid"));
							atten.setItemTitle(jsonArray.getJSONObject(i).getString("itemtitle"));
							atten.setItemType(jsonArray.getJSONObject(i).getString("itemtype"));
							atten.setLatlng(jsonArray.getJSONObject(i).getString("latlng"));
							atten.setMsg(jsonArray.getJSONObject(i).getString("msg"));
							 
							attenList.add(atten);
						} 
							 
						adapter = new AdapterAttention(getTheActivity,attenList);
						mListView.setAdapter(adapter);
						// Every group is expanded so all followed users are visible without
						// tapping headers.
						int count = adapter.getGroupCount();
						for (int i = 0; i < count; i++) {
							mListView.expandGroup(i);
						}
						 
						mPullToRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
						// The refresh listener is set only after a successful non-empty load and
						// is replaced on each later one; before that, pulling does nothing.
						mPullToRefreshListView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

						public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
							if (getTheActivity.isFinishing()) {
								refreshView.onRefreshComplete();
							} else {
								if (refreshView.isHeaderShown()) {
									bindAttention();
								} else if (refreshView.isFooterShown()) {
									Common.createToastDialog(getTheActivity, "已经到底了",2000, false).show();
									if (mPullToRefreshListView.isRefreshing()) {
										mPullToRefreshListView.onRefreshComplete();
									}
								}
							}
						}

						});
						
					}else{
						mPullToRefreshListView.setVisibility(View.GONE);
						ll_nothing_show.setVisibility(View.VISIBLE);
						// An empty reply shows a grey, disabled "no contacts, follow someone
						// first" label and hides the index.
						bt_refresh.setText("没有联系人，请先关注");
						bt_refresh.setTextColor(Color.parseColor("#666666"));
						bt_refresh.setBackgroundColor(Color.parseColor("#00000000"));
						bt_refresh.setEnabled(false);
						assortView.setVisibility(View.GONE);
					}
				}catch(Exception ex){  
					// The exception message is logged before the error toast.
					Log.e("====","ex==="+ex.getMessage());
					Common.createToastDialog(getTheActivity, "数据错误，请稍后再试", 0, false).show();
					mPullToRefreshListView.setVisibility(View.GONE);
					ll_nothing_show.setVisibility(View.VISIBLE);
					assortView.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(getTheActivity, "网络异常，请稍后再试", 0, false).show();
				mPullToRefreshListView.setVisibility(View.GONE);
				ll_nothing_show.setVisibility(View.VISIBLE);
				assortView.setVisibility(View.GONE);
			}
			
			@Override  
			public void onFinish() {
				// onFinish runs after both success and failure, so the spinner and the loading
				// dialog always close.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
				dialog_loading.dismiss();//关闭提示
			}
		});  
		 
	}
	
 
}
