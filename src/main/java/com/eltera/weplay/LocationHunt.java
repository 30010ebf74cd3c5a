/*
 * Shows nearby hunt records in a single-column pull-to-refresh grid, fetched by posting the user
 * id, stored coordinates and a paging cursor to a server. onCreate builds the header and grid,
 * then bindHunt does the first load, creates the adapter and only afterwards installs the refresh
 * listener. Pulling down calls refreshData, which clears huntList and rebuilds it, and pulling up
 * calls loadMoreData, which appends the next page. All three share huntList, the adapter and
 * topRow, the highest row number seen, which loadMoreData sends as its cursor.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterHuntLocation;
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

/**
 * Acts as its own click listener, and only the header's back button is routed to it.
 */
public class LocationHunt extends Activity implements View.OnClickListener{
	
	String TAG="==LocationHunt==";
	View head,foot;
	LinearLayout bt_goback,layoutHead,layoutFoot,bt_right;
	TextView tv_title,tv_right,tv_nothing_show;
	ProgressBar pb_progress;
	SQLiteDatabase db;
	PullToRefreshBase<GridView> mRefreshView;//下拉刷新
	PullToRefreshGridView mPullToRefreshListView;
	GridView mListView;
	JSONArray jsonHunt;
	/**
	 * This list backs the adapter. Each map is one record keyed by the server's field names, and
	 * all three loaders change it in place, so the adapter shows new data only after a notify
	 * call.
	 */
	ArrayList<HashMap<String,String>> huntList;
	AdapterHuntLocation adapter;
	LayoutInflater inflater;
	SharedPreferenceUtil spUtil;
	String getHuntListUrl="http://api.huntapp.example/android/2014-10-10/getHuntLocation.aspx";
	
	/**
	 * This holds the largest "row" value received so far. Only refreshData resets it to 0, and
	 * loadMoreData sends it as toprow. For rows 1 to 10 it ends at 10.
	 */
	int topRow=0;//最上面的一条id
	
