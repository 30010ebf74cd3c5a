/*
 * Shows another user's profile and their activity feed, with follow and message actions. onCreate
 * builds the title bar and a list header view, reads the viewed user's id from the launching
 * intent, then calls bindUser. Only after that request succeeds does bindUser call bindActive,
 * which loads the first page, installs the adapter and registers the pull-up listener that drives
 * loadMoreData. Every request, insertAttention included, posts a DES-encrypted user id together
 * with the date-time keycode used to encrypt it, and all results are handled in the async HTTP
 * handler's callbacks. activeList and topRow are shared state that the two feed loaders append to
 * and advance.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.eltera.weplay.util.AdapterUserActive;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageLoaderCorner;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class User extends Activity implements View.OnClickListener{
	
	String TAG = "==user==";
	String insertAttentionUrl = "http://api.app.example/android/2015-08-18/insertAttention.aspx";
	String getUserUrl = "http://api.app.example/android/2014-10-10/getUserDetails.aspx";
	String getActiveUrl = "http://api.app.example/android/2014-10-10/getUserActiveList.aspx";
	ImageLoaderCorner imageLoader;
	Dialog dialog_loading;
	/**
	 * Id of the profile being shown, taken from the intent extra "id"; it is encrypted into the
	 * profile and feed requests and compared with the logged-in id to detect one's own profile.
	 */
	String userid;
	/**
	 * Display name from the profile response; it stays null until bindUser succeeds, and the
	 * message button passes it to Chat.
	 */
	String username;
	int iconWidth;
	/**
	 * list header
	 */
	ImageView ivc_photo;
	TextView tv_list_title;
	
	TextView bt_attention;
	TextView bt_sendmessage;
	
	SharedPreferenceUtil spUtil;
	LayoutInflater inflater;
	SQLiteDatabase db;
	
	
	PullToRefreshListView mPullToRefreshListView;  
	PullToRefreshBase<ListView> mRefreshView;  
	AdapterUserActive adapter_active;
	ListView mListView;  
	
	/**
	 * Rows backing the feed adapter; both loaders only append to it, so each list position past
	 * the two headers maps to index position minus two.
	 */
	ArrayList<HashMap<String, String>> activeList;
	JSONArray jsonActive;
	/**
	 * Highest "row" number seen in any feed response, sent as toprow by loadMoreData to ask for
	 * the next page; e.g. after rows 1 to 10 it holds 10.
	 */
	int topRow = 0;
	
	/**
	 * 头部布局文件
	 */
	public LinearLayout layoutHead;
	public LinearLayout layoutFoot;
	
	/**
	 * 头部的进度条
	 */
	ProgressBar pb_progress;
	
	
	/**
	 * UI模块
	 */
	View head,foot;
	TextView tv_title;
	public LinearLayout bt_goback;
	public LinearLayout bt_right;
	TextView tv_right;
	
	View header_userinfo;
	
//***********************************************【生命周期】******************************************************//
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.activity_user);
	    BaiduLocation.getInstance().addActivity(this); 
	    //头部布局
		inflater = LayoutInflater.from(this);
		// The common title bar is inflated and placed into the R.id.head container, replacing
		// anything already there, so the title, back button and progress bar are looked up on head
		// rather than on the activity.
		head = inflater.inflate(R.layout.head_common, null);								//头部布局文件
		layoutHead = (LinearLayout)findViewById(R.id.head);
		
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		
		tv_title = (TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("");
		
		bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		
		tv_right = (TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16f);
		
		pb_progress = (ProgressBar)head.findViewById(R.id.pb_progress);
		bt_right = (LinearLayout)head.findViewById(R.id.bt_right);
	    
	    // This view becomes a list header only after bindUser succeeds, so its buttons are wired
	    // now but cannot be reached until then.
	    header_userinfo = inflater.inflate(R.layout.header_user_active_listview, null);
	    ivc_photo = (ImageView)header_userinfo.findViewById(R.id.ivc_photo);
	    bt_attention = (TextView)header_userinfo.findViewById(R.id.bt_attention);
	    bt_attention.setOnClickListener(new View.OnClickListener() {						
			
			@Override
			public void onClick(View arg0) {
				insertAttention();
				
			}
		});
	    bt_sendmessage = (TextView)header_userinfo.findViewById(R.id.bt_sendmessage);
	    bt_sendmessage.setOnClickListener(new View.OnClickListener() {						
			
			@Override
			public void onClick(View arg0) {
				 // Opens Chat with the viewed user's id and name; username is only filled once the
				 // profile has loaded.
				 Bundle data = new Bundle();
		         data.putString("userid", userid);
		         data.putString("username", username);
		        		
		         Intent i =new Intent (User.this,Chat.class);
		         i.putExtras(data);
		         startActivity(i);
				
			}
		});
	    tv_list_title = (TextView)header_userinfo.findViewById(R.id.tv_list_title);
	    
	    spUtil = new SharedPreferenceUtil(this, "loginState");
	    mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list); 
	    mListView = mPullToRefreshListView.getRefreshableView(); 
	    
	    activeList = new ArrayList<HashMap<String, String>>();
	    
	    // Icon size scales with screen width: for a 720-pixel window (720-320)/8+65 gives 115, and
	    // the corner radius becomes 115/2 = 57, so the photo is drawn fully rounded.
	    int iconWidth = (Common.getWindowWidth(this)-320)/8+65;
	    imageLoader = new ImageLoaderCorner(this, iconWidth);
	    imageLoader.setCorner(iconWidth/2);
	    
	    dialog_loading = Common.createLoadingDialog(this, "");
	    Intent intent = getIntent();
	    // The viewed user's id must be set before bindUser runs, since the profile and feed
	    // requests encrypt it.
	    userid = intent.getStringExtra("id");
	    bindUser();
	}  
	
