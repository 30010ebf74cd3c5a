/*
 * Shows a two-column grid of goods loaded from a remote list endpoint, with four sort buttons in
 * the header, a category popup, and a footer of navigation buttons. onCreate wires the views and
 * listeners, then initView finds the user id and a latitude/longitude string and calls
 * initBindData for the first page, or closes the activity when the network or the location is
 * unavailable. initBindData creates the adapter and the pull-to-refresh listener. After that,
 * refreshData reloads the first page into the same list and loadMoreData appends the rows after
 * topRow. The fields index, sort, sortname, latlng and topRow make up every request, so handlers
 * change them before calling refreshData. One GestureDetector turns swipes into page flips between
 * the popup's channel list and category list.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterCategoryChannel;
import com.eltera.weplay.util.AdapterCategoryFather;
import com.eltera.weplay.util.AdapterGoods;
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
 * Implements its own click, touch and gesture listeners so the header, footer and popup views can
 * all pass this, and onFling can drive the category ViewFlipper.
 */
public class Shopping extends Activity implements OnClickListener,OnTouchListener,OnGestureListener {
	
	String TAG = "==Shopping==";
	
	ImageView bt_right_icon,bt_left_icon;
	LinearLayout bt_right,bt_left;
	LinearLayout bt_favorites,bt_index,bt_shopcart,bt_orders,bt_shop,bt_popup_goback,popup_bt_right;
	public TextView tv_title;
	/**
	 * The four sort buttons; at most one at a time has a hover background and white text, matching
	 * the current value of index.
	 */
	public TextView bt_index_distance,bt_index_popular,bt_index_price,bt_index_sales; //筛选按钮
	
	LayoutInflater inflater;
	View head,foot,v_popup;
	/**
	 * Pull-to-refresh wrapper; mListView is its inner GridView, which receives the goods adapter.
	 */
	public PullToRefreshGridView mPullToRefreshListView;
	/**
	 * Set to the view passed to the latest onRefresh callback.
	 */
	PullToRefreshBase<GridView> mRefreshView;
	GridView mListView;
	Dialog dialog_loading;
	TextView tv_msgshow;
	RelativeLayout rl_body;

	/**
	 * Local SQLite database opened in onCreate; read for the stored location and for the channel
	 * and category rows of the popup.
	 */
	SQLiteDatabase db;
	
	/**
	 * All three loaders post to this address with the same parameter names; only the toprow value
	 * differs between a first page and a further page.
	 */
	String getGoodsUrl = "http://api.shop.example/android/2014-10-10/getGoodsList.aspx";
	
	/**
	 * Rows for the grid, one map per goods item with id, title, distance, price, sales, shopname
	 * and cover. initBindData creates it, refreshData clears and refills it, loadMoreData appends
	 * to it, and the last two then call notifyDataSetChanged on adapter_goods.
	 */
	ArrayList<HashMap<String,String>> goodsList;
	
	/**
	 * Created only in initBindData's success callback; refreshData and loadMoreData use it
	 * directly, so they depend on that first load having succeeded.
	 */
	AdapterGoods adapter_goods;
	
	public String userid;
	
	/**
	 * Preferences named loginState; source of the user id and of a saved latlng.
	 */
	SharedPreferenceUtil spUtil;
	/**
	 * Built on the first ShowPopup call and reused afterwards; it is null until then, which is why
	 * the popup button handlers check it.
	 */
	public PopupWindow popupWindow;
	LinearLayout layoutHead,layoutFoot;
	/**
	 * "0.0,0.0" is treated as an unknown location: initView closes the activity if the value is
	 * still this after both lookups.
	 */
	public String latlng = "0.0,0.0";  //该参数是经纬度
	
	/**
	 * Set by the sort buttons to "popular", "location", "price" or "sales"; pressing the selected
	 * button again sets "latest", and the popup reset button sets it to an empty string. Sent as
	 * the index parameter.
	 */
	public String index = ""; //该参数是排列方式：综合排序\销量\距离
	/**
	 * sort and sortname are sent with every request; in this class only the popup reset button
	 * changes them, clearing both.
	 */
	public String sort = ""; //该参数点选的分类项目的ID
	public String sortname = ""; //该参数点选的分类项目的名称
	
	
	/**
	 * Filled from the channel table on the first ShowPopup call and handed to
	 * AdapterCategoryChannel; the channel item click looks up the id by the clicked position in
	 * this list.
	 */
	private ArrayList<HashMap<String,String>> channelList = new ArrayList<HashMap<String,String>>();  //频道
	
