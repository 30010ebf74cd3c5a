/*
 * Shows the signed-in user's own service listings in a pull-to-refresh list and lets them go back
 * or open ServicesPublish to add one. bindServices does the first fetch, fills servicesList,
 * builds the adapter and only then installs the refresh listener. After that, pulling the header
 * runs refreshData, which reloads from the start, and pulling the footer runs loadMoreData, which
 * pages on from bottomId. All three post the same parameters to getServicesUrl, and all three read
 * into the shared servicesList that the adapter displays.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.eltera.weplay.util.AdapterMyServices;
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

public class MyServices extends Activity implements OnClickListener {
	/**
	 * Set at the end of onCreate, so getInstance returns null until the first instance has been
	 * created.
	 */
	private static MyServices mActivity = null;
	public TextView tv_title;
	public TextView tv_right;
	public ProgressBar pb_progress;
	String TAG = "==MyServices==";
	TextView tv_nothing_show;
	AdapterMyServices adapter;
	PullToRefreshBase<ListView> mRefreshView;
	public PullToRefreshListView mPullToRefreshListView;
	ListView mListView;
	SharedPreferenceUtil spUtil;
	/**
	 * layoutFoot and bt_right are declared but never assigned here.
	 */
	LinearLayout layoutFoot, layoutHead, bt_goback, bt_right;
	View head;
	LayoutInflater inflater;
	String getServicesUrl = "http://api.service.example/android/2014-10-10/getUserService.aspx";
	String servicesFuncUrl = "http://api.service.example/android/2014-10-10/serviceFunc.aspx";
	/**
	 * The one list behind the adapter: bindServices and loadMoreData append to it, and refreshData
	 * clears and refills it in place so the same adapter keeps showing it.
	 */
	public ArrayList<HashMap<String, String>> servicesList = new ArrayList<HashMap<String, String>>();
	/**
	 * Paging cursor sent as "bottomid" by loadMoreData, taken from the "id" of the rows already
	 * loaded; 0 means the first page.
	 */
	int bottomId = 0;
	/**
	 * Replaced from SharedPreferenceUtil in onCreate and again in refreshData, while loadMoreData
	 * sends whatever value was read last.
	 */
	String latlng = "0.0,0.0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_services);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(MyServices.this);
		tv_nothing_show = (TextView) findViewById(R.id.tv_nothing_show);
		// The shared header layout is inflated and swapped into the R.id.head container, which is
		// why the title, back button, right text and progress bar are looked up on head rather
		// than on the activity.
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("我的服务");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		tv_right.setTextColor(getResources().getColorStateList(R.drawable.text_blue_selector));
		tv_right.setText("+发布");
		// The publish action has its own listener, so the activity's onClick never sees tv_right.
		tv_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyServices.this, ServicesPublish.class);
				startActivity(i);
			}
		});
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		spUtil = new SharedPreferenceUtil(MyServices.this, "loginState");
		// latlng must be read before bindServices, because bindServices sends it without reading
		// it again.
		latlng = spUtil.getLatlng();
		bindServices();
		mActivity = this;
	}

	/**
	 * Returns the most recently created MyServices, or null if onCreate has not run yet.
	 */
	public static MyServices getInstance() {
		if (mActivity != null){
			return mActivity;
		}else{
			return null;
		}			
	}

	@Override
	public void onClick(View v) {
		// Only the back button is routed here, through bt_goback.setOnClickListener(this).
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Initial load: it always asks for bottomid "0" and appends to servicesList without clearing
	 * it first. The progress bar replaces the publish text until onFinish restores it.
	 */
	public void bindServices() {
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		// The user id is sent through EncryptDES keyed with the same keycode that goes in the
		// "keycode" field, so the two must come from the same Common.getDateTime call.
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("bottomid", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getServicesUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							// Here bottomId becomes the id of the last row in the response. For
							// example, rows with ids 50, 45 and 41 leave bottomId at 41.
							if (i == jsonArray.length() - 1) {
								bottomId = Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
							}
							// Each row is copied into a map of 13 string keys. A missing key or a
							// non-numeric id throws, and the catch below turns that into the
							// data-error toast.
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("userid", jsonArray.getJSONObject(i).getString("userid"));
							map.put("username", jsonArray.getJSONObject(i).getString("username"));
							map.put("userphoto", jsonArray.getJSONObject(i).getString("userphoto"));
							map.put("isforever", jsonArray.getJSONObject(i).getString("isforever"));
							map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
							map.put("title", jsonArray.getJSONObject(i).getString("title"));
							map.put("price", jsonArray.getJSONObject(i).getString("price"));
							map.put("state", jsonArray.getJSONObject(i).getString("state"));
							map.put("sorttree", jsonArray.getJSONObject(i).getString("sorttree"));
							map.put("updatedate", jsonArray.getJSONObject(i).getString("updatedate"));
							map.put("nowdate", jsonArray.getJSONObject(i).getString("nowdate"));
							map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
							servicesList.add(map);
						}
						adapter = new AdapterMyServices(MyServices.this, servicesList, servicesFuncUrl);
						mListView.setAdapter(adapter);
						// Both pull directions and the listener are set only after the adapter
						// exists. This is what guarantees that loadMoreData, which calls
						// adapter.getCount(), never runs without an adapter.
						mPullToRefreshListView.setMode(Mode.BOTH);
						mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
							@Override
							public void onRefresh(PullToRefreshBase<ListView> refreshView) {
								mRefreshView = refreshView;
								// If the activity is finishing, the pull indicator is closed at
								// once so it does not keep spinning.
								if (!isFinishing()) {
									if (refreshView.isHeaderShown()) {
										if (Common.isNetworkAvailable(MyServices.this)) {
											refreshData();
										} else {
											Common.createToastDialog(MyServices.this, "无法访问网络", 0, false).show();
											refreshView.onRefreshComplete();
										}
									} else if (refreshView.isFooterShown()) {
										// The footer pull pages on even when there is no network;
										// loadMoreData shows nothing on failure.
										loadMoreData();
									}
								} else {
									refreshView.onRefreshComplete();
								}
							}
						});
					} else {
						// When the first page is empty, the list is hidden and the refresh
						// listener is never installed.
						mPullToRefreshListView.setVisibility(View.GONE);
						tv_nothing_show.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Common.createToastDialog(MyServices.this, "数据错误，请稍后再试", 0, false).show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(MyServices.this, "网络异常，请稍后再试", 0, false).show();
				// A failed first load closes the screen, while refreshData and loadMoreData stay
				// open on failure.
				finish();
			}

			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				tv_right.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Reload from the first page. It re-reads latlng and resets bottomId, and clears servicesList
	 * only after a successful response.
	 */
	public void refreshData() {
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		latlng = spUtil.getLatlng();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		params.put("bottomid", "0");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getServicesUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					bottomId = 0;
					servicesList.clear();
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							if (i == jsonArray.length() - 1) {
								bottomId = Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
							}
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("userid", jsonArray.getJSONObject(i).getString("userid"));
							map.put("username", jsonArray.getJSONObject(i).getString("username"));
							map.put("userphoto", jsonArray.getJSONObject(i).getString("userphoto"));
							map.put("isforever", jsonArray.getJSONObject(i).getString("isforever"));
							map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
							map.put("title", jsonArray.getJSONObject(i).getString("title"));
							map.put("price", jsonArray.getJSONObject(i).getString("price"));
							map.put("state", jsonArray.getJSONObject(i).getString("state"));
							map.put("sorttree", jsonArray.getJSONObject(i).getString("sorttree"));
							map.put("updatedate", jsonArray.getJSONObject(i).getString("updatedate"));
							map.put("nowdate", jsonArray.getJSONObject(i).getString("nowdate"));
							map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
							servicesList.add(map);
						}
						// If no adapter exists yet, the rows just parsed are dropped and
						// bindServices loads again, so it can build the adapter and listener.
						// Otherwise the existing adapter redraws from the refilled list.
						if (adapter == null) {servicesList.clear();bindServices();} else adapter.notifyDataSetInvalidated();
						// The list is shown again because an earlier empty result may have hidden
						// it.
						mPullToRefreshListView.setVisibility(View.VISIBLE);
						tv_nothing_show.setVisibility(View.GONE);
					} else {
						mPullToRefreshListView.setVisibility(View.GONE);
						tv_nothing_show.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Common.createToastDialog(MyServices.this, "数据错误，请稍后再试", 0, false).show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(MyServices.this, "网络异常，请稍后再试", 0, false).show();
			}

			@Override
			public void onFinish() {
				// onRefreshComplete is called only while the list is visible. After an empty
				// result the list is hidden and the indicator is left alone.
				mPullToRefreshListView.setMode(Mode.BOTH);
				if (mPullToRefreshListView.getVisibility() == View.VISIBLE) {
					mPullToRefreshListView.onRefreshComplete();
				}
				pb_progress.setVisibility(View.GONE);
				tv_right.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * topCount is the row count before new rows are appended, captured so the list can scroll
	 * toward the first new row afterwards.
	 */
	public void loadMoreData() {
		final int topCount = adapter.getCount();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", latlng);
		// The server receives the current cursor. After the first page, for example, bottomid is
		// "41".
		params.put("bottomid", String.valueOf(bottomId));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getServicesUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							// Unlike the first load, this keeps the smallest id seen. With
							// bottomId 41 and a batch with ids 38, 36 and 39, bottomId ends at 36.
							if (Integer.valueOf(jsonArray.getJSONObject(i).getString("id")) < bottomId) {
								bottomId = Integer.valueOf(jsonArray.getJSONObject(i).getString("id"));
							}
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("userid", jsonArray.getJSONObject(i).getString("userid"));
							map.put("username", jsonArray.getJSONObject(i).getString("username"));
							map.put("userphoto", jsonArray.getJSONObject(i).getString("userphoto"));
							map.put("isforever", jsonArray.getJSONObject(i).getString("isforever"));
							map.put("cover", jsonArray.getJSONObject(i).getString("cover"));
							map.put("title", jsonArray.getJSONObject(i).getString("title"));
							map.put("price", jsonArray.getJSONObject(i).getString("price"));
							map.put("state", jsonArray.getJSONObject(i).getString("state"));
							map.put("sorttree", jsonArray.getJSONObject(i).getString("sorttree"));
							map.put("updatedate", jsonArray.getJSONObject(i).getString("updatedate"));
							map.put("nowdate", jsonArray.getJSONObject(i).getString("nowdate"));
							map.put("pubdate", jsonArray.getJSONObject(i).getString("pubdate"));
							servicesList.add(map);
						}
						adapter.notifyDataSetChanged();
						// Scrolls to position topCount + 1. With 10 rows already shown, it moves
						// to position 11.
						mListView.smoothScrollToPosition(topCount + 1);
					} else {
						// An empty page leaves both servicesList and bottomId unchanged, so the
						// next footer pull sends the same cursor.
						Common.createToastDialog(MyServices.this, "已经到底了", 0, false).show();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e) {
			}

			@Override
			public void onFinish() {
				// The pull indicator is closed here whether the request succeeded, failed or threw
				// during parsing.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		});
	}
}
