/*
 * Shows a single-column, pull-to-refresh list of nearby services loaded from a remote endpoint,
 * and a popup for picking a service channel and category. onCreate builds the header, footer, list
 * and popup views, then bindServices does the first load. refreshData reloads from row 0, and
 * loadMoreData asks for the next page using topRow, the highest "row" number seen so far. All
 * three write parsed maps into the shared servicesList, which the AdapterServices instance
 * renders, and they send sort and sortname as filter parameters. ShowPopup builds the popup from
 * the local SQLite channel and category tables on its first call and reuses it after that, while a
 * GestureDetector turns horizontal flings into ViewFlipper page changes.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterCategoryChannel;
import com.eltera.weplay.util.AdapterCategoryFather;
import com.eltera.weplay.util.AdapterServices;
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

public class Services extends Activity implements OnClickListener,
		OnTouchListener, OnGestureListener {
	/**
	 * Static handle to the running instance, assigned at the end of onCreate and returned by
	 * getInstance; it stays null until the first onCreate has run.
	 */
	private static Services mActivity = null;
	String TAG = "==Services==";
	// 网络相关常量
	String getServicesUrl = "http://api.services.example/android/2014-10-10/getService.aspx";

	// 常用控件
	LayoutInflater inflater;
	public TextView tv_title, tv_right, tv_nothing_show;
	LinearLayout bt_left, bt_right, bt_goback;
	RelativeLayout bt_myservice, bt_pubservice, rl_body;
	ImageView bt_left_icon, bt_right_icon;
	public PopupWindow popupWindow;
	Dialog dialog_loading;
	LinearLayout layoutHead, layoutFoot, bt_popup_goback, popup_bt_right;
	// popupWindow及头尾视图
	View v_popup, head, foot;

	// 下拉列表相关变量
	public PullToRefreshGridView mPullToRefreshListView;
	PullToRefreshBase<GridView> mRefreshView;
	GridView mListView;
	AdapterServices adapter;
	/**
	 * Backing list for the adapter, which holds this same list object, so changing it and then
	 * calling notify updates the grid. bindServices and loadMoreData append to it; refreshData
	 * clears it first.
	 */
	ArrayList<HashMap<String, String>> servicesList = new ArrayList<HashMap<String, String>>();
	/**
	 * Highest "row" value among loaded items, sent as toprow by loadMoreData. For example, after a
	 * page with rows 1 to 20, topRow is 20 and the next page is requested with toprow=20;
	 * refreshData resets it to 0.
	 */
	int topRow = 0;

	// 常用变量
	SQLiteDatabase db;
	SharedPreferenceUtil spUtil;
	JSONArray jsonOrders;

	/**
	 * Filter values sent with every list request; the popup's right button resets both to empty
	 * and restores the default title. latlng starts as "0.0,0.0" and is replaced from preferences
	 * in onCreate.
	 */
	public String sort = "", sortname = "", latlng = "0.0,0.0";

	// popupWindow变量
	private GestureDetector gestureDetector = null;
	private ViewFlipper viewFlipper = null;
	/**
	 * Filled once, on the first ShowPopup call, with one map per channel row (name, id, type
	 * "channel"); the channel adapter and the item click handler both read it by position.
	 */
	private ArrayList<HashMap<String, String>> channelList = new ArrayList<HashMap<String, String>>();

	/**
	 * Wires up the header, footer, list and popup views, opens the local database and preferences,
	 * and then starts the first load. The loading dialog and spUtil must be created before
	 * bindServices runs, because it shows the one and reads the other.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_services);

		BaiduLocation.getInstance().addActivity(this);

		inflater = LayoutInflater.from(this);
		tv_nothing_show = (TextView) findViewById(R.id.tv_nothing_show);
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);
		// 添加主页头
		head = inflater.inflate(R.layout.head_services, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		// Clears whatever the layout already holds, so the inflated header is the only child.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		// 获取控件实例
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("周边服务");
		// 设置顶部导航栏中的按钮
		bt_left = (LinearLayout) head.findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		bt_left_icon = (ImageView) head.findViewById(R.id.bt_left_icon);
		bt_left_icon.setImageResource(R.drawable.icon_category);
		bt_right = (LinearLayout) head.findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);
		bt_right_icon = (ImageView) head.findViewById(R.id.bt_right_icon);
		bt_right_icon.setImageResource(R.drawable.icon_search);

		// 添加底部导航栏
		foot = inflater.inflate(R.layout.foot_services, null);
		// Same replacement as for the header: the footer container ends up holding only the
		// inflated foot view.
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		bt_myservice = (RelativeLayout) foot
				.findViewById(R.id.bt_myservice);
		bt_myservice.setOnClickListener(this);
		bt_pubservice = (RelativeLayout) foot
				.findViewById(R.id.bt_pubservice);
		bt_pubservice.setOnClickListener(this);

		// 初始化公共变量
		spUtil = new SharedPreferenceUtil(Services.this, "loginState");
		// Local database file in the app's files directory; ShowPopup reads its channel and
		// category tables, so it has to be opened before the popup is first shown.
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()
				+ "/judb", null);
		dialog_loading = Common.createLoadingDialog(this, "");
		// 手势感应
		gestureDetector = new GestureDetector(this, this);
		// Read once here; bindServices and loadMoreData send this cached value, while refreshData
		// reads it again. The distance column always reads the stored location afresh.
		latlng = spUtil.getLatlng();

		// 绑定服务列表
		mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_list);
		/** 获取GridView */
		mListView = mPullToRefreshListView.getRefreshableView();
		// One column makes the grid behave as a vertical list; gravity 17 is the value of
		// Gravity.CENTER.
		mListView.setNumColumns(1);
		mListView.setGravity(17);
		mListView.setVerticalSpacing(1);
		mListView.setPadding(0, 1, 0, 1);

		// 设置popupWindow
		v_popup = inflater.inflate(R.layout.popup_category, null);
		// Touches on the popup's root view go to this activity's onTouch and so to the gesture
		// detector, which lets a fling anywhere on the popup flip its pages.
		v_popup.setOnTouchListener(this);

		TextView tv_tips = (TextView) v_popup.findViewById(R.id.tv_tips);
		tv_tips.setText("服务分类");
		viewFlipper = (ViewFlipper) v_popup
				.findViewById(R.id.vf_category);
		bt_popup_goback = (LinearLayout) v_popup
				.findViewById(R.id.bt_popup_goback);
		bt_popup_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 收回弹出窗口
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		popup_bt_right = (LinearLayout) v_popup
				.findViewById(R.id.popup_bt_right);
		// Clears the filter and restores the default title, then reloads. The mode is set to
		// pull-down before setRefreshing so that the header indicator is shown; refreshData's
		// onFinish sets it back to BOTH.
		popup_bt_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sort = "";
				sortname = "";
				tv_title.setText("周边服务");
				// 刷新服务列表
				mPullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
				mPullToRefreshListView.setRefreshing();
				refreshData();
				// 收回弹出窗口
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});

		// Pages change only through flings or channel clicks, never on a timer.
		viewFlipper.setAutoStart(false); // 不自动播放
		// 抓取服务
		bindServices();
		// Assigned after the first request has been sent, so getInstance returns null while that
		// call is still running.
		mActivity = this;
	}

	/**
	 * Returns the most recently created instance, or null if onCreate has not finished yet.
	 */
	public static Services getInstance() {
		if (mActivity != null) {
			return mActivity;
		} else {
			return null;
		}
	}

	/**
	 * Routes the header and footer clicks: the footer buttons open the user's services or the
	 * publish screen, the left header button opens the category popup, and the right one opens
	 * Search with sort set to "services".
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_myservice:
			// 跳转至用户的服务一览列表界面
			Intent iOrderList = new Intent(Services.this, MyServices.class);
			startActivity(iOrderList);
			break;
		case R.id.bt_pubservice:
			// 跳转至发布一个服务界面
			Intent iPubService = new Intent(Services.this,
					ServicesPublish.class);
			startActivity(iPubService);
			break;
		case R.id.bt_left:
			ShowPopup();
			break;
		case R.id.bt_right:
			Bundle bundle = new Bundle();
			bundle.putString("sort", "services");
			Intent iSearch = new Intent(Services.this, Search.class);
			iSearch.putExtras(bundle);
			startActivity(iSearch);
			break;
		}
	}

	/**
	 * Initial load with toprow 0. Only a non-empty result creates the adapter, sets the mode to
	 * BOTH and attaches the refresh listener. An empty result hides the list and shows
	 * tv_nothing_show, and a network failure closes the activity.
	 */
	public void bindServices() {
		dialog_loading.show();
		// The date-time string is the DES key for the user id and is also sent unencrypted as the
		// keycode parameter; all three request methods build it this way.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("sort", sort);
		params.put("sortname", sortname);
		params.put("toprow", "0");
		params.put("foruser", "");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getServicesUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									// "row" is parsed as an integer; a non-numeric value throws,
									// which the catch below reports as a data error. Items added
									// before the failure remain in servicesList.
									if (Integer.valueOf(jsonArray
											.getJSONObject(i).getString("row")) > topRow) {
										topRow = Integer.valueOf(jsonArray
												.getJSONObject(i).getString(
														"row"));
									}
									map.put("id",
											jsonArray.getJSONObject(i)
													.getString("id"));
									map.put("userid",
											jsonArray.getJSONObject(i)
													.getString("userid"));
									map.put("username",
											jsonArray.getJSONObject(i)
													.getString("username"));
									map.put("userphoto",
											jsonArray.getJSONObject(i)
													.getString("userphoto"));
									// Both the stored location and the item's "latlng" are
									// "lat,lng" strings that are split at the comma and trimmed,
									// so "31.2, 121.5" gives 31.2 and 121.5. A value with no comma
									// throws an index error, which the catch below handles.
									map.put("distance", String.valueOf(Common
											.getDistance(
													Double.valueOf(spUtil
															.getLatlng().split(
																	",")[0]
															.trim()),
													Double.valueOf(spUtil
															.getLatlng()
															.split(",")[1]
															.trim()),
													Double.valueOf(jsonArray
															.getJSONObject(i)
															.getString(
																	"latlng")
															.split(",")[0]
															.trim()),
													Double.valueOf(jsonArray
															.getJSONObject(i)
															.getString(
																	"latlng")
															.split(",")[1]
															.trim()))));
									map.put("cover",
											jsonArray.getJSONObject(i)
													.getString("cover"));
									map.put("title",
											jsonArray.getJSONObject(i)
													.getString("title"));
									map.put("price",
											jsonArray.getJSONObject(i)
													.getString("price"));
									// Boolean.valueOf is true only for the text "true", in any
									// case; anything else, including "1", gets the seven-day
									// label.
									if (Boolean.valueOf(jsonArray
											.getJSONObject(i).getString(
													"isforever"))) {
										map.put("state", "永久有效");
									} else {
										map.put("state", "7天有效");
									}
									map.put("isforever", jsonArray.getJSONObject(i).getString("isforever"));
									map.put("channelname", jsonArray.getJSONObject(i).getString("channelname"));
									map.put("categoryname", jsonArray.getJSONObject(i).getString("categoryname"));
									map.put("sorttree",
											jsonArray.getJSONObject(i)
													.getString("sorttree"));
									map.put("updatedate",
											jsonArray.getJSONObject(i)
													.getString("updatedate"));
									map.put("pubdate",
											jsonArray.getJSONObject(i)
													.getString("pubdate"));
									servicesList.add(map);
								}
								// A new adapter is created on every call, wrapping the same
								// servicesList.
								adapter = new AdapterServices(Services.this,
										servicesList);
								mListView.setAdapter(adapter);
								// 设置智能刷新模式
								mPullToRefreshListView.setMode(Mode.BOTH);
								// 实现上拉、下拉刷新事件监听
								mPullToRefreshListView
										.setOnRefreshListener(new OnRefreshListener<GridView>() {
											// Pulling the header reloads from the start and
											// pulling the footer loads the next page; both paths
											// end the refresh animation in their own onFinish.
											@Override
											public void onRefresh(
													PullToRefreshBase<GridView> refreshView) {
												// Keeps the view that triggered this refresh in a
												// field.
												mRefreshView = refreshView;
												// Once the activity is finishing, no request is sent
												// and the spinner is simply stopped.
												if (!isFinishing()) {
													if (refreshView
															.isHeaderShown()) {
														// 下拉刷新
														if (Common
																.isNetworkAvailable(Services.this)) {
															refreshData();
														} else {
															Common.createToastDialog(
																	Services.this,
																	"无法访问网络",
																	Toast.LENGTH_SHORT,
																	false)
																	.show();
															// Without network no request runs, so the refresh is
															// completed here; otherwise the spinner would keep
															// turning.
															refreshView.onRefreshComplete();
														}
													} else if (refreshView
															.isFooterShown()) {
														// 上拉加载更多
														loadMoreData();
													}
												} else {
													refreshView
															.onRefreshComplete();
												}
											}
										});
							} else {
								mPullToRefreshListView
										.setVisibility(View.GONE);
								tv_nothing_show
										.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							Common.createToastDialog(Services.this,
									"数据错误，请稍后再试", Toast.LENGTH_SHORT, false)
									.show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(Services.this, "网络异常，请稍后再试",
								Toast.LENGTH_SHORT, false).show();
						Services.this.finish();
					}

					@Override
					public void onFinish() {
						dialog_loading.dismiss();
					}
				});
	}

	/**
	 * Reloads from row 0 with the current filter. It reads latlng again, and only on success
	 * resets topRow and clears the list, so a failed request keeps the old items on screen.
	 */
	public void refreshData() {
		latlng = spUtil.getLatlng();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("sort", sort);
		params.put("sortname", sortname);
		params.put("toprow", "0");
		params.put("foruser", "");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getServicesUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							// Reset before parsing so that topRow reflects only the new first page
							// and the next loadMoreData starts after it.
							topRow = 0;
							servicesList.clear();
							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									if (Integer.valueOf(jsonArray
											.getJSONObject(i).getString("row")) > topRow) {
										topRow = Integer.valueOf(jsonArray
												.getJSONObject(i).getString(
														"row"));
									}
									map.put("id",
											jsonArray.getJSONObject(i)
													.getString("id"));
									map.put("userid",
											jsonArray.getJSONObject(i)
													.getString("userid"));
									map.put("username",
											jsonArray.getJSONObject(i)
													.getString("username"));
									map.put("userphoto",
											jsonArray.getJSONObject(i)
													.getString("userphoto"));
									map.put("distance", String.valueOf(Common
											.getDistance(
													Double.valueOf(spUtil
															.getLatlng().split(
																	",")[0]
															.trim()),
													Double.valueOf(spUtil
															.getLatlng()
															.split(",")[1]
															.trim()),
													Double.valueOf(jsonArray
															.getJSONObject(i)
															.getString(
																	"latlng")
															.split(",")[0]
															.trim()),
													Double.valueOf(jsonArray
															.getJSONObject(i)
															.getString(
																	"latlng")
															.split(",")[1]
															.trim()))));
									map.put("cover",
											jsonArray.getJSONObject(i)
													.getString("cover"));
									map.put("title",
											jsonArray.getJSONObject(i)
													.getString("title"));
									map.put("price",
											jsonArray.getJSONObject(i)
													.getString("price"));
									if (Boolean.valueOf(jsonArray
											.getJSONObject(i).getString(
													"isforever"))) {
										map.put("state", "永久有效");
									} else {
										map.put("state", "7天有效");
									}
									map.put("isforever", jsonArray.getJSONObject(i).getString("isforever"));
									map.put("channelname", jsonArray.getJSONObject(i).getString("channelname"));
									map.put("categoryname", jsonArray.getJSONObject(i).getString("categoryname"));
									map.put("sorttree",
											jsonArray.getJSONObject(i)
													.getString("sorttree"));
									map.put("updatedate",
											jsonArray.getJSONObject(i)
													.getString("updatedate"));
									map.put("pubdate",
											jsonArray.getJSONObject(i)
													.getString("pubdate"));
									servicesList.add(map);
								}
								// The adapter is still null when bindServices got an empty result,
								// so the first non-empty refresh creates it here.
								if (adapter == null) {
									adapter = new AdapterServices(Services.this,
											servicesList);
									mListView.setAdapter(adapter);
								} else {
									adapter.notifyDataSetInvalidated();
								}
								// Shows the list again, since an earlier empty result may have
								// hidden it in favour of the placeholder.
								mPullToRefreshListView
										.setVisibility(View.VISIBLE);
								tv_nothing_show
										.setVisibility(View.GONE);
							} else {
								mPullToRefreshListView
										.setVisibility(View.GONE);
								tv_nothing_show
										.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							Common.createToastDialog(Services.this,
									"数据错误，请稍后再试", Toast.LENGTH_SHORT, false)
									.show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(Services.this, "网络异常，请稍后再试",
								Toast.LENGTH_SHORT, false).show();
					}

					@Override
					public void onFinish() {
						mPullToRefreshListView.setMode(Mode.BOTH);
						if (mPullToRefreshListView.getVisibility() == View.VISIBLE) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
	}

	/**
	 * Fetches the page after topRow and appends it. adapter.getCount() needs the adapter, which
	 * exists whenever the refresh listener that calls this method was attached by bindServices.
	 * The old item count is stored before the request so the list can scroll to the new items.
	 */
	public void loadMoreData() {
		int topCount = adapter.getCount();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("sort", sort);
		params.put("sortname", sortname);
		params.put("toprow", String.valueOf(topRow));
		params.put("foruser", "");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getServicesUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									if (Integer.valueOf(jsonArray
											.getJSONObject(i).getString("row")) > topRow) {
										topRow = Integer.valueOf(jsonArray
												.getJSONObject(i).getString(
														"row"));
									}
									map.put("id",
											jsonArray.getJSONObject(i)
													.getString("id"));
									map.put("userid",
											jsonArray.getJSONObject(i)
													.getString("userid"));
									map.put("username",
											jsonArray.getJSONObject(i)
													.getString("username"));
									map.put("userphoto",
											jsonArray.getJSONObject(i)
													.getString("userphoto"));
									map.put("distance", String.valueOf(Common
											.getDistance(
													Double.valueOf(spUtil
															.getLatlng().split(
																	",")[0]
															.trim()),
													Double.valueOf(spUtil
															.getLatlng()
															.split(",")[1]
															.trim()),
													Double.valueOf(jsonArray
															.getJSONObject(i)
															.getString(
																	"latlng")
															.split(",")[0]
															.trim()),
													Double.valueOf(jsonArray
															.getJSONObject(i)
															.getString(
																	"latlng")
															.split(",")[1]
															.trim()))));
									map.put("cover",
											jsonArray.getJSONObject(i)
													.getString("cover"));
									map.put("title",
											jsonArray.getJSONObject(i)
													.getString("title"));
									map.put("price",
											jsonArray.getJSONObject(i)
													.getString("price"));
									if (Boolean.valueOf(jsonArray
											.getJSONObject(i).getString(
													"isforever"))) {
										map.put("state", "永久有效");
									} else {
										map.put("state", "7天有效");
									}
									map.put("isforever", jsonArray.getJSONObject(i).getString("isforever"));
									map.put("channelname", jsonArray.getJSONObject(i).getString("channelname"));
									map.put("categoryname", jsonArray.getJSONObject(i).getString("categoryname"));
									map.put("sorttree",
											jsonArray.getJSONObject(i)
													.getString("sorttree"));
									map.put("updatedate",
											jsonArray.getJSONObject(i)
													.getString("updatedate"));
									map.put("pubdate",
											jsonArray.getJSONObject(i)
													.getString("pubdate"));
									servicesList.add(map);
								}
								// The adapter already holds servicesList, so notifying is enough
								// to show the appended rows.
								adapter.notifyDataSetChanged();
								// 滚到加载出来的位置
								mListView.smoothScrollToPosition(topCount + 1);
							} else {
								Common.createToastDialog(Services.this,
										"已经到底了", Toast.LENGTH_SHORT, false)
										.show();
							}
						} catch (Exception e) {

						}
					}

					@Override
					public void onFailure(Throwable e) {

					}

					@Override
					public void onFinish() {
						if (mPullToRefreshListView.isRefreshing()) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
	}

	/**
	 * The first call builds the channel and category pages from the database and creates the
	 * popup; later calls reuse it and only show it again. Channel rows with ID of at least 40 are
	 * read in descending viewindex order.
	 */
	public void ShowPopup() {
		if (popupWindow == null) {
			ArrayList<HashMap<String, String>> fatherList = new ArrayList<HashMap<String, String>>();
			Cursor cursor;
			// 获取所有服务频道
			cursor = db.rawQuery("select * from channel where ID>=40"
					+ " order by viewindex desc", null);
			int curint = 0;
			String selectChannel = null;
			// The first channel in that order becomes selectChannel, and its top-level categories
			// (FatherId '0') fill the second page at first. Column 1 is used as the id and column
			// 2 as the name.
			while (cursor.moveToNext()) {
				if (curint == 0) {
					selectChannel = cursor.getString(1).trim();
				}
				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("name", cursor.getString(2).trim());
				hashmap.put("id", cursor.getString(1).trim());
				hashmap.put("type", "channel");
				channelList.add(hashmap);
				curint++;
			}
			cursor.close();

			// 获取父类目
			cursor = db.rawQuery("select * from category where FatherId='0'"
					+ " and ChannelId='" + selectChannel
					+ "' order by viewindex desc,_id asc", null);
			while (cursor.moveToNext()) {
				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("name", cursor.getString(2).trim());
				hashmap.put("id", cursor.getString(1).trim());
				hashmap.put("type", "category");
				fatherList.add(hashmap);
			}
			cursor.close();
			// The father adapter keeps fatherList itself, so the channel click handler can refill
			// that list and notify the adapter.
			final AdapterCategoryFather adapter_lv_father = new AdapterCategoryFather(
					this, fatherList, db, null, popupWindow, "services");
			// 获取需要呈现的界面
			// XML文件到View对象的转化
			View v_category = inflater.inflate(
					R.layout.flipper_category, null);
			View v_category_sort = inflater.inflate(
					R.layout.flipper_category_sort, null);
			// listView的初始化
			ListView lv_category_channel = (ListView) v_category
					.findViewById(R.id.lv_category);
			// The channel list returns the gesture detector's result, while the category list
			// below feeds the detector but returns false, so that ListView also handles each event
			// itself.
			lv_category_channel.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
			final AdapterCategoryChannel adapter_lv_channel = new AdapterCategoryChannel(
					this, channelList, fatherList, adapter_lv_father,
					viewFlipper, db, null, "services");
			lv_category_channel.setAdapter(adapter_lv_channel);
			lv_category_channel
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Replaces the top-level categories with those of the tapped channel,
							// notifies the father adapter, and then moves to the category page
							// with a 500 ms left-push animation.
							fatherList.clear();
							Cursor cursorFrom = db
									.rawQuery(
											"select * from category where FatherId='0'"
													+ " and ChannelId='"
													+ channelList.get(position)
															.get("id")
													+ "' order by viewindex desc,_id asc",
											null);
							while (cursorFrom.moveToNext()) {
								HashMap<String, String> hashmap = new HashMap<String, String>();
								hashmap.put("name", cursorFrom.getString(2)
										.trim());
								hashmap.put("id", cursorFrom.getString(1)
										.trim());
								hashmap.put("type", "category");
								fatherList.add(hashmap);
							}
							cursorFrom.close();
							adapter_lv_father.notifyDataSetChanged();

							Animation lInAnim = AnimationUtils.loadAnimation(
									Services.this, R.anim.push_left_in);
							Animation lOutAnim = AnimationUtils.loadAnimation(
									Services.this, R.anim.push_left_out);
							lInAnim.setDuration(500);
							lOutAnim.setDuration(500);
							lInAnim.setInterpolator(new AccelerateDecelerateInterpolator());
							lOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
							viewFlipper.setInAnimation(lInAnim);
							viewFlipper.setOutAnimation(lOutAnim);
							viewFlipper.showNext();
						}
					});
			// 组建ViewFlipper
			ListView lv_category_sort = (ListView) v_category_sort
					.findViewById(R.id.lv_father);
			lv_category_sort.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					return false;
				}
			});
			lv_category_sort.setAdapter(adapter_lv_father);
			// The order of addView sets the pages: index 0 holds the channel list and index 1 the
			// category list, so showNext from the channel page goes to the categories.
			viewFlipper.addView(v_category, new LinearLayout.LayoutParams(-1,
					-1));
			viewFlipper.addView(v_category_sort, new LinearLayout.LayoutParams(
					-1, -1));
			// The popup is as wide as the window and fills the height; it is created last, so the
			// null check above skips all of this setup on later calls.
			popupWindow = new PopupWindow(v_popup,
					Common.getWindowWidth(this), (int) LayoutParams.FILL_PARENT);
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true); // 设置非PopupWindow区域可触摸
		popupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置background之后可以使back键及点击外围可dismiss
		// Shown centred over the body layout each time the left header button is pressed.
		popupWindow.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}

	/**
	 * Touch listener for the popup root: every event goes to the gesture detector, whose return
	 * value decides whether the event is consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Every event first goes through normal dispatch and then to the gesture detector; the
	 * detector's result is what this method returns.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	/**
	 * A horizontal travel of more than 300 pixels flips the popup: dragging from x 100 to x 450
	 * (+350) shows the previous page with the right-push animation, while dragging from 450 to 100
	 * (−350) shows the next page with the left-push one. The method always returns true.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// 手势左右滑动时启动ViewFlipper的自定义动画效果
		if (e2.getX() - e1.getX() > 300) {
			Animation rInAnim = AnimationUtils.loadAnimation(
					Services.this, R.anim.push_right_in);
			Animation rOutAnim = AnimationUtils.loadAnimation(
					Services.this, R.anim.push_right_out);
			rInAnim.setDuration(500);
			rOutAnim.setDuration(500);
			rInAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			rOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			viewFlipper.setInAnimation(rInAnim);
			viewFlipper.setOutAnimation(rOutAnim);
			viewFlipper.showPrevious();// 向右滑动
		} else if (e2.getX() - e1.getX() < -300) {
			Animation lInAnim = AnimationUtils.loadAnimation(
					Services.this, R.anim.push_left_in);
			Animation lOutAnim = AnimationUtils.loadAnimation(
					Services.this, R.anim.push_left_out);
			lInAnim.setDuration(500);
			lOutAnim.setDuration(500);
			lInAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			lOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			viewFlipper.setInAnimation(lInAnim);
			viewFlipper.setOutAnimation(lOutAnim);
			viewFlipper.showNext();// 向左滑动
		}
		return true;
	}

	/**
	 * Returning true on down lets the detector keep tracking the gesture, so it can later report
	 * onFling.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Scrolls are not consumed, so a scroll alone never flips a page.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