	/**
	 * Highest "row" value seen in the responses; loadMoreData sends it as toprow. For example, if
	 * the first page has rows 1 to 10, topRow becomes 10 and the next page is requested with
	 * toprow=10. refreshData resets it to 0 before refilling.
	 */
	int topRow = 0; //分页使用的参数
	
	
	private GestureDetector gestureDetector = null;
	private ViewFlipper viewFlipper = null;
	
	JSONArray jsonGoodsList = new JSONArray();
	
	/**
	 * True when the starting intent carries a "from" extra; the home footer button then only
	 * finishes instead of starting Main.
	 */
	boolean fromIndex = false;

	/**
	 * Assigned at the end of onCreate and returned by getInstance.
	 */
	private static Shopping mActivity = null;
	
	/**
	 * Builds the header, footer and popup views and their listeners, creates the loading dialog,
	 * and then calls initView, which starts the first request or closes the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping);

		BaiduLocation.getInstance().addActivity(this);
		
		inflater = LayoutInflater.from(this);
		
		rl_body = (RelativeLayout)findViewById(R.id.rl_body);
		tv_msgshow = (TextView)findViewById(R.id.tv_msgshow);
		mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_list);
		mListView = mPullToRefreshListView.getRefreshableView();
	    
	    spUtil = new SharedPreferenceUtil(this,"loginState");
	    // Database file judb in the app's files directory, opened or created here before initView
	    // queries it.
	    db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/judb", null);
        
		// The header is inflated and placed into the head container after the container is
		// cleared, so only this header is shown.
		head = inflater.inflate(R.layout.head_shopping, null);
		layoutHead = (LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		
		//头部
		tv_title = (TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("购物");
		
		bt_left = (LinearLayout)head.findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		bt_left_icon = (ImageView)head.findViewById(R.id.bt_left_icon);
		bt_left_icon.setImageResource(R.drawable.icon_category);
		
		bt_right = (LinearLayout)head.findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);
		bt_right_icon = (ImageView)head.findViewById(R.id.bt_right_icon);
		bt_right_icon.setImageResource(R.drawable.icon_search);
		
		bt_index_distance = (TextView)head.findViewById(R.id.bt_index_distance);
		bt_index_distance.setOnClickListener(this);
		bt_index_popular = (TextView)head.findViewById(R.id.bt_index_popular);
		bt_index_popular.setOnClickListener(this);
		bt_index_price = (TextView)head.findViewById(R.id.bt_index_price);
		bt_index_price.setOnClickListener(this);
		bt_index_sales = (TextView)head.findViewById(R.id.bt_index_sales);
		bt_index_sales.setOnClickListener(this);
		
		//底部
		foot = inflater.inflate(R.layout.foot_shopping, null);
		// The footer is inflated hidden; its buttons still get click listeners.
		foot.setVisibility(View.GONE);
		layoutFoot = (LinearLayout)findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		
		bt_favorites = (LinearLayout)foot.findViewById(R.id.bt_favorites);
		bt_favorites.setOnClickListener(this);
		bt_index = (LinearLayout)foot.findViewById(R.id.bt_index);
		bt_index.setOnClickListener(this);
		bt_shopcart = (LinearLayout)foot.findViewById(R.id.bt_shopcart);
		bt_shopcart.setOnClickListener(this);
		bt_orders = (LinearLayout)foot.findViewById(R.id.bt_orders);
		bt_orders.setOnClickListener(this);
		bt_shop =(LinearLayout)foot.findViewById(R.id.bt_shop);
		bt_shop.setOnClickListener(this);
		
		//popup分类显示
		v_popup = inflater.inflate(R.layout.popup_category,null);
		// Touches on the popup go to onTouch, which feeds the GestureDetector so that horizontal
		// swipes flip between the two popup pages.
		v_popup.setOnTouchListener(this);
		viewFlipper = (ViewFlipper)v_popup.findViewById(R.id.vf_category);
	    bt_popup_goback = (LinearLayout)v_popup.findViewById(R.id.bt_popup_goback);
	    bt_popup_goback.setOnClickListener(new OnClickListener(){
	    	@Override
	   		public void onClick(View arg0) {
	    		if (popupWindow!=null)
	    			popupWindow.dismiss();
	    	}
	    });
	    
	    popup_bt_right = (LinearLayout)v_popup.findViewById(R.id.popup_bt_right);
	    // Reset button: clears index, sort and sortname, returns all four sort buttons to their
	    // unselected style, resets the title, reloads the first page and closes the popup.
	    popup_bt_right.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				index = "";
				
				//调整筛选按钮的样式
				bt_index_price.setBackgroundResource(R.drawable.button_select_left_selector);
				bt_index_price.setTextColor(Color.parseColor("#000000"));
				bt_index_sales.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_sales.setTextColor(Color.parseColor("#000000"));
				bt_index_popular.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_popular.setTextColor(Color.parseColor("#000000"));
				bt_index_distance.setBackgroundResource(R.drawable.button_select_right_selector);
				bt_index_distance.setTextColor(Color.parseColor("#000000"));
				
				sort = "";
				sortname = "";
				tv_title.setText("聚玩快购");
				// The mode is narrowed to pull-down before setRefreshing so the header indicator
				// is shown; refreshData's onFinish switches the mode back to BOTH.
				mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
				mPullToRefreshListView.setRefreshing();
				refreshData();
				
				if (popupWindow!=null)
	    			popupWindow.dismiss();
				
			}
	    });
		
	    // The flipper never cycles by itself; pages change only through showNext and showPrevious.
	    viewFlipper.setAutoStart(false);
	    
	    //获取从主页面传过来的值
		if(getIntent().hasExtra("from"))
			fromIndex = true;
		
	    // The detector calls back into this activity's OnGestureListener methods, of which only
	    // onFling and onDown return true.
	    gestureDetector = new GestureDetector(this,this);
	    
		dialog_loading = Common.createLoadingDialog(this, "");
		// initView may call finish(); the lines after it still run, so mActivity is assigned even
		// then.
		initView();
		
		mActivity = this;
	}
	
	/**
	 * Returns the Shopping instance from the latest onCreate, or null if none has been created;
	 * both branches return the value of mActivity.
	 */
	public static Shopping getInstance(){
		if(mActivity != null)
			return mActivity;
		else
			return null;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. Each sort button toggles: the first press selects its order and
		// highlights only that button, a second press on the same button sets "latest" and
		// un-highlights it. Either way the first page is reloaded through refreshData.
		switch(v.getId()){
		case R.id.bt_orders:
			Intent intent_orders = new Intent(this,Orders.class);
			startActivity(intent_orders);
			break;
		case R.id.bt_favorites:
			Intent intent_favorites = new Intent(this,Favorites.class);
			startActivity(intent_favorites);
			break;
		case R.id.bt_shopcart:
			Intent intent_shopcart = new Intent(this,Shopcart.class);
			startActivity(intent_shopcart);
			break;
		case R.id.bt_index:
			// When opened from the main screen, finishing returns to it; otherwise Main is started
			// first and this activity is closed.
			if(fromIndex)
				finish();
			else{
				Intent intent_fromShopping = new Intent(this,Main.class);
				startActivity(intent_fromShopping);
				finish();
			}
			break;
		case R.id.bt_shop:
			Intent intent_shops = new Intent(this,Shops.class);
			startActivity(intent_shops);
			break;
		case R.id.bt_left:
			ShowPopup();
			break;
		case R.id.bt_right:
			// The search screen receives sort="goods" in its extras.
			Bundle data = new Bundle();
			data.putString("sort", "goods");
			Intent intent_search = new Intent(this,Search.class);
			intent_search.putExtras(data);
			startActivity(intent_search);
			break;
		case R.id.bt_index_popular: //最热按钮
			//判断是否能选中
			if(!index.equals("popular")){
				index = "popular";
				//调整筛选按钮的样式
				bt_index_price.setBackgroundResource(R.drawable.button_select_left_selector);
				bt_index_price.setTextColor(Color.parseColor("#000000"));
				bt_index_sales.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_sales.setTextColor(Color.parseColor("#000000"));
				bt_index_popular.setBackgroundResource(R.drawable.button_select_middle_hover);
				bt_index_popular.setTextColor(Color.parseColor("#ffffff"));
				bt_index_distance.setBackgroundResource(R.drawable.button_select_right_selector);
				bt_index_distance.setTextColor(Color.parseColor("#000000"));
			}else{
				// Only this button's style needs resetting, because the other three are already in
				// the unselected style.
				index = "latest";
				//调整筛选按钮的样式
				bt_index_popular.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_popular.setTextColor(Color.parseColor("#000000"));
			}
			mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
			mPullToRefreshListView.setRefreshing();
			refreshData();
			
			break;
		case R.id.bt_index_distance: //离我最近按钮
			
			//判断是否能选中
			if(!index.equals("location")){
				index = "location";
				//调整筛选按钮的样式
				bt_index_price.setBackgroundResource(R.drawable.button_select_left_selector);
				bt_index_price.setTextColor(Color.parseColor("#000000"));
				bt_index_sales.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_sales.setTextColor(Color.parseColor("#000000"));
				bt_index_popular.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_popular.setTextColor(Color.parseColor("#000000"));
				bt_index_distance.setBackgroundResource(R.drawable.button_select_right_hover);
				bt_index_distance.setTextColor(Color.parseColor("#ffffff"));
			}else{
				index = "latest";
				//调整筛选按钮的样式
				bt_index_distance.setBackgroundResource(R.drawable.button_select_right_selector);
				bt_index_distance.setTextColor(Color.parseColor("#000000"));
			}
			mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
			mPullToRefreshListView.setRefreshing();
			refreshData();
			
			break;
		case R.id.bt_index_price: //最低按钮
			
			//判断是否能选中
			if(!index.equals("price")){
				index = "price";
				//调整筛选按钮的样式
				bt_index_price.setBackgroundResource(R.drawable.button_select_left_hover);
				bt_index_price.setTextColor(Color.parseColor("#ffffff"));
				bt_index_sales.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_sales.setTextColor(Color.parseColor("#000000"));
				bt_index_popular.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_popular.setTextColor(Color.parseColor("#000000"));
				bt_index_distance.setBackgroundResource(R.drawable.button_select_right_selector);
				bt_index_distance.setTextColor(Color.parseColor("#000000"));
			}else{
				index = "latest";
				//调整筛选按钮的样式
				bt_index_price.setBackgroundResource(R.drawable.button_select_left_selector);
				bt_index_price.setTextColor(Color.parseColor("#000000"));
			}
			mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
			mPullToRefreshListView.setRefreshing();
			refreshData();
					
			break;
		case R.id.bt_index_sales: //销量按钮
			
			//判断是否能选中
			if(!index.equals("sales")){
				index = "sales";
				//调整筛选按钮的样式
				bt_index_price.setBackgroundResource(R.drawable.button_select_left_selector);
				bt_index_price.setTextColor(Color.parseColor("#000000"));
				bt_index_sales.setBackgroundResource(R.drawable.button_select_middle_hover);
				bt_index_sales.setTextColor(Color.parseColor("#ffffff"));
				bt_index_popular.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_popular.setTextColor(Color.parseColor("#000000"));
				bt_index_distance.setBackgroundResource(R.drawable.button_select_right_selector);
				bt_index_distance.setTextColor(Color.parseColor("#000000"));
			}else{
				index = "latest";
				//调整筛选按钮的样式
				bt_index_sales.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_sales.setTextColor(Color.parseColor("#000000"));
			}
			mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
			mPullToRefreshListView.setRefreshing();
			refreshData();
					
			break;
		
		default: break;
		}
	}
	
