/*
 * Lists the shop's goods in a one-column pull-to-refresh grid. bindGoods posts the user, location
 * and shop id to the goods endpoint and keeps the whole JSON array in jsonGoods. It copies only
 * the first page of up to pageSize rows into goodsList, which the adapter renders. A footer pull
 * starts a one-second TimeCount whose onFinish calls loadMoreData to copy the next slice from
 * jsonGoods, with no new request. A header pull calls refreshData, which fetches again, clears
 * goodsList and refills the first page. The refresh listener is only attached after the first
 * non-empty response, so paging and refresh depend on bindGoods succeeding first.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterShopGoods;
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
 * 商品管理
 *
 */
public class ShopGoods extends Activity implements OnClickListener {
	
	String TAG = "==ShopGoods==";
	/**
	 * Both bindGoods and refreshData post to this endpoint with the same parameters.
	 */
	String getShopGoodsUrl = "http://api.nearby.example/android/2014-10-10/getShopGoodsList.aspx";
	
	// 布局
	LinearLayout bt_goback, layoutHead,layoutFoot,bt_right;
	View head,foot;
	LayoutInflater inflater;
	TextView tv_title,tv_right,tv_nothing_show;
	ProgressBar pb_progress;
	
	// 存储
	SharedPreferenceUtil spUtil;
	SQLiteDatabase db;
	
	// 列表
	public GridView mListView;
	PullToRefreshGridView mPullToRefreshListView;
	PullToRefreshBase<GridView> mRefreshView;
	/**
	 * pageSize sets how many rows each local page copies from jsonGoods into goodsList.
	 */
	int pageSize = 15,noReadCount = 0;
	// 数据
	public AdapterShopGoods adapter;
	/**
	 * goodsList is the single list backing the adapter; every load path appends to or clears this
	 * same instance, so notifyDataSetChanged is enough to redraw.
	 */
	public ArrayList<HashMap<String, String>> goodsList;
	/**
	 * jsonGoods holds the full array from the latest successful response; loadMoreData pages
	 * through it without another request.
	 */
	JSONArray jsonGoods;
	
