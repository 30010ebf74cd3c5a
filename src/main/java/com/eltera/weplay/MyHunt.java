/*
 * Shows the signed-in user's hunt records in a one-column pull-to-refresh grid. Each request is a
 * POST carrying the user id encrypted with DES, the stored latlng, a paging cursor and a date-time
 * key. onCreate builds the shared header and calls bindHunt once. bindHunt fills huntList, creates
 * the adapter and only then installs the refresh listener, so refreshData and loadMoreData always
 * find an adapter already in place. refreshData clears and refills the same huntList, while
 * loadMoreData appends to it, and both share bottomId as the paging cursor.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.util.HuntUtil;
import com.eltera.weplay.util.AdapterHuntUser;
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
 * "我的寻宝页面"
 */
public class MyHunt extends Activity implements View.OnClickListener {
	/**
	 * Set at the end of onCreate and returned by getInstance, so callers get null until the first
	 * onCreate has finished.
	 */
	private static MyHunt mActivity = null;
	String TAG = "==MyHunt==";
	LayoutInflater inflater;
	//页头
	View head;
	LinearLayout layoutHead,bt_goback,bt_right;
	TextView tv_title,tv_right;
	View foot;
	LinearLayout layoutFoot;
	ProgressBar pb_progress;
	SharedPreferenceUtil spUtil;
	ArrayList<HashMap<String, String>> huntList;
	AdapterHuntUser adapter;
	JSONArray jsonHunt;
	SQLiteDatabase db;
	String getHuntListUrl = "http://api.app.example/android/2014-10-10/getHuntUser.aspx";
	private Message.TimeCount time;
	// 最后一条记录的id，用于分页加载
	int bottomId = 0;
	// 下拉刷新
	PullToRefreshGridView mPullToRefreshListView;
	/**
	 * Overwritten with the view passed to every onRefresh callback.
	 */
	PullToRefreshBase<GridView> mRefreshView;
	GridView mListView;
	TextView tv_nothing_show;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_hunt);
		// Registers this activity with the shared BaiduLocation instance.
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);
		tv_nothing_show = (TextView) findViewById(R.id.tv_nothing_show);
		// The header is inflated without a parent and swapped into R.id.head after removeAllViews,
		// so it replaces whatever the layout held there; the header views below are looked up on
		// head, not on the activity.
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("我的寻宝");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView)head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		tv_right.setTextColor(getResources().getColorStateList(R.drawable.text_blue_selector));
		// The right-hand header text shows the grade and doubles as a link that opens Browser with
		// a title, a page address and type "hunt" in its extras.
		tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();  
				data.putString("title", "寻宝等级说明"); //标题
				data.putString("url", "http://api.app.example/html/whatIsHuntGrade.aspx"); //展示的URL
				data.putString("type", "hunt"); //网页类型
                Intent i = new Intent(MyHunt.this,Browser.class);
                i.putExtras(data);  
	            startActivity(i);
			}
		});
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		// Reads the "loginState" preferences, which supply the user id and latlng sent with every
		// request below.
		spUtil = new SharedPreferenceUtil(this, "loginState");
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString() + "/judb", null);
		mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.ptr_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		// With one column the grid behaves as a list; dip2px converts the 10dp gaps to pixels for
		// this screen.
		mListView.setNumColumns(1);
		mListView.setVerticalSpacing(Common.dip2px(this,10));
		mListView.setHorizontalSpacing(Common.dip2px(this,10));
		// 查询等级
		Intent i = getIntent();
		// The caller must pass a "grade" extra holding integer text; a missing or non-numeric
		// value makes Integer.valueOf throw NumberFormatException before the list is loaded.
		tv_right.setText("" +HuntUtil.huntGrade(Integer.valueOf(i.getStringExtra("grade"))));
		huntList = new ArrayList<HashMap<String, String>>();
		// Runs after huntList exists and all views are bound, since the response handler writes to
		// both.
		bindHunt();
		mActivity = this;
	}
	public static MyHunt getInstance() {
		return mActivity != null ? mActivity : null;
	}
	@Override
	public void onClick(View v) {
		// Only the back button is routed here; tv_right has its own listener.
		switch (v.getId()) {
		// 返回上一页
		case R.id.bt_goback: {
			finish();
			break;
		}
		}
	}
	
	/**
	 * Loads the first page (bottomid "0"), hiding the grade text behind the progress bar until
	 * onFinish.
	 */
	public void bindHunt() {
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		// The same keycode string is the DES key for the user id and is also posted, so every
		// request carries the key that matches its encrypted id.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("bottomid", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getHuntListUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					// An empty first page hides the grid and shows the placeholder, and in that
					// branch no adapter, item listener or refresh listener is set.
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							// The last element's id becomes the paging cursor, e.g. ids 30, 25, 18
							// leave bottomId at 18; a non-numeric id throws and lands in the catch
							// below.
							if (i == (jsonArray.length() - 1)) {
								bottomId = Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
							}
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("latitude", jsonArray.getJSONObject(i).getString("latitude"));
							map.put("longitude", jsonArray.getJSONObject(i).getString("longitude"));
							map.put("title", jsonArray.getJSONObject(i).getString("title"));
							map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
							map.put("contents", jsonArray.getJSONObject(i).getString("contents"));
							map.put("price", jsonArray.getJSONObject(i).getString("price"));
							map.put("huntdate", jsonArray.getJSONObject(i).getString("huntdate"));
							map.put("photo", jsonArray.getJSONObject(i).getString("photo"));
							map.put("name", jsonArray.getJSONObject(i).getString("name"));
							map.put("isreceived", jsonArray.getJSONObject(i).getString("isreceived"));
							map.put("istimereceive", jsonArray.getJSONObject(i).getString("istimereceive"));
							map.put("type", jsonArray.getJSONObject(i).getString("type"));
							// Goods fields are read only for type "商品", so maps for other types
							// have no goodsid, goodstitle or goodscover keys and get returns null
							// for them.
							if(jsonArray.getJSONObject(i).getString("type").equals("商品")) {
								map.put("goodsid", jsonArray.getJSONObject(i).getString("goodsid"));
								map.put("goodstitle", jsonArray.getJSONObject(i).getString("goodstitle"));
								map.put("goodscover", jsonArray.getJSONObject(i).getString("goodscover"));
							}
							huntList.add(map);
						}
						// The adapter is built once here over huntList; later loads change that
						// list in place and only notify this adapter.
						adapter = new AdapterHuntUser(MyHunt.this, huntList);
						mListView.setAdapter(adapter);
						mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Only goods that are not yet received and whose istimereceive
								// flag is "true" open HuntDetails; the flags are compared as the
								// strings "false" and "true", and other taps do nothing.
								if(huntList.get(position).get("type").equals("商品") && huntList.get(position).get("isreceived").equals("false") && huntList.get(position).get("istimereceive").equals("true")) {
									Bundle data = new Bundle();
									Intent i = new Intent(MyHunt.this, HuntDetails.class);
									data.putString("goodsid", "" + huntList.get(position).get("goodsid"));
									data.putString("huntid", "" + huntList.get(position).get("id"));
									i.putExtras(data);
									startActivity(i);
								}
							}
						});
						// BOTH enables pulling down (refresh) and pulling up (load more), told
						// apart below by which loading view is shown.
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
							@Override
							public void onRefresh(PullToRefreshBase<GridView> refreshView) {
								mRefreshView = refreshView;
								// If the activity is closing, the indicator is simply stopped and
								// no request is sent.
								if (!isFinishing()) {
									// 下拉刷新
									if (refreshView.isHeaderShown()) {
										// Only pull-down checks the network first; without it the
										// indicator is stopped here, because refreshData's
										// onFinish would never run.
										if (Common.isNetworkAvailable(MyHunt.this)) {
											refreshData();
										} else {
											Common.createToastDialog(MyHunt.this, "无法访问网络或网络异常", 0,false).show();
											if (mPullToRefreshListView.isRefreshing()) {
												mPullToRefreshListView.onRefreshComplete();
											}
										}
									}else if (refreshView.isFooterShown()) { // 上拉加载更多
										loadMoreData();
									}
								} else {
									refreshView.onRefreshComplete();
								}
							}
						});
					} else {
						mPullToRefreshListView.setVisibility(View.GONE);
						tv_nothing_show.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Any parsing error (missing key, non-numeric id) ends here, possibly after
					// some rows were already added to huntList.
					Common.createToastDialog(MyHunt.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(MyHunt.this, "网络异常，请稍后再试", 0, false).show();
				// A failed first load closes the screen, unlike refreshData, which keeps the
				// current list.
				finish();
			}
			@Override
			public void onFinish() {
				// onFinish runs after success or failure, so the grade text always returns.
				pb_progress.setVisibility(View.GONE);
				tv_right.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Reloads the first page and replaces the list contents, reusing the adapter created by
	 * bindHunt.
	 */
	public void refreshData() {
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("bottomid", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getHuntListUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					// The cursor and list are reset before parsing, so an empty response leaves
					// bottomId at 0 and huntList empty.
					bottomId = 0;
					huntList.clear();
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							if (i == (jsonArray.length() - 1)) {
								bottomId = Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
							}
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("latitude", jsonArray.getJSONObject(i).getString("latitude"));
							map.put("longitude", jsonArray.getJSONObject(i).getString("longitude"));
							map.put("title", jsonArray.getJSONObject(i).getString("title"));
							map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
							map.put("contents", jsonArray.getJSONObject(i).getString("contents"));
							map.put("price", jsonArray.getJSONObject(i).getString("price"));
							map.put("huntdate", jsonArray.getJSONObject(i).getString("huntdate"));
							map.put("photo", jsonArray.getJSONObject(i).getString("photo"));
							map.put("name", jsonArray.getJSONObject(i).getString("name"));
							map.put("isreceived", jsonArray.getJSONObject(i).getString("isreceived"));
							map.put("istimereceive", jsonArray.getJSONObject(i).getString("istimereceive"));
							map.put("type", jsonArray.getJSONObject(i).getString("type"));
							if(jsonArray.getJSONObject(i).getString("type").equals("商品")) {
								map.put("goodsid", jsonArray.getJSONObject(i).getString("goodsid"));
								map.put("goodstitle", jsonArray.getJSONObject(i).getString("goodstitle"));
								map.put("goodscover", jsonArray.getJSONObject(i).getString("goodscover"));
							}
							huntList.add(map);
						}
						// notifyDataSetInvalidated makes the grid rebuild its rows from the
						// refilled list rather than treat the change as an append.
						adapter.notifyDataSetInvalidated();
						// Shows the grid again in case an earlier empty response had hidden it.
						mPullToRefreshListView.setVisibility(View.VISIBLE);
						tv_nothing_show.setVisibility(View.GONE);
					}else{
						mPullToRefreshListView.setVisibility(View.GONE);
						tv_nothing_show.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Common.createToastDialog(MyHunt.this, "数据错误，请稍后再试", 0, false).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(MyHunt.this, "网络异常，请稍后再试", 0, false).show();
			}
			@Override
			public void onFinish() {
				// The mode is restored to BOTH, and the indicator is stopped only while the grid
				// is visible, since an empty result hides it.
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				if (mPullToRefreshListView.getVisibility() == View.VISIBLE) {
					mPullToRefreshListView.onRefreshComplete();
				}
				pb_progress.setVisibility(View.GONE);
				tv_right.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Appends the page that follows bottomId to huntList.
	 */
	public void loadMoreData() {
		// Item count before appending, used to scroll to the new rows; with 10 items it scrolls to
		// position 11.
		int topCount = adapter.getCount();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("bottomid", String.valueOf(bottomId));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getHuntListUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonGood) {
				try {
					if (jsonGood.length() > 0) {
						for (int i = 0; i < jsonGood.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							// Keeps bottomId at the smallest id seen, e.g. bottomId 18 and page
							// ids 15, 12, 9 end at 9, which is posted as the next cursor.
							if ((Integer.valueOf(jsonGood.getJSONObject(i).getString("id"))) < bottomId) {
								bottomId = Integer.valueOf(jsonGood.getJSONObject(i).getString("id"));
							}
							map.put("id", jsonGood.getJSONObject(i).getString("id"));
							map.put("latitude", jsonGood.getJSONObject(i).getString("latitude"));
							map.put("longitude", jsonGood.getJSONObject(i).getString("longitude"));
							map.put("title", jsonGood.getJSONObject(i).getString("title"));
							map.put("pubdate", jsonGood.getJSONObject(i).getString("pubdate"));
							map.put("contents", jsonGood.getJSONObject(i).getString("contents"));
							map.put("price", jsonGood.getJSONObject(i).getString("price"));
							map.put("huntdate", jsonGood.getJSONObject(i).getString("huntdate"));
							map.put("photo", jsonGood.getJSONObject(i).getString("photo"));
							map.put("name", jsonGood.getJSONObject(i).getString("name"));
							map.put("isreceived", jsonGood.getJSONObject(i).getString("isreceived"));
							map.put("istimereceive", jsonGood.getJSONObject(i).getString("istimereceive"));
							map.put("type", jsonGood.getJSONObject(i).getString("type"));
							if(jsonGood.getJSONObject(i).getString("type").equals("商品")) {
								map.put("goodsid", jsonGood.getJSONObject(i).getString("goodsid"));
								map.put("goodstitle", jsonGood.getJSONObject(i).getString("goodstitle"));
								map.put("goodscover", jsonGood.getJSONObject(i).getString("goodscover"));
							}
							huntList.add(map);
						}
						adapter.notifyDataSetChanged();
						mListView.smoothScrollToPosition(topCount + 1);
					} else {
						// An empty page means nothing older remains, so only a notice is shown and
						// the list is unchanged.
						Common.createToastDialog(MyHunt.this, "已经到底了", 0, false).show();
					}
				} catch (Exception e) {
				}
			}
			@Override
			public void onFailure(Throwable e) {
			}
			@Override
			public void onFinish() {
				// Stops the pull-up indicator after success or failure.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		});
	}

}
