/*
 * Shows the signed-in user's list of subordinate merchants in a one-column pull-to-refresh grid
 * and lets the user add a merchant through a popup form. onCreate builds the header and popup,
 * then bindAgent loads the first page and installs the adapter, item-click and refresh listeners.
 * refreshData reloads from the top, and loadMoreData appends older rows keyed by bottomId. All
 * three list requests fill the one shared agentList that the adapter reads. addAgent posts the
 * form and calls refreshData on success.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterBrandAgent;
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

public class BrandAgent extends Activity implements android.view.View.OnClickListener {
	TextView tv_nothing_show,tv_title,tv_right,bt_addagent;
	String TAG = "==Agent==";
	/**
	 * Both endpoints take the same encrypted userid plus keycode pair that every request in this
	 * class builds.
	 */
	String getAgentListUrl = "http://api.agent-service.example/android/2014-10-10/getBrandAgent.aspx";
	String addAgentUrl = "http://api.agent-service.example/android/2014-10-10/insertAgent.aspx";
	SQLiteDatabase db;

	AdapterBrandAgent adapter;
	/**
	 * Owned by this activity and handed to AdapterBrandAgent, so it is mutated in place and the
	 * adapter notified rather than replaced; each row map holds the ten string fields copied from
	 * one JSON object.
	 */
	ArrayList<HashMap<String, String>> agentList = new ArrayList<HashMap<String, String>>();
	SharedPreferenceUtil spUtil;
	Dialog dialog_loading;

	/**
	 * Set only at the end of onCreate and never cleared, so getInstance returns null until the
	 * first onCreate completes.
	 */
	private static BrandAgent mActivity = null; 
	LinearLayout layoutHead,bt_goback,bt_right,bt_popup_goback;
	LayoutInflater inflater;
	View head,foot;
	RelativeLayout rl_body;
	ImageView iv_right;
	ProgressBar pb_progress;
	
	
	PullToRefreshBase<GridView> mRefreshView;
	PullToRefreshGridView mPullToRefreshListView;
	GridView mListView;
	LinearLayout layoutFoot;
	/**
	 * Paging cursor sent as bottomid by loadMoreData; 0 is used for a first-page request.
	 */
	int bottomId = 0;
	
	PopupWindow popup_agent;
	View v_popup_agent;
	EditText et_urlname,et_idcode;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand_agent);
		BaiduLocation.getInstance().addActivity(BrandAgent.this);
		inflater = LayoutInflater.from(this);
		
		tv_nothing_show = (TextView)findViewById(R.id.tv_nothing_show);
		rl_body = (RelativeLayout)findViewById(R.id.rl_body);
		
		// The shared header layout is inflated and swapped into the head container, replacing
		// whatever it held, so tv_title, tv_right and pb_progress are looked up on this inflated
		// view.
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("下属商家");
		bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		// tv_right doubles as the busy indicator slot: each request hides it and shows pb_progress
		// until onFinish swaps them back.
		tv_right.setText("+添加");
		tv_right.setTextColor(getResources().getColorStateList(R.drawable.text_blue_selector));
		tv_right.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showPopupAddAgent();
			}
		});
		pb_progress = (ProgressBar)head.findViewById(R.id.pb_progress);
		
		// The popup content is inflated once and reused by every PopupWindow that
		// showPopupAddAgent creates, so typed text in the two fields survives between openings.
		v_popup_agent = inflater.inflate(R.layout.popup_add_agent, null);

		bt_popup_goback = (LinearLayout)v_popup_agent.findViewById(R.id.bt_popup_goback);
		bt_popup_goback.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(popup_agent != null){
					popup_agent.dismiss();
				}
			}
		});
		et_idcode = (EditText)v_popup_agent.findViewById(R.id.et_idcode);
		et_urlname = (EditText)v_popup_agent.findViewById(R.id.et_urlname);
		bt_addagent = (TextView)v_popup_agent.findViewById(R.id.bt_addagent);
		bt_addagent.setOnClickListener(this);
		
		spUtil = new SharedPreferenceUtil(BrandAgent.this, "loginState");
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()
				+ "/judb", null);
		// One loading dialog instance is reused; only addAgent shows it.
		dialog_loading = Common.createLoadingDialog(BrandAgent.this, "");
		
		mPullToRefreshListView = (PullToRefreshGridView)findViewById(R.id.ptr_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setNumColumns(1);
		mListView.setHorizontalSpacing(Common.dip2px(BrandAgent.this, 10));
		mListView.setVerticalSpacing(Common.dip2px(BrandAgent.this, 10));
		
		getIntent();
		
		// Must run after spUtil, pb_progress, tv_right and mListView are assigned, since the
		// request and its callbacks use all of them.
		bindAgent();
			
		mActivity = BrandAgent.this;
	}
	
	public static BrandAgent getInstance() {
		return mActivity != null ? mActivity : null;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_goback:
			finish();
			break;
		case R.id.bt_addagent:
			// Both fields are trimmed, so input of only spaces counts as empty and shows a toast
			// instead of sending a request.
			String urlname = et_urlname.getText().toString().trim();
			if(urlname.length() == 0){
				Common.createToastDialog(BrandAgent.this, "请输入商家个性域名（商号）", 2000, false).show();
				break;
			}
			String idcode = et_idcode.getText().toString().trim();
			if(idcode.length() == 0){
				Common.createToastDialog(BrandAgent.this, "商家注册时的身份证号码", 2000, false).show();
				break;
			}
			// Reached only when both trimmed values are non-empty.
			addAgent(urlname, idcode);
			break;
		default:;
		}		
	}
	
	public void showPopupAddAgent() {

		// Dismissing any earlier window keeps at most one add-agent popup on screen before a new
		// one is built over the same content view.
		if (popup_agent != null) {
			popup_agent.dismiss();
		}
		
		popup_agent = new PopupWindow(v_popup_agent,Common.getWindowWidth(BrandAgent.this),LayoutParams.FILL_PARENT);
		popup_agent.setFocusable(true);
		popup_agent.setOutsideTouchable(true);
		// A non-null background drawable is what lets PopupWindow honour outside touches and
		// dismiss itself; without it setOutsideTouchable has no effect.
		popup_agent.setBackgroundDrawable(new BitmapDrawable());
		popup_agent.showAtLocation(rl_body, Gravity.CENTER, 0, 0);

	}
	
	public void addAgent(String urlname,String idcode) {

		// The dialog and the header spinner are both undone in onFinish, which runs after success
		// or failure alike.
		dialog_loading.show();
		tv_right.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);

		// The keycode value is used as the DES key for the user id and is also sent in the
		// request, pairing each encrypted userid with the value it was encrypted with.
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("urlname", urlname);
		params.put("idcode", idcode);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(addAgentUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							// Only the first object of the reply is read; getString throws if
							// state, statecode or stateinfo is absent, and that exception lands in
							// the empty catch, so no toast appears.
							String state =  jsonArray.getJSONObject(0).getString("state");
							jsonArray.getJSONObject(0).getString("statecode");
							String stateinfo =  jsonArray.getJSONObject(0).getString("stateinfo");
							// On success the list is reloaded from the top so the new merchant
							// appears.
							if(state.equals("success")){	
								refreshData();
								Common.createToastDialog(BrandAgent.this, stateinfo, 2000, false).show();
							}else{							
								Common.createToastDialog(BrandAgent.this, stateinfo, 2000, false).show();
							}
						} catch (Exception ex) {
				
						}
					}

					@Override
					public void onFailure(Throwable e) {

					}

					@Override
					public void onFinish() {
						dialog_loading.dismiss();
						tv_right.setVisibility(View.VISIBLE);
						pb_progress.setVisibility(View.GONE);

					}
				});

	}

	/**
	 * Loads the first page and installs the adapter and listeners; it appends to agentList without
	 * clearing it, so callers that want a fresh list must clear it first, as refreshData does.
	 */
	public void bindAgent() {

		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("shopid", spUtil.getShopId());
		params.put("latlng", spUtil.getLatlng());
		// A first-page request always sends 0 regardless of the current bottomId.
		params.put("bottomid", "0");
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getAgentListUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							if(jsonArray.length() > 0){
								HashMap<String, String> map;			
								for (int i = 0; i < jsonArray.length(); i++) {
									map = new HashMap<String, String>();
									// bottomId takes the id of the last row of the reply; for rows
									// with ids 50 down to 41 it becomes 41, and Integer.valueOf
									// throws on a non-numeric id, which the catch turns into a
									// toast.
									if(i == jsonArray.length() - 1){
										bottomId 	 = Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
									}
									map.put("id", jsonArray.getJSONObject(i).getString("id"));
									map.put("latitude", jsonArray.getJSONObject(i).getString("latitude"));
									map.put("longitude", jsonArray.getJSONObject(i).getString("longitude"));
									map.put("userid", jsonArray.getJSONObject(i).getString("userid"));
									map.put("typeid", jsonArray.getJSONObject(i).getString("typeid"));
									map.put("name", jsonArray.getJSONObject(i).getString("name"));
									map.put("brandid", jsonArray.getJSONObject(i).getString("brandid"));
									map.put("brand", jsonArray.getJSONObject(i).getString("brand"));
									map.put("photo", jsonArray.getJSONObject(i).getString("photo"));
									map.put("state", jsonArray.getJSONObject(i).getString("state"));
									agentList.add(map);
								}
								// The adapter and the listeners below are only installed when the
								// first reply has rows, so an empty first reply leaves adapter
								// null.
								adapter = new AdapterBrandAgent(BrandAgent.this,agentList);
								mListView.setAdapter(adapter);
								
								mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
											long arg3) {
    
										// arg2 is the clicked position and indexes agentList
										// directly, which holds because the grid has no header
										// rows; the row's id is passed to Shop as the "id" extra.
										Bundle data = new Bundle();
							    		Intent i = new Intent(BrandAgent.this,Shop.class);
							    		data.putString("id", ""+agentList.get(arg2).get("id"));
							    		i.putExtras(data);
							    		startActivity(i);
									}
								});
								// Pull from both ends is enabled only once data exists: the header
								// end refreshes and the footer end pages.
								mPullToRefreshListView.setMode(Mode.BOTH);	
								
								mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<GridView>() {
							        @Override
							        public void onRefresh(PullToRefreshBase<GridView> refreshView) {
							        	// The view is kept in mRefreshView before branching.
							        	mRefreshView = refreshView;
							        	// While the activity is finishing no request is started
							        	// and the refresh spinner is stopped at once.
							        	if(!isFinishing()){
								        	if(refreshView.isHeaderShown()){

								        		// Without a network the header pull shows a toast
								        		// and ends the spinner itself, since no request
								        		// callback will do it.
								        		if(Common.isNetworkAvailable(BrandAgent.this)){
								        			refreshData();
								            	}else{
								            		Common.createToastDialog(BrandAgent.this, "无法访问网络或网络异常", 0, false).show();
								            		if(mPullToRefreshListView.isRefreshing()){
								            			mPullToRefreshListView.onRefreshComplete();	
								            		}							            		
								            	}
								        	}else if(refreshView.isFooterShown()){
							        			// loadMoreData ends the spinner in its own onFinish.
							        			loadMoreData();
								        			
								        	}
							        	}else{
							        		refreshView.onRefreshComplete();
							        	}
							        }
							  });
							}else{
								// No rows: the grid is hidden and the empty-state text shown
								// instead.
								mPullToRefreshListView.setVisibility(View.GONE);
								tv_nothing_show.setVisibility(View.VISIBLE);
							}
							
						} catch (Exception ex){
							Common.createToastDialog(BrandAgent.this, "数据错误，请稍后再试", 0, false).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						// A failed first load closes the screen after the toast.
						Common.createToastDialog(BrandAgent.this, "网络异常，请稍后再试", 0, false).show();
						finish();
					}

					@Override
					public void onFinish() {
						pb_progress.setVisibility(View.GONE);
						tv_right.setVisibility(View.VISIBLE);

					}
				});

	}
	
	/**
	 * Reloads the first page into the existing list; used by the header pull and after a
	 * successful addAgent.
	 */
	public  void refreshData() {

		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("shopid", spUtil.getShopId());
		params.put("latlng", spUtil.getLatlng());
		params.put("bottomid", "0");
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getAgentListUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {	
						try {
							// The cursor and list are reset before parsing, so a reply that fails
							// mid-way leaves only the rows parsed so far.
							bottomId = 0;
							agentList.clear();
							if(jsonArray.length() > 0){
								HashMap<String, String> map;			
								for (int i = 0; i < jsonArray.length(); i++) {
									map = new HashMap<String, String>();
									if(i == jsonArray.length() - 1){
										bottomId 	 = Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
									}
									map.put("id", jsonArray.getJSONObject(i).getString("id"));
									map.put("latitude", jsonArray.getJSONObject(i).getString("latitude"));
									map.put("longitude", jsonArray.getJSONObject(i).getString("longitude"));
									map.put("userid", jsonArray.getJSONObject(i).getString("userid"));
									map.put("typeid", jsonArray.getJSONObject(i).getString("typeid"));
									map.put("name", jsonArray.getJSONObject(i).getString("name"));
									map.put("brandid", jsonArray.getJSONObject(i).getString("brandid"));
									map.put("brand", jsonArray.getJSONObject(i).getString("brand"));
									map.put("photo", jsonArray.getJSONObject(i).getString("photo"));
									map.put("state", jsonArray.getJSONObject(i).getString("state"));
									agentList.add(map);
								}
								
								// With no adapter yet (the first load was empty) the parsed rows
								// are discarded and bindAgent runs the full first-load path to
								// build the adapter and listeners.
								if(adapter == null){agentList.clear();bindAgent();}else adapter.notifyDataSetInvalidated();								
								mPullToRefreshListView.setVisibility(View.VISIBLE);	
								tv_nothing_show.setVisibility(View.GONE);
							}else{
								mPullToRefreshListView.setVisibility(View.GONE);	
								tv_nothing_show.setVisibility(View.VISIBLE);
							}
							
						} catch (Exception ex) {
							Common.createToastDialog(BrandAgent.this, "数据错误，请稍后再试", 0, false).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(BrandAgent.this, "网络异常，请稍后再试", 0, false).show();
					}

					@Override
					public void onFinish() {
	
						
						// onRefreshComplete is called only while the grid is visible, since an
						// empty reply hides it.
						mPullToRefreshListView.setMode(Mode.BOTH);
						if(mPullToRefreshListView.getVisibility() == View.VISIBLE){
							mPullToRefreshListView.onRefreshComplete();
						}
						
						pb_progress.setVisibility(View.GONE);
						tv_right.setVisibility(View.VISIBLE);
					}
				});

	}
	
	/**
	 * Requests rows past the current cursor and appends them; it relies on adapter being non-null,
	 * which holds because the footer listener is installed only after bindAgent creates the
	 * adapter.
	 */
	public  void loadMoreData() {

		// The count before appending marks where the new rows start, used for the scroll below.
		int topCount = adapter.getCount();
		
		String keycode = Common.getDateTime();
		
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("shopid", spUtil.getShopId());
		params.put("latlng", spUtil.getLatlng());
		params.put("bottomid", String.valueOf(bottomId));
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getAgentListUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							if(jsonArray.length() > 0){
								HashMap<String, String> map;			
								for (int i = 0; i < jsonArray.length(); i++) {
									map = new HashMap<String, String>();
									// bottomId only ever moves down: with bottomId 41, a reply
									// with ids 40 and 35 leaves it at 35 whatever their order, and
									// a larger id leaves it unchanged.
									if(Integer.valueOf(jsonArray.getJSONObject(i).getString("id")) < bottomId){
										bottomId 	 = Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
									}
									map.put("id", jsonArray.getJSONObject(i).getString("id"));
									map.put("latitude", jsonArray.getJSONObject(i).getString("latitude"));
									map.put("longitude", jsonArray.getJSONObject(i).getString("longitude"));
									map.put("userid", jsonArray.getJSONObject(i).getString("userid"));
									map.put("typeid", jsonArray.getJSONObject(i).getString("typeid"));
									map.put("name", jsonArray.getJSONObject(i).getString("name"));
									map.put("brandid", jsonArray.getJSONObject(i).getString("brandid"));
									map.put("brand", jsonArray.getJSONObject(i).getString("brand"));
									map.put("photo", jsonArray.getJSONObject(i).getString("photo"));
									map.put("state", jsonArray.getJSONObject(i).getString("state"));
									agentList.add(map);
								}
								
								// The list was appended in place, so notifying the existing
								// adapter is enough to show the new rows.
								adapter.notifyDataSetChanged();	
								// Scrolls toward the first appended rows; with 10 rows already
								// shown it targets position 11.
								mListView.smoothScrollToPosition(topCount+1);
							}else{
								// An empty reply means no further rows; the list and cursor are
								// left as they were.
								Common.createToastDialog(BrandAgent.this, "已经到底了", 0, false).show();
							}
							
						} catch (Exception ex){
							// Parse errors here are only logged, and any rows added before the
							// error stay in the list without an adapter notification.
							Log.d(TAG, "========ex ="+ex.getMessage()+"=============");
						}
							
					}

					@Override
					public void onFailure(Throwable e) {
					}

					@Override
					public void onFinish() {
						
						// Stops the footer spinner after success or failure; the check skips the
						// call when no pull is in progress.
						if(mPullToRefreshListView.isRefreshing()){
							mPullToRefreshListView.onRefreshComplete();	
	            		}
					}
				});


	}

}
