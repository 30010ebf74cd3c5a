/*
 * Search screen that lists service providers from a remote list endpoint, filtered either by a
 * keyword (typed, passed in the intent, or read from a QR scan) or by a category passed in the
 * intent. onCreate wires the views, copies intent extras into sort, sortname and sorttype, then
 * calls bindData for the first page. After a successful first page, bindData installs a refresh
 * listener that sends header pulls to refreshData and footer pulls to loadMoreData. All three
 * loaders share serviceList, the filter fields and adapter_service. loadMoreData uses the
 * adapter's row count as its offset, so it needs bindData to have succeeded first.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.eltera.weplay.util.AdapterServices;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.GridViewCustomer;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Des : 服务商搜索页面
 */
@SuppressWarnings("deprecation")
public class ServiceSearch extends Activity implements OnClickListener{


	/**
	 * Set at the end of onCreate and returned by getInstance, so other code can reach the most
	 * recently created screen; it is null until some onCreate has run to its end.
	 */
	private static ServiceSearch mActivity = null;
	LayoutInflater inflater ;
	RelativeLayout rl_body;
	EditText et_search;
	public TextView search_tips,search_count;	
	ImageView iv_qrcode;
	GridViewCustomer mListView;
	public PullToRefreshScrollView mPullToRefreshListView;//支持下拉刷新的ScrollView
	
	LinearLayout ll_nothing_show;//数据为空布局
	TextView bt_refresh;//刷新按钮
	
	AdapterServices adapter_service;
	
	View v_popup_index;
	public PopupWindow popup_index;
	public TextView search_index;
	ListView lv_index;
	
	/**
	 * Endpoint that bindData, refreshData and loadMoreData all post to with the same parameter
	 * set.
	 */
	String getserviceListUrl="http://api.sample.example/android/2015-08-18/getserviceList.aspx";
	
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;// 偏好设置
	
	/**
	 * Request code for the scanner activity; onActivityResult reacts only to results carrying this
	 * value.
	 */
	int requestCode_Qrcode=0;//请求码
	
	/**
	 * Sent unchanged as the "index" parameter on every request; it is public, so code holding the
	 * instance can change it before the next load.
	 */
	public String index="latest"; 
	String sort="";// 搜索内容或分类
	String sortname="";//排序名称
	/**
	 * When sorttype is "search", sort is a keyword and the header shows it after "搜索："; any other
	 * value makes the header show sortname after "分类：".
	 */
	String sorttype="";// 排序方式，search 表示搜索
	