	/**
	 * Reads the user id and the location, then starts the first load. Both failure cases show a
	 * toast and finish the activity, so initBindData only runs with a network and a known
	 * location.
	 */
	public void initView(){
		
		//取得我的ID
		userid = spUtil.getUserId();
		
		//取得当前地理位置
		if(!spUtil.getLatlng().equals("0.0,0.0")){
			latlng = spUtil.getLatlng();
		}else{
			try{
		        String lat = "";
		        String lng = "";
		        
		        // Ordered by _id descending with limit 0,1, so only the newest row is returned and
		        // the loop body runs at most once.
		        Cursor cursor = db.rawQuery("select * from location order by _id desc limit 0,1", null);
		        if(cursor != null){
		        while (cursor.moveToNext()) {
		            lat = cursor.getString(1).trim();
		            lng = cursor.getString(2).trim();
		            cursor.getString(6).trim();
		          }
		        }
		        cursor.close();
		        // With no row, or an empty latitude, latlng stays "0.0,0.0" and the check below
		        // closes the activity.
		        if(!lat.equals(""))
		        	latlng = lat+","+lng;
		    }catch(Exception e){}
		}
		
		//调用Ajax方法
		if(Common.isNetworkAvailable(this)){
			if(!latlng.equals("0.0,0.0")){
				initBindData();
			}else{
				Common.createToastDialog(this, "定位失败，请稍后再试", 0, false).show();
		        finish();
			}
		}else{
			Common.createToastDialog(this, "无法访问网络或者网络异常", 0, false).show();
	        finish();
		}
		
	}
	
