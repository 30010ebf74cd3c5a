/*
 * Shows forum topics in a one-column pull-to-refresh grid, with sort tabs, a category popup and
 * footer shortcuts to other screens. Startup is a chain: onCreate builds the views and calls
 * bindCategory, and only when categories arrive does bindTopics load the first page, create
 * adapter_topic and install the refresh listener. The filter fields index and sort are shared
 * state: the header tabs and the category popup change them and call refreshData, which reloads
 * from row 0, while a pull-up calls loadMoreData to append the rows after topRow. refreshData and
 * loadMoreData both use adapter_topic, so they depend on bindTopics having succeeded first.
 */
package com.eltera.weplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterForumCategory;
import com.eltera.weplay.util.AdapterTopic;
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
 * Implements OnClickListener so the header buttons share one onClick that dispatches by view id;
 * the footer and popup buttons use their own anonymous listeners.
 */
public class Forum extends Activity implements OnClickListener {

    String TAG="==forum==";
    RelativeLayout bt_pubtopic,bt_mytopic,rl_body;
    LayoutInflater inflater;
    View head,foot,v_popup_more;
    LinearLayout layoutHead,layoutFoot;
    public TextView tv_title;
    public TextView bt_index_popular,bt_index_distance,bt_index_focushot;
    LinearLayout bt_left,bt_right;
    ImageView bt_left_icon,bt_right_icon;
    /**
     * Pull-to-refresh wrapper around the GridView; its mode is set to PULL_DOWN_TO_REFRESH while a
     * reload is pending and set back to BOTH afterwards.
     */
    public  PullToRefreshGridView mPullToRefreshListView;
	/**
	 * Holds the view passed to the most recent onRefresh callback.
	 */
	PullToRefreshBase<GridView> mRefreshView;
	GridView mListView;
	AdapterTopic adapter_topic;
	TextView tv_msgshow;
	SQLiteDatabase db;
	public PopupWindow popupCategory,popupMore;
	Dialog dialog_loading;
	String getCategoryUrl="http://api.service.example/android/2014-10-10/getForumCategory.aspx";
	String getTopicListUrl="http://api.service.example/android/2014-10-10/getTopicList.aspx";
	SharedPreferenceUtil spUtil;
	View v_popup_category;
	ListView lv_category;
	TextView tv_popup_right;
	LinearLayout bt_popup_category_goback;
	/**
	 * Filled from jsonCategoryList the first time the category popup opens; item clicks index into
	 * it by position.
	 */
	ArrayList<HashMap<String,String>> categoryList=new ArrayList<HashMap<String,String>>();
	/**
	 * Backing list shared with adapter_topic; refreshData and loadMoreData change it in place and
	 * call notifyDataSetChanged rather than building a new adapter.
	 */
	ArrayList<HashMap<String,String>> topicList=new ArrayList<HashMap<String,String>>();
	JSONArray jsonCategoryList=new JSONArray();
	JSONArray jsonTopicList=new JSONArray();
	public String userid,distance;
	public String latlng;
	/**
	 * Largest "row" value among loaded topics, sent as toprow by loadMoreData; e.g. after rows 1
	 * to 20 arrive it is 20 and the next request asks for rows after 20.
	 */
	int topRow=0;
	boolean fromIndex=false;
	/**
	 * index is the ordering key sent to the server ("popular", "location", "hot", "latest" or
	 * empty); sort holds the chosen category's strname, or is empty for no category.
	 */
	public String index,sort,sortname;
	
