/*
 * Shows a shop's sales orders in a one-column pull-to-refresh grid, paging through a single server
 * response on the device. onCreate builds the header and grid, then bindOrders posts the user,
 * location and shop to the orders endpoint. It keeps the whole JSON array in jsonOrders but puts
 * only the first pageSize rows into ordersList, the list the adapter reads. Pulling from the top
 * calls refreshData, which fetches again and rebuilds ordersList in place. Pulling from the bottom
 * starts a one-second TimeCount whose finish calls loadMoreData to append the next slice of
 * jsonOrders. Tapping a row opens OrdersDetails with that row's id.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterOrders;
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

public class ShopOrders extends Activity implements View.OnClickListener{
	
	LayoutInflater inflater;
	SQLiteDatabase db;
	View head,foot;
	LinearLayout layoutHead,layoutFoot;
	LinearLayout bt_goback,bt_right;
	TextView tv_title,tv_right,tv_nothing_show;
	ProgressBar pb_progress;
	AdapterOrders adapter;
	SharedPreferenceUtil spUtil;
	/**
	 * TAG prefixes the debug logs, and getShopOrdersUrl is the single endpoint that both
	 * bindOrders and refreshData post to.
	 */
	String TAG="==ShopOrders==",getShopOrdersUrl="http://api.shop.example/android/2014-10-10/getShopOrdersList.aspx";
	/**
	 * Rows the adapter displays, shared by bindOrders, refreshData and loadMoreData; each map
	 * holds nine strings, with server keys renamed (gid to goodsid, tprice to totalprice, osum to
	 * ordersum, odate to orderdate, pstate to paystate).
	 */
	ArrayList<HashMap<String,String>> ordersList=new ArrayList<HashMap<String,String>>();
	/**
	 * The full array from the last non-empty response; loadMoreData reads its next page from here,
	 * so paging sends no request.
	 */
	JSONArray jsonOrders;
	PullToRefreshGridView mPullToRefreshListView;
	GridView mListView;
	/**
	 * Rows added per page: a response of 40 orders shows 15, then 30, then 40.
	 */
	int pageSize=15;
	/**
	 * The view that raised the latest pull, kept so TimeCount.onFinish can end that pull's
	 * animation a second later.
	 */
	PullToRefreshBase<GridView> mRefreshView;
	int noReadCount=0;
	/*计时器*/
	private TimeCount time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_orders);
		BaiduLocation.getInstance().addActivity(this);
		inflater=LayoutInflater.from(this);
		tv_nothing_show=(TextView)findViewById(R.id.tv_nothing_show);;
		head=inflater.inflate(R.layout.head_common, null);
		layoutHead=(LinearLayout)findViewById(R.id.head);
		// The container is emptied before adding so that only the inflated common head is shown in
		// it.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title=(TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("销售订单");
		bt_goback=(LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right=(TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress=(ProgressBar)head.findViewById(R.id.pb_progress);
		spUtil=new SharedPreferenceUtil(this,"loginState");
		/*打开数据库*/
		db=SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString() + "/judb", null);
		mPullToRefreshListView=(PullToRefreshGridView)findViewById(R.id.ptr_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		// One column makes the grid behave as a list; the 10 dp gaps are converted to pixels by
		// Common.dip2px.
		mListView.setNumColumns(1);
		mListView.setHorizontalSpacing(Common.dip2px(this, 10));
	    mListView.setVerticalSpacing(Common.dip2px(this, 10));

	    // The adapter, the item click listener and the refresh listener are attached only inside
	    // this request's success callback, and only when the response is non-empty.
	    bindOrders();
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback:
            this.finish();
			break;

		default:
			break;
		}
	}
	
	public void bindOrders(){
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
        // The current date-time string serves as the DES key for the user id and is also sent in
        // plain form as keycode.
        String keycode=Common.getDateTime();
		RequestParams params=new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("shopid", spUtil.getShopId());
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getShopOrdersUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					Log.d(TAG, "====="+"json array="+jsonArray.toString()+"============");
					// An empty array hides the grid and shows tv_nothing_show instead.
					if(jsonArray.length()>0){
						jsonOrders=jsonArray;
						// The label counts every order in the response, not just the rows shown so
						// far.
						tv_right.setText("共("+String.valueOf(jsonArray.length())+")");
						// First page: fewer than pageSize rows are all taken, otherwise exactly
						// the first pageSize; 9 rows give 9, and 40 rows give 15.
						if(jsonArray.length()<pageSize){
							for (int i=0;i<jsonArray.length();i++){
								HashMap<String,String> map=new HashMap<String,String>();
								map.put("id", jsonArray.getJSONObject(i).getString("id"));
								map.put("buyid", jsonArray.getJSONObject(i).getString("buyid"));
								map.put("goodsid", jsonArray.getJSONObject(i).getString("gid"));
								map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
								map.put("totalprice", jsonArray.getJSONObject(i).getString("tprice"));
								map.put("ordersum", jsonArray.getJSONObject(i).getString("osum"));
								map.put("state",jsonArray.getJSONObject(i).getString("state"));
								map.put("orderdate", jsonArray.getJSONObject(i).getString("odate"));
								map.put("paystate", jsonArray.getJSONObject(i).getString("pstate"));
								ordersList.add(map);
							}
						}else{
							 for(int i=0;i<pageSize;i++){
								 HashMap<String,String> map=new HashMap<String,String>();
							     map.put("id", jsonArray.getJSONObject(i).getString("id"));
							     map.put("buyid", jsonArray.getJSONObject(i).getString("buyid"));
							     map.put("goodsid", jsonArray.getJSONObject(i).getString("gid"));
							     map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
							     map.put("totalprice", jsonArray.getJSONObject(i).getString("tprice"));
							     map.put("ordersum", jsonArray.getJSONObject(i).getString("osum"));
							     map.put("state",jsonArray.getJSONObject(i).getString("state"));
							     map.put("orderdate", jsonArray.getJSONObject(i).getString("odate"));
							     map.put("paystate", jsonArray.getJSONObject(i).getString("pstate"));
							     ordersList.add(map);
							 }
						}
						// Each successful bindOrders builds a new adapter over ordersList;
						// refreshData keeps this adapter and only notifies it.
						adapter=new AdapterOrders(ShopOrders.this,ordersList);
						mListView.setAdapter(adapter);
						mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					        public void onItemClick(AdapterView<?> arg0,
							         View arg1, int arg2, long arg3) {
					        	Bundle data=new Bundle();
					        	// arg2 is the clicked position, used as an index into ordersList,
					        	// the same list the adapter shows.
					        	data.putString("id", String.valueOf(ordersList.get(arg2).get("id")));
					  	        Intent i = new Intent(ShopOrders.this, OrdersDetails.class);
					  	        i.putExtras(data);
					  	        startActivity(i);
						 
				        }
				        });
						// The bottom pull is enabled only when the response holds more than one
						// page: 40 rows give BOTH, while 15 rows allow only the top pull.
						if(jsonArray.length()>pageSize){
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						}else{
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
				            
						@Override
					    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				    		// Saved for TimeCount, which finishes the footer pull after its delay.
				    		mRefreshView=refreshView;
				    		if(!isFinishing()){
				    			// A top pull fetches fresh data now; a bottom pull is handed to a
				    			// timer.
				    			if(refreshView.isHeaderShown()){
				    				if(Common.isNetworkAvailable(ShopOrders.this)){
				    					refreshData();
				    				}else{
					    				Common.createToastDialog(ShopOrders.this, "无法访问网络", 0,false).show();
					    				refreshView.onRefreshComplete();
					    			}
					    		}else{
					    			if(refreshView.isFooterShown()){
					    				// The bottom pull waits one second, then TimeCount appends
					    				// the next slice from jsonOrders without a request.
					    				time=new TimeCount(1000, 1000,"refreshfooter");
										time.start();
					    			}
					    		}
				    		}else{
				    			// While the activity is finishing, the pull is just closed so the
				    			// spinner does not stay.
				    			refreshView.onRefreshComplete();
				    		}

				        }
				 
				    });
							
						}else{
							mPullToRefreshListView.setVisibility(View.GONE);
							tv_nothing_show.setVisibility(View.VISIBLE);
						}
				 }catch(Exception ex){
					 // A missing key or parse error ends up here; rows already added to ordersList
					 // before the failure stay in it.
					 Log.d(TAG, "========ex ="+ex.getMessage()+"=============");
					 Common.createToastDialog(ShopOrders.this, "数据错误，请稍后再试", 2000, false).show();;
				}
		 }
				@Override
				public void onFailure(Throwable e) {
					Common.createToastDialog(ShopOrders.this, "网络异常，请稍后再试", 2000, false).show();
				}
				
				@Override
				public void onFinish() {
					// onFinish runs after either success or failure, so the spinner is always
					// hidden and the count label restored.
					pb_progress.setVisibility(View.GONE);
					tv_right.setVisibility(View.VISIBLE);
				}
			});
		
		
	}
	
	/*
	 * 上拉加载更多
	*/
	private boolean loadMoreData(){
		// Appends the next page of jsonOrders, starting at the number of rows already shown, and
		// returns true if it went past that point. With 40 rows: count 15 adds 15 to 29; count 30
		// finds 30+15 greater than 40 and adds 30 to 39; count 40 adds nothing and returns false,
		// so the caller shows the end-of-list toast.
		boolean iRet=false;
		try{
			int count=adapter.getCount();
			JSONArray jsonArray=jsonOrders;
			if(count<jsonOrders.length()){
				if(count+pageSize<=jsonOrders.length()){
					for(int i=count;i<(count+pageSize);i++){
						HashMap<String,String> map=new HashMap<String,String>();
				        map.put("id", jsonArray.getJSONObject(i).getString("id"));
					    map.put("buyid", jsonArray.getJSONObject(i).getString("buyid"));
					    map.put("goodsid", jsonArray.getJSONObject(i).getString("gid"));
					    map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
					    map.put("totalprice", jsonArray.getJSONObject(i).getString("tprice"));
					    map.put("ordersum", jsonArray.getJSONObject(i).getString("osum"));
					    map.put("state",jsonArray.getJSONObject(i).getString("state"));
					    map.put("orderdate", jsonArray.getJSONObject(i).getString("odate"));
					    map.put("paystate", jsonArray.getJSONObject(i).getString("pstate"));
						ordersList.add(map);
					}
				 }else{
					 for (int i=count;i<jsonOrders.length();i++){
						 HashMap<String,String> map=new HashMap<String,String>();
					     map.put("id", jsonArray.getJSONObject(i).getString("id"));
					     map.put("buyid", jsonArray.getJSONObject(i).getString("buyid"));
					     map.put("goodsid", jsonArray.getJSONObject(i).getString("gid"));
					     map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
					     map.put("totalprice", jsonArray.getJSONObject(i).getString("tprice"));
					     map.put("ordersum", jsonArray.getJSONObject(i).getString("osum"));
					     map.put("state",jsonArray.getJSONObject(i).getString("state"));
					     map.put("orderdate", jsonArray.getJSONObject(i).getString("odate"));
					     map.put("paystate", jsonArray.getJSONObject(i).getString("pstate"));
						 ordersList.add(map);
					 }
				 }
				iRet= true;
			
			}
		}catch(Exception ex){
			 // A parse failure also returns false, so the caller shows the end-of-list toast after
			 // this one.
			 Common.createToastDialog(ShopOrders.this, "数据错误，请稍后再试", 2000, false).show();
		}
		return iRet;
	}
	
	//下拉刷新
		public void refreshData(){
			// Sends the same request as bindOrders. It is called from the refresh listener that
			// bindOrders installs, so the adapter it notifies already exists.
			pb_progress.setVisibility(View.VISIBLE);
			String keycode=Common.getDateTime();
			RequestParams params=new RequestParams();
			params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
			params.put("latlng", spUtil.getLatlng());
			params.put("shopid", spUtil.getShopId());
			params.put("keycode", keycode);
			AsyncHttpUtil.post(getShopOrdersUrl,params,new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONArray jsonArray) {
					try{
					if(jsonArray.length()>0){
						// Clearing resets the list to its first page; the next loadMoreData then
						// starts again from the adapter's new count.
						ordersList.clear();
						jsonOrders=jsonArray;
						tv_right.setText("共("+String.valueOf(jsonArray.length())+")");
						// The mode is set here again because the new response may have a different
						// size; fewer than pageSize rows allow only the top pull.
						if(jsonArray.length()<pageSize){
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							for (int i=0;i<jsonArray.length();i++){
								HashMap<String,String> map=new HashMap<String,String>();
								map.put("id", jsonArray.getJSONObject(i).getString("id"));
								map.put("buyid", jsonArray.getJSONObject(i).getString("buyid"));
								map.put("goodsid", jsonArray.getJSONObject(i).getString("gid"));
								map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
								map.put("totalprice", jsonArray.getJSONObject(i).getString("tprice"));
								map.put("ordersum", jsonArray.getJSONObject(i).getString("osum"));
								map.put("state",jsonArray.getJSONObject(i).getString("state"));
								map.put("orderdate", jsonArray.getJSONObject(i).getString("odate"));
								map.put("paystate", jsonArray.getJSONObject(i).getString("pstate"));
								ordersList.add(map);
							}
						}else{
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
							for(int i=0;i<pageSize;i++){
								HashMap<String,String> map=new HashMap<String,String>();
								map.put("id", jsonArray.getJSONObject(i).getString("id"));
								map.put("buyid", jsonArray.getJSONObject(i).getString("buyid"));
								map.put("goodsid", jsonArray.getJSONObject(i).getString("gid"));
								map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
								map.put("totalprice", jsonArray.getJSONObject(i).getString("tprice"));
								map.put("ordersum", jsonArray.getJSONObject(i).getString("osum"));
								map.put("state",jsonArray.getJSONObject(i).getString("state"));
								map.put("orderdate", jsonArray.getJSONObject(i).getString("odate"));
								map.put("paystate", jsonArray.getJSONObject(i).getString("pstate"));
								ordersList.add(map);
							}
						}
						Common.createToastDialog(ShopOrders.this, "刷新成功", 0, false).show();
						adapter.notifyDataSetChanged();
						// After a refresh the view returns to the first row, since the list was
						// rebuilt from the first page.
						mListView.smoothScrollToPosition(0);
					}else{
						mPullToRefreshListView.setVisibility(View.GONE);
						tv_nothing_show.setVisibility(View.VISIBLE);
					}
					}catch(Exception ex){
						Common.createToastDialog(ShopOrders.this, "数据错误，请稍后再试", 2000, false).show();
					}
				}
				@Override
				public void onFailure(Throwable e) {
					Common.createToastDialog(ShopOrders.this, "网络异常，请稍后再试", 2000, false).show();
				}
				
				@Override
				public void onFinish() {
					// The pull animation is closed only if a pull started this refresh.
					if(mPullToRefreshListView.isRefreshing()){
    					mPullToRefreshListView.onRefreshComplete();
    				}
					pb_progress.setVisibility(View.GONE);
				}
			});
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/*计时类*/
	class TimeCount extends CountDownTimer{
    	/**
    	 * Chooses what onFinish does: "refreshfooter", "refreshheader" or "scroll".
    	 */
    	String itemFrom=null;
		public TimeCount(long millisInFuture, long countDownInterval,String from) {
			// Equal total time and interval make the timer fire once, after the given delay;
			// onTick does nothing.
			super(millisInFuture, countDownInterval);
			itemFrom=from;
		}
		@Override
		public void onFinish() {
			// Footer step: if the network is reachable, append a page, notify the adapter, nudge
			// the list 3 pixels, and schedule a "scroll" step one second later.
			if(itemFrom.equals("refreshfooter")){
				if(Common.isNetworkAvailable(ShopOrders.this)){
					if(loadMoreData()){
	    				adapter.notifyDataSetChanged();
						mListView.smoothScrollBy(-3, 0);
						time=new TimeCount(1000, 1000,"scroll");
						time.start();
	    			}else{
	    				Common.createToastDialog(ShopOrders.this, "已经到底了", 0, false).show();
	    			}
				}else{
					Common.createToastDialog(ShopOrders.this, "无法访问网络", 0, false).show();
				}
				// The pull is closed whatever the outcome, so the footer spinner never stays.
				mRefreshView.onRefreshComplete();
			}else if(itemFrom.equals("refreshheader")){
				if(Common.isNetworkAvailable(ShopOrders.this)){
    				refreshData();
    			}else{
    				Common.createToastDialog(ShopOrders.this,"无法访问网络", 0, false).show();
    			}
				mRefreshView.onRefreshComplete(); 
			}else if(itemFrom.equals("scroll")){
				// The scroll step moves the list 50 pixels down, bringing the newly added rows
				// into view.
				time.cancel();
				mListView.smoothScrollBy(50, 0);
			}
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back simply closes this screen and returns to the one that opened it.
		this.finish();
	}
}
