/*
 * Shows the current user's orders of type OrdersO2OMy in a one-column pull-to-refresh grid.
 * bindOrders posts the user id, location and a time-based keycode once, keeps the whole JSON array
 * in jsonOrders and shows only the first pageSize rows. Later rows are copied from that same array
 * into ordersList by loadMoreData when the user pulls from the bottom, after a one-second
 * TimeCount delay. Pulling from the top calls refreshData, which refetches and refills ordersList
 * in place, so the adapter built by bindOrders only needs notifyDataSetChanged. Tapping a row
 * opens OrdersDetails with that row's id.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterOrdersO2O;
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
 * 我的发货
 */
public class BrandOrdersMy extends Activity implements View.OnClickListener {
	String TAG = "==OrdersO2OMy==";
	
 	/**
 	 * Reads the "loginState" preferences, which supply the user id and lat/lng sent with every
 	 * request.
 	 */
 	SharedPreferenceUtil spUtil;
	
	LinearLayout layoutHead;
	/**
	 * Inflated from head_common and swapped into layoutHead; its tv_right shows the order count
	 * and its pb_progress spins during the first load.
	 */
	View head;
	LinearLayout bt_goback;
    LinearLayout bt_right;
	TextView tv_title;
	TextView tv_right;
	ProgressBar pb_progress;
	
	/**
	 * Shown in place of the grid whenever the server returns an empty array.
	 */
	LinearLayout ll_nogoods;
	
	LinearLayout layoutFoot;
	
	LayoutInflater inflater;
	
	private PullToRefreshGridView mPullToRefreshListView;
	/**
	 * Last view passed to onRefresh; TimeCount uses it to end the pull animation after its delay,
	 * and onRefresh always sets it before starting a timer.
	 */
	PullToRefreshBase<GridView> mRefreshView;
	GridView mListView;
	/**
	 * Rows revealed per page. Example: 40 orders show 15 at first, 30 after one bottom pull, and
	 * all 40 after a second.
	 */
	int pageSize = 15;
	
	String getOrdersUrl = "http://api.shop.example/android/2014-10-10/getOrdersO2O.aspx";
	
	/**
	 * Full array from the last non-empty load or refresh; loadMoreData pages through it locally
	 * without another request.
	 */
	JSONArray jsonOrders;
	/**
	 * Backing list of the adapter; refreshData clears and refills this same object so the adapter
	 * keeps seeing it, while bindOrders replaces it with a new list.
	 */
	public static ArrayList<HashMap<String, String>> ordersList;
	AdapterOrdersO2O adapter;
	