	/**
	 * Backing list handed to the adapter: bindData and refreshData clear and refill it,
	 * loadMoreData appends to it, so notifyDataSetChanged is enough after each change.
	 */
	ArrayList<HashMap<String,String>> serviceList=new ArrayList<HashMap<String,String>>();//服务商内容集合
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_search);
		BaiduLocation.getInstance().addActivity(this);
		inflater= LayoutInflater.from(this);
		
		rl_body=(RelativeLayout)findViewById(R.id.rl_body);
		
		LinearLayout bt_goback=(LinearLayout)findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ServiceSearch.this.finish();
			}
		});
			
		
		et_search=(EditText)findViewById(R.id.et_search);
		et_search.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){//获得焦点
					et_search.setHint(null);
				}else{//失去焦点
					// Trimmed length is tested, so a field holding only spaces also gets its hint
					// back.
					if(et_search.getText().toString().trim().length()==0)
					{
						et_search.setHint("搜索话题");
					}
				}
			}
		});
		et_search.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Matching only ACTION_DOWN makes one Enter press start one search instead of two,
				// since the key also sends an ACTION_UP event.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
					String key=et_search.getText().toString().trim();
					if(key.length()!=0){//判断输入内容
						//收软键盘
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the soft keyboard using the window token of whichever view
						// currently has focus.
						imm.hideSoftInputFromWindow(ServiceSearch.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						//设置类型
						sort=key;
						sorttype="search";
						//加载数据
						bindData();
					}else{
						Common.createToastDialog(ServiceSearch.this, "搜索内容不能为空", 2000, false).show();
					}
				}

				// Returning false leaves the key event unconsumed, so the EditText still handles
				// it as usual.
				return false;
			}
			
		});

		
		search_tips=(TextView)findViewById(R.id.search_tips);
		search_count=(TextView)findViewById(R.id.search_count);
		
		iv_qrcode=(ImageView)findViewById(R.id.iv_qrcode);
		iv_qrcode.setOnClickListener(this);

		
		mPullToRefreshListView=(PullToRefreshScrollView)findViewById(R.id.pull_refresh_list);
		mListView=(GridViewCustomer)findViewById(R.id.gv_list);
		mListView.setVerticalSpacing(20);
		mListView.setGravity(Gravity.CENTER);
		
		ll_nothing_show=(LinearLayout)findViewById(R.id.ll_nothing_show);
		bt_refresh=(TextView)findViewById(R.id.bt_refresh);
		// Retry button on the empty view reruns the first-page load with the current filter.
		bt_refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				bindData();
			}
		});

		// Popup layout is inflated with no parent; only its list view is looked up here.
		v_popup_index=inflater.inflate(R.layout.popup_search_index, null);
		lv_index=(ListView)v_popup_index.findViewById(R.id.lv_index);
		
		// Giving the root layout focus at start keeps focus off et_search, so its hint stays
		// visible and the keyboard does not open.
		rl_body.setFocusable(true);
		rl_body.setFocusableInTouchMode(true);
		rl_body.requestFocus();

		//实例化偏好设置
		spUtil = new SharedPreferenceUtil(this, "loginState");

			
		Intent intent=getIntent();
		// When both extras are present the "sort" block runs second, so its category values
		// replace the keyword; only the "key" extra also fills the search field.
		if(intent.hasExtra("key")){
			sort=intent.getStringExtra("key");
			sorttype="search";
			et_search.setText(sort);
		}
		if(intent.hasExtra("sort")){
			sort=intent.getStringExtra("sort");
			sortname=intent.getStringExtra("sortname");
			sorttype=intent.getStringExtra("sorttype");
		}

		// First load runs before mActivity is assigned, so getInstance still returns any earlier
		// instance while this request is in flight.
		bindData();//初始化项目数据
		
		
		mActivity=this;
		
	}
	
	public static ServiceSearch getInstance(){
		// Returns mActivity either way; null until some onCreate has finished.
		return (mActivity!=null)?mActivity:null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_qrcode://调用二维码扫描界面
			Intent openCameraIntent = new Intent(this,CaptureActivity.class);
			// The scan result comes back through onActivityResult, which starts a keyword search
			// with it.
			startActivityForResult(openCameraIntent, requestCode_Qrcode);
			break;
		default:
			break;
		}
	}
	
    /**
     * 填充数据
     */
	public void bindData(){
		//初始化数据
		serviceList.clear();
		if (adapter_service != null) {
			adapter_service.notifyDataSetChanged();
		}
		
		ll_nothing_show.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		
		// Only pull-down is allowed while loading; both directions are enabled again only after a
		// response has been parsed without error.
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);  
		mPullToRefreshListView.setRefreshing();
		
		
		// The timestamp serves as the DES key for the user id and is also sent as "keycode"
		// alongside it.
		String keycode=Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("index", index);
		params.put("sort", sort);
		params.put("sorttype", sorttype);
		// rowcount is the offset: 0 asks for the first page, while loadMoreData sends the number
		// of rows already shown.
		params.put("rowcount", "0");//0代表首次获取
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getserviceListUrl,params, new JsonHttpResponseHandler(){


			@Override
			public void onSuccess(JSONArray response) {
				
				try{
					
					// Empty array: hide the list, show the empty view and write a 0 count into the
					// header for the current search or category.
					if(response.length()==0){//返回的数据长度为0    即没有数据
						mPullToRefreshListView.setVisibility(View.GONE);
						ll_nothing_show.setVisibility(View.VISIBLE);
						if(sorttype.equals("search")){
							search_count.setText("共"+0+"个结果");
							search_tips.setText("搜索："+sort+"，");
						}else{
							search_count.setText("共"+0+"个结果");
							search_tips.setText("分类："+sortname+"，");
						}
					}else{
						mPullToRefreshListView.setVisibility(View.VISIBLE);
					}	
				
					// totalcount is read only from the first element, for the header. Each element
					// becomes one map: userid and title pass through Common.DecodeJsonContent, and
					// the other fields are only trimmed. A missing key makes getString throw, so
					// the whole page falls to the catch below.
					if(response.length()>0){//判断服务商数据长度
						
						for (int i=0;i<response.length();i++) {
							
							if(i==0){
								if(sorttype.equals("search")){
									search_count.setText("共"+response.getJSONObject(i).getString("totalcount")+"个结果");
									search_tips.setText("搜索："+sort+"，");
								}else{
									search_count.setText("共"+response.getJSONObject(i).getString("totalcount")+"个结果");
									search_tips.setText("分类："+sortname+"，");
								}
							}
						
						HashMap<String,String> map=new HashMap<String,String>();
						map.put("id", response.getJSONObject(i).getString("id").trim());
						map.put("userid", Common.DecodeJsonContent(response.getJSONObject(i).getString("userid").trim()));
						map.put("title", Common.DecodeJsonContent(response.getJSONObject(i).getString("title").trim()));
						map.put("cover", response.getJSONObject(i).getString("cover").trim());
						map.put("pubdate", response.getJSONObject(i).getString("pubdate").trim());
						map.put("latlng", response.getJSONObject(i).getString("latlng").trim());
						map.put("channelname", response.getJSONObject(i).getString("channelname").trim());
						map.put("distance", response.getJSONObject(i).getString("distance").trim());
						map.put("categoryname", response.getJSONObject(i).getString("categoryname").trim());
						map.put("isforever", response.getJSONObject(i).getString("isforever").trim());
						serviceList.add(map);
						}
					}
					
					// A new adapter is built on every successful first load; refreshData and
					// loadMoreData reuse it.
					adapter_service=new AdapterServices(ServiceSearch.this, serviceList);
					mListView.setAdapter(adapter_service);
					
					mPullToRefreshListView.setMode(Mode.BOTH);
					// The listener is installed only here, so refresh and load-more become
					// possible only after a successful first load; if the screen is finishing, the
					// spinner is just stopped.
					mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
						@Override
						public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
							if(!isFinishing()){
								if(refreshView.isHeaderShown()){
									refreshData();//下拉刷新
								}else if(refreshView.isFooterShown()){
									loadMoreData();//加载更多
								}
							}else{
								refreshView.onRefreshComplete();
							}
						}
					});
					
				}catch(Exception ex){
					// Parsing failed: show a toast and the empty view instead of a half-filled
					// list.
					Common.createToastDialog(ServiceSearch.this, "数据错误，请稍后再试", 0, false).show();
					ll_nothing_show.setVisibility(View.VISIBLE);
					mPullToRefreshListView.setVisibility(View.GONE);
					
				}
				
			}		
				
			@Override
			public void onFailure(Throwable error) {
				Common.createToastDialog(ServiceSearch.this, "网络异常，请稍后再试", 0, false).show();
				ll_nothing_show.setVisibility(View.VISIBLE);
				mPullToRefreshListView.setVisibility(View.GONE);
			}

			@Override
			public void onFinish() {
				// Runs after success or failure, so the spinner stops in both cases.
				if(mPullToRefreshListView.isRefreshing()){
	                mPullToRefreshListView.onRefreshComplete();//下拉刷新控件停止动画效果
				}
			}
			
		});



	}
	
	/**
	 * 下拉刷新的动作
	 */
	public void refreshData()
	{
		// Same request as bindData, but the old rows stay on screen until a response arrives.
		mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);  
		mPullToRefreshListView.setRefreshing();

		try {
			String keycode=Common.getDateTime();
			RequestParams params = new RequestParams();
			params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
			params.put("latlng", spUtil.getLatlng());
			params.put("index", index);
			params.put("sort", sort);
			params.put("sorttype", sorttype);
			params.put("rowcount", "0");//0代表首次获取
			params.put("keycode", keycode);
			
			AsyncHttpUtil.post(getserviceListUrl,params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONArray response) {

					
					try
					{
						// The list is cleared only once a response arrives, so a failed refresh
						// keeps the old rows.
						serviceList.clear();
						//返回的数据长度为0    即没有数据
						if(response.length()==0){
							mPullToRefreshListView.setVisibility(View.GONE);
							if(sorttype.equals("search")){
								search_count.setText("共"+0+"个结果");
								search_tips.setText("搜索："+sort+"，");
							}else{
								search_count.setText("共"+0+"个结果");
								search_tips.setText("分类："+sortname+"，");
							}
						}else{
							mPullToRefreshListView.setVisibility(View.VISIBLE);
						}
						//判断服务商数据长度
						if(response.length()>0){
							
							for (int i=0;i<response.length();i++) {
								if(i==0){
									if(sorttype.equals("search")){
										search_count.setText("共"+response.getJSONObject(i).getString("totalcount")+"个结果");
										search_tips.setText("搜索："+sort+"，");
									}else{
										search_count.setText("共"+response.getJSONObject(i).getString("totalcount")+"个结果");
										search_tips.setText("分类："+sortname+"，");
									}
								}
							HashMap<String,String> map=new HashMap<String,String>();
							map.put("id", response.getJSONObject(i).getString("id").trim());
							map.put("userid", Common.DecodeJsonContent(response.getJSONObject(i).getString("userid").trim()));
							map.put("title", Common.DecodeJsonContent(response.getJSONObject(i).getString("title").trim()));
							map.put("cover", response.getJSONObject(i).getString("cover").trim());
							map.put("pubdate", response.getJSONObject(i).getString("pubdate").trim());
							map.put("latlng", response.getJSONObject(i).getString("latlng").trim());
							map.put("channelname", response.getJSONObject(i).getString("channelname").trim());
							map.put("distance", response.getJSONObject(i).getString("distance").trim());
							map.put("categoryname", response.getJSONObject(i).getString("categoryname").trim());
							map.put("isforever", response.getJSONObject(i).getString("isforever").trim());
							serviceList.add(map);
							} 
						}
						
						// Updates the adapter built by bindData in place, then scrolls back to the
						// top.
						adapter_service.notifyDataSetChanged();
						Common.createToastDialog(ServiceSearch.this,"刷新成功", 0,false).show();
						mListView.smoothScrollToPosition(0);
					}catch(Exception ex){
						Common.createToastDialog(ServiceSearch.this, "数据错误，请稍后再试", 0,false).show();
						}
				}
				
				@Override
				public void onFailure(Throwable error) {
					Common.createToastDialog(ServiceSearch.this, "网络异常，请稍后再试", 0,false).show();
				}
				@Override
				public void onFinish() {
					// Both pull directions are restored here whatever the outcome, unlike
					// bindData, which restores them only after parsing succeeds.
					mPullToRefreshListView.setMode(Mode.BOTH);
					if(mPullToRefreshListView.isRefreshing()){
		                mPullToRefreshListView.onRefreshComplete();//下拉刷新控件停止动画效果
					}
				}
				
			});
				
			

		} catch (Exception ex) {

		} 
	}
	
	/**
	 * 加载更多的动作
	 */
	public void loadMoreData()
	{
		
		// Offset for the next page: with 10 rows shown, rowcount is "10" and the returned rows are
		// appended after them.
		final int topCount=adapter_service.getCount();//加载之前条数
		String keycode=Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",EncryptDecrypt.EncryptDES(spUtil.getUserId(),keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("index", index);
		params.put("sort", sort);
		params.put("sorttype", sorttype);
		params.put("rowcount", String.valueOf(topCount));
		params.put("keycode", keycode);
		
		AsyncHttpUtil.post(getserviceListUrl,params, new JsonHttpResponseHandler(){
			

			@Override
			public void onSuccess(JSONArray response) {
				 try{
						
					 // An empty page means nothing is left: the list stays as it is and only a
					 // toast is shown.
					 if(response.length()>0){
							
							for (int i=0;i<response.length();i++) {
							
							HashMap<String,String> map=new HashMap<String,String>();
							map.put("id", response.getJSONObject(i).getString("id").trim());
							map.put("userid", Common.DecodeJsonContent(response.getJSONObject(i).getString("userid").trim()));
							map.put("title", Common.DecodeJsonContent(response.getJSONObject(i).getString("title").trim()));
							map.put("cover", response.getJSONObject(i).getString("cover").trim());
							map.put("pubdate", response.getJSONObject(i).getString("pubdate").trim());
							map.put("latlng", response.getJSONObject(i).getString("latlng").trim());
							map.put("channelname", response.getJSONObject(i).getString("channelname").trim());
							map.put("distance", response.getJSONObject(i).getString("distance").trim());
							map.put("categoryname", response.getJSONObject(i).getString("categoryname").trim());
							map.put("isforever", response.getJSONObject(i).getString("isforever").trim());
							serviceList.add(map);
							}
							
							adapter_service.notifyDataSetChanged();
						    // Scrolls to position topCount+1, for example position 11 when 10 rows
						    // were shown before the load.
						    mListView.smoothScrollToPosition(topCount+1);
							}else
							{
								Common.createToastDialog(ServiceSearch.this, "已经到底了", 0,false).show();
							}
					 }catch(Exception ex){
						 Common.createToastDialog(ServiceSearch.this, "数据错误，请稍后再试", 0,false).show();
					 }
			}	
			
			@Override
			public void onFailure(Throwable error) {
				
				Common.createToastDialog(ServiceSearch.this, "网络异常，请稍后再试", 0,false).show();
			}
			
			@Override
			public void onFinish() {
				// Stops the footer spinner once the request ends, whatever its result.
				if(mPullToRefreshListView.isRefreshing()){
	                mPullToRefreshListView.onRefreshComplete();
				}
			}

		});
		

	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, and cancelled scans, leave the current search unchanged.
		if(requestCode==requestCode_Qrcode){
			if(resultCode==RESULT_OK){
				// The scanned text is treated like a typed keyword: it fills the search field and
				// reloads the first page.
				String scanResult=data.getExtras().getString("result");
				sort=scanResult;
				sorttype="search";
				et_search.setText(sort);
				bindData();
			}
		}
	}
	
}
