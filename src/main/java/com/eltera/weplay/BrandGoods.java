/*
 * Shows a brand's goods as a one-column pull-to-refresh grid, loaded in pages from a JSON
 * endpoint. onCreate reads the brand id and agent grade from the launching Intent, then calls
 * bindBrandGoods for the first page. That call builds the adapter over the shared goodsList and
 * installs the pull listener. Pulling the header calls refreshData, which replaces the list.
 * Pulling the footer calls loadMoreData, which appends the rows below bottomId. All three requests
 * send the same encrypted-user parameters, and bottomId carries the paging cursor between them.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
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
import com.eltera.weplay.util.AdapterBrandGoods;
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

public class BrandGoods extends Activity implements OnClickListener {

	LayoutInflater inflater;

	View head, foot;
	// 头部布局
	LinearLayout layoutHead;
	// 底部布局
	LinearLayout layoutFoot;

	LinearLayout bt_goback, bt_right;
	TextView tv_title, tv_right, tv_nothing_show;
	ProgressBar pb_progress;

	JSONArray jsonHunt;

	SharedPreferenceUtil spUtil;
	SQLiteDatabase db;

	/**
	 * Set only at the end of onCreate, so getInstance returns null until the first instance has
	 * finished creating.
	 */
	private static BrandGoods mActivity = null;

	String TAG = "==Agent==";
	String brandid, agentgrade;

	String getBrandGoodsUrl = "http://api.example-mall.example/android/2014-10-10/getBrandGoods.aspx";

	/**
	 * Backing rows for the adapter: each map holds the nine string fields copied from one JSON
	 * item. It is cleared by refreshData and appended to by the other two loaders.
	 */
	ArrayList<HashMap<String, String>> goodsList = new ArrayList<HashMap<String, String>>();
	AdapterBrandGoods adapter;

	/**
	 * Paging cursor sent as bottomid by loadMoreData. It is reset to 0 on refresh, then taken from
	 * the returned ids.
	 */
	int bottomId = 0;

	GridView mListView;

	PullToRefreshGridView mPullToRefreshListView;
	PullToRefreshBase<GridView> mRefreshView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand_goods);

		BaiduLocation.getInstance().addActivity(this);

		inflater = LayoutInflater.from(this);

		tv_nothing_show = (TextView) findViewById(R.id.tv_nothing_show);

		// The header layout is inflated with no parent and swapped into the head container, so the
		// title, back button, right text and progress bar are looked up on head, not on the
		// activity.
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);

		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("连锁商品");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);

		spUtil = new SharedPreferenceUtil(BrandGoods.this, "loginState");
		db = SQLiteDatabase.openOrCreateDatabase(BrandGoods.this.getFilesDir()
				.toString() + "/judb", null);

		mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.ptr_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		// A single column makes the grid behave as a list, while the spacing still separates rows.
		mListView.setNumColumns(1);
		mListView.setHorizontalSpacing(Common.dip2px(BrandGoods.this, 10));
		mListView.setVerticalSpacing(Common.dip2px(BrandGoods.this, 10));

		// brandid is sent to the server as shopid, and agentgrade is handed to the adapter. Either
		// is null when the extra is missing.
		Intent i = getIntent();
		brandid = i.getStringExtra("brandid");
		agentgrade = i.getStringExtra("agentgrade");

		// Runs before mActivity is assigned, so the request is already in flight when getInstance
		// starts returning this activity.
		bindBrandGoods();

		mActivity = this;
	}

	/**
	 * Both branches return mActivity, so this is a plain read of the static field.
	 */
	public static BrandGoods getInstance() {
		if (mActivity != null) {
			return mActivity;
		} else {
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

	// 绑定品牌商品列表
	public void bindBrandGoods() {

		// The progress bar replaces the right-hand header text while a request is pending;
		// onFinish swaps them back.
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);

		// The same date-time string is the DES key for userid and is also sent as keycode, so
		// every request makes a fresh pair.
		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("shopid", brandid);
		params.put("latlng", spUtil.getLatlng());
		// Zero asks for the first page; only loadMoreData sends a non-zero cursor.
		params.put("bottomid", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getBrandGoodsUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray json) {
						try {
							if (json.length() > 0) {
								for (int i = 0; i < json.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();

									// The cursor comes from the last item only. For ids [30, 29,
									// 28] it becomes 28.
									if (i == json.length() - 1) {
										bottomId = Integer.valueOf(json
												.getJSONObject(i).getString(
														"id"));
									}

									map.put("id", json.getJSONObject(i)
											.getString("id"));
									map.put("shopid", json.getJSONObject(i)
											.getString("shopid"));
									map.put("title", json.getJSONObject(i)
											.getString("title"));
									map.put("cover", json.getJSONObject(i)
											.getString("cover"));
									map.put("mallprice", json.getJSONObject(i)
											.getString("mallprice"));
									map.put("firstprice", json.getJSONObject(i)
											.getString("firstprice"));
									map.put("secondprice", json.getJSONObject(i)
											.getString("secondprice"));
									map.put("isexist", json.getJSONObject(i)
											.getString("isexist"));
									map.put("state", json.getJSONObject(i)
											.getString("state"));

									goodsList.add(map);
								}

								// The adapter and listeners are set up only on a non-empty first
								// page. With an empty page the pull listener is never installed,
								// so refresh and load-more cannot be triggered.
								adapter = new AdapterBrandGoods(
										BrandGoods.this, goodsList, agentgrade);
								mListView.setAdapter(adapter);

								mListView
										.setOnItemClickListener(new OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View layout, int position,
													long id) {

											}
										});
								// 刷新
								mPullToRefreshListView
										.setMode(Mode.BOTH);
								mPullToRefreshListView
										.setOnRefreshListener(new OnRefreshListener<GridView>() {
											@Override
											public void onRefresh(
													PullToRefreshBase<GridView> refreshView) {
												mRefreshView = refreshView;
												// If the activity is closing, the pull is ended at
												// once without starting a request.
												if (!BrandGoods.this
														.isFinishing()) {
													if (refreshView
															.isHeaderShown()) {
														if (Common
																.isNetworkAvailable(BrandGoods.this)) {
															// Only the header path checks the network first; a
															// footer pull goes straight to loadMoreData.
															refreshData();
														} else {
															Common.createToastDialog(
																	BrandGoods.this,
																	"无法访问网络或网络异常",
																	Toast.LENGTH_SHORT,
																	false).show();
															if (mPullToRefreshListView
																	.isRefreshing())
																mPullToRefreshListView
																		.onRefreshComplete();
														}
													} else if (refreshView
															.isFooterShown()) {
														loadMoreData();
													}
												} else {
													refreshView
															.onRefreshComplete();
												}
											}
										});
							} else {
								// An empty first page hides the grid and shows the placeholder
								// text instead.
								mPullToRefreshListView.setVisibility(View.GONE);
								tv_nothing_show.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							// A missing key or a non-numeric id aborts the parse. Rows added
							// before the failure stay in goodsList, but no adapter is set.
							Common.createToastDialog(
									BrandGoods.this,
									"数据错误，请稍后再试",
									Toast.LENGTH_SHORT, false)
									.show();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Common.createToastDialog(BrandGoods.this,
								"网络异常，请稍后再试",
								Toast.LENGTH_SHORT, false).show();
						// A failed first load closes the screen after the toast.
						finish();
					}

					@Override
					public void onFinish() {
						// Runs after both success and failure, so the progress indicator is always
						// cleared.
						pb_progress.setVisibility(View.GONE);
						tv_right.setVisibility(View.VISIBLE);
					}
				});
	}

	// 刷新
	public void refreshData() {

		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);

		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("shopid", brandid);
		params.put("latlng", spUtil.getLatlng());
		params.put("bottomid", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getBrandGoodsUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray json) {
						try {
							// Resetting the cursor and clearing the list makes a refresh replace
							// the content rather than append to it.
							bottomId = 0;

							goodsList.clear();
							if (json.length() > 0) {
								for (int i = 0; i < json.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();

									if (i == json.length() - 1) {
										bottomId = Integer.valueOf(json
												.getJSONObject(i).getString(
														"id"));
									}

									map.put("id", json.getJSONObject(i)
											.getString("id"));
									map.put("shopid", json.getJSONObject(i)
											.getString("shopid"));
									map.put("title", json.getJSONObject(i)
											.getString("title"));
									map.put("cover", json.getJSONObject(i)
											.getString("cover"));
									map.put("mallprice", json.getJSONObject(i)
											.getString("mallprice"));
									map.put("firstprice", json.getJSONObject(i)
											.getString("firstprice"));
									map.put("secondprice", json.getJSONObject(i)
											.getString("secondprice"));
									map.put("isexist", json.getJSONObject(i)
											.getString("isexist"));
									map.put("state", json.getJSONObject(i)
											.getString("state"));

									goodsList.add(map);
								}

								// The adapter was built over goodsList, and this notifies it that
								// the rows have been replaced.
								adapter.notifyDataSetInvalidated();
								mPullToRefreshListView.setVisibility(View.VISIBLE);
								tv_nothing_show.setVisibility(View.GONE);
							} else {
								// A refresh that returns nothing hides the grid, the same way an
								// empty first load does.
								mPullToRefreshListView.setVisibility(View.GONE);
								tv_nothing_show.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							Common.createToastDialog(
									BrandGoods.this,
									"数据错误，请稍后再试",
									Toast.LENGTH_SHORT, false)
									.show();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Common.createToastDialog(BrandGoods.this,
								"网络异常，请稍后再试",
								Toast.LENGTH_SHORT, false).show();
					}

					@Override
					public void onFinish() {
						// Re-enables both pull directions after every refresh, whether it
						// succeeded or failed.
						mPullToRefreshListView.setMode(Mode.BOTH);
						// Zero is View.VISIBLE. When an empty result has hidden the grid, the
						// refresh-complete call is skipped.
						if (mPullToRefreshListView.getVisibility() == 0) {
							mPullToRefreshListView.onRefreshComplete();
						}

						pb_progress.setVisibility(View.GONE);
						tv_right.setVisibility(View.VISIBLE);
					}
				});
	}

	// 加载
	public void loadMoreData() {
		// Row count before the new page is added; it sets the scroll target after the append.
		final int topCount = adapter.getCount();

		String keycode = Common.getDateTime();

		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("shopid", brandid);
		params.put("latlng", spUtil.getLatlng());
		// Sends the lowest id seen so far, so the server can return the next rows after it.
		params.put("bottomid", String.valueOf(bottomId));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getBrandGoodsUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray json) {
						try {
							if (json.length() > 0) {
								for (int i = 0; i < json.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();

									// The cursor only moves down. With bottomId 28 and new ids
									// [27, 26, 25], it ends at 25. Ids at or above 28 leave it
									// unchanged.
									if (Integer.valueOf(json.getJSONObject(i)
											.getString("id")) < bottomId) {
										bottomId = Integer.valueOf(json
												.getJSONObject(i).getString(
														"id"));
									}

									map.put("id", json.getJSONObject(i)
											.getString("id"));
									map.put("shopid", json.getJSONObject(i)
											.getString("shopid"));
									map.put("title", json.getJSONObject(i)
											.getString("title"));
									map.put("cover", json.getJSONObject(i)
											.getString("cover"));
									map.put("mallprice", json.getJSONObject(i)
											.getString("mallprice"));
									map.put("firstprice", json.getJSONObject(i)
											.getString("firstprice"));
									map.put("secondprice", json.getJSONObject(i)
											.getString("secondprice"));
									map.put("isexist", json.getJSONObject(i)
											.getString("isexist"));
									map.put("state", json.getJSONObject(i)
											.getString("state"));

									goodsList.add(map);
								}

								// Appending keeps the existing rows and positions, so a change
								// notification is enough here.
								adapter.notifyDataSetChanged();

								// With 3 rows before the append, this scrolls toward position 4,
								// the second new row.
								mListView.smoothScrollToPosition(topCount + 1);
							} else {
								// An empty page means there is nothing below the cursor; the list
								// and cursor are left as they were.
								Common.createToastDialog(BrandGoods.this,
										"已经到底了", Toast.LENGTH_SHORT, false)
										.show();
							}
						} catch (Exception ex) {
							// Parse errors here are only logged; no toast is shown, and rows
							// parsed before the error remain appended.
							Log.d(TAG,
									"========ex =" + ex.getMessage()
											+ "=============");
						}
					}

					// Failure shows nothing, but onFinish still runs and releases the footer pull.
					@Override
					public void onFailure(Throwable error) {
					}

					@Override
					public void onFinish() {
						// Ends the footer pull spinner after every load-more request, whatever its
						// outcome.
						if (mPullToRefreshListView.isRefreshing()) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
	}

}