	// 计时器
	private TimeCount time;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_goods);
		BaiduLocation.getInstance().addActivity(this);  // 缓存当前Activity
		
		// 布局
		inflater = LayoutInflater.from(ShopGoods.this);
		tv_nothing_show = (TextView)findViewById(R.id.tv_nothing_show);
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout)findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView)head.findViewById(R.id.tv_title);
		tv_title.setText("商品管理");
		bt_goback = (LinearLayout)head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress = (ProgressBar)head.findViewById(R.id.pb_progress);
		
		// 存储
		spUtil = new SharedPreferenceUtil(ShopGoods.this, "loginState");
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString() + "/judb", null);
		
		// 列表视图
	    mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.ptr_list);
	    mListView = mPullToRefreshListView.getRefreshableView();
	    // One column makes the grid behave like a list; the 10dp spacing is converted to pixels
	    // for the current screen density.
	    mListView.setNumColumns(1);
	    mListView.setHorizontalSpacing(Common.dip2px(ShopGoods.this, 10));
	    mListView.setVerticalSpacing(Common.dip2px(ShopGoods.this, 10));
	    
	    // goodsList must exist before bindGoods, because the response callback appends to it.
	    goodsList = new ArrayList<HashMap<String, String>>();
	    
	    // 绑定数据
		bindGoods();
		
		// The static reference is set only at the end of onCreate, so getInstance returns null
		// before any instance has been created and afterwards returns the latest one.
		mActivity = this;
	}
	
	private static ShopGoods mActivity = null;
	/**
	 * Returns the stored instance, or null when none has been created; both branches return the
	 * field's value.
	 */
	public static ShopGoods getInstance(){
		if(mActivity != null){
			return mActivity;
		}else{
			return null;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 绑定数据
	 */
	public void bindGoods(){
		// The spinner replaces the count label until the handler's onFinish swaps them back,
		// whether the request succeeded or failed.
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		// 连接服务器
		String keycode = Common.getDateTime(); // 密钥
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("shopid", spUtil.getShopId());
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getShopGoodsUrl, params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					if (jsonArray.length() > 0) {
						jsonGoods = jsonArray;
						// 总数据量
						tv_right.setText("共("+String.valueOf(jsonArray.length())+")");
						// 少于15条 一次加载完毕
						if(jsonArray.length() < pageSize){
							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jsonArray.getJSONObject(i).getString("id"));
								map.put("title", jsonArray.getJSONObject(i).getString("title"));
								map.put("price", jsonArray.getJSONObject(i).getString("price"));
								map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
								map.put("stock", jsonArray.getJSONObject(i).getString("stock"));
								map.put("sales", jsonArray.getJSONObject(i).getString("sales"));
								map.put("state", jsonArray.getJSONObject(i).getString("state"));
								goodsList.add(map);
							}
						}else{
							for (int i = 0; i < pageSize; i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jsonArray.getJSONObject(i).getString("id"));
								map.put("title", jsonArray.getJSONObject(i).getString("title"));
								map.put("price", jsonArray.getJSONObject(i).getString("price"));
								map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
								map.put("stock", jsonArray.getJSONObject(i).getString("stock"));
								map.put("sales", jsonArray.getJSONObject(i).getString("sales"));
								map.put("state", jsonArray.getJSONObject(i).getString("state"));
								goodsList.add(map);
							}
						}
						// The adapter is only created here, on the first non-empty response;
						// refreshData and loadMoreData call adapter methods and rely on it
						// existing.
						adapter = new AdapterShopGoods(ShopGoods.this, goodsList);
						mListView.setAdapter(adapter);
						
						// 编辑商品
						mListView.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0,View arg1, int arg2, long arg3) {
									Bundle data = new Bundle();
									data.putString("goodsid",String.valueOf(goodsList.get(arg2).get("id")));
									Intent i = new Intent(ShopGoods.this, GoodsPublish.class);
									i.putExtras(data);
									startActivity(i);
									finish();
							}
						});
						
						// 模式
						if (jsonArray.length() > pageSize) {
							mPullToRefreshListView.setMode(Mode.BOTH);
						} else {
							mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
						}
						// 刷新事件
						mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<GridView>() {
							@Override
							public void onRefresh(PullToRefreshBase<GridView> refreshView) {
								// The view is stored so TimeCount's onFinish can end the footer
								// refresh a second later.
								mRefreshView = refreshView;
								// 执行刷新
								if (!isFinishing()) {
									if (refreshView.isHeaderShown()) {
										// 刷新数据
										if (Common.isNetworkAvailable(ShopGoods.this)) {
											refreshData();
										} else {
											Common.createToastDialog(ShopGoods.this, "无法访问网络", Toast.LENGTH_SHORT,false).show();
											// Without a network the spinner is ended here, because
											// no request will end it.
											refreshView.onRefreshComplete();
										}
									} else if (refreshView.isFooterShown()) {
										time = new TimeCount(1000, 1000,"refreshfooter");
										time.start();
									}
								} else {
									refreshView.onRefreshComplete();
								}
							}
						});
					} else {
						// An empty response hides the grid and shows the empty-state text instead.
						mPullToRefreshListView.setVisibility(View.GONE);
						tv_nothing_show.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// A parse error, such as a missing key, shows a toast; any rows already added
					// stay in goodsList.
					Common.createToastDialog(ShopGoods.this, "数据错误，请稍后再试",Toast.LENGTH_SHORT, false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(ShopGoods.this, "网络异常，请稍后再试",Toast.LENGTH_SHORT, false).show();
			}
			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				tv_right.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * 加载更多
	 */
	private boolean loadMoreData() {
		try {
			boolean result = false;
			// The offset is the number of rows already shown, taken from the adapter over
			// goodsList. Example with 40 items: offset 15 copies 15 to 29, offset 30 copies 30 to
			// 39, and offset 40 returns false.
			int offset = adapter.getCount();
			JSONArray jsonArray = jsonGoods;
			if (offset < jsonGoods.length()) {
				result = true;
				if (offset + pageSize <= jsonGoods.length()) {
					for (int i = offset; i < pageSize + offset; i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonArray.getJSONObject(i).getString("id"));
						map.put("title", jsonArray.getJSONObject(i).getString("title"));
						map.put("price", jsonArray.getJSONObject(i).getString("price"));
						map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
						map.put("stock", jsonArray.getJSONObject(i).getString("stock"));
						map.put("sales", jsonArray.getJSONObject(i).getString("sales"));
						map.put("state", jsonArray.getJSONObject(i).getString("state"));
						goodsList.add(map);
					}
				} else {
					for (int i = offset; i < jsonGoods.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonArray.getJSONObject(i).getString("id"));
						map.put("title", jsonArray.getJSONObject(i).getString("title"));
						map.put("price", jsonArray.getJSONObject(i).getString("price"));
						map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
						map.put("stock", jsonArray.getJSONObject(i).getString("stock"));
						map.put("sales", jsonArray.getJSONObject(i).getString("sales"));
						map.put("state", jsonArray.getJSONObject(i).getString("state"));
						goodsList.add(map);
					}
				}
			}
			// This is true whenever rows remained to copy; false makes the caller show the
			// end-of-list toast.
			return result;
		} catch (Exception e) {
			Common.createToastDialog(ShopGoods.this, "数据错误，请稍后再试",Toast.LENGTH_SHORT, false).show();
		}
		return false;
	}
	
	/**
	 * 刷新数据
	 */
	public void refreshData() {
		// Unlike bindGoods, this leaves the count label visible and only ends the pull spinner and
		// progress in onFinish.
		pb_progress.setVisibility(View.VISIBLE);
		
		// 连接服务器
		String keycode = Common.getDateTime(); // 密钥
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("shopid", spUtil.getShopId());
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getShopGoodsUrl, params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					if (jsonArray.length() > 0) {
						jsonGoods = jsonArray;
						// 刷新需要清空数据列表
						goodsList.clear();
						// 总数据量
						tv_right.setText("共("+String.valueOf(jsonArray.length())+")");
						// 少于15条 一次加载完毕
						if (jsonArray.length() < pageSize) {
							// The mode is set again on each refresh because the total may have
							// crossed pageSize since the last load.
							mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jsonArray.getJSONObject(i).getString("id"));
								map.put("title", jsonArray.getJSONObject(i).getString("title"));
								map.put("price", jsonArray.getJSONObject(i).getString("price"));
								map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
								map.put("stock", jsonArray.getJSONObject(i).getString("stock"));
								map.put("sales", jsonArray.getJSONObject(i).getString("sales"));
								map.put("state", jsonArray.getJSONObject(i).getString("state"));
								goodsList.add(map);
							}
						} else {
							mPullToRefreshListView.setMode(Mode.BOTH);
							for (int i = 0; i < pageSize; i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jsonArray.getJSONObject(i).getString("id"));
								map.put("title", jsonArray.getJSONObject(i).getString("title"));
								map.put("price", jsonArray.getJSONObject(i).getString("price"));
								map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
								map.put("stock", jsonArray.getJSONObject(i).getString("stock"));
								map.put("sales", jsonArray.getJSONObject(i).getString("sales"));
								map.put("state", jsonArray.getJSONObject(i).getString("state"));
								goodsList.add(map);
							}
						}
						Common.createToastDialog(ShopGoods.this, "刷新成功",Toast.LENGTH_SHORT, false).show();
						adapter.notifyDataSetChanged();
						// Scrolls back to the first row, because the list now starts again from
						// the first page.
						mListView.smoothScrollToPosition(0);
					} else {// 无数据
						mPullToRefreshListView.setVisibility(View.GONE);
						tv_nothing_show.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Common.createToastDialog(ShopGoods.this, "数据错误，请稍后再试" + e.getMessage(),Toast.LENGTH_SHORT, false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(ShopGoods.this, "网络异常，请稍后再试",Toast.LENGTH_SHORT, false).show();
			}
			@Override
			public void onFinish() {
				// The pull spinner is ended on success, failure and parse error alike, because
				// onFinish runs after every outcome.
				if(mPullToRefreshListView.isRefreshing()){
					mPullToRefreshListView.onRefreshComplete();  // 停止刷新
				}
				pb_progress.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * 定时器
	 */
	class TimeCount extends CountDownTimer {
		String itemFrom = null;
		public TimeCount(long millisInFuture, long countDownInterval,
				String from) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			itemFrom = from;
		}
		/**
		 * For "refreshfooter", mRefreshView was stored by onRefresh just before the timer started,
		 * so it is set when onFinish ends the refresh.
		 */
		@Override
		public void onFinish() {// 计时完毕时触发
			// 刷新底部
			if (itemFrom.equals("refreshfooter")) {
				// 加载更多
				if (Common.isNetworkAvailable(ShopGoods.this)) {
					if (loadMoreData()) {
						adapter.notifyDataSetChanged();
						// A small upward nudge, then a second timer one second later scrolls 50
						// pixels down to reveal the newly added rows.
						mListView.smoothScrollBy(-3, 0);
						// 定时器滚动
						time = new TimeCount(1000, 1000, "scroll");
						time.start();
					} else {
						Common.createToastDialog(ShopGoods.this, "已经到底了",Toast.LENGTH_SHORT, false).show();
					}
				} else {
					Common.createToastDialog(ShopGoods.this, "无法访问网络",Toast.LENGTH_SHORT, false).show();
				}
				// 结束刷新
				mRefreshView.onRefreshComplete();
			} else if (itemFrom.equals("refreshheader")) {
				// 刷新数据
				if (Common.isNetworkAvailable(ShopGoods.this)) {
					refreshData();
				} else {
					Common.createToastDialog(ShopGoods.this, "无法访问网络",Toast.LENGTH_SHORT, false).show();
				}
				// 结束刷新
				mRefreshView.onRefreshComplete();
			} else if (itemFrom.equals("scroll")) {
				// This branch runs from onFinish, so cancel only stops a timer that has already
				// expired before the scroll.
				time.cancel();
				mListView.smoothScrollBy(50, 0);
			}
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// Back simply finishes the activity, the same as the header back button.
		finish();
	}
}
