/*
 * Shows the signed-in user's own topics in a pull-to-refresh list that is loaded page by page from
 * a JSON endpoint. onCreate builds the header and calls bindTopics for the first page. That
 * response installs the adapter and the refresh listener, which sends a pull-down to refreshData
 * and a pull-up to loadMoreData. All three share topicsList, which the adapter displays, and
 * bottomId, the paging cursor. Every request encrypts the user id with a time-based keycode and
 * posts that keycode alongside it.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.eltera.weplay.util.AdapterMyTopics;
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

public class MyTopics extends Activity implements View.OnClickListener {
	
	/**
	 * Set at the end of onCreate and never cleared, so getInstance returns the most recently
	 * created instance, or null if onCreate has not yet run.
	 */
	private static MyTopics mActivity = null;
	
	String TAG="==MyTopics==";
	String getTopicsUrl = "http://api.sample-service.example/android/2014-10-10/getUserTopics.aspx";
	String topicsFuncUrl="http://api.sample-service.example/android/2014-10-10/topicFunc.aspx";
	TextView tv_nothing_show;
	//topbar
	LayoutInflater inflater;
	View head;
	LinearLayout layoutHead;
	public TextView tv_title,tv_right;
	LinearLayout bt_goback,bt_right;
	public ProgressBar  pb_progress;
	
	public PullToRefreshListView mPullToRefreshListView;
	LinearLayout layoutFoot;
	PullToRefreshBase<ListView> mRefreshView;
	ListView mListView;
	AdapterMyTopics adapter;
	SharedPreferenceUtil spUtil;
	/**
	 * Row data shared with the adapter by reference. Each map holds id, userid, cover, title,
	 * pubdate, sort and state as strings. The methods change this list in place and then notify
	 * the adapter rather than handing it a new list.
	 */
	public ArrayList<HashMap<String, String>> topicsList=new ArrayList<HashMap<String, String>>();
	/**
	 * Paging cursor. It starts as the id of the last row of the first page, each extra page lowers
	 * it to the smallest id seen, and loadMoreData sends it as bottomid.
	 */
	int bottomId=0;
	/**
	 * Read from preferences in onCreate and again on every refresh; loadMoreData reuses the last
	 * stored value.
	 */
	String latlng="0.0,0.0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_topics);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);
		
		tv_nothing_show = (TextView)findViewById(R.id.tv_nothing_show);
		
		head=inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout)findViewById(R.id.head);
		// The head container is emptied before the inflated common header is added, so only one
		// header is ever shown.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("我的话题");
		bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		tv_right.setTextColor(getResources().getColorStateList(R.drawable.text_blue_selector));
		tv_right.setText("+发布");
		tv_right.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(MyTopics.this,TopicPublish.class);
				startActivity(i);
			}
			
		});
		pb_progress  =(ProgressBar)head.findViewById(R.id.pb_progress);
		
		mPullToRefreshListView=(PullToRefreshListView)findViewById(R.id.pull_refresh_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		// Preferences under "loginState" supply the user id for every request and the stored
		// latlng.
		spUtil=new SharedPreferenceUtil(MyTopics.this, "loginState");
		latlng=spUtil.getLatlng();
		bindTopics();
		
		mActivity=MyTopics.this;
	}
	public static MyTopics getInstance() {
        // Both branches of the conditional yield mActivity, so this just returns the field.
        return mActivity != null ? mActivity : null;
    }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_goback:
			finish();
			break;
		}
}
	/**
	 * First-page load. It shows the spinner and hides the publish button until onFinish. A
	 * non-empty array fills topicsList and builds the adapter and listener; an empty one hides the
	 * list and shows the empty-state text.
	 */
	public void bindTopics(){
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		// The same timestamp encrypts the user id and is also sent in clear as the keycode
		// parameter next to it.
		String keycode=Common.getDateTime();
		RequestParams params=new RequestParams();
		
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng",latlng);
		// A bottomid of 0 asks for the first page; only loadMoreData sends a real cursor.
		params.put("bottomid", "0");
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getTopicsUrl, params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
						if(jsonArray.length()>0){
							for(int i=0;i<jsonArray.length();i++){
								HashMap<String, String> map = new HashMap<String, String>();
								// Only the last row sets bottomId, so the last row is taken as the
								// lowest id. For example, ids 50, 42, 37 give bottomId 37.
								if(i==jsonArray.length()-1)bottomId=Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
								map.put("id", jsonArray.getJSONObject(i).getString("id"));
								map.put("userid", jsonArray.getJSONObject(i).getString("userid"));
								map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
								map.put("title", jsonArray.getJSONObject(i).getString("title"));
								map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
								map.put("sort", jsonArray.getJSONObject(i).getString("sort"));
								map.put("state", jsonArray.getJSONObject(i).getString("state"));
								topicsList.add(map);
							}
							// A fresh adapter wraps the same topicsList and is given
							// topicsFuncUrl.
							adapter=new AdapterMyTopics(MyTopics.this,topicsList,topicsFuncUrl);
							mListView.setAdapter(adapter);
							
							// BOTH enables pull-down and pull-up. The listener is attached only
							// here, so refreshing and paging stay unavailable until a first page
							// with rows has arrived.
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
							mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

								@Override
								public void onRefresh(
										PullToRefreshBase<ListView> refreshView) {
									mRefreshView=refreshView;
									// While the activity is finishing, the gesture is simply
									// completed so the indicator does not keep spinning.
									if (!isFinishing()) {
										if (refreshView.isHeaderShown()) {// 下拉刷新
											if(Common.isNetworkAvailable(MyTopics.this)){
												refreshData();
											}else{
												Common.createToastDialog(MyTopics.this, "无法访问网络", 0, false).show();
												// With no network, the pull is ended at once instead
												// of sending a request.
												refreshView.onRefreshComplete();
											}
										} else if (refreshView.isFooterShown()) {// 上拉加载
											loadMoreData();
										}
									} else {
										refreshView.onRefreshComplete();
									}
								}
							});	
						}else{
							mPullToRefreshListView.setVisibility(View.GONE);
							tv_nothing_show.setVisibility(View.VISIBLE);
						}
						
				}catch(Exception e){
					// A missing key or a non-numeric id lands here. Rows appended before the error
					// stay in topicsList.
					Common.createToastDialog(MyTopics.this, "数据错误，请稍后再试", 0, false).show();
				}
				
			}
			
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(MyTopics.this, "网络异常，请稍后再试", 0, false).show();
				// Unlike the other two loaders, a failed first load closes the screen.
				finish();
			}

			@Override
			public void onFinish() {
				// onFinish runs after either success or failure, so the spinner is hidden and the
				// publish button restored in both cases.
				pb_progress.setVisibility(View.GONE);
				tv_right.setVisibility(View.VISIBLE);
			}
		});
	}
	/**
	 * Replaces the list with a fresh first page: bottomId is reset and topicsList is cleared
	 * before being refilled from the response.
	 */
	public void refreshData() {
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		latlng=spUtil.getLatlng();
		String keycode=Common.getDateTime();
		RequestParams params=new RequestParams();
		
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng",latlng);
		params.put("bottomid", "0");
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getTopicsUrl, params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try{
					bottomId=0;
					topicsList.clear();
					if(jsonArray.length()>0){
						for(int i=0;i<jsonArray.length();i++){
							HashMap<String, String> map = new HashMap<String, String>();
							if(i==jsonArray.length()-1)bottomId=Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("userid", jsonArray.getJSONObject(i).getString("userid"));
							map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
							map.put("title", jsonArray.getJSONObject(i).getString("title"));
							map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
							map.put("sort", jsonArray.getJSONObject(i).getString("sort"));
							map.put("state", jsonArray.getJSONObject(i).getString("state"));
							topicsList.add(map);
						}
						// With no adapter yet, the rows just filled are discarded and bindTopics
						// reloads the page so that it builds the adapter and listener. Otherwise
						// the adapter is invalidated so the list redraws from the refilled
						// topicsList.
						if(adapter==null){topicsList.clear();bindTopics();}else adapter.notifyDataSetInvalidated();
						mPullToRefreshListView.setVisibility(View.VISIBLE);
						tv_nothing_show.setVisibility(View.GONE);
					}else{
						mPullToRefreshListView.setVisibility(View.GONE);
						tv_nothing_show.setVisibility(View.VISIBLE);
					}
					
				}catch(Exception e){
					Common.createToastDialog(MyTopics.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(MyTopics.this, "网络异常，请稍后再试", 0, false).show();
			}

			@Override
			public void onFinish() {
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				// The refresh indicator is completed only while the list is visible; after an
				// empty result hides the list, it is left alone.
				if (mPullToRefreshListView.getVisibility() == View.VISIBLE) mPullToRefreshListView.onRefreshComplete();	
				pb_progress.setVisibility(View.GONE);
				tv_right.setVisibility(View.VISIBLE);
			}
		});
	}
	/**
	 * Appends the next page of topics older than bottomId. topCount is captured before the request
	 * so the list can scroll to the new rows. With 20 rows present, it scrolls to position 21.
	 */
	public void loadMoreData(){
		final int topCount=adapter.getCount();
		String keycode=Common.getDateTime();
		RequestParams params=new RequestParams();
		
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng",latlng);
		params.put("bottomid", String.valueOf(bottomId));
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getTopicsUrl, params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try{
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							// Keeps bottomId at the smallest id seen, whatever order the page
							// arrives in. For example, bottomId 37 and page ids 30, 25, 28 leave
							// it at 25.
							if(Integer.valueOf(jsonArray.getJSONObject(i).getString("id"))<bottomId) bottomId=Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("userid", jsonArray.getJSONObject(i).getString("userid"));
							map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
							map.put("title", jsonArray.getJSONObject(i).getString("title"));
							map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
							map.put("sort", jsonArray.getJSONObject(i).getString("sort"));
							map.put("state", jsonArray.getJSONObject(i).getString("state"));
							topicsList.add(map);
						}
						adapter.notifyDataSetChanged();
						mListView.smoothScrollToPosition(topCount+1);
					} else {
						// An empty page leaves the list unchanged and only shows a toast.
						Common.createToastDialog(MyTopics.this, "已经到底了", 0, false).show();
					}
					
				}catch(Exception e){}
			}
			
			// A failed request leaves topicsList and bottomId untouched; onFinish still ends the
			// pull-up gesture.
			@Override
			public void onFailure(Throwable e) {
			}

			@Override
			public void onFinish() {
				// Ends the pull-up gesture whether the page loaded, was empty or failed.
				if (mPullToRefreshListView.isRefreshing()) mPullToRefreshListView.onRefreshComplete();
			}
		});
	}
}