//***********************************************【点击事件区】******************************************************//
	
	@Override  
	public void onClick(View view) {  
		// Only the back button is routed through this listener; the follow and message buttons use
		// their own anonymous listeners.
		switch(view.getId()){
		
		case R.id.bt_goback:
			finish();
			break;		
		
		}
	}

	/**
	 * 点击关注
	 */
	public void insertAttention(){
		// The button stays disabled until onFinish, so repeated taps cannot send overlapping
		// follow requests while one is pending.
		bt_attention.setEnabled(false);
		//应调服务器接口
		final String keycode = Common.getDateTime();  
		RequestParams params = new RequestParams(); 
		// Here the logged-in user's id is the encrypted value and the viewed user's id travels
		// plainly as attentionid; keycode, a date-time string, is both the encryption key and a
		// sent parameter.
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("attentionid", userid);
		params.put("type", "user");
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(insertAttentionUrl, params, new JsonHttpResponseHandler() {
					
					@Override
					public void onSuccess(JSONArray jsonArray) {
						
						try {
							String state = jsonArray.getJSONObject(0).getString("state");
							String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
							String statecode = jsonArray.getJSONObject(0).getString("statecode");
							

							// The server reply decides the label: add_success switches it to the
							// unfollow text and del_success back to "+关注"; the server's stateinfo
							// message is shown in both cases, and also when state is not success.
							if(state.equals("success")){
								if(statecode.equals("add_success")){
									bt_attention.setText("取消关注");
								}else if(statecode.equals("del_success")){
									bt_attention.setText("+关注");
								}
								
								Common.createToastDialog(User.this, stateinfo, 0, false).show();
							}else{
								Common.createToastDialog(User.this, stateinfo, 0, false).show();
							}
							
												
						} catch (Exception e) {
							// Any parsing error, such as a missing key in the first object, lands
							// here with a generic data-error toast.
							Common.createToastDialog(User.this, "数据错误，请稍后再试", 0, false).show();
						}
					}
					
					
					
					@Override

					public void onFailure(Throwable e) { 
						
							Common.createToastDialog(User.this, "网络异常，请稍后再试", 0, false).show();
						
					}

					@Override
					public void onFinish() {
						bt_attention.setEnabled(true);
					}
		});
	
	}
	
	/**
	 * 获取个人信息
	 */
	public void bindUser(){
		// The list stays hidden while the dialog and the title-bar progress bar are up, so no feed
		// appears before the profile has loaded.
		dialog_loading.show();
		
		mPullToRefreshListView.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);
		//应调服务器接口
		final String keycode = Common.getDateTime();  
		RequestParams params = new RequestParams(); 
		params.put("userid", EncryptDecrypt.EncryptDES(userid, keycode));
		// Unlike the encrypted target id, the logged-in user's id is sent unencrypted as myuserid.
		params.put("myuserid", spUtil.getUserId());
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getUserUrl, params, new JsonHttpResponseHandler() {
					
					@Override
					public void onSuccess(JSONArray jsonArray) {
						
						try {
							String state = jsonArray.getJSONObject(0).getString("state");
							String _sex;
							String stateinfo = jsonArray.getJSONObject(0).getString("stateinfo");
							
							if(state.equals("success")){						
								 String _id = jsonArray.getJSONObject(0).getString("id");
								 String _name = jsonArray.getJSONObject(0).getString("name");
								 String _photo = jsonArray.getJSONObject(0).getString("photo");
								 String _email = jsonArray.getJSONObject(0).getString("email");
								 _sex = jsonArray.getJSONObject(0).getString("sex");		
								 String _attention = jsonArray.getJSONObject(0).getString("attention");
							
								
								// Any sex value other than "男" falls through to the female symbol
								// and caption.
								if(_sex.equals("男")){
									_sex = "♂";
									tv_list_title.setText("他的动态");
								}else{
									_sex = "♀";
									tv_list_title.setText("她的动态");
								}		
								
								username = _name;
								tv_title.setText(_name + "("+_sex+")");
								// Viewing one's own profile hides both the follow and message
								// buttons; otherwise any attention value except the literal
								// "false" shows the unfollow label, and the layout's default label
								// stays in place.
								if(spUtil.getUserId().equals(userid)){
									bt_attention.setVisibility(View.GONE);
									bt_sendmessage.setVisibility(View.GONE);
								}else{
									
									if(!_attention.equals("false")){
										bt_attention.setText("取消关注");
									}
									
								}
								
								imageLoader.DisplayImage(_photo, ivc_photo);
								
								// The feed request starts before the header is attached; the
								// header then sits after the pull-to-refresh list's own header,
								// which is why item clicks subtract two.
								bindActive();
								mPullToRefreshListView.setVisibility(View.VISIBLE);	
								mListView.addHeaderView(header_userinfo);
							}else{
								Common.createToastDialog(User.this, "数据错误，请稍后再试", 2000, false).show();
								// A failed or unparseable profile closes the screen right after
								// the toast.
								finish();
							}
												
						} catch (Exception e) {
							Common.createToastDialog(User.this, "数据错误，请稍后再试", 2000, false).show();
							finish();
						}
					}
					
					
					
					@Override

					public void onFailure(Throwable e) { 
						
							Common.createToastDialog(User.this, "网络异常，请稍后再试", 0, false).show();
							finish();
						
					}

					@Override
					public void onFinish() {
						
						pb_progress.setVisibility(View.GONE);
						dialog_loading.dismiss();
					}
		});
	}
	
	
	public void bindActive(){
		dialog_loading.show();

		pb_progress.setVisibility(View.VISIBLE);
		//应调服务器接口
		final String keycode = Common.getDateTime();  
		RequestParams params = new RequestParams(); 
		params.put("userid", EncryptDecrypt.EncryptDES(userid, keycode));
		// A toprow of 0 asks for the first page; the adapter and the refresh listener are
		// installed only in this request's success path, so loadMoreData cannot run before it.
		params.put("toprow", "0");
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getActiveUrl, params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						
						try {
							if(jsonArray.length()>0){
								for (int i = 0; i < jsonArray.length(); i++){
									HashMap<String, String> map = new HashMap<String, String>();
									
									
									// Row numbers arrive as strings; a non-numeric value throws
									// NumberFormatException, which the catch turns into the
									// data-error toast.
									if(Integer.valueOf(jsonArray.getJSONObject(i).getString("row"))>topRow){
										topRow = Integer.valueOf(jsonArray.getJSONObject(i).getString("row"));
									}
									map.put("id", jsonArray.getJSONObject(i).getString("id"));
									map.put("activeid", jsonArray.getJSONObject(i).getString("activeid"));
									map.put("authority", jsonArray.getJSONObject(i).getString("authority"));
									map.put("type", jsonArray.getJSONObject(i).getString("type"));
									// Free-text fields pass through Common.DecodeJsonContent
									// before being stored, while ids and codes are stored as
									// received.
									map.put("title", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("title")));
									map.put("contents", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("contents")));
									map.put("state", jsonArray.getJSONObject(i).getString("state"));
									map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
									map.put("itemid", jsonArray.getJSONObject(i).getString("itemid"));
									map.put("itemtype", jsonArray.getJSONObject(i).getString("itemtype"));
									map.put("itemtitle", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("itemtitle")));
									
									activeList.add(map);
					
								}
							}
							
							// Only pulling from the end is enabled, so any refresh on this list
							// means load more.
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END); 
							adapter_active = new AdapterUserActive(User.this, activeList);
							
							mListView.setAdapter(adapter_active);
							mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									// positions 0 and 1 are list headers
									if(arg2>=2){
										 Bundle data = new Bundle();
								         data.putString("id", String.valueOf(activeList.get(arg2-2).get("itemid")));
								        		
								         Intent i =new Intent (User.this,Topic.class);
								         i.putExtras(data);
								         startActivity(i);  
									}
									
								  
								}
							});
							mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

								@Override
								public void onRefresh(
										PullToRefreshBase<ListView> refreshView) {
									
									
									mRefreshView = refreshView;
									
									// While the activity is finishing the refresh is completed at
									// once instead of starting a request; otherwise only a footer
									// pull, not a header pull, loads more.
									if (!isFinishing()) {
										if(! refreshView.isHeaderShown() && refreshView.isFooterShown()){
											loadMoreData();
										}
									}else{
										refreshView.onRefreshComplete(); 
									}
									
								}
							});
							
						} catch (Exception e) {
							Common.createToastDialog(User.this, "数据错误，请稍后再试", 2000, false).show();
						}
					}
					
					
					
					@Override

					public void onFailure(Throwable e) { 
						
							Common.createToastDialog(User.this, "网络异常，请稍后再试", 0, false).show();
						
					}

					@Override
					public void onFinish() {
						
						pb_progress.setVisibility(View.GONE);
						dialog_loading.dismiss();
					}
		});
	}
	
	
	//加载更多
		public void loadMoreData(){
			
			// Count taken before appending, used afterward to scroll toward the new rows; if the
			// adapter reported 10, the list scrolls to position 11.
			int topCount=adapter_active.getCount();
			//应调服务器接口
			final String keycode = Common.getDateTime();  
			RequestParams params = new RequestParams(); 
			params.put("userid", EncryptDecrypt.EncryptDES(userid, keycode));
			// Sending the largest row seen asks for rows after it; topRow is raised again as the
			// new rows are read.
			params.put("toprow", String.valueOf(topRow));
			params.put("keycode", keycode);
			
			AsyncHttpUtil.post(getActiveUrl, params, new JsonHttpResponseHandler() {
						
						@Override
						public void onSuccess(JSONArray jsonArray) {
							
							try {
								if(jsonArray.length()>0){
									for (int i = 0; i < jsonArray.length(); i++){
										HashMap<String, String> map = new HashMap<String, String>();
										
										if(Integer.valueOf(jsonArray.getJSONObject(i).getString("row"))>topRow){
											topRow = Integer.valueOf(jsonArray.getJSONObject(i).getString("row"));
										}
										
										map.put("id", jsonArray.getJSONObject(i).getString("id"));
										map.put("activeid", jsonArray.getJSONObject(i).getString("activeid"));
										map.put("authority", jsonArray.getJSONObject(i).getString("authority"));
										map.put("type", jsonArray.getJSONObject(i).getString("type"));
										map.put("title", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("title")));
										map.put("contents", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("contents")));
										map.put("state", jsonArray.getJSONObject(i).getString("state"));
										map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
										map.put("itemid", jsonArray.getJSONObject(i).getString("itemid"));
										map.put("itemtype", jsonArray.getJSONObject(i).getString("itemtype"));
										map.put("itemtitle", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("itemtitle")));
								
										activeList.add(map);
									}
									// Rows were appended to activeList, the list the adapter was
									// built with, so the adapter is notified to redraw them.
									adapter_active.notifyDataSetChanged();
									mListView.smoothScrollToPosition(topCount+1);
								}else{
									// An empty page means there is nothing further to load, shown
									// as an end-of-list toast.
									Common.createToastDialog(User.this, "已经到底了", 0, false).show();
								}

							} catch (Exception e) {
								Common.createToastDialog(User.this, "数据错误，请稍后再试", 0, false).show();
							}					
						}
						
						@Override
						public void onFailure(Throwable e) { 
							Common.createToastDialog(User.this, "网络异常，请稍后再试", 0, false).show(); 
							
						}
						
						@Override
						public void onFinish() { 
							
							// The pull-up indicator is cleared whether the request succeeded or
							// failed.
							if(mPullToRefreshListView.isRefreshing()){
								mPullToRefreshListView.onRefreshComplete();
							}
							
						}

			});
					
		}
	
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	
	}
	
	@Override
	public void onBackPressed() {
	    finish();
	}
	
	
}