	/**
	 * Current delay timer; reassigned by each bottom pull and by the follow-up scroll step.
	 */
	private TimeCount time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand_orders_my);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);
		
		ll_nogoods = (LinearLayout) findViewById(R.id.ll_nogoods);
		
		head = inflater.inflate(R.layout.head_common, null);
		
		layoutHead = (LinearLayout) findViewById(R.id.head);
		// Clears the container first so the header is added exactly once.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("我的发货");	
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
        tv_right = (TextView) head.findViewById(R.id.tv_right);
        tv_right.setTextSize(16f);
        pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);

        
        mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_list);
        mListView = mPullToRefreshListView.getRefreshableView();  
        // The 10 dp spacing is converted to pixels for this screen's density.
        mListView.setHorizontalSpacing(Common.dip2px(BrandOrdersMy.this, 10));
        mListView.setVerticalSpacing(Common.dip2px(BrandOrdersMy.this, 10));
        // Must exist before bindOrders, which reads the user id and location from it.
        spUtil = new SharedPreferenceUtil(BrandOrdersMy.this, "loginState");
        
        bindOrders();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback: //返回
			finish();
			break;
		}		
	}
	
	/**
	 * 获取我的发货订单列表
	 */
	public void bindOrders(){
		
		// A new list on every call, so calling bindOrders again starts from an empty list.
		ordersList = new ArrayList<HashMap<String, String>>();
		mListView.setNumColumns(1);
        // The spinner replaces the count label until onFinish swaps them back, whatever the
        // outcome.
        pb_progress.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.GONE);
        
        // This one timestamp string is the key passed to EncryptDES for the user id and is also
        // sent as the keycode parameter, so each request carries the key next to the value it
        // encrypted.
        String keycode = Common.getDateTime();
        
        RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());	
		params.put("type", "OrdersO2OMy");
		params.put("keycode", keycode);
				
		AsyncHttpUtil.post(getOrdersUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray data) {
				try {					
					// An empty array goes to the no-orders view; in that case no adapter or
					// refresh listener is ever set.
					if (data.length() > 0) {
						jsonOrders = data;
						
                        // The header count is the total returned, not the number of rows shown.
                        tv_right.setText("(" + String.valueOf(data.length()) + ")");
						
						// Fewer than pageSize rows are all shown; otherwise exactly the first
						// pageSize are. Example: 8 rows give 8 maps, 20 rows give 15 maps with 5
						// left in jsonOrders for later.
						if(data.length() < pageSize){
							
							for(int i=0; i<data.length(); i++){
								
								HashMap<String, String> map = new HashMap<String, String>();
								
								// Server fields gid, tprice, osum, odate and pstate are stored
								// under the longer keys the adapter and item click read; a missing
								// field throws and lands in the catch below.
								map.put("id", data.getJSONObject(i).getString("id"));
								map.put("buyid", data.getJSONObject(i).getString("buyid"));
								map.put("goodsid", data.getJSONObject(i).getString("gid"));
								map.put("cover", data.getJSONObject(i).getString("cover"));
								map.put("totalprice", data.getJSONObject(i).getString("tprice"));
								map.put("ordersum", data.getJSONObject(i).getString("osum"));
								map.put("state", data.getJSONObject(i).getString("state"));
								map.put("orderdate", data.getJSONObject(i).getString("odate"));
								map.put("paystate", data.getJSONObject(i).getString("pstate"));
								map.put("income", data.getJSONObject(i).getString("income"));
								map.put("o2ostate", data.getJSONObject(i).getString("o2ostate"));
								
								ordersList.add(map);
							}	
							
						}else{
							
							for(int i=0; i<pageSize; i++){
								
								HashMap<String, String> map = new HashMap<String, String>();
								
								map.put("id", data.getJSONObject(i).getString("id"));
								map.put("buyid", data.getJSONObject(i).getString("buyid"));
								map.put("goodsid", data.getJSONObject(i).getString("gid"));
								map.put("cover", data.getJSONObject(i).getString("cover"));
								map.put("totalprice", data.getJSONObject(i).getString("tprice"));
								map.put("ordersum", data.getJSONObject(i).getString("osum"));
								map.put("state", data.getJSONObject(i).getString("state"));
								map.put("orderdate", data.getJSONObject(i).getString("odate"));
								map.put("paystate", data.getJSONObject(i).getString("pstate"));
								map.put("income", data.getJSONObject(i).getString("income"));
								map.put("o2ostate", data.getJSONObject(i).getString("o2ostate"));
								
								ordersList.add(map);
							}
							
						}
						
						// The adapter wraps ordersList itself, so later additions or a refill only
						// need notifyDataSetChanged.
						adapter = new AdapterOrdersO2O(BrandOrdersMy.this, ordersList);
						mListView.setAdapter(adapter);
						
                        //订单详情
                        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1,
                                                    int arg2, long arg3) {
                               Bundle bunOrder = new Bundle();
                               // The row position indexes ordersList directly; only the order id
                               // is handed to the detail screen.
                               bunOrder.putString("id", String.valueOf(ordersList.get(arg2).get("id")));
                               Intent it=new Intent(BrandOrdersMy.this,OrdersDetails.class);
                               it.putExtras(bunOrder);
                               BrandOrdersMy.this.startActivity(it);
                            }
                           
                        });
						
						// Bottom pull is enabled only when more than pageSize rows came back; with
						// 15 or fewer, only the top pull is offered.
						if (data.length() > pageSize) {
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						} else {
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						
						// Registered only after a non-empty first load, so every path through it
						// can rely on adapter and jsonOrders being set.
						mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
		                    @Override
		                    public void onRefresh(PullToRefreshBase<GridView> refreshView) {		
		                    	mRefreshView = refreshView;
		                    	// While the activity is closing, the pull just ends without doing
		                    	// any work.
		                    	if (isFinishing()) {
		            				refreshView.onRefreshComplete();
		            			} else {					        		
						            // A top pull refetches at once; refreshData's onFinish ends
						            // the animation, while the offline branch ends it here.
						            if (refreshView.isHeaderShown()) {
						            	if(Common.isNetworkAvailable(BrandOrdersMy.this)){
						            		refreshData();
						            	}else{
						            		Common.createToastDialog(BrandOrdersMy.this, "无法访问网络", 3000, false).show();
						            		refreshView.onRefreshComplete();
						            	}						            	
						            } else if (refreshView.isFooterShown()) {
						            	// A bottom pull waits one second, keeping the loading
						            	// footer visible for that time; TimeCount.onFinish then
						            	// calls loadMoreData and ends the pull through
						            	// mRefreshView.
						            	time = new TimeCount(1000, 1000, "refreshfooter");
						        		time.start();
						            }
		            			}
		                    }
		                }); 	
						
					} else {
						mPullToRefreshListView.setVisibility(View.GONE);
						ll_nogoods.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
			        // Any parse failure shows an error and closes the screen, since nothing usable
			        // can be shown.
			        Common.createToastDialog(BrandOrdersMy.this, "数据错误，请稍后再试", 3000, false).show();
			        finish();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// A failed first request also closes the screen.
				Common.createToastDialog(BrandOrdersMy.this, "网络异常，请稍后再试", 3000, false).show();
				 finish();
			}

			@Override
			public void onFinish() {
                // Runs after both success and failure, restoring the count label.
                pb_progress.setVisibility(View.GONE);
                tv_right.setVisibility(View.VISIBLE);
			}
		});
	}
	
    /**
     * Appends the next page from jsonOrders, starting at the number of rows already shown.
     * Example: 40 total and 15 shown adds indices 15 to 29 and returns true; with 30 shown it adds
     * 30 to 39; with 40 shown it returns false. Any exception also returns false, which the caller
     * reports the same way as the end of the list.
     */
    private boolean loadMoreData() {
    	
		try {			
			int currPage = adapter.getCount();
			if(currPage < jsonOrders.length()){
				
				// A full page when at least pageSize rows remain, otherwise just the remainder.
				if (currPage + pageSize <= jsonOrders.length()) {
					for (int i = currPage; i < currPage + pageSize; i++) {
						
						HashMap<String, String> map = new HashMap<String, String>();
						
						map.put("id", jsonOrders.getJSONObject(i).getString("id"));
						map.put("buyid", jsonOrders.getJSONObject(i).getString("buyid"));
						map.put("goodsid", jsonOrders.getJSONObject(i).getString("gid"));
						map.put("cover", jsonOrders.getJSONObject(i).getString("cover"));
						map.put("totalprice", jsonOrders.getJSONObject(i).getString("tprice"));
						map.put("ordersum", jsonOrders.getJSONObject(i).getString("osum"));
						map.put("state", jsonOrders.getJSONObject(i).getString("state"));
						map.put("orderdate", jsonOrders.getJSONObject(i).getString("odate"));
						map.put("paystate", jsonOrders.getJSONObject(i).getString("pstate"));
						map.put("income", jsonOrders.getJSONObject(i).getString("income"));
						map.put("o2ostate", jsonOrders.getJSONObject(i).getString("o2ostate"));
						
						ordersList.add(map);
					}
				} else {
					for (int i = currPage; i < jsonOrders.length(); i++) {
						
						HashMap<String, String> map = new HashMap<String, String>();
						
						map.put("id", jsonOrders.getJSONObject(i).getString("id"));
						map.put("buyid", jsonOrders.getJSONObject(i).getString("buyid"));
						map.put("goodsid", jsonOrders.getJSONObject(i).getString("gid"));
						map.put("cover", jsonOrders.getJSONObject(i).getString("cover"));
						map.put("totalprice", jsonOrders.getJSONObject(i).getString("tprice"));
						map.put("ordersum", jsonOrders.getJSONObject(i).getString("osum"));
						map.put("state", jsonOrders.getJSONObject(i).getString("state"));
						map.put("orderdate", jsonOrders.getJSONObject(i).getString("odate"));
						map.put("paystate", jsonOrders.getJSONObject(i).getString("pstate"));
						map.put("income", jsonOrders.getJSONObject(i).getString("income"));
						map.put("o2ostate", jsonOrders.getJSONObject(i).getString("o2ostate"));
						
						ordersList.add(map);
					}
				}	
				
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			return false;
		}		
	}
    
    /**
     * Refetches the whole list with a fresh keycode and rebuilds the first page. Reached only from
     * the refresh listener, which exists only after bindOrders created the adapter. Errors here
     * are silently ignored and leave the current list on screen.
     */
    public void refreshData() {	
    	try {
    		
            String keycode = Common.getDateTime();
            
            RequestParams params = new RequestParams();
			params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
			params.put("latlng", spUtil.getLatlng());	
			params.put("type", "OrdersO2OMy");
			params.put("keycode", keycode);

			AsyncHttpUtil.post(getOrdersUrl, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONArray data) {
					try {
						if (data.length() > 0) {
							jsonOrders = data;
							// Cleared in place because the adapter holds this list object; rows
							// added by bottom pulls are dropped and paging starts over.
							ordersList.clear();
							
                            tv_right.setText("(" + String.valueOf(data.length()) + ")");
							
							if(data.length() < pageSize){
								
								// The mode follows the new size: under 15 rows allows only the top
								// pull, 15 or more allows both.
								mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
								
								for(int i=0; i<data.length(); i++){
									
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", data.getJSONObject(i).getString("id"));
									map.put("buyid", data.getJSONObject(i).getString("buyid"));
									map.put("goodsid", data.getJSONObject(i).getString("gid"));
									map.put("cover", data.getJSONObject(i).getString("cover"));
									map.put("totalprice", data.getJSONObject(i).getString("tprice"));
									map.put("ordersum", data.getJSONObject(i).getString("osum"));
									map.put("state", data.getJSONObject(i).getString("state"));
									map.put("orderdate", data.getJSONObject(i).getString("odate"));
									map.put("paystate", data.getJSONObject(i).getString("pstate"));
									map.put("income", data.getJSONObject(i).getString("income"));
									map.put("o2ostate", data.getJSONObject(i).getString("o2ostate"));
									
									ordersList.add(map);
								}
								
							}else{
								
								mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
								
								for(int i=0; i<pageSize; i++){
									
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", data.getJSONObject(i).getString("id"));
									map.put("buyid", data.getJSONObject(i).getString("buyid"));
									map.put("goodsid", data.getJSONObject(i).getString("gid"));
									map.put("cover", data.getJSONObject(i).getString("cover"));
									map.put("totalprice", data.getJSONObject(i).getString("tprice"));
									map.put("ordersum", data.getJSONObject(i).getString("osum"));
									map.put("state", data.getJSONObject(i).getString("state"));
									map.put("orderdate", data.getJSONObject(i).getString("odate"));
									map.put("paystate", data.getJSONObject(i).getString("pstate"));
									map.put("income", data.getJSONObject(i).getString("income"));
									map.put("o2ostate", data.getJSONObject(i).getString("o2ostate"));
									
									ordersList.add(map);
								}
								
							}
							
					        // Shown with a duration of 0, unlike the 3000 used for error messages.
					        Common.createToastDialog(BrandOrdersMy.this, "刷新成功", 0, false).show();
							adapter.notifyDataSetChanged();			
							// The list now starts again from its first page, so the view returns
							// to the top.
							mListView.smoothScrollToPosition(0);				
						} else {
							// A refresh that returns nothing hides the grid.
							mPullToRefreshListView.setVisibility(View.GONE);
							ll_nogoods.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Common.createToastDialog(BrandOrdersMy.this, "网络异常，请稍后再试", 3000, false).show();
				}

				@Override
				public void onFinish() {
                    // Ends the pull animation whether the request succeeded or failed, only if it
                    // is still running.
                    if(mPullToRefreshListView.isRefreshing()){
                        mPullToRefreshListView.onRefreshComplete();
                    }
				}
			});		
		} catch (Exception e) {
			
		}		
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
    /**
     * One-shot delay: onTick does nothing, and onFinish runs the action named by itemFrom once the
     * time has elapsed.
     */
    class TimeCount extends CountDownTimer {  
    	String itemFrom = null;
		  
		public TimeCount(long millisInFuture, long countDownInterval, String from) {  
		    super(millisInFuture, countDownInterval);
		    itemFrom = from;
		}  
		  		  
		@Override  
		public void onFinish() {
			// Bottom-pull action: page in more rows from jsonOrders if the network is reachable.
			if(itemFrom.equals("refreshfooter")){       				
				
        		if(Common.isNetworkAvailable(BrandOrdersMy.this)){
        			
            		if(loadMoreData() == true){

                		adapter.notifyDataSetChanged();
                		// The list is nudged up 3 px now and, when the "scroll" timer ends a
                		// second later, moved down 50 px, bringing the newly added rows into view.
                		mListView.smoothScrollBy(-3,0);
                		time = new TimeCount(1000, 1000, "scroll");
                    	time.start();

            		}else{
            			
            			Common.createToastDialog(BrandOrdersMy.this, "已经到底了", 3000, false).show();
            		}
        		}else{
        			
        			Common.createToastDialog(BrandOrdersMy.this, "无法访问网络或者网络异常", 2000, false).show();
        		}
        		
        		// Ends the pull in every case; mRefreshView was set by onRefresh before this timer
        		// was started.
        		mRefreshView.onRefreshComplete();
        		
			}else if(itemFrom.equals("refreshheader")){       				
				
        		if(Common.isNetworkAvailable(BrandOrdersMy.this)){
            		
            		refreshData();
            		
        		}else{
        			
        			Common.createToastDialog(BrandOrdersMy.this, "无法访问网络或者网络异常", 2000, false).show();
        		}
        		
        		mRefreshView.onRefreshComplete();
        		
			}else if(itemFrom.equals("scroll")){
				
				time.cancel();
            	mListView.smoothScrollBy(50,0);
            	
			}
		}  
		  
		@Override  
		public void onTick(long millisUntilFinished) {  

		}  
	} 
}