	@SuppressLint("InflateParams")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_forum);
        // Default until the stored value is read from preferences a few lines below.
        latlng="0.0,0.0";
        index="";
        sort="";
        sortname="";
        BaiduLocation.getInstance().addActivity(this);
        inflater=LayoutInflater.from(this);
        //填充布局文件中的控件
        rl_body=(RelativeLayout)findViewById(R.id.rl_body);
        tv_msgshow=(TextView)findViewById(R.id.tv_msgshow);
        mPullToRefreshListView = (PullToRefreshGridView)findViewById(R.id.pull_refresh_list);
		mListView=mPullToRefreshListView.getRefreshableView();
		// One column makes the grid look like a list; the grid is used because the wrapper here is
		// the grid variant.
		mListView.setNumColumns(1);
		mListView.setGravity(Gravity.CENTER);
        // Preferences file "loginState" supplies the user id and latlng sent with every request.
        spUtil=new SharedPreferenceUtil(this,"loginState");
        db=SQLiteDatabase.openOrCreateDatabase(this.getFilesDir().toString()+"/judb",null);
        latlng=spUtil.getLatlng();
        //填充head到布局文件中
        head = inflater.inflate(R.layout.head_forum, null);
        layoutHead=(LinearLayout)findViewById(R.id.head);
        // Clears the container first so the header holds only the inflated head view.
        layoutHead.removeAllViews();
        layoutHead.addView(head);
        tv_title=(TextView)head.findViewById(R.id.tv_title);
        tv_title.setText("广场");
        bt_left=(LinearLayout)head.findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		bt_left_icon=(ImageView)head.findViewById(R.id.bt_left_icon);
		bt_left_icon.setImageResource(R.drawable.icon_category);
		bt_right=(LinearLayout)head.findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);
		bt_right_icon=(ImageView)head.findViewById(R.id.bt_right_icon);
		bt_right_icon.setImageResource(R.drawable.icon_search);
		bt_index_popular=(TextView)head.findViewById(R.id.bt_index_popular);
		bt_index_popular.setOnClickListener(this);
		bt_index_focushot=(TextView)head.findViewById(R.id.bt_index_focushot);
		bt_index_focushot.setOnClickListener(this);
		bt_index_distance=(TextView)head.findViewById(R.id.bt_index_distance);
		bt_index_distance.setOnClickListener(this);
		//填充foot到布局文件中
	    foot = inflater.inflate(R.layout.foot_forum, null);
	    layoutFoot=(LinearLayout)findViewById(R.id.foot);
	    layoutFoot.removeAllViews();
	    layoutFoot.addView(foot);
	    bt_mytopic=(RelativeLayout)foot.findViewById(R.id.bt_mytopic);
	    bt_mytopic.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(Forum.this,MyTopics.class);
				startActivity(i);
			}
	    });
	    bt_pubtopic=(RelativeLayout)foot.findViewById(R.id.bt_pubtopic);
	    bt_pubtopic.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(Forum.this,TopicPublish.class);
				startActivity(i);
			}
	    });
	    //填充popup_category布局文件中的控件
	    v_popup_category=inflater.inflate(R.layout.popup_forum_category, null);
	    lv_category=(ListView)v_popup_category.findViewById(R.id.lv_category);
	    tv_popup_right=(TextView)v_popup_category.findViewById(R.id.tv_popup_right);
	    // Resets every filter: all three tabs go back to the unselected style, sort, sortname and
	    // index become empty, the title is reset and the list reloads.
	    tv_popup_right.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				bt_index_focushot.setBackgroundResource(R.drawable.button_select_right_selector);
				bt_index_focushot.setTextColor(Color.parseColor("#000000"));
				bt_index_distance.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_distance.setTextColor(Color.parseColor("#000000"));
				bt_index_popular.setBackgroundResource(R.drawable.button_select_left_selector);
				bt_index_popular.setTextColor(Color.parseColor("#000000"));
    			sort="";
    			sortname="";
    			index="";
				tv_title.setText("聚玩广场");
				// Restricting the mode to pull-down while reloading keeps a pull-up load from
				// starting at the same time; refreshData's onFinish sets it back to BOTH.
				mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
				mPullToRefreshListView.setRefreshing();
				refreshData();
				if(popupCategory!=null){
					popupCategory.dismiss();
			    }
			}
	    });
	    bt_popup_category_goback=(LinearLayout)v_popup_category.findViewById(R.id.bt_popup_category_goback);
	    bt_popup_category_goback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(popupCategory!=null){
					popupCategory.dismiss();
			    }
			}
	    });
	    //配置dialog
        dialog_loading=Common.createLoadingDialog(this, "");
        // Starts the load chain; the list stays empty until both the category and topic requests
        // succeed.
        bindCategory();
    }
	
	/**
	 * Left button opens the category popup, right button opens Search with sort "topics", and the
	 * three tabs toggle index.
	 */
	public void onClick(View v) {
	    switch(v.getId()) {
	    case R.id.bt_left:
	    	showPopupCategory();
	        break;
	    case R.id.bt_right:
	    	Bundle data=new Bundle();
    		data.putString("sort", "topics");
    		Intent i=new Intent(this,Search.class);
		    i.putExtras(data);
		    startActivity(i);
	        break;
	    case R.id.bt_index_popular:
	    	// Tapping an unselected tab selects it and resets the other two; tapping the selected
	    	// tab sets index to "latest" and unstyles only itself. E.g. index "popular", tap
	    	// popular again: index becomes "latest" and no tab looks selected.
	    	if(!index.equals("popular")){
	    		index="popular";
	    		bt_index_focushot.setBackgroundResource(R.drawable.button_select_right_selector);
				bt_index_focushot.setTextColor(Color.parseColor("#000000"));
				bt_index_distance.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_distance.setTextColor(Color.parseColor("#000000"));
				bt_index_popular.setBackgroundResource(R.drawable.button_select_left_hover);
				bt_index_popular.setTextColor(Color.parseColor("#ffffff"));
			}else{
				index="latest";
	    		bt_index_popular.setBackgroundResource(R.drawable.button_select_left_selector);
				bt_index_popular.setTextColor(Color.parseColor("#000000"));
			}
	    	// Every tab change reloads the first page with the new index.
	    	mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
			mPullToRefreshListView.setRefreshing();
			refreshData();
	    	break;
	    case R.id.bt_index_distance:
	    	if(!index.equals("location")){
	    		index="location";
	    		bt_index_focushot.setBackgroundResource(R.drawable.button_select_right_selector);
				bt_index_focushot.setTextColor(Color.parseColor("#000000"));
				bt_index_distance.setBackgroundResource(R.drawable.button_select_middle_hover);
				bt_index_distance.setTextColor(Color.parseColor("#ffffff"));
				bt_index_popular.setBackgroundResource(R.drawable.button_select_left_selector);
				bt_index_popular.setTextColor(Color.parseColor("#000000"));
			}else{
				index="latest";
				bt_index_distance.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_distance.setTextColor(Color.parseColor("#000000"));
			}
	    	mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
			mPullToRefreshListView.setRefreshing();
			refreshData();
	    	break;
	    case R.id.bt_index_focushot:	    	
	    	if(!index.equals("hot")){
	    		index="hot";
	    		bt_index_focushot.setBackgroundResource(R.drawable.button_select_right_hover);
				bt_index_focushot.setTextColor(Color.parseColor("#ffffff"));
				bt_index_distance.setBackgroundResource(R.drawable.button_select_middle_selector);
				bt_index_distance.setTextColor(Color.parseColor("#000000"));
				bt_index_popular.setBackgroundResource(R.drawable.button_select_left_selector);
				bt_index_popular.setTextColor(Color.parseColor("#000000"));
			}else{
				index="latest";
				bt_index_focushot.setBackgroundResource(R.drawable.button_select_right_selector);
				bt_index_focushot.setTextColor(Color.parseColor("#000000"));
			}
	    	mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
			mPullToRefreshListView.setRefreshing();
			refreshData();
	    	break;
	    default:
	        break;
	    } 
	}
	
	@SuppressLint("InflateParams")
	public void bindCategory() {
    	// Shown here and dismissed in onFinish; bindTopics shows it again once categories arrive.
    	dialog_loading.show();
		// A fresh keycode is made per request and sent next to the user id that was passed through
		// EncryptDES with it.
		String keycode=Common.getDateTime();
		RequestParams params=new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng",spUtil.getLatlng());
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getCategoryUrl, params,new JsonHttpResponseHandler(){
			@Override
    		public void onSuccess(JSONArray jsonArray){  
    			try{
    				// An empty category array is treated like bad data: toast and close, so the
    				// screen never stays open without categories.
    				if(jsonArray.length()>0){
	    				jsonCategoryList=jsonArray;
	    				// Categories are kept as raw JSON and only parsed into categoryList when
	    				// the popup first opens.
	    				bindTopics();
	    			}else{
	    				Common.createToastDialog(Forum.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT,false).show();
	    				finish();
	    			}
    			} catch (Exception e){
    				Common.createToastDialog(Forum.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT,false).show();
    				finish();
	    		}
    		}
    		// Any network failure on this first request closes the activity.
    		public void onFailure(Throwable e){
    			Common.createToastDialog(Forum.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT,false).show();
    		    finish();
    		}
    		public void onFinish(){
    			dialog_loading.dismiss();
    		}
    	});
    }
    
    /**
     * First page load: fetches topics from row 0 with the current filters, appends them to
     * topicList, then creates the adapter, the item click handler and the refresh listener that
     * the other load methods rely on.
     */
    public void bindTopics(){
    	dialog_loading.show();
		String keycode=Common.getDateTime();
		RequestParams params=new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("sort",sort);
		params.put("index",index);
		params.put("latlng",latlng);
		// "0" asks for the first page; only loadMoreData sends a nonzero toprow.
		params.put("toprow","0");
		params.put("groupid","");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getTopicListUrl, params,new JsonHttpResponseHandler(){
			@Override
    		public void onSuccess(JSONArray jsonArray){  
    			try{
    				// An empty result hides the grid and shows the message text in its place.
    				if(jsonArray.length()==0){
    					tv_msgshow.setVisibility(View.VISIBLE);
    					tv_msgshow.setText("没有话题");
    					mPullToRefreshListView.setVisibility(View.GONE);
    				}else{
    					tv_msgshow.setVisibility(View.GONE);
    					mPullToRefreshListView.setVisibility(View.VISIBLE);
	    			}
    				if(jsonArray.length()>0){
	    				for(int i=0;i<jsonArray.length();i++){
	    					HashMap<String,String> map=new HashMap<String,String>();
	        				// Integer.valueOf throws on a non-numeric row; that is caught below
	        				// and closes the activity.
	        				if(Integer.valueOf(jsonArray.getJSONObject(i).getString("row"))>topRow){
	        					topRow=Integer.valueOf(jsonArray.getJSONObject(i).getString("row"));
	        				}
		    				map.put("id", jsonArray.getJSONObject(i).getString("id"));
		    				// name, title and summary go through Common.DecodeJsonContent; the
		    				// other fields are copied as-is. Some keys are renamed: name to
		    				// username, favorite to favorites, commentcount to comments.
		    				map.put("username", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("name")));
		    				map.put("title", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("title")));
		    				map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
		    				map.put("summary", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("summary")));
		    				map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
		    				map.put("latlng", jsonArray.getJSONObject(i).getString("latlng"));
		    				map.put("favorites", jsonArray.getJSONObject(i).getString("favorite"));
		    				map.put("photo", jsonArray.getJSONObject(i).getString("photo"));
		    				map.put("sex", jsonArray.getJSONObject(i).getString("sex"));
		    				map.put("comments", jsonArray.getJSONObject(i).getString("commentcount"));
		    				map.put("counter", jsonArray.getJSONObject(i).getString("counter"));
		    				map.put("type", jsonArray.getJSONObject(i).getString("type"));
		    				map.put("distance", jsonArray.getJSONObject(i).getString("distance"));
	    					topicList.add(map);
	    				}
	    			}
    				// The adapter keeps reading the same topicList, so later appends and clears
    				// show after notifyDataSetChanged.
    				adapter_topic=new AdapterTopic(Forum.this,topicList);
    				mListView.setAdapter(adapter_topic);
    	    		mListView.setOnItemClickListener(new OnItemClickListener(){
    					@Override
    					public void onItemClick(AdapterView<?> arg0,View arg1,int arg2,long arg3){
    						Bundle data=new Bundle();
    		    			// The clicked position indexes topicList directly, because the grid
    		    			// has one column and adapter order matches list order.
    		    			data.putString("id", String.valueOf(topicList.get(arg2).get("id")));
    		    			Intent i=new Intent(Forum.this,Topic.class);
    		    			i.putExtras(data);
    		    			startActivity(i);
    					}
    				});
    	    		// BOTH enables pull-down refresh and pull-up load-more once the first page is
    	    		// shown.
    	    		mPullToRefreshListView.setMode(Mode.BOTH);
    				mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<GridView>(){
			    		@Override
						public void onRefresh(final PullToRefreshBase<GridView> refreshView) {
			    			mRefreshView = refreshView;
			    			// If the activity is finishing, only the refresh indicator is stopped
			    			// and no request is made.
			    			if(!isFinishing()) {
				    			// Header pull reloads only when the network is available;
				    			// otherwise the indicator is stopped here, because no request will
				    			// run an onFinish to stop it.
				    			if(refreshView.isHeaderShown()) { //顶部
				        			if(Common.isNetworkAvailable(Forum.this)){
					        			refreshData();
					        		}else{
					        			Common.createToastDialog(Forum.this, "无法访问网络", 3000,false).show();
					        			refreshView.onRefreshComplete();
					        		}
								} else if(refreshView.isFooterShown()) { //底部
									// Footer pull appends the next page; no network check, since
									// loadMoreData's failure handler reports errors and its
									// onFinish stops the indicator.
									loadMoreData();
								}
				    		} else {
				    			refreshView.onRefreshComplete();
				    		}
			    		}
			        });
    			}catch (Exception e){
    				// Any parse or missing-key error in the first page ends the activity after the
    				// toast.
    				Common.createToastDialog(Forum.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT,false).show();
    				finish();
    			}
    		}
    		public void onFailure(Throwable e){
    			Common.createToastDialog(Forum.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT,false).show();
    		    finish();
    		}
    		public void onFinish(){
    			dialog_loading.dismiss();
    		}
    	});
    }
    
    @SuppressWarnings("deprecation")
	public void showPopupCategory(){
		//弹出到someview
    	if (popupCategory == null) {
        	try{
				// Cleared before filling so categoryList matches jsonCategoryList entry for entry.
				categoryList.clear();
				for(int i=0;i<jsonCategoryList.length();i++){
					HashMap<String,String> map=new HashMap<String,String>();
					map.put("id", jsonCategoryList.getJSONObject(i).getString("id"));
					map.put("keywords", jsonCategoryList.getJSONObject(i).getString("keywords"));
					map.put("viewindex", jsonCategoryList.getJSONObject(i).getString("viewindex"));
					map.put("name", jsonCategoryList.getJSONObject(i).getString("name"));
					map.put("icon", jsonCategoryList.getJSONObject(i).getString("icon"));
					map.put("fatherid", jsonCategoryList.getJSONObject(i).getString("fatherid"));
					map.put("strname", jsonCategoryList.getJSONObject(i).getString("strname"));
					categoryList.add(map);
				}
				AdapterForumCategory adapter_category=new AdapterForumCategory(Forum.this,categoryList);
				lv_category.setAdapter(adapter_category);
				// Choosing a category sets the title to its name and sort to its strname; index is
				// left as it is, so the chosen tab ordering still applies within the category.
				lv_category.setOnItemClickListener(new OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> arg0,View arg1,int arg2,long arg3){
						tv_title.setText(categoryList.get(arg2).get("name"));
        				sort=categoryList.get(arg2).get("strname");
        				sortname="category";
        				if(popupCategory!=null){
							popupCategory.dismiss();
					    }
						mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
						mPullToRefreshListView.setRefreshing();
			    		refreshData();
					}
				});
				
			}catch (Exception e){
				
			}    				    	
	    	// Created even if parsing threw above; the list then holds the entries added before
	    	// the exception. Width comes from Common.getWindowWidth and height fills the parent.
	    	popupCategory = new PopupWindow(v_popup_category, Common.getWindowWidth(this), LayoutParams.FILL_PARENT);
			
	    }
		
		// Focusable, outside touchable and a background drawable together let a touch outside the
		// popup or the back key dismiss it.
		popupCategory.setFocusable(true);
		popupCategory.setOutsideTouchable(true);
		popupCategory.setBackgroundDrawable(new BitmapDrawable());		
		// Centered over the body layout each time it opens.
		popupCategory.showAtLocation(rl_body,Gravity.CENTER,0,0);
	}
    
    /**
     * Reloads the first page with the current filters and replaces the list contents. It rereads
     * latlng from preferences, and it needs adapter_topic, which bindTopics creates.
     */
    public void refreshData(){
    	latlng = spUtil.getLatlng();
    	String keycode=Common.getDateTime();
		RequestParams params=new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("sort",sort);
		params.put("index",index);
		params.put("latlng",latlng);
		params.put("toprow","0");
		params.put("groupid","");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getTopicListUrl, params,new JsonHttpResponseHandler(){
			@Override
    		public void onSuccess(JSONArray jsonArray){  
    			try{
    				// Reset so topRow reflects only the new page; e.g. after paging to row 60, a
    				// reload that returns rows 1 to 20 leaves it at 20.
    				topRow=0;
    				topicList.clear();
    				if(jsonArray.length()==0){
    					tv_msgshow.setVisibility(View.VISIBLE);
    					tv_msgshow.setText("没有话题");
    					mPullToRefreshListView.setVisibility(View.GONE);
    				}else{
    					tv_msgshow.setVisibility(View.GONE);
    					mPullToRefreshListView.setVisibility(View.VISIBLE);
	    			}
    				if(jsonArray.length()>0){
	    				for(int i=0;i<jsonArray.length();i++){
	    					HashMap<String,String> map=new HashMap<String,String>();
	        				if(Integer.valueOf(jsonArray.getJSONObject(i).getString("row"))>topRow){
	        					topRow=Integer.valueOf(jsonArray.getJSONObject(i).getString("row"));
	        				}
		    				map.put("id", jsonArray.getJSONObject(i).getString("id"));
		    				map.put("username", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("name")));
		    				map.put("title", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("title")));
		    				map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
		    				map.put("summary", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("summary")));
		    				map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
		    				map.put("latlng", jsonArray.getJSONObject(i).getString("latlng"));
		    				map.put("favorites", jsonArray.getJSONObject(i).getString("favorite"));
		    				map.put("photo", jsonArray.getJSONObject(i).getString("photo"));
		    				map.put("sex", jsonArray.getJSONObject(i).getString("sex"));
		    				map.put("comments", jsonArray.getJSONObject(i).getString("commentcount"));
		    				map.put("counter", jsonArray.getJSONObject(i).getString("counter"));
		    				map.put("type", jsonArray.getJSONObject(i).getString("type"));
		    				map.put("distance", jsonArray.getJSONObject(i).getString("distance"));
	    					topicList.add(map);
	    				}
	    			}
    				Common.createToastDialog(Forum.this, "刷新成功", Toast.LENGTH_SHORT,false).show();
					// Changes to the shared list are shown through the existing adapter.
					adapter_topic.notifyDataSetChanged();
					// Returns to the top so the refreshed first page is in view.
					mListView.smoothScrollToPosition(0);
    			}catch (Exception e){
    				Common.createToastDialog(Forum.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT,false).show();
    			}
    		}
    		// Unlike bindTopics, a failure here only shows a toast; the current list and the
    		// activity stay.
    		public void onFailure(Throwable e){
    			Common.createToastDialog(Forum.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT,false).show();
    		}
    		// Runs after success or failure: sets the mode back to BOTH (callers set pull-down
    		// only) and stops the indicator if it is still running.
    		public void onFinish(){
    			mPullToRefreshListView.setMode(Mode.BOTH);
    			if(mPullToRefreshListView.isRefreshing()) {
        			mPullToRefreshListView.onRefreshComplete();
        		}
    		}
    	});
    }
    
    /**
     * Appends the page after topRow to topicList, keeping the current filters and latlng.
     */
    public void loadMoreData(){
    	// Item count before appending, used to scroll after the append; e.g. 20 existing items
    	// scroll to position 21.
    	int topCount=adapter_topic.getCount();
    	String keycode=Common.getDateTime();
		RequestParams params=new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("sort",sort);
		params.put("index",index);
		// Uses the latlng field as last set by onCreate or refreshData; it is not reread here.
		params.put("latlng",latlng);
		// The largest row seen so far is sent so the server can return the rows that follow it.
		params.put("toprow",String.valueOf(topRow));
		params.put("groupid","");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getTopicListUrl, params,new JsonHttpResponseHandler(){
			@Override
    		public void onSuccess(JSONArray jsonArray){  
    			try{
    				// An empty response means there is nothing more to load; the list is left as
    				// it is and a toast is shown.
    				if(jsonArray.length()>0){
	    				for(int i=0;i<jsonArray.length();i++){
	    					HashMap<String,String> map=new HashMap<String,String>();
	        				if(Integer.valueOf(jsonArray.getJSONObject(i).getString("row"))>topRow){
	        					topRow=Integer.valueOf(jsonArray.getJSONObject(i).getString("row"));
	        				}
		    				map.put("id", jsonArray.getJSONObject(i).getString("id"));
		    				map.put("username", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("name")));
		    				map.put("title", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("title")));
		    				map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
		    				map.put("summary", Common.DecodeJsonContent(jsonArray.getJSONObject(i).getString("summary")));
		    				map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
		    				map.put("latlng", jsonArray.getJSONObject(i).getString("latlng"));
		    				map.put("favorites", jsonArray.getJSONObject(i).getString("favorite"));
		    				map.put("photo", jsonArray.getJSONObject(i).getString("photo"));
		    				map.put("sex", jsonArray.getJSONObject(i).getString("sex"));
		    				map.put("comments", jsonArray.getJSONObject(i).getString("commentcount"));
		    				map.put("counter", jsonArray.getJSONObject(i).getString("counter"));
		    				map.put("type", jsonArray.getJSONObject(i).getString("type"));
		    				map.put("distance", jsonArray.getJSONObject(i).getString("distance"));
	    					topicList.add(map);
	    				}
	    				adapter_topic.notifyDataSetChanged();
	    				mListView.smoothScrollToPosition(topCount+1);
	    			}else{
	    				Common.createToastDialog(Forum.this, "已经到底了", Toast.LENGTH_SHORT,false).show();
	    			}
    			}catch (Exception e){
    				Common.createToastDialog(Forum.this, "数据错误，请稍后再试", Toast.LENGTH_SHORT,false).show();
    			}
    		}
    		public void onFailure(Throwable e){
    			Common.createToastDialog(Forum.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT,false).show();
    		}
    		// Only stops the indicator; the mode is already BOTH when a footer pull is possible.
    		public void onFinish(){
    			if(mPullToRefreshListView.isRefreshing()) {
    				mPullToRefreshListView.onRefreshComplete();
        		}
    		}
    	});
    }

}
