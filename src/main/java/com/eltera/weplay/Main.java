/*
 * Runs the home screen: a header bar with map and QR-scan buttons, a footer bar of five navigation
 * buttons with badges, and a pull-to-refresh list whose header pages through tiles for "system"
 * items while its rows show "customer" items. onCreate finds the views, opens the SQLite file and
 * preferences, then calls initIndex, which builds both lists from the user_index table and ends by
 * calling updateIndex. updateIndex posts to the server, sets badges, may call updateCategory, and
 * merges the returned customers into indexCustomersList and the table before re-sorting. The
 * adapter is bound to indexCustomersList_OnShow, a prefix of the full list that a bottom pull
 * grows by pageSize through a one-second TimeCount and loadMoreData. db and spUtil must exist
 * before initIndex runs, since it queries both at once.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.eltera.weplay.util.AdapterIndexCustomers;
import com.eltera.weplay.util.AdapterIndexSystemPage;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.eltera.weplay.util.ViewPagerWrapContent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public class Main extends Activity implements View.OnClickListener,ViewPager.OnPageChangeListener{
	
	/**
	 * Log tag, used only when reading the user_index cursor fails in initIndex.
	 */
	String TAG = "==main==";
	
	LinearLayout bt_left = null;
	LinearLayout bt_right = null;
	
	ImageView bt_left_icon = null;
	ImageView bt_right_icon = null;
	
	TextView tv_name = null;

	View head = null;
	LinearLayout layoutHead = null;
	View foot = null;
	LinearLayout layoutFoot = null;
	
	
	LayoutInflater inflater = null;
	
	
	LinearLayout bt_message = null;
	ImageView bt_message_icon = null;
	TextView bt_message_tips = null;
	
	LinearLayout bt_personal = null;
	ImageView bt_personal_icon = null;
	TextView bt_personal_tips = null;
	
	LinearLayout bt_atme = null;
	ImageView bt_atme_icon = null;
	TextView bt_atme_tips = null;
	
	LinearLayout bt_favorites = null;
	ImageView bt_favorites_icon = null;
	TextView bt_favorites_tips = null;
	
	
	LinearLayout bt_setting = null;
	ImageView bt_setting_icon = null;
	TextView bt_setting_tips = null;
	
	TextView bt_setindex = null;
	LinearLayout ll_setindex_box = null;
	
    /**
     * Time of the last back press in epoch milliseconds; it starts at 0, so the first press is
     * always more than TWO_SECOND after it and only shows the hint.
     */
    long preTime;
    /**
     * Window in milliseconds within which a second back press exits.
     */
    public final static long TWO_SECOND = 2000L;
    
    
	/**
	 * Opened in onCreate from the "judb" file in the app's files directory, and shared by
	 * initIndex, updateIndex, insertOrUpdateIndexSystemData, updateCategory and the set-index
	 * click handler.
	 */
	SQLiteDatabase db = null;
	SharedPreferenceUtil spUtil = null;
	Dialog dialog_loading = null;
	
	/**
	 * Set at the end of onCreate, after initIndex; getInstance returns null before that point.
	 */
	private static Main mActivity = null;
	public static Main getInstance() {
		if (mActivity != null){
			return mActivity;
		}
		return null;
	}
	
	/**
	 * The view passed to the latest onRefresh call; TimeCount.onFinish completes the refresh on
	 * it, so the listener stores it before starting any timer.
	 */
	PullToRefreshBase<ListView>   mRefreshView = null;
	
    private MsgReceiver   msgReceiver;
	
	
	/**
	 * The running timer; a bottom pull replaces it, and a successful load-more replaces it again
	 * with a "scroll" timer.
	 */
	private TimeCount time;
	
	
	/**
	 * Views from the list header layout: the tile box, the wrap-content pager with its page
	 * adapter, and the row that holds one indicator dot per page.
	 */
	public LinearLayout          ll_index_system_box   = null;
	public ViewPagerWrapContent  vp_index_system       = null;
	public ViewGroup             group                 = null;
	public AdapterIndexSystemPage   adapter_index_system_page    = null;
	PullToRefreshListView           mPullToRefreshListView       = null;
	public ListView                 lv_index_customers           = null;
	
	
	AdapterIndexCustomers adapter_customers = null;
	
	/**
	 * One dot per tile page, built in initIndex; setImageBackground gives exactly one of them the
	 * focused drawable.
	 */
	public TextView[] indexSystemSelectors = null;
	
	View header_customers_listview = null;
	
	
	/**
	 * Endpoints for updateIndex and updateCategory; each replies with a JSON array whose first
	 * object carries every field the handlers read.
	 */
	String indexUrl = "http://api.appserver.example/android/2014-10-10/getIndex.aspx";
	String getCategoryUrl = "http://api.appserver.example/android/2014-10-10/getCategory.aspx";
	
	/**
	 * Request code for the scanner started by the right header button, matched again in
	 * onActivityResult.
	 */
	int requestCode_qrcode = 0;
	
	/**
	 * Tile pages for the pager, each holding at most 8 maps; the last page also gets the settings
	 * tile added in initIndex.
	 */
	public ArrayList<ArrayList<HashMap<String,String>>> indexSystemList = null;
	/**
	 * Every customer entry: filled from the table, then merged, de-duplicated and sorted after
	 * each server reply.
	 */
	public ArrayList<HashMap<String,String>> indexCustomersList = null;
	/**
	 * The list the customer adapter is bound to; it always holds a prefix of indexCustomersList,
	 * first up to pageSize entries and then more as loadMoreData appends.
	 */
	public ArrayList<HashMap<String,String>> indexCustomersList_OnShow = null;
	/**
	 * Every row read from the table, system and customer alike, in the query's order.
	 */
	public ArrayList<HashMap<String,String>> indexSystemListAll = null;
	
	/**
	 * Enabled ("on") system rows in query order; initIndex splits these into pages of 8.
	 */
	public ArrayList<HashMap<String,String>> indexSystemListOn = null;
	
	
	
	/**
	 * Number of tiles on the first page, settings tile included, set near the end of initIndex.
	 */
	public int indexSystemFirstPageItemCount = 0;
	JSONArray jsonIndex = null;
	JSONArray jsonTips = null;
	    
    /**
     * Rows shown at first and added per load-more; with 40 customers the list shows 15, then 30,
     * then 40.
     */
    int pageSize = 15;
	
	/**
	 * Builds the screen and the shared state, then hands off to initIndex, which also starts the
	 * first server sync.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Registers this activity with the shared location helper; the second back press in
		// onKeyDown calls exit() on that same helper.
		BaiduLocation.getInstance().addActivity(this);
		
		inflater = LayoutInflater.from(this);
		
		mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
		lv_index_customers = mPullToRefreshListView.getRefreshableView();
		// Turns off row dividers on the customer list inside the pull-to-refresh view.
		lv_index_customers.setDivider(null);

		// The header layout is swapped into its container; removeAllViews leaves it as the only
		// child.
		head = inflater.inflate(R.layout.head,null);
		layoutHead = (LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		
		tv_name = (TextView)head.findViewById(R.id.tv_name);
      	tv_name.setText(R.string.app_name);
		
      	bt_left = (LinearLayout)head.findViewById(R.id.bt_left);
  		// The left header button opens the map screen.
  		bt_left.setOnClickListener(new View.OnClickListener() {
  			
  			@Override
  			public void onClick(View v) {
  				Intent intent =  new Intent();
			    intent.setClass(Main.this, MapLocation.class);
			    startActivity(intent);
  			}
  		});
  		bt_left_icon = (ImageView)head.findViewById(R.id.bt_left_icon);
  		bt_left_icon.setImageResource(R.drawable.icon_location);
      	
		bt_right = (LinearLayout)head.findViewById(R.id.bt_right);
		// The right header button opens the QR scanner; its result arrives in onActivityResult
		// under requestCode_qrcode.
		bt_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent(Main.this,CaptureActivity.class);
			    startActivityForResult(openCameraIntent, requestCode_qrcode);
			}
		});
		bt_right_icon = (ImageView)head.findViewById(R.id.bt_right_icon);
		bt_right_icon.setImageResource(R.drawable.icon_qrcode);
      	
		
		// The footer is swapped in the same way as the header; every footer button uses this
		// activity as its listener, and onClick dispatches on the view id.
		foot = inflater.inflate(R.layout.foot,null);
		layoutFoot = (LinearLayout)findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
      	bt_message = (LinearLayout)foot.findViewById(R.id.bt_message);
      	bt_message.setOnClickListener(this);
      	bt_message_icon = (ImageView)foot.findViewById(R.id.bt_message_icon);
      	bt_message_icon.setImageResource(R.drawable.icon_message);
      	bt_message_tips = (TextView)foot.findViewById(R.id.bt_message_tips);
	    
      	bt_personal = (LinearLayout)foot.findViewById(R.id.bt_personal);
      	bt_personal.setOnClickListener(this);
      	bt_personal_icon = (ImageView)foot.findViewById(R.id.bt_personal_icon);
      	bt_personal_icon.setImageResource(R.drawable.icon_personal);
      	bt_personal_tips = (TextView)foot.findViewById(R.id.bt_personal_tips);
		
      	
      	bt_atme = (LinearLayout)foot.findViewById(R.id.bt_atme);
      	bt_atme.setOnClickListener(this);
      	bt_atme_icon = (ImageView)foot.findViewById(R.id.bt_atme_icon);
      	bt_atme_icon.setImageResource(R.drawable.icon_at);
      	bt_atme_tips = (TextView)foot.findViewById(R.id.bt_atme_tips);
      	
      	bt_favorites = (LinearLayout)foot.findViewById(R.id.bt_favorites);
      	bt_favorites.setOnClickListener(this);
      	bt_favorites_icon = (ImageView)foot.findViewById(R.id.bt_favorites_icon);
      	bt_favorites_icon.setImageResource(R.drawable.icon_star);
      	bt_favorites_tips = (TextView)foot.findViewById(R.id.bt_favorites_tips);
		
		bt_setting = (LinearLayout)foot.findViewById(R.id.bt_setting);
		bt_setting.setOnClickListener(this);
		bt_setting_icon = (ImageView)foot.findViewById(R.id.bt_setting_icon);
		bt_setting_icon.setImageResource(R.drawable.icon_setting);
		bt_setting_tips = (TextView)foot.findViewById(R.id.bt_setting_tips);
		
		// This layout is added as the list's header in initIndex, so the tile pager and the
		// set-index box scroll with the customer rows.
		header_customers_listview = inflater.inflate(R.layout.header_customers_listview,null);
		ll_index_system_box = (LinearLayout)header_customers_listview.findViewById(R.id.ll_index_system_box);
  		bt_setindex = (TextView)header_customers_listview.findViewById(R.id.bt_setindex);
  		// Clears IsIndex for every table row of the current user and in every in-memory customer
  		// map, then shows the first page of rows again under a new adapter and hides the box; any
  		// rows added by load-more are dropped from view.
  		bt_setindex.setOnClickListener(new View.OnClickListener() {
  			
  			@Override
  			public void onClick(View v) {
  				db.execSQL("update user_index set IsIndex='false'  where UserId=?", new Object[]{String.valueOf(spUtil.getUserId())});
  				
  				for (int i=0;i<indexCustomersList.size();i++){
  					HashMap<String,String> tempMap = new HashMap<String,String>();
	    			tempMap = indexCustomersList.get(i);
	    			tempMap.put("isindex", "false");
	    			indexCustomersList.set(i,tempMap);
  				}
	    		
  				indexCustomersList_OnShow.clear();
	   			 // Rebuilds the shown window as the first min(size, pageSize) customers, as
	   			 // initIndex does.
	   			 if (indexCustomersList.size() <= pageSize){
		    			 for (int i=0;i<indexCustomersList.size();i++){
		    				 indexCustomersList_OnShow.add(indexCustomersList.get(i));
		    			 }
		    		 }
		    		 else{
		    			 for (int i=0;i<pageSize;i++){
		    				 indexCustomersList_OnShow.add(indexCustomersList.get(i));
		    			 }
		    		 }
	   			
	   			 // A new adapter is bound to the same OnShow list, so later notifyDataSetChanged
	   			 // calls from updateIndex and TimeCount still reach this adapter.
	   			 adapter_customers = new AdapterIndexCustomers(Main.this,indexCustomersList_OnShow);
	   			 lv_index_customers.setAdapter(adapter_customers);
	   			
	   			 ll_setindex_box.setVisibility(View.GONE);
	   			 
				 Common.createToastDialog(Main.this,"启用默认主页窗口",3000,false).show();
  			}
  		});
  		ll_setindex_box = (LinearLayout)header_customers_listview.findViewById(R.id.ll_setindex_box);
  		vp_index_system= (ViewPagerWrapContent)header_customers_listview.findViewById(R.id.vp_index_system);
  		group = (ViewGroup)header_customers_listview.findViewById(R.id.ll_index_system_selector);
  		
  		
  		// Preferences and the database are set up here, after the click listeners, which use them
  		// only when tapped, and before initIndex, which queries them at once.
  		spUtil = new SharedPreferenceUtil(Main.this,"loginState");
    	db=SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/judb", null);
		
		// Loading dialog shown by updateCategory while it runs and dismissed in that request's
		// onFinish.
		dialog_loading = Common.createLoadingDialog(Main.this,"");
  		
		
    	// initIndex needs ll_setindex_box, vp_index_system and group, all found above.
    	initIndex();
    	
    	mActivity = this;
		
		// The receiver listens for the app's own action, and only senders holding the named
		// permission can deliver to it; onDestroy unregisters it.
		msgReceiver = new MsgReceiver();
   		IntentFilter intentFilter = new IntentFilter();
   		intentFilter.addAction("com.eltera.weplay.RECEIVER");
   		registerReceiver(msgReceiver, intentFilter, "com.eltera.weplay.permission.RECEIVER", null);
	}
	
    /**
     * All five footer buttons require a network connection; without one, nothing opens and a short
     * toast appears.
     */
    public void onClick(View v) {
    	if (Common.isNetworkAvailable(Main.this)){
    		switch (v.getId()) {
	            case R.id.bt_message:
	            	// The message badge is hidden on tap; updateIndex shows it again when the
	            	// server reports a positive message count.
	            	bt_message_tips.setVisibility(View.GONE);
	            	
	            	Intent intent =  new Intent();
	        	    intent.setClass(Main.this, Message.class);
	        	    startActivity(intent);
	                break;
	            case R.id.bt_personal:
	            	Intent intent1 =  new Intent();
	            	intent1.setClass(Main.this, Personal.class);
	        	    startActivity(intent1);
                    break; 
	            case R.id.bt_atme:
	            	Intent intent2 =  new Intent();
	            	intent2.setClass(Main.this, Atme.class);
	        	    startActivity(intent2);
                    break;  
	            case R.id.bt_favorites:
	            	Intent intent4 =  new Intent();
	            	intent4.setClass(Main.this, Favorites.class);
	        	    startActivity(intent4);
                    break;
	            case R.id.bt_setting:
	            	Intent intent5 =  new Intent();
	            	intent5.setClass(Main.this, Setting.class);
	        	    startActivity(intent5);
                    break;
	            
			}
    	}
    	else{
			 Common.createToastDialog(Main.this,"无法访问网络或者网络异常",2000,false).show();
    	}
    }
    
	
	/**
	 * Rebuilds every list from the table, lays out the tile pages and indicator dots, binds both
	 * adapters, sets up pull-to-refresh, then calls updateIndex; it adds the list header and the
	 * refresh listener each time it runs.
	 */
	public void initIndex(){

        indexSystemList = new ArrayList<ArrayList<HashMap<String,String>>>();
		indexCustomersList = new ArrayList<HashMap<String,String>>();
		indexCustomersList_OnShow = new ArrayList<HashMap<String,String>>();
		indexSystemListAll = new ArrayList<HashMap<String,String>>();
		
		indexSystemListOn = new ArrayList<HashMap<String,String>>();
		
		
		// Rows come highest ItemIndex first, so tiles and customers keep that order until
		// updateIndex re-sorts the customers. Column 0 is the row key written as null on insert;
		// columns 1 to 13 follow the insert order in insertOrUpdateIndexSystemData: id, userid,
		// itemtitle, itemtype, itemindex, itemicon, itemid, type, state, color, fixed, indexable,
		// isindex.
		Cursor cursor=db.rawQuery("select * from user_index where UserId=? order by ItemIndex desc", new String[]{String.valueOf(spUtil.getUserId())}); 
      	if(cursor!=null&&cursor.getCount()>0){
            try{
    			while(cursor.moveToNext()){
    			    // If any row of the user is marked as index, the box for restoring the default
    			    // home is shown; it is never hidden here, only by its button.
    			    String isindex = cursor.getString(13).trim();
    			    
    			    if (isindex.equals("true")){
   			    	    ll_setindex_box.setVisibility(View.VISIBLE);
    			    }
    			    
    			    String type = cursor.getString(8).trim();
    			    // System rows that are "on" go to both indexSystemListOn and
    			    // indexSystemListAll; other states go to the full list only. The badge flag
    			    // "tips" always starts as "offshow".
    			    if (type.equals("system")){
    			    	
    			    	String state = cursor.getString(9).trim();
    			    	
		   				 if (state.equals("on")){
		    				 HashMap<String,String> map = new HashMap<String,String>();
		    				 map.put("id",cursor.getString(1).trim());
		    				 map.put("userid",cursor.getString(2).trim());
		    				 
		    				 map.put("itemtitle",cursor.getString(3).trim());
		    				 map.put("itemtype",cursor.getString(4).trim());
		    				 map.put("itemindex",cursor.getString(5).trim());
		    				 map.put("itemicon",cursor.getString(6).trim());
		    				 map.put("itemid",cursor.getString(7).trim());
		    				 map.put("type",cursor.getString(8).trim());
		    				 map.put("state",cursor.getString(9).trim());
		    				 map.put("tips","offshow");
		    				 map.put("color",cursor.getString(10).trim());
		    				 map.put("fixed",cursor.getString(11).trim());
		    				 map.put("indexable",cursor.getString(12).trim());
		    				 map.put("isindex",cursor.getString(13).trim());
		    				 
		    				 indexSystemListOn.add(map);
			   				 indexSystemListAll.add(map);
		   				 }
		   				 else{
		   					 HashMap<String,String> map = new HashMap<String,String>();
		    				 map.put("id",cursor.getString(1).trim());
		    				 map.put("userid",cursor.getString(2).trim());
		    				 
		    				 map.put("itemtitle",cursor.getString(3).trim());
		    				 map.put("itemtype",cursor.getString(4).trim());
		    				 map.put("itemindex",cursor.getString(5).trim());
		    				 map.put("itemicon",cursor.getString(6).trim());
		    				 map.put("itemid",cursor.getString(7).trim());
		    				 map.put("type",cursor.getString(8).trim());
		    				 map.put("state",cursor.getString(9).trim());
		    				 map.put("tips","offshow");
		    				 map.put("color",cursor.getString(10).trim());
		    				 map.put("fixed",cursor.getString(11).trim());
		    				 map.put("indexable",cursor.getString(12).trim());
		    				 map.put("isindex",cursor.getString(13).trim());
		    				 
		    				 indexSystemListAll.add(map);
		   				 }
	    			}
    			    else if (type.equals("customer")){
    			    	
    				    HashMap<String,String> map = new HashMap<String,String>();
	    				map.put("id",cursor.getString(1).trim());
	    				map.put("userid",cursor.getString(2).trim());
	    				map.put("itemtitle",cursor.getString(3).trim());
	    				map.put("itemtype",cursor.getString(4).trim());
	    				map.put("itemindex",cursor.getString(5).trim());
	    				map.put("itemicon",cursor.getString(6).trim());
	    				map.put("itemid",cursor.getString(7).trim());
	    				map.put("type",cursor.getString(8).trim());
	    				map.put("state",cursor.getString(9).trim());
	    				map.put("color",cursor.getString(10).trim());
	    				map.put("fixed",cursor.getString(11).trim());
	    				map.put("indexable",cursor.getString(12).trim());
	    				map.put("isindex",cursor.getString(13).trim());
	    				map.put("latlng","");
	    				map.put("msg","");
	    				
	    				indexCustomersList.add(map);
		   				indexSystemListAll.add(map);
    			    	
    			    }
    			}
        	}
            catch(Exception e){
    		    // A failure part way through leaves the rows already read in the lists; the steps
    		    // below still run on them.
    		    Log.d(TAG, "===="+"cursor error="+e.getMessage()+"===================="); 
    	    }
    	}
        
        cursor.close();
        
        
        // split the enabled system items into pages of 8
        if (indexSystemListOn.size() > 0){
            // Example with 19 enabled items: count hits 8 at i=8 and i=16, each time flushing a
            // full page and starting a new one with item i; at i=18 the last-item check flushes
            // the remainder, giving pages of 8, 8 and 3.
            if (indexSystemListOn.size() > 8){
            	
           	     int page = 1;
           	     int count = 0;
           	     int allcount = 0;
           	 
           	     ArrayList<HashMap<String,String>> mList = new ArrayList<HashMap<String,String>>();
	           	 for (int i=0;i<indexSystemListOn.size();i++){
	           	     
	               	 if (count == 8){
	               		 indexSystemList.add(mList);
	               		 
	               		 count = 0;
	               	     mList = new ArrayList<HashMap<String,String>>();
	               		 page = page + 1;
	               		 
	               		 mList.add(indexSystemListOn.get(i));
		           	     count = count + 1;
	               	 }
	               	 else{
	               	     mList.add(indexSystemListOn.get(i));
	               	     count = count + 1;
	               	 }
	           	 
	           	 
	           	     // The last-item check flushes the partly filled final page; with exactly 16
	           	     // items it flushes the second full page at i=15 and the loop ends, so no
	           	     // empty page is added.
	           	     if (allcount == indexSystemListOn.size() - 1){
	               		 indexSystemList.add(mList);
	               		 
	               		 count = 0;
	               	     mList = new ArrayList<HashMap<String,String>>();
	               		 page = page + 1;
	           	     }
	           	 
	           	     allcount = allcount + 1;
	    	 
	       	     }
            }
            else{
            	
           	    ArrayList<HashMap<String,String>> mList = new ArrayList<HashMap<String,String>>();
	       	    for (int i=0;i<indexSystemListOn.size();i++){
	       	        
	       	        mList.add(indexSystemListOn.get(i));
	       	   	 
	       	    }
	       	    
	       	   indexSystemList.add(mList);
            }
        }
        else{
       	     ArrayList<HashMap<String,String>> mList = new ArrayList<HashMap<String,String>>();
   				
   			 HashMap<String,String> map1 = new HashMap<String,String>();
   			 map1.put("id","0");
   			 map1.put("userid","0");
			 
			 map1.put("itemtitle","聚玩快购");
			 map1.put("itemtype","shopping");
			 map1.put("itemindex","10000");
			 map1.put("itemicon","icon_white_shopping");
			 map1.put("itemid","0");
			 map1.put("type","system");
			 map1.put("state","on");
			 map1.put("tips","onshow");
			 map1.put("color","green");
			 map1.put("fixed","true");
			 map1.put("indexable","true");
			 map1.put("isindex","false");
			 mList.add(map1);
   				
   			 HashMap<String,String> map2 = new HashMap<String,String>();
   			 map2.put("id","0");
   			 map2.put("userid","0");
			 
			 map2.put("itemtitle","聚玩广场");
			 map2.put("itemtype","forum");
			 map2.put("itemindex","9999");
			 map2.put("itemicon","icon_white_forum");
			 map2.put("itemid","0");
			 map2.put("type","system");
			 map2.put("state","on");
			 map2.put("tips","offshow");
			 map2.put("color","orange");
			 map2.put("fixed","true");
			 map2.put("indexable","true");
			 map2.put("isindex","false");
			 mList.add(map2);
			 
			 HashMap<String,String> map3 = new HashMap<String,String>();
   			 map3.put("id","0");
   			 map3.put("userid","0");
			 
			 map3.put("itemtitle","周边服务");
			 map3.put("itemtype","service");
			 map3.put("itemindex","9998");
			 map3.put("itemicon","icon_white_phone");
			 map3.put("itemid","0");
			 map3.put("type","system");
			 map3.put("state","on");
			 map3.put("tips","offshow");
			 map3.put("color","blue_bright");
			 map3.put("fixed","true");
			 map3.put("indexable","true");
			 map3.put("isindex","false");
			 mList.add(map3);
			 
			 indexSystemList.add(mList);
        }
        
        
        // The settings tile, fixed and not indexable, goes on the last page if that page has room;
        // a full last page of 8 gets a new page holding only this tile. With the three defaults,
        // one page of 4 results.
        if (indexSystemList.get(indexSystemList.size() - 1).size() < 8){

   			HashMap<String,String> map = new HashMap<String,String>();
   			map.put("id","0");
   			map.put("userid","0");
			 
			map.put("itemtitle","我的应用");
			map.put("itemtype","setting");
			map.put("itemindex","0");
			map.put("itemicon","icon_white_more");
			map.put("itemid","0");
			map.put("type","system");
			map.put("state","on");
			map.put("tips","offshow");
			map.put("color","blue_gray");
			map.put("fixed","true");
			map.put("indexable","false");
			map.put("isindex","false");
   			
   			indexSystemList.get(indexSystemList.size() - 1).add(map);
   		
        }
   		else{
   			ArrayList<HashMap<String,String>> mList = new ArrayList<HashMap<String,String>>();
   			
   			HashMap<String,String> map = new HashMap<String,String>();
   			map.put("id","0");
   			map.put("userid","0");
			 
			map.put("itemtitle","我的应用");
			map.put("itemtype","setting");
			map.put("itemindex","0");
			map.put("itemicon","icon_white_more");
			map.put("itemid","0");
			map.put("type","system");
			map.put("state","on");
			map.put("tips","offshow");
			map.put("color","blue_gray");
			map.put("fixed","true");
			map.put("indexable","false");
			map.put("isindex","false");
   			
   			mList.add(map);
   			indexSystemList.add(mList);
   		}
        
        // The pager's height is doubled when there are several pages or the single page holds more
        // than 4 tiles; with 4 or fewer on one page it is left unchanged.
        if (indexSystemList.size() > 1){
        	vp_index_system.setHeightMultiple(2);
        }
        else{
        	ArrayList<HashMap<String,String>> tempList = new ArrayList<HashMap<String,String>>();

        	tempList=indexSystemList.get(0);
       	    if (tempList.size() > 4){
            	vp_index_system.setHeightMultiple(2);
       	    }
        }
        
   		
   		indexSystemFirstPageItemCount = indexSystemList.get(0).size();
   		// One 15x15 px dot per page with 10 px side margins; page 0 starts focused, matching the
   		// pager's first page.
   		indexSystemSelectors = new TextView[indexSystemList.size()];
        for (int i = 0; i < indexSystemSelectors.length; i++) {
            TextView textView = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(15, 15);
            lp.setMargins(10, 0, 10, 0);
            textView.setLayoutParams(lp);
            indexSystemSelectors[i] = textView;
            if (i == 0) {
            	indexSystemSelectors[i].setBackgroundResource(R.drawable.corner_index_system_selector_focused);
            } else {
            	indexSystemSelectors[i].setBackgroundResource(R.drawable.corner_index_system_selector_unfocused);
            }
            group.addView(textView);
        }
 		// The adapter gets indexSystemList itself, so the shopcart badge change in updateIndex
 		// shows after notifyDataSetChanged.
 		adapter_index_system_page = new AdapterIndexSystemPage(this,indexSystemList);
 		vp_index_system.setAdapter(adapter_index_system_page);
 		vp_index_system.setOnPageChangeListener(this);
        
    	// The header goes in before setAdapter below; on older platform versions addHeaderView
    	// must come before setAdapter.
    	lv_index_customers.addHeaderView(header_customers_listview);
    	
        
 		// The first window shows min(size, pageSize) customers; later paging in loadMoreData
 		// starts from the adapter's count.
 		indexCustomersList_OnShow.clear();
 		 if (indexCustomersList.size() <= pageSize){
 			 for (int i=0;i<indexCustomersList.size();i++){
 				 indexCustomersList_OnShow.add(indexCustomersList.get(i));
 			 }
 		 }
 		 else{
 			 for (int i=0;i<pageSize;i++){
 				 indexCustomersList_OnShow.add(indexCustomersList.get(i));
 			 }
 		 }
 		
		 adapter_customers = new AdapterIndexCustomers(Main.this,indexCustomersList_OnShow);
		 lv_index_customers.setAdapter(adapter_customers);
		
	 
	    // Pulls are enabled at both ends. A top pull re-runs updateIndex, whose onFinish ends the
	    // spinner. A bottom pull starts a one-second "refreshfooter" timer, which loads the next
	    // page and ends the spinner. While the activity is finishing, the pull just completes.
	    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				mRefreshView = refreshView;
				
				
		        if (!isFinishing()) {
		            if (refreshView.isHeaderShown()) {
		                updateIndex();
		            } else if (refreshView.isFooterShown()) {
		            	time = new TimeCount(1000, 1000,"refreshfooter");
		      		    time.start();
		            }
		        } else {
		        	refreshView.onRefreshComplete();
		        }
			}
        	
        });
        
        // First server sync; its reply merges customers into the lists and refreshes the adapters.
        updateIndex();
        
    }
	
	
	// higher score first: nearer entries and higher item index score higher
	private void descSortIndexCustomers() {
        // Score is 50 - 50/itemindex + 50/(100*distance), with itemindex raised to at least 1 and
        // distance 10000 when latlng is empty. Itemindex 10 with no location gives 45 + 0.00005;
        // itemindex 0 at distance 0.5 gives 0 + 1. Rank dominates unless distance is very small.
        // Both positions are "lat,lng" strings split on the comma, the user's own coming from
        // preferences.
        Collections.sort(indexCustomersList, new Comparator<HashMap<String, String>>() {
			@Override
            public int compare(HashMap<String, String> h1, HashMap<String, String> h2) {
				
				double distance1 = 0;
				
				double itemindex1 = 0;
				
				String latlng1 = (String)h1.get("latlng").trim();
				if (latlng1.equals("")){
					distance1 = 10000;
				}
				else{
					distance1 = Common.getDistance(
							Double.valueOf(spUtil.getLatlng().split(",")[0]), 
							Double.valueOf(spUtil.getLatlng().split(",")[1]), 
							Double.valueOf(h1.get("latlng").split(",")[0]), 
							Double.valueOf(h1.get("latlng").split(",")[1]));
				}
				itemindex1 =  Double.valueOf((String)h1.get("itemindex"));
				if (itemindex1 < 1){
					itemindex1 = 1;
				}
				double indexview1 = 50 - (50/itemindex1) + (50 / (100*distance1));
				
				double distance2 = 0;
				
				double itemindex2 = 0;
				
				String latlng2 = (String)h2.get("latlng").trim();
				if (latlng2.equals("")){
					distance2 = 10000;
				}
				else{
					distance2 = Common.getDistance(
							Double.valueOf(spUtil.getLatlng().split(",")[0]), 
							Double.valueOf(spUtil.getLatlng().split(",")[1]), 
							Double.valueOf(h2.get("latlng").split(",")[0]), 
							Double.valueOf(h2.get("latlng").split(",")[1]));
				}
				itemindex2 =  Double.valueOf((String)h2.get("itemindex"));
				if (itemindex2 < 1){
					itemindex2 = 1;
				}
				
				double indexview2 = 50 - (50/itemindex2) + (50 / (100*distance2));
				
				// Returning 1 puts h1 after h2, so higher scores come first.
				if (indexview1 <= indexview2){
					return 1;
				}
				else{
					return -1;
				}
            }
        });
    }
	
	
	/**
	 * Sends the user id and password encrypted with a time string as the key, with that key and
	 * the location in plain fields. The reply's first object sets badges, may log out, start the
	 * category refresh or open settings, and merges the "customers" array into the local list and
	 * table.
	 */
	public void updateIndex(){
		
    	// Snapshot of the list size taken before the request; the callback walks only these
    	// original entries, not the ones it appends.
    	int indexCustomersListCount = indexCustomersList.size();
		
		String keycode = Common.getDateTime();
    	RequestParams params = new RequestParams();
    	params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
    	params.put("latlng", spUtil.getLatlng());
    	params.put("password", EncryptDecrypt.EncryptDES(spUtil.getPassword(),keycode));
    	params.put("keycode", keycode);
    	
    	AsyncHttpUtil.post(indexUrl, params, new JsonHttpResponseHandler(){
    		 
    		@Override
    		public void onSuccess(JSONArray jsonObjects) {
    			try {
    				if (jsonObjects.length() > 0){
    				
    				    String message = jsonObjects.getJSONObject(0).getString("message");
    				    String state = jsonObjects.getJSONObject(0).getString("state");
    				    String category = jsonObjects.getJSONObject(0).getString("category");
    				    String update = jsonObjects.getJSONObject(0).getString("update");
    				    
    				    // A "password" or "lock" state clears the stored login fields, opens the
    				    // login screen and finishes this activity; the lock case leaves the saved
    				    // sort value alone.
    				    if (state.equals("password")){
    				    	Common.createToastDialog(Main.this,"密码已修改，请重新登录",0,false).show();
							
				            spUtil.setEmail("");
				            spUtil.setLastShowUpdateTime("");
				            spUtil.setPassword("");
				            spUtil.setPhotoUrl("");
				            spUtil.setRemember("");
				            
				            spUtil.setLatestSort("");
				            spUtil.setUserId("");
				            spUtil.setUserName("");
				            spUtil.setShopId("");
				            spUtil.setLastShowUpdateTime("2014-01-01 00:00:00");
				            
    		    	   		Intent i =  new Intent();
    		    	   		i.setClass(Main.this, Login.class);
    		    		    startActivity(i);
    		    		    Main.this.finish();
    				    }
    				    else if (state.equals("lock")){
    				    	
    				    	Common.createToastDialog(Main.this,"账户已经被锁定，请先解锁",0,false).show();
							
				            spUtil.setEmail("");
				            spUtil.setLastShowUpdateTime("");
				            spUtil.setPassword("");
				            spUtil.setPhotoUrl("");
				            spUtil.setRemember("");
				            
				            spUtil.setUserId("");
				            spUtil.setUserName("");
				            spUtil.setShopId("");
				            spUtil.setLastShowUpdateTime("2014-01-01 00:00:00");
				            
    		    	   		Intent i =  new Intent();
    		    	   		i.setClass(Main.this, Login.class);
    		    		    startActivity(i);
    		    		    Main.this.finish();
    				    }
    				    
    				    // A server category level above the stored one triggers updateCategory,
    				    // which stores the new level only after its own download succeeds.
    				    if (Integer.valueOf(category) > spUtil.getCategoryLevel()){
    				    	updateCategory();
    				    }
    				    
    				    // A server version code above the installed one opens the settings screen
    				    // with from=notification.
    				    if (Integer.valueOf(update) > Common.getVersionCode(Main.this)){
    				    	Intent intent =  new Intent();
    			    	    intent.setClass(Main.this, Setting.class);
    			    	    intent.putExtra("from", "notification");
    			    	    startActivity(intent);
    				    }
    				    
    				    // Each count greater than 0 shows the badge on its footer button, and 0
    				    // hides it; the favorites badge is not touched here.
    				    if (Integer.valueOf(message) > 0){
    				        bt_message_tips.setVisibility(View.VISIBLE);
    				    }
    				    else{
    				    	bt_message_tips.setVisibility(View.GONE);
    				    }
    				    
    				    if (Integer.valueOf(jsonObjects.getJSONObject(0).getString("personal")) > 0){
    				    	bt_personal_tips.setVisibility(View.VISIBLE);
    				    }
    				    else{
    				    	bt_personal_tips.setVisibility(View.GONE);
    				    }
    				    
    				    if (Integer.valueOf(jsonObjects.getJSONObject(0).getString("atme")) > 0){
    				    	bt_atme_tips.setVisibility(View.VISIBLE);
    				    }
    				    else{
    				    	bt_atme_tips.setVisibility(View.GONE);
    				    }
    				    
    				    if (Integer.valueOf(jsonObjects.getJSONObject(0).getString("setting")) > 0){
    				    	bt_setting_tips.setVisibility(View.VISIBLE);
    				    }
    				    else{
    				    	bt_setting_tips.setVisibility(View.GONE);
    				    }
    				    
    				    
    				    // A positive shopcart count turns on the badge of every tile whose
    				    // itemtype is "shopcart"; a count of 0 leaves those badges as they are.
    				    if (Integer.valueOf(jsonObjects.getJSONObject(0).getString("shopcart")) > 0){
    				    	for (int i=0;i<indexSystemList.size();i++){
    				    		ArrayList<HashMap<String,String>> alMap = new ArrayList<HashMap<String,String>>();
    				    		alMap = indexSystemList.get(i);
    				    		for (int j=0;j<alMap.size();j++){
    				    			HashMap<String,String> map = new HashMap<String,String>();
    				    			map = alMap.get(j);
    				    			if (map.get("itemtype").equals("shopcart")){
    				    				map.put("tips", "onshow");
    				    				alMap.set(j, map);
    				    				indexSystemList.set(i, alMap);
    				    				adapter_index_system_page.notifyDataSetChanged();
    				    			}
    				    		}
    				    	}
    				    }
    				    
    				    // The value is discarded, but getString still needs the key: a reply
    				    // without "shop" throws and ends in the error toast.
    				    jsonObjects.getJSONObject(0).getString("shop"); 
    				    // the server encodes double quotes as "#1"
    				    JSONArray jsonCustomers = new JSONArray(jsonObjects.getJSONObject(0).getString("customers").replace("#1", "\""));
    				    
    				    if (indexCustomersListCount != 0){
    				    	
    					    // Walking down from the last original index means remove(i) below
    					    // never shifts an entry not yet visited, and entries appended during
    					    // the walk sit past the start index.
    					    for(int i=indexCustomersListCount-1;i>=0;i--){
    					    	
    					    	HashMap<String,String> map = new HashMap<String,String>();
    					        map = indexCustomersList.get(i);
    					        String itemtype = map.get("itemtype");
    	    				    String itemid = map.get("itemid");
    					    	
    					    	boolean isExist = false;
    	    					// Each server entry is compared with the current local item: a
    	    					// match on itemtype and itemid copies latlng and msg into it, and
    	    					// a non-match appends a new customer map and upserts its row. A
    	    					// server entry is therefore appended once for every local item it
    	    					// does not match; the de-duplication below collapses those copies.
    	    					for (int j=0;j<jsonCustomers.length();j++){
    	    					    
    	    						String j_itemtitle = jsonCustomers.getJSONObject(j).getString("itemtitle");
    	    					    String j_itemtype = jsonCustomers.getJSONObject(j).getString("itemtype");
    	    					    String j_itemid = jsonCustomers.getJSONObject(j).getString("itemid");
    	    					    String j_latlng = jsonCustomers.getJSONObject(j).getString("latlng");
    	    					    String j_itemicon = jsonCustomers.getJSONObject(j).getString("itemicon");
    	    					    String j_msg = jsonCustomers.getJSONObject(j).getString("msg");
    	    					    
    	    					    String isindexable = "false";
    	    					    // Only "shop" and "group" entries are marked indexable.
    	    					    if (j_itemtype.equals("shop")||j_itemtype.equals("group")){
    	    					    	isindexable = "true";
    	    					    }
    	    					    
    	     		    	    	if(itemtype.equals(j_itemtype) && itemid.equals(j_itemid)){
    	     		    	    		isExist = true;
    	     		    	    		
    	    	                    	map.put("latlng",j_latlng);
    	    	                    	map.put("msg",j_msg);
    	    	                    	indexCustomersList.set(i, map);
    	    	                    	
    	    	                        continue;
    	    					    }
    	     		    	    	else{
    	     		    	    		HashMap<String,String> hMap=new HashMap<String,String>();
    	     		    	    		hMap.put("id", j_itemid);
    	     		    	    		hMap.put("userid", spUtil.getUserId());
    	     		    	    		hMap.put("itemtitle", j_itemtitle);
    	     		    	    		hMap.put("itemtype", j_itemtype);
    	     		    	    		hMap.put("itemindex", "0");
    	     		    	    		hMap.put("itemicon", j_itemicon);
    	     		    	    		hMap.put("itemid", j_itemid);
    	     		    	    		hMap.put("type", "customer");
    	     		    	    		hMap.put("state", "on");
    	     		    	    		hMap.put("color", "green");
    	     		    	    		hMap.put("fixed", "false");
    	     		    	    		hMap.put("indexable", isindexable);
    	     		    	    		hMap.put("isindex", "false");
    	     		    	    		hMap.put("latlng", j_latlng);
    	     		    	    		hMap.put("msg", j_msg);
    	     		    	    		
    	     		    	    		indexCustomersList.add(hMap);
    	     		    	    		insertOrUpdateIndexSystemData(db,"0",spUtil.getUserId(),j_itemtitle,j_itemtype,"0",j_itemicon,j_itemid,"customer","on","offshow","green","true",isindexable,"false");
    	     		    	    	}
    	     		    	    	
    	    					}
    	    					
    	    					// A local customer that the server no longer lists loses its table
    	    					// row, with errors ignored, and is removed from the list.
    	    					if (!isExist){
    	    						try{
    	    							db.execSQL("delete from user_index  where Type='customer' and UserId=? and ItemType=? and ItemId=?", new Object[]{String.valueOf(spUtil.getUserId()), itemtype, itemid});
    	    						}
    	    						catch(Exception e){
    	    			 	    	}
    	    						
    	    						indexCustomersList.remove(i);
    	    							
    	    					}
    					    	
    					    }
			    			
    				    }
        				else{
                			// With no local customers, every server entry is appended and upserted
                			// once.
                			for (int j=0;j<jsonCustomers.length();j++){
        					    
        						String j_itemtitle = jsonCustomers.getJSONObject(j).getString("itemtitle");
        					    String j_itemtype = jsonCustomers.getJSONObject(j).getString("itemtype");
        					    String j_itemid = jsonCustomers.getJSONObject(j).getString("itemid");
        					    String j_latlng = jsonCustomers.getJSONObject(j).getString("latlng");
        					    String j_itemicon = jsonCustomers.getJSONObject(j).getString("itemicon");
        					    String j_msg = jsonCustomers.getJSONObject(j).getString("msg");
        					    
        					    String isindexable = "false";
        					    if (j_itemtype.equals("shop")||j_itemtype.equals("group")){
        					    	isindexable = "true";
        					    }
        					    
        						HashMap<String,String> hMap=new HashMap<String,String>();
        						hMap.put("id", j_itemid);
        						hMap.put("userid", spUtil.getUserId());
        						hMap.put("itemtitle", j_itemtitle);
        						hMap.put("itemtype", j_itemtype);
        						hMap.put("itemindex", "0");
        						hMap.put("itemicon", j_itemicon);
        						hMap.put("itemid", j_itemid);
        						hMap.put("type", "customer");
        						hMap.put("state", "on");
        						hMap.put("color", "green");
        						hMap.put("fixed", "false");
        						hMap.put("indexable", isindexable);
        						hMap.put("isindex", "false");
        						hMap.put("latlng", j_latlng);
        						hMap.put("msg", j_msg);
        						
        					
        					    indexCustomersList.add(hMap);
        					    insertOrUpdateIndexSystemData(db,"0",spUtil.getUserId(),j_itemtitle,j_itemtype,"0",j_itemicon,j_itemid,"customer","on","offshow","green","true",isindexable,"false");
    				        }
        				}
        			    
        				
        				// remove duplicates; the first entry for each key wins, first-seen order is kept
        				HashMap<String, HashMap<String,String>> map = new HashMap<String, HashMap<String,String>>();
        				ArrayList<String> keyList = new ArrayList<String>();

						for (int i=0;i<indexCustomersList.size();i++){
        					
        					HashMap<String,String> temp_map = new HashMap<String,String>();
        					temp_map = indexCustomersList.get(i);
        					// The key joins itemtype, itemid and type, for example
        					// "shop|12|customer"; the first map seen for a key is kept, so an
        					// updated local entry wins over copies appended after it.
        					String key = (String) temp_map.get("itemtype") +"|"+ (String) temp_map.get("itemid") +"|"+ (String) temp_map.get("type");
        					if (!keyList.contains(key)){
        						map.put(key, temp_map);
        						keyList.add(key);
        					}
        				}
    				
    				    indexCustomersList = new ArrayList<HashMap<String,String>>();
    				    
    				    // map.size() equals keyList.size(), since each key goes into both exactly
    				    // once, so this rebuilds the list in first-seen order.
    				    for (int i=0;i<map.size();i++){
    				    	indexCustomersList.add(map.get(keyList.get(i)));
    				    }
        				
        				descSortIndexCustomers();
        			    
        			    
        			    // The shown window resets to the first page of the sorted list; the
        			    // adapter still holds this same list object, so notifyDataSetChanged is
        			    // enough.
        			    indexCustomersList_OnShow.clear();
        			    
        			    if (indexCustomersList.size() <= pageSize){
        			    	for (int i=0;i<indexCustomersList.size();i++){
        			    	 
        			    		indexCustomersList_OnShow.add(indexCustomersList.get(i));
        			    	}
        			    }
        			    else{
        			    	for (int i=0;i<pageSize;i++){
        			    		indexCustomersList_OnShow.add(indexCustomersList.get(i));
				    		}
        			    }
        			    
   			    	    adapter_customers.notifyDataSetChanged();
    				    
        			}
        			else{
        				// An empty reply array gets an error toast and changes nothing.
        				Common.createToastDialog(Main.this,"数据错误，请稍后再试",0,false).show();
        			}

    			} catch (Exception e) {
    				// Any JSON or number parse error lands here; changes made before the failure
    				// stay in the lists and the table.
    				Common.createToastDialog(Main.this,"数据错误，请稍后再试",0,false).show();
    			}
    		}
    		@Override
    		public void onFailure(Throwable e) {
    			Common.createToastDialog(Main.this,"网络异常，请稍后再试",0,false).show();
    		}
    		@Override
    		public void onFinish() {
    			// Runs after success or failure; it ends the spinner only when a top pull started
    			// this call, so the first call from initIndex skips it.
    			if(mPullToRefreshListView.isRefreshing()){
    				mPullToRefreshListView.onRefreshComplete();
    			}
    		}
    	});
		
	}
	
	/**
	 * Looks up the row by user, item type, item id and type. An existing row gets only its title
	 * and icon updated, so its index, state and IsIndex flags stay; otherwise a new row is
	 * inserted with a null key and the 13 values in column order. Errors are swallowed, and the
	 * cursor is closed in both cases.
	 */
	private void insertOrUpdateIndexSystemData(SQLiteDatabase db,String id,String userid,String itemtitle,String itemtype
            ,String itemindex,String itemicon,String itemid,String type,String state,String tips,String color,String fixed,String indexable,String isindex) 
	    {
	       
	        Cursor cursor = db.rawQuery("select * from user_index where UserId=? and ItemType=? and ItemId=? and Type=?", new String[]{String.valueOf(userid),String.valueOf(itemtype),String.valueOf(itemid),String.valueOf(type)});
	        try {
        		if(cursor != null && cursor.getCount() > 0)
                {
        			db.execSQL("update user_index set ItemTitle=?,ItemIcon=?  where UserId=? and  ItemType=? and ItemId=? and Type=? ",
        					new Object[]{itemtitle,itemicon,spUtil.getUserId().trim(),itemtype,itemid,type});
                }
        		else{
        			db.execSQL("insert into user_index values(null , ? , ? , ? , ? , ?, ?, ?, ?, ?, ?,?,?,?)",  
				    	           new String[]{id,userid,itemtitle,itemtype,itemindex,itemicon,itemid,type,state,color,fixed,indexable,isindex});
        		}        		
	        }
	        catch (Exception e) {
				return ;
			}
	        finally
	        {
	            cursor.close();
	        }
	        
	    }
	
	/**
	 * Appends the next pageSize customers, or the rest, from the full list to the shown list,
	 * starting at the adapter's current count. With 40 entries and count 30 it adds 30 to 39 and
	 * returns true; at count 40 it returns false. The caller must call notifyDataSetChanged.
	 */
	private  boolean loadMoreData() {
		try {
			int count = adapter_customers.getCount();
			
			if (count < indexCustomersList.size()){
				if (count + pageSize <= indexCustomersList.size()){
					for (int i=count;i<count + pageSize;i++){
						HashMap<String,String> map = indexCustomersList.get(i);
					    indexCustomersList_OnShow.add(map);
					}
				}
				else{
					for (int i=count;i<indexCustomersList.size();i++){
						HashMap<String,String> map = indexCustomersList.get(i);
					    indexCustomersList_OnShow.add(map);
					}
				}
				return true;
			}
			else{
				return false;
			}
			
		} catch (Exception e) {
			return false;
		}
		
	}
	
	/**
	 * Downloads the category tree and replaces the local channel and category tables with it in
	 * one transaction, showing the loading dialog until the request finishes.
	 */
	public void updateCategory(){
		
		dialog_loading.show();
		
        String keycode = Common.getDateTime();
	    RequestParams params = new RequestParams();
	    params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
	    params.put("keycode", keycode);
	    
	    AsyncHttpUtil.post(getCategoryUrl, params, new JsonHttpResponseHandler(){
	    	
			@Override
			public void onSuccess(JSONArray jsonObjects) {
				try {
					if (jsonObjects.length() > 0){
					
					    String level = jsonObjects.getJSONObject(0).getString("level");
					    // The category list arrives as a string with the same "#1" quote encoding
					    // as the customer list.
					    String category = jsonObjects.getJSONObject(0).getString("category").replace("#1", "\"");
					    
					    JSONArray jsonCategory = new JSONArray(category);
					    
					    db.beginTransaction();
					    try {
					    // Both tables are emptied and their sqlite_sequence counters reset, so the
					    // new rows get ids from 1 again.
					    db.execSQL("delete from channel");
						db.execSQL("update sqlite_sequence SET seq = 0 where name ='channel'");
						
						db.execSQL("delete from category");
						db.execSQL("update sqlite_sequence SET seq = 0 where name ='category'");
						
						// Statements are compiled once and re-bound for each entry; entries whose
						// type is neither "channel" nor "category" are skipped.
						SQLiteStatement statement_channel = db.compileStatement("insert into channel values(null , ? , ? , ? , ? , ?)"); 
						SQLiteStatement statement_category = db.compileStatement("insert into category values(null , ? , ? , ? , ? , ? , ? , ?)"); 
					    
					    int initCategory = 0;
					    
					    int totalPage=jsonCategory.length()/20;
					    for(int i=0;i<jsonCategory.length();i++){
					    	
					    	// After the loop this holds the number of entries processed, i.e. the
					    	// array length, and is stored with the data before the transaction
					    	// ends.
					    	initCategory = i + 1;
					    	
					    	String id = jsonCategory.getJSONObject(i).getString("id");
						    String name = jsonCategory.getJSONObject(i).getString("name");
						    String ico = jsonCategory.getJSONObject(i).getString("ico");
						    String strname = jsonCategory.getJSONObject(i).getString("strname");
						    String viewindex = jsonCategory.getJSONObject(i).getString("viewindex");
						    String fatherid = jsonCategory.getJSONObject(i).getString("fatherid");
						    String channelid = jsonCategory.getJSONObject(i).getString("channelid");
						    String type = jsonCategory.getJSONObject(i).getString("type");
						    
						    if (type.equals("channel")){
						        statement_channel.bindString(1, id);
						        statement_channel.bindString(2, name);
						        statement_channel.bindString(3, ico);
						        statement_channel.bindString(4, strname);
						        statement_channel.bindString(5, viewindex);
						        statement_channel.executeInsert();
						    }
						    else if (type.equals("category")){
						        statement_category.bindString(1, id);
						        statement_category.bindString(2, name);
						        statement_category.bindString(3, ico);
						        statement_category.bindString(4, strname);
						        statement_category.bindString(5, viewindex);
						        statement_category.bindString(6, fatherid);
						        statement_category.bindString(7, channelid);
						        statement_category.executeInsert();
						    }
					    }
					    
				        // If anything above throws, endTransaction rolls back, the old tables
				        // remain, and the level is not saved, so the next updateIndex asks again.
				        db.setTransactionSuccessful();
					    
					    spUtil.setInitCategoryJsonId(initCategory);
					    } finally {
				        db.endTransaction();
					    }
					            
					    // The level is stored only after the commit; an empty reply array stores
					    // nothing and leaves the tables untouched.
					    spUtil.setCategoryLevel(Integer.valueOf(level));
					}
				} catch (Exception e) {
					Common.createToastDialog(Main.this,"分类错误，请稍后再试",0,false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Main.this,"分类错误，请稍后再试",0,false).show();
			}
			@Override
			public void onFinish() {
				dialog_loading.dismiss();
			}
		});
		
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// The modulo keeps the dot index inside the array for any position.
		int picSelect_3 = position % indexSystemList.size();
        setImageBackground(picSelect_3);
	}
	
    /**
     * Gives the focused drawable to the dot at selectItems and the unfocused one to every other
     * dot.
     */
    private void setImageBackground(int selectItems) {
        for (int i = 0; i < indexSystemSelectors.length; i++) {
            if (i == selectItems) {
            	indexSystemSelectors[i].setBackgroundResource(R.drawable.corner_index_system_selector_focused);
            } else {
            	indexSystemSelectors[i].setBackgroundResource(R.drawable.corner_index_system_selector_unfocused);
            }
        }
    }
	
	/**
	 * Consumes back presses. A press more than two seconds after the last one shows a hint and
	 * records its time; a press within two seconds exits through the location helper. Presses at
	 * 10000 and 11500 ms: the first shows the hint, and the second, 1500 ms later, exits.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
            long currentTime = new Date().getTime();
            if (currentTime - preTime > TWO_SECOND) {

            	Common.createToastDialog(Main.this,"再按一次后退键退出应用程序",0,false).show();
            	
                preTime = currentTime;
            }
            else{
            	BaiduLocation.getInstance().exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	
	/**
	 * A successful scan returns its text in the "result" extra, which is passed to the search
	 * screen under "key".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestCode_qrcode && resultCode == 
		             RESULT_OK) {  
	             String scanResult = data.getExtras().getString("result");
	             
	             Bundle b = new Bundle();
	    	     b.putString("key", scanResult);
	     	    Intent intent =  new Intent();
	     	    
	     	    intent.setClass(Main.this, Search.class);
	     	    intent.putExtras(b);
		     	startActivity(intent);
	     	    
		}
		
	}
	
	/**
	 * A one-shot timer; built with 1000 ms total and a 1000 ms interval, it calls onFinish about a
	 * second after start. itemFrom picks the action: "refreshfooter" loads the next page,
	 * "refreshheader" only checks the network, and "scroll" moves the list.
	 */
	class TimeCount extends CountDownTimer {
		String itemFrom = null;
		public TimeCount(long millisInFuture, long countDownInterval,String from) {
			super(millisInFuture, countDownInterval);
			itemFrom = from;
		}
		
 
        @Override
        public void onFinish() {
        	if (itemFrom.equals("refreshfooter")){
        		
        		if (Common.isNetworkAvailable(Main.this)){
        			
        			// After new rows are added the list is nudged up by 3 px, and a second
        			// one-second timer then scrolls it down by 50 px.
        			if (loadMoreData()){
                		adapter_customers.notifyDataSetChanged();
                		lv_index_customers.smoothScrollBy(-3, 0);
                		time = new TimeCount(1000, 1000,"scroll");
            		    time.start();
    				}
        			else{
  					     // When no rows are left, a toast says the end of the list has been
  					     // reached.
  					     Common.createToastDialog(Main.this,"已经到底了",3000,false).show();
        			}
        		}
            	else{
    			    Common.createToastDialog(Main.this,"无法访问网络或者网络异常",2000,false).show();
            	}
            	
            	// The bottom pull is completed whatever the outcome; mRefreshView was stored by
            	// onRefresh before this timer started.
            	mRefreshView.onRefreshComplete();
        		
        	}
    		else if (itemFrom.equals("refreshheader")){
    			
    			if (!Common.isNetworkAvailable(Main.this)){
    			    Common.createToastDialog(Main.this,"无法访问网络或者网络异常",2000,false).show();
    			}
    			
    			mRefreshView.onRefreshComplete();
    			
    		}
    		else if (itemFrom.equals("scroll")){
    			time.cancel();
    			lv_index_customers.smoothScrollBy(50, 0);
    		}
        }
 
        @Override
        public void onTick(long millisUntilFinished) {
        	
        }
    }
	
	
	/**
	 * Registered in onCreate for the app's broadcast action; it does nothing with received
	 * intents.
	 */
	public class MsgReceiver extends BroadcastReceiver{
    	@Override  
    	public void onReceive(Context context, Intent intent) {  
    	    	
    	} 
    } 
	
	
	/**
	 * Unregisters the receiver registered in onCreate.
	 */
	@Override  
    public void onDestroy() {  
      unregisterReceiver(msgReceiver);  
      super.onDestroy();  
    }  


}