	/**
	 * Builds the category popup on the first call and only shows it on later calls. Page 0 of the
	 * flipper lists channels; page 1 lists the top-level categories of one channel.
	 */
	public void ShowPopup(){
		//创建popup
		if (popupWindow == null) {
			
			final ArrayList<HashMap<String,String>> fatherList = new ArrayList<HashMap<String,String>>();  //一级
	    	
	    	//读取数据库的频道列导入到列表中
	    	Cursor cursor = db.rawQuery("select * from channel where ID<40 and ID<>28  order by viewindex desc",null);
	    	
	    	int curint = 0;
	    	String selectChannel = null;
	    	while(cursor.moveToNext()){
	    		// With no channel rows selectChannel stays null, and the category query below then
	    		// compares ChannelId with the text null.
	    		if(curint ==0) selectChannel = cursor.getString(1).trim(); //默认选中的一级id
	    		
	    		HashMap<String,String> hashmap = new HashMap<String,String>();
	    		hashmap.put("name", cursor.getString(2).trim());
	    		hashmap.put("id", cursor.getString(1).trim());
	    		hashmap.put("type", "channel");
	    		// channelList is a field filled only inside this null check, so it is filled once
	    		// per activity instance.
	    		channelList.add(hashmap);
	    		curint++;
	    	}
	    	cursor.close();
	    	
			//读取默认频道下的一级分类导入到列表中
	    	Cursor cursor2 = db.rawQuery("select * from category where FatherId='0' and ChannelId='"+selectChannel+"' order by viewindex desc,_id asc",null);
	    	while(cursor2.moveToNext()){
	    		HashMap<String,String> hashmap = new HashMap<String,String>();
	    		hashmap.put("name", cursor2.getString(2).trim());
	    		hashmap.put("id", cursor2.getString(1).trim());
	    		hashmap.put("type", "category");
	    		fatherList.add(hashmap);
	    	}
	    	cursor2.close();
	    	
	    	final AdapterCategoryFather adapter_lv_father = new AdapterCategoryFather(this, fatherList, db, null, popupWindow, "default");
	    	
			View v_category = inflater.inflate(R.layout.flipper_category,null);
			View v_category_sort = inflater.inflate(R.layout.flipper_category_sort, null);

    ListView lv_category_channel = (ListView)v_category.findViewById(R.id.lv_category);
    lv_category_channel.setOnTouchListener(new OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
    });
    final AdapterCategoryChannel adapter_lv_channel = new AdapterCategoryChannel(this, channelList, fatherList,adapter_lv_father, viewFlipper, db,null,"default");
    lv_category_channel.setAdapter(adapter_lv_channel);
    // Choosing a channel refills fatherList in place with that channel's top-level categories,
    // notifies the category adapter and slides to page 1.
    lv_category_channel.setOnItemClickListener(new OnItemClickListener(){
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			fatherList.clear();  //清空数据源
	    	Cursor cursor = db.rawQuery("select * from category where FatherId='0' and ChannelId='"+channelList.get(arg2).get("id")+"' order by viewindex desc,_id asc",null);
	    	while(cursor.moveToNext()){
	    		HashMap<String, String> hashmap = new HashMap<String, String>();
	    		hashmap.put("name", cursor.getString(2).trim());
	    		hashmap.put("id", cursor.getString(1).trim());
	    		hashmap.put("type", "category");
	    		fatherList.add(hashmap);
	    	}
	    	cursor.close();
	    	adapter_lv_father.notifyDataSetChanged();
	    	
			// Same left-push animations, 500 ms long, as a leftward fling in onFling.
			Animation lInAnim = AnimationUtils.loadAnimation(Shopping.this, R.anim.push_left_in);  
	        Animation lOutAnim = AnimationUtils.loadAnimation(Shopping.this, R.anim.push_left_out);
	        lInAnim.setDuration(500);
	        lOutAnim.setDuration(500);
	        lInAnim.setInterpolator(new AccelerateDecelerateInterpolator());  
	        lOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
	        viewFlipper.setInAnimation(lInAnim);  
	        viewFlipper.setOutAnimation(lOutAnim);
            viewFlipper.showNext();
		}
    });
    