	/**
	 * This is the coordinate pair sent as latlng. onCreate and each refresh replace it from
	 * preferences, while loadMoreData reuses whatever value is current.
	 */
	String latlng="0.0,0.0";
	@Override protected void
	 onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_hunt);
		setContentView(R.layout.activity_my_hunt);
		BaiduLocation.getInstance().addActivity(LocationHunt.this);
		inflater=LayoutInflater.from(LocationHunt.this);
		tv_nothing_show=(TextView)findViewById(R.id.tv_nothing_show);
		// The shared header is inflated without a parent and swapped into the head container,
		// replacing its children. Its title, back button, right text and progress bar are
		// therefore looked up on head, not on the activity.
		head=inflater.inflate(R.layout.head_common, null);
		layoutHead=(LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title=(TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("附近记录");
		bt_goback=(LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right=(TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress=(ProgressBar)head.findViewById(R.id.pb_progress);
		// The user id and coordinates come from the loginState preferences, and the latlng default
		// is overwritten here before the first request.
		spUtil=new SharedPreferenceUtil(LocationHunt.this, "loginState");
		latlng=spUtil.getLatlng();
		//初始化Sql数据库
		db=SQLiteDatabase.openOrCreateDatabase(this.getFilesDir().toString()
		           +"/judb", null);
		mPullToRefreshListView=(PullToRefreshGridView)this.findViewById(R.id.ptr_list);
		mListView=mPullToRefreshListView.getRefreshableView();
    	// One column makes the grid behave as a vertical list, and the 10 dp spacing is converted
    	// to pixels for the screen density.
    	mListView.setNumColumns(1);
    	mListView.setVerticalSpacing(Common.dip2px(LocationHunt.this, 10));
    	mListView.setHorizontalSpacing(Common.dip2px(LocationHunt.this, 10));
		huntList=new ArrayList<HashMap<String,String>>();
		// The list starts empty and is filled asynchronously. The adapter exists only after the
		// first non-empty response.
		bindHunt();
		
	}
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.bt_goback:
			this.finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Loads the first page with toprow 0, showing the header spinner in place of the right text
	 * until onFinish. keycode is the current date-time string: it is sent in clear and also used
	 * as the key for encrypting the user id.
	 */
	public void bindHunt(){
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		final String keycode=Common.getDateTime();
		final RequestParams params=new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("toprow", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getHuntListUrl,params,new JsonHttpResponseHandler(){
			public void onSuccess(JSONArray result){
				try{
					// For a non-empty array, every record is appended and topRow tracks the
					// maximum row. Only then are the adapter, the BOTH pull mode and the refresh
					// listener attached. An empty array hides the grid, shows the empty-state text
					// and installs no listener.
					if(result.length()>0){
						for(int i=0;i<result.length();i++){
							HashMap<String, String> map=new HashMap<String, String>();
							// row is parsed as an integer. A non-numeric value throws into the
							// catch below, which shows a toast and leaves the adapter unset.
							if(Integer.valueOf(result.getJSONObject(i).getString("row"))>topRow){
								topRow=Integer.valueOf(result.getJSONObject(i).getString("row"));
							}
							map.put("id", result.getJSONObject(i).getString("id"));
							map.put("latitude", result.getJSONObject(i).getString("latitude"));
							map.put("longitude", result.getJSONObject(i).getString("longitude"));
							map.put("title", result.getJSONObject(i).getString("title"));
							map.put("pubdate", result.getJSONObject(i).getString("pubdate"));
							map.put("contents", result.getJSONObject(i).getString("contents"));
							map.put("price", result.getJSONObject(i).getString("price"));
							map.put("huntdate", result.getJSONObject(i).getString("huntdate"));
							map.put("photo", result.getJSONObject(i).getString("photo"));
							map.put("name", result.getJSONObject(i).getString("name"));
							map.put("type", result.getJSONObject(i).getString("type"));
							// Only records whose type equals the goods marker carry goodsid,
							// goodstitle and goodscover, so maps for other types lack those keys.
							if(result.getJSONObject(i).getString("type").equals("商品")){
								map.put("goodsid", result.getJSONObject(i).getString("goodsid"));
								map.put("goodstitle", result.getJSONObject(i).getString("goodstitle"));
								map.put("goodscover", result.getJSONObject(i).getString("goodscover"));
							}
							huntList.add(map);
						}
						adapter=new AdapterHuntLocation(LocationHunt.this,huntList);
						mListView.setAdapter(adapter);
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>(){
							@Override
							public void onRefresh(
									PullToRefreshBase<GridView> refreshView) {
								mRefreshView=refreshView;
								//调用刷新
								if(!isFinishing()){
									if(refreshView.isHeaderShown()){
										// A pull-down first checks the network. With no network it
										// shows a toast and ends the spinner itself, because no
										// request will end it.
										if(Common.isNetworkAvailable(LocationHunt.this)){
											refreshData();
										}else{
											Common.createToastDialog(LocationHunt.this, "无法访问网络或网络异常", Toast.LENGTH_SHORT,false).show();
											if(mPullToRefreshListView.isRefreshing()){
												mPullToRefreshListView.onRefreshComplete();
											}
										}
										
									}else if(refreshView.isFooterShown()){
										// A pull-up loads the next page without a network check,
										// and that request's onFinish ends the spinner.
										loadMoreData();
									}
									
									
								}else{
									refreshView.onRefreshComplete();
								}
								
							}
						});
					}else{
						mPullToRefreshListView.setVisibility(View.GONE);
						tv_nothing_show.setVisibility(View.VISIBLE);
					}
					
					
				}catch(Exception e){
					Common.createToastDialog(LocationHunt.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT,false).show();
				}
			}
			// A failed first load leaves nothing to show, so the activity closes after the toast.
			public void onFailure(Throwable error){
				Common.createToastDialog(LocationHunt.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT,false).show();
				finish();
			}
			@Override
			public void onFinish(){
				pb_progress.setVisibility(View.GONE);
				tv_right.setVisibility(View.VISIBLE);
			}
		});
	}
	//下拉刷新
	public void refreshData(){
		// Rereads the coordinates so a refresh uses the latest stored position, then posts the
		// same request as bindHunt.
		latlng=spUtil.getLatlng();
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		final String keycode=Common.getDateTime();
		final RequestParams params=new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("toprow", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getHuntListUrl,params,new JsonHttpResponseHandler(){
			public void onSuccess(JSONArray result){
				try{
					// topRow and huntList are reset before parsing. A response that fails midway
					// therefore leaves only the new records parsed before the error.
					topRow=0;
					huntList.clear();
					if(result.length()>0){
						for(int i=0;i<result.length();i++){
							HashMap<String, String> map=new HashMap<String, String>();
							if(Integer.valueOf(result.getJSONObject(i).getString("row"))>topRow){
								topRow=Integer.valueOf(result.getJSONObject(i).getString("row"));
							}
							map.put("id", result.getJSONObject(i).getString("id"));
							map.put("latitude", result.getJSONObject(i).getString("latitude"));
							map.put("longitude", result.getJSONObject(i).getString("longitude"));
							map.put("title", result.getJSONObject(i).getString("title"));
							map.put("pubdate", result.getJSONObject(i).getString("pubdate"));
							map.put("contents", result.getJSONObject(i).getString("contents"));
							map.put("price", result.getJSONObject(i).getString("price"));
							map.put("huntdate", result.getJSONObject(i).getString("huntdate"));
							map.put("photo", result.getJSONObject(i).getString("photo"));
							map.put("name", result.getJSONObject(i).getString("name"));
							map.put("type", result.getJSONObject(i).getString("type"));
							if(result.getJSONObject(i).getString("type").equals("商品")){
								map.put("goodsid", result.getJSONObject(i).getString("goodsid"));
								map.put("goodstitle", result.getJSONObject(i).getString("goodstitle"));
								map.put("goodscover", result.getJSONObject(i).getString("goodscover"));
							}
							huntList.add(map);
						}
						// This reuses the adapter from bindHunt. refreshData is reached only
						// through the listener installed after that adapter was created.
						adapter.notifyDataSetInvalidated();
						mPullToRefreshListView.setVisibility(View.VISIBLE);
						tv_nothing_show.setVisibility(View.GONE);
					}else{
						mPullToRefreshListView.setVisibility(View.GONE);
						tv_nothing_show.setVisibility(View.VISIBLE);
					}
					
					
				}catch(Exception e){
					Common.createToastDialog(LocationHunt.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT,false).show();
				}
			}
			public void onFailure(Throwable error){
				Common.createToastDialog(LocationHunt.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT,false).show();
			}
			@Override
			public void onFinish(){
				// The pull mode is set back to BOTH after every refresh. onRefreshComplete is
				// called only while the grid is visible, so a grid hidden by an empty result is
				// left alone.
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				if(mPullToRefreshListView.getVisibility()==View.VISIBLE){
					mPullToRefreshListView.onRefreshComplete();
				}
				pb_progress.setVisibility(View.GONE);
				tv_right.setVisibility(View.VISIBLE);
			}
		});
	}
	//加载更多数据
	public void loadMoreData(){
		// The count before appending is kept so the view can scroll to the new items. With 10
		// items shown, the first new one lands at index 10 and the scroll targets position 11.
		final int topCount=adapter.getCount();
		final String keycode=Common.getDateTime();
		final RequestParams params=new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		// The highest row seen is sent as the cursor. If the first page ended at row 10, toprow is
		// "10".
		params.put("toprow", String.valueOf(topRow));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getHuntListUrl, params, new JsonHttpResponseHandler(){
			public void onSuccess(JSONArray result){
				try{
					if(result.length()>0){
							
							for(int i=0;i<result.length();i++){
								HashMap<String,String> map=new HashMap<String,String>();
								// topRow keeps growing across pages, so each later request passes
								// the new maximum.
								if(Integer.valueOf(result.getJSONObject(i).getString("row"))>topRow){
									topRow=Integer.valueOf(result.getJSONObject(i).getString("row"));
								}
								map.put("id", result.getJSONObject(i).getString("id"));
								map.put("latitude", result.getJSONObject(i).getString("latitude"));
								map.put("longitude", result.getJSONObject(i).getString("longitude"));
								map.put("title", result.getJSONObject(i).getString("title"));
								map.put("pubdate", result.getJSONObject(i).getString("pubdate"));
								map.put("contents", result.getJSONObject(i).getString("contents"));
								map.put("price", result.getJSONObject(i).getString("price"));
								map.put("huntdate", result.getJSONObject(i).getString("huntdate"));
								map.put("photo", result.getJSONObject(i).getString("photo"));
								map.put("name", result.getJSONObject(i).getString("name"));
								map.put("type", result.getJSONObject(i).getString("type"));
								if(result.getJSONObject(i).getString("type").equals("商品")){
									map.put("goodsid", result.getJSONObject(i).getString("goodsid"));
									map.put("goodstitle", result.getJSONObject(i).getString("goodstitle"));
									map.put("goodscover", result.getJSONObject(i).getString("goodscover"));
								}
								huntList.add(map);
							}
							
							adapter.notifyDataSetChanged();
							mListView.smoothScrollToPosition(topCount+1);
					
					}else{
						// An empty page leaves the list unchanged and only shows a toast.
						Common.createToastDialog(LocationHunt.this, "已经到底了", Toast.LENGTH_SHORT,false).show();
					}
				}catch(Exception ex){
					// Parse errors are only logged here, unlike in the other loaders. Records
					// appended before the error stay in huntList without a notify.
					Log.d(TAG, "========ex ="+ex.getMessage()+"=============");
				}
			}
			public void onFailure(Throwable error){
				
				
			}
			@Override 
			public void onFinish(){
				// This is the only thing that ends the footer spinner, on both success and
				// failure.
				if(mPullToRefreshListView.isRefreshing()){
					mPullToRefreshListView.onRefreshComplete();
				}
			}
			
		});
	}

}