    ListView lv_category_sort = (ListView)v_category_sort.findViewById(R.id.lv_father);
    // Returns false so the category list still scrolls and handles clicks itself after the
    // detector has seen the touch.
    lv_category_sort.setOnTouchListener(new OnTouchListener(){   
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);   
			return false;   
		}   
    });
    lv_category_sort.setAdapter(adapter_lv_father);
    
    // Added in this order, so the channel view is page 0 and the category view is page 1.
    viewFlipper.addView(v_category,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));   
    viewFlipper.addView(v_category_sort,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			
			
			// Popup as wide as the value from Common.getWindowWidth and full height, centred over
			// rl_body when shown.
			popupWindow = new PopupWindow(v_popup, Common.getWindowWidth(this), LayoutParams.FILL_PARENT);
		}
		// Focus, outside touch and a background drawable are set on every show; on older Android
		// releases a PopupWindow closes on an outside touch only when it has a background.
		popupWindow.setFocusable(true);  
		popupWindow.setOutsideTouchable(true);  
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		popupWindow.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}
	
	
	
	/**
	 * First load: shows the loading dialog, hides the grid and the message, sets the grid to two
	 * columns with 1-pixel spacing, and posts a request for the first page. Its success callback
	 * creates adapter_goods and installs the item click and pull-to-refresh listeners that the
	 * other loaders depend on.
	 */
	public void initBindData(){		
		//数据加载状态
		dialog_loading.show();
		tv_msgshow.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.GONE);
		
		//设置把gridview设置2列
		mListView.setNumColumns(2);
		mListView.setHorizontalSpacing(1);
		mListView.setVerticalSpacing(1); 
		mListView.setGravity(Gravity.CENTER);
		mListView.setPadding(0, 1, 0, 1);
	
		goodsList = new ArrayList<HashMap<String,String>>();
			
		try{
			// Current date-time from Common; the same value is the DES key for the user id and is
			// also sent as keycode.
			String keycode=Common.getDateTime();
			
			//参数
			RequestParams params = new RequestParams();
			params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
			params.put("latlng", latlng);
			params.put("index", index);
			params.put("sort", sort);
			params.put("toprow", "0");
			params.put("sortname", sortname);
			params.put("keycode", keycode);

			AsyncHttpUtil.post(getGoodsUrl, params,
			 new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try{
							// An empty array shows the no-goods message in place of the grid.
							if(jsonArray.length()==0){
								tv_msgshow.setVisibility(View.VISIBLE);
								tv_msgshow.setText("没有商品");
								mPullToRefreshListView.setVisibility(View.GONE);
							}else{
								tv_msgshow.setVisibility(View.GONE);
								mPullToRefreshListView.setVisibility(View.VISIBLE);
							}
							
							//判断添加到goodsList数据源里
							if(jsonArray.length()>0){
								for(int i=0;i<jsonArray.length();i++){
									HashMap<String,String> map = new HashMap<String,String>();
									
									// Keeps the largest row number seen. For example, rows 3, 7
									// and 5 leave topRow at 7.
									if(Integer.valueOf(jsonArray.getJSONObject(i).getString("row"))>topRow)
										topRow = Integer.valueOf(jsonArray.getJSONObject(i).getString("row"));
										
									// getString throws when a key is missing; the catch below then
									// shows a data-error toast, and the adapter is not created.
									map.put("id", jsonArray.getJSONObject(i).getString("id"));
									map.put("title", jsonArray.getJSONObject(i).getString("title"));
									map.put("distance", jsonArray.getJSONObject(i).getString("distance"));
									map.put("price", jsonArray.getJSONObject(i).getString("price"));
									map.put("sales", jsonArray.getJSONObject(i).getString("sales"));
									map.put("shopname", jsonArray.getJSONObject(i).getString("shopname"));
									map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
									goodsList.add(map);
								}
							}
							
							//绑定到listview
							adapter_goods = new AdapterGoods(Shopping.this,goodsList);
							mListView.setAdapter(adapter_goods);
						
							//点击事件
							mListView.setOnItemClickListener(new OnItemClickListener(){
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									// The goods id is read from the item's hidden text view, not
									// from goodsList, and passed to GoodsDetails as "goodsid".
									TextView hidden_id = (TextView)arg1.findViewById(R.id.tv_hidden);
									String goodsid = hidden_id.getText().toString();
									
									if (Common.isNetworkAvailable(Shopping.this)) {
										
										Bundle data = new Bundle();
										data.putString("goodsid", goodsid);
										Intent intent_goodsdetails = new Intent(Shopping.this,
												GoodsDetails.class);
										intent_goodsdetails.putExtras(data);
										startActivity(intent_goodsdetails);
										
									}else{
										Common.createToastDialog(Shopping.this, "无法访问网络或者网络异常", 0, false).show();
									}
								}
							});
							
							//下拉事件
							mPullToRefreshListView.setMode(Mode.BOTH);
							//加入回调监听
							mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<GridView>() {
								  @Override
								  public void onRefresh(PullToRefreshBase<GridView> refreshView) {
								    mRefreshView = refreshView;
								    if (!isFinishing()) {
								      if (refreshView.isHeaderShown()) {
								    	  if(Common.isNetworkAvailable(Shopping.this))
									    	  	refreshData();
									      else{
								    		  Common.createToastDialog(Shopping.this, "无法访问网络或者网络异常", 0, false).show();
											  if (mPullToRefreshListView.isRefreshing()) 
												    mPullToRefreshListView.onRefreshComplete();
									      }
								      } else if (refreshView.isFooterShown()) {
								    	  loadMoreData();
								      }
								    }else {
								        refreshView.onRefreshComplete();
								      }
								  }
							});
					
							tv_msgshow.setVisibility(View.GONE);
							mPullToRefreshListView.setVisibility(View.VISIBLE);  
						}catch (Exception e) {
							Common.createToastDialog(Shopping.this, "数据错误，请稍后再试", 2000, false).show();
						}
					}
					
					@Override
					public void onFailure(Throwable e) {  
						Common.createToastDialog(Shopping.this, "网络异常，请稍后再试", 0, false).show();
						tv_msgshow.setVisibility(View.VISIBLE);
						tv_msgshow.setText("数据错误，请稍后再试");
						mPullToRefreshListView.setVisibility(View.GONE);
					}
					  
					@Override
					public void onFinish() {
						dialog_loading.dismiss();
					}
				});
		}catch(Exception e){}
	}
	
	/**
	 * Reloads the first page with the current filters and replaces the grid contents. A saved
	 * location in the preferences is re-read first; otherwise the previous latlng is kept.
	 */
	public void refreshData(){
		//重新获取地理位置
		if(!spUtil.getLatlng().equals("0.0,0.0"))
			latlng = spUtil.getLatlng();

		try{
		String keycode=Common.getDateTime();
		
		//参数
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("latlng", latlng);
		params.put("index", index);
		params.put("sort", sort);
		// Always the first page; paging past it is loadMoreData's job.
		params.put("toprow", "0");
		params.put("sortname", sortname);
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getGoodsUrl, params,
			 new JsonHttpResponseHandler() {
			  @Override
				public void onSuccess(JSONArray jsonArray) {
				  	try{
				  		// Reset before the loop so topRow reflects only the new first page.
				  		topRow = 0;
						goodsList.clear();
						
						if(jsonArray.length()==0){
							tv_msgshow.setVisibility(View.VISIBLE);
							tv_msgshow.setText("没有该分类商品");
							mPullToRefreshListView.setVisibility(View.GONE);
						}else{
							tv_msgshow.setVisibility(View.GONE);
							mPullToRefreshListView.setVisibility(View.VISIBLE);
						}
						
						if(jsonArray.length()>0){
							for(int i=0;i<jsonArray.length();i++){
								HashMap<String,String> map = new HashMap<String,String>();
								
								if(Integer.valueOf(jsonArray.getJSONObject(i).getString("row"))>topRow)
									topRow = Integer.valueOf(jsonArray.getJSONObject(i).getString("row"));
									
								map.put("id", jsonArray.getJSONObject(i).getString("id"));
								map.put("title", jsonArray.getJSONObject(i).getString("title"));
								map.put("distance", jsonArray.getJSONObject(i).getString("distance"));
								map.put("price", jsonArray.getJSONObject(i).getString("price"));
								map.put("sales", jsonArray.getJSONObject(i).getString("sales"));
								map.put("shopname", jsonArray.getJSONObject(i).getString("shopname"));
								map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
								goodsList.add(map);
							}
						}
						
						// Requires adapter_goods from a successful initBindData.
						adapter_goods.notifyDataSetChanged();
						
						Common.createToastDialog(Shopping.this, "刷新成功", 0, false).show();
						// Scrolls back to the first item so the reloaded rows are shown from the
						// top.
						mListView.smoothScrollToPosition(0);    //滚动到顶部
						
				  	}catch (Exception e) {
						Common.createToastDialog(Shopping.this, "数据错误，请稍后再试", 2000, false).show();
					}
				}
				
				@Override
				public void onFailure(Throwable e) {  
					Common.createToastDialog(Shopping.this, "网络异常，请稍后再试", 0, false).show();
				}
				  
				@Override
				public void onFinish() {
					// Restores BOTH after a sort or reset handler narrowed the mode, and ends the
					// pull indicator if it is still running.
					mPullToRefreshListView.setMode(Mode.BOTH);
					if (mPullToRefreshListView.isRefreshing()) 
						mPullToRefreshListView.onRefreshComplete();
				}

			});
		}catch (Exception e) {}
	}
	
	/**
	 * Requests the rows after topRow with the same filters and appends them to goodsList; an empty
	 * response means there are no more rows.
	 */
	public void loadMoreData(){
		// Item count before the append. For example, with 10 items the new ones start at position
		// 10 and the grid scrolls to position 11.
		final int topCount = adapter_goods.getCount();
		String keycode=Common.getDateTime();
		
		//参数
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("latlng", latlng);
		params.put("index", index);
		params.put("sort", sort);
		// Unlike refreshData, latlng is not re-read from the preferences here.
		params.put("toprow", String.valueOf(topRow));
		params.put("sortname", sortname);
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getGoodsUrl, params,
		 new JsonHttpResponseHandler() {
		  @Override
			public void onSuccess(JSONArray jsonArray) {
			  	try{
					if(jsonArray.length()>0){
						for(int i=0;i<jsonArray.length();i++){
							HashMap<String,String> map = new HashMap<String,String>();
							if(Integer.valueOf(jsonArray.getJSONObject(i).getString("row"))>topRow)
								topRow = Integer.valueOf(jsonArray.getJSONObject(i).getString("row"));
									
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("title", jsonArray.getJSONObject(i).getString("title"));
							map.put("distance", jsonArray.getJSONObject(i).getString("distance"));
							map.put("price", jsonArray.getJSONObject(i).getString("price"));
							map.put("sales", jsonArray.getJSONObject(i).getString("sales"));
							map.put("shopname", jsonArray.getJSONObject(i).getString("shopname"));
							map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
							goodsList.add(map);
						}
						
						adapter_goods.notifyDataSetChanged();
						mListView.smoothScrollToPosition(topCount+1);
					}else{
						Common.createToastDialog(Shopping.this, "已经到底了", 0, false).show();
					}
			  	}catch (Exception e) {
					Common.createToastDialog(Shopping.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			
			@Override
			public void onFailure(Throwable e) {  
				Common.createToastDialog(Shopping.this, "网络异常，请稍后再试", 0, false).show();
			}
			  
			@Override
			public void onFinish() {
				// Only the indicator needs ending, since the mode is already BOTH when a footer
				// pull can occur.
				if (mPullToRefreshListView.isRefreshing()) 
					mPullToRefreshListView.onRefreshComplete();
			}

		});
	}
	
	//设置向左向右滑动的方法
	@Override
	public boolean onDown(MotionEvent arg0) {
		// Returning true on the down event lets the detector go on to report a fling.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal distance counts, with a 300-pixel threshold; velocity is ignored. For
		// example, a move from x=100 to x=450 gives 350, so the previous page is shown.
		// ViewFlipper wraps around, so with two pages either direction switches to the other page.
		if(e2.getX() - e1.getX() > 300){
			Animation rInAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_in);  
	        Animation rOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
	        rInAnim.setDuration(500);
	        rOutAnim.setDuration(500);
	        rInAnim.setInterpolator(new AccelerateDecelerateInterpolator());  
	        rOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
	        viewFlipper.setInAnimation(rInAnim);  
	        viewFlipper.setOutAnimation(rOutAnim);
			viewFlipper.showPrevious();
		}
		
		else if(e2.getX() - e1.getX() < -300){
			Animation lInAnim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);  
	        Animation lOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
	        lInAnim.setDuration(500);
	        lOutAnim.setDuration(500);
	        lInAnim.setInterpolator(new AccelerateDecelerateInterpolator());  
	        lOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
	        viewFlipper.setInAnimation(lInAnim);  
	        viewFlipper.setOutAnimation(lOutAnim);
			viewFlipper.showNext();
		}
		
		// Reports every fling as handled, including those shorter than the threshold.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Listener on the popup root view; passes the touch to the shared detector.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Normal dispatch runs first so the views still receive the event; the detector then sees
		// it, and its result, not the result of the normal dispatch, is returned.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}
}
