package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.eltera.weplay.util.AdapterMessage;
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
 * 消息
 */
public class Message extends Activity implements View.OnClickListener {
	String TAG = "==Message==";
	LinearLayout bt_goback;
	LayoutInflater inflater;
	View head, foot;
	LinearLayout layoutHead, layoutFoot;
	TextView tv_title;
	SharedPreferenceUtil spUtil;
	SQLiteDatabase db;
	Dialog dialog_loading;
	ProgressBar pb_progress;
	TextView tv_right, tv_nothing_show;
	LinearLayout bt_right;
	PullToRefreshGridView mPullToRefreshListView;
	GridView mListView;
	// 定义变量接收总请求返回值
	JSONArray jsonMsg;
	// 定义数据源
	ArrayList<HashMap<String, String>> msgList;
	// 创建适配器对象
	AdapterMessage adapter;
	PullToRefreshBase<GridView> mRefreshView;
	// 创建Time 对象
	private TimeCount time;
	// 每页显示条数
	int pageSize = 20;
	// 未读消息
	int noReadCount = 0;
	// 请求网络地址
	String getMsgUrl = "http://api.messages.example/android/2014-10-10/getMessageList.aspx";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		// 添加Activity 到应用程序管理器
		BaiduLocation.getInstance().addActivity(this);
		// 创建LayoutInflater 对象
		inflater = LayoutInflater.from(this);
		tv_nothing_show = (TextView) findViewById(R.id.tv_nothing_show);

		// 创建头部对象
		head = inflater.inflate(R.layout.head_common, null);
		// 创建头部布局对象
		layoutHead = (LinearLayout) findViewById(R.id.head);
		// 添加头部
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		// 获取标题栏对象
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("消息");
		// 返回按钮
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		// 注册按钮事件
		bt_goback.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		// 创建登录状态参数操作对象
		spUtil = new SharedPreferenceUtil(this, "loginState");
		// 打开或创建judb数据库
		db = SQLiteDatabase.openOrCreateDatabase(this.getFilesDir().toString()
				+ "/judb", null);
		dialog_loading = Common.createLoadingDialog(this, "");
		// 创建下拉刷新对象
		mPullToRefreshListView = (PullToRefreshGridView) findViewById(R.id.ptr_list);
		// 创建ListView 对象
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setNumColumns(1);
		mListView.setGravity(Gravity.CENTER);
		mListView.setVerticalSpacing(1);
		mListView.setPadding(0, 1, 0, 1);

		msgList = new ArrayList<HashMap<String, String>>();
		bindMessage();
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

	public void bindMessage() {
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		dialog_loading.show();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("latlng", spUtil.getLatlng());
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getMsgUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				try {
					if (jsonArray.length() > 0) {
						jsonMsg = jsonArray;
						// 获取未读消息数量
						int i = 0;
						for (i = 0; i < jsonArray.length(); i++) {
							noReadCount += Integer.valueOf(jsonArray
									.getJSONObject(i).getString("noreader"));
						}
						// 判断数组长度是否小于每页显示条数
						if (jsonArray.length() < pageSize) {
							// 循环赋值
							for (i = 0; i < jsonArray.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jsonArray.getJSONObject(i)
										.getString("id"));
								map.put("title", jsonArray.getJSONObject(i)
										.getString("title"));
								map.put("photo", jsonArray.getJSONObject(i)
										.getString("photo"));
								map.put("type", jsonArray.getJSONObject(i)
										.getString("type"));
								map.put("latestmsg", jsonArray.getJSONObject(i)
										.getString("latestmsg"));
								map.put("latestdate", jsonArray.getJSONObject(i)
										.getString("latestdate"));
								map.put("noreader", jsonArray.getJSONObject(i)
										.getString("noreader"));
								msgList.add(map);
							}
						} else {
							// 循环赋值
							for (i = 0; i < pageSize; i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jsonArray.getJSONObject(i)
										.getString("id"));
								map.put("title", jsonArray.getJSONObject(i)
										.getString("title"));
								map.put("photo", jsonArray.getJSONObject(i)
										.getString("photo"));
								map.put("type", jsonArray.getJSONObject(i)
										.getString("type"));
								map.put("latestmsg", jsonArray.getJSONObject(i)
										.getString("latestmsg"));
								map.put("latestdate", jsonArray.getJSONObject(i)
										.getString("latestdate"));
								map.put("noreader", jsonArray.getJSONObject(i)
										.getString("noreader"));
								msgList.add(map);
							}
						}
						tv_right.setText("未读(" + noReadCount + ")");
						adapter = new AdapterMessage(Message.this, msgList);
						mListView.setAdapter(adapter);

						// 监听列表行点击事件
						mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
								HashMap<String, String> _map = new HashMap<String, String>();
								_map = msgList.get(arg2);
								// 处理未读数
								int noReadShow = Integer.valueOf(tv_right
										.getText().toString().trim()
										.replace("未读(", "").replace(")", ""));
								int noRead = Integer.valueOf(_map
										.get("noreader").trim());
								tv_right.setText("未读("
										+ String.valueOf(noReadShow - noRead)
										+ ")");
								// 处理消息为已读
								_map.remove("noreader");
								_map.put("noreader", "0");
								msgList.remove(arg2);
								msgList.add(arg2, _map);

								if (Common.isNetworkAvailable(Message.this)) {
									adapter.notifyDataSetChanged();
									if (_map.get("type").equals("chat")) {
										// 发信息操作
										Bundle data = new Bundle();
										data.putString("userid",
												_map.get("id"));
										data.putString("username",
												_map.get("title"));
										Intent i = new Intent(Message.this,
												Chat.class);
										i.putExtras(data);
										startActivity(i);
									} else if (_map.get("type").equals("order")) {
										// 订单详情
										Bundle data = new Bundle();
										data.putString("id", _map.get("id"));
										Intent i = new Intent(Message.this,
												OrdersDetails.class);
										i.putExtras(data);
										startActivity(i);
									}
								} else {
									Common.createToastDialog(Message.this,
											"无法访问网络", 0,
											Boolean.valueOf(false)).show();
								}

							}
						});
						// 动态设置刷新模式
						if (jsonArray.length() > pageSize) {
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						} else {
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						// 监听下拉刷新事件
						mPullToRefreshListView
								.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
									@Override
									public void onRefresh(
											PullToRefreshBase<GridView> refreshView) {
										mRefreshView = refreshView;
										if (!isFinishing()) {
											if (refreshView.isHeaderShown()) {
												if (Common
														.isNetworkAvailable(Message.this)) {
													refreshData();// 刷新数据
												} else {
													Common.createToastDialog(
															Message.this,
															"无法访问网络", 0,
															Boolean.valueOf(false))
															.show();
													refreshView.onRefreshComplete();
												}
											} else if (refreshView
													.isFooterShown()) {
												time = new TimeCount(1000,
														1000, "refreshfooter");
												time.start();
											}
										} else {
											refreshView.onRefreshComplete();
										}
									}
								});
					} else {
						mPullToRefreshListView.setVisibility(View.GONE);
						tv_nothing_show.setVisibility(View.VISIBLE);
						if (foot != null) {
							foot.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					Common.createToastDialog(Message.this, "数据错误，请稍后再试", 0,
							Boolean.valueOf(false)).show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Message.this, "网络异常，请稍后再试", 0,
						Boolean.valueOf(false)).show();
			}

			@Override
			public void onFinish() {
				pb_progress.setVisibility(View.GONE);
				tv_right.setVisibility(View.VISIBLE);
				dialog_loading.dismiss();
			}
		});
	}

	// 定义加载更多方法
	private boolean loadMoreData() {
		boolean canLoadMore = false;
		try {
			// 循环赋值
			int count = adapter.getCount();
			if (count < jsonMsg.length()) {
				canLoadMore = true;
				if (count + pageSize <= jsonMsg.length()) {
					for (int i = count; i < count + pageSize; i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonMsg.getJSONObject(i).getString("id"));
						map.put("title", jsonMsg.getJSONObject(i).getString(
								"title"));
						map.put("photo", jsonMsg.getJSONObject(i).getString(
								"photo"));
						map.put("type", jsonMsg.getJSONObject(i).getString(
								"type"));
						map.put("latestmsg", jsonMsg.getJSONObject(i).getString(
								"latestmsg"));
						map.put("latestdate", jsonMsg.getJSONObject(i)
								.getString("latestdate"));
						map.put("noreader", jsonMsg.getJSONObject(i).getString(
								"noreader"));
						msgList.add(map);
					}
				} else {
					for (int i = count; i < jsonMsg.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonMsg.getJSONObject(i).getString("id"));
						map.put("title", jsonMsg.getJSONObject(i).getString(
								"title"));
						map.put("photo", jsonMsg.getJSONObject(i).getString(
								"photo"));
						map.put("type", jsonMsg.getJSONObject(i).getString(
								"type"));
						map.put("latestmsg", jsonMsg.getJSONObject(i).getString(
								"latestmsg"));
						map.put("latestdate", jsonMsg.getJSONObject(i)
								.getString("latestdate"));
						map.put("noreader", jsonMsg.getJSONObject(i).getString(
								"noreader"));
						msgList.add(map);
					}
				}
			}
		} catch (Exception e) {
			canLoadMore = false;
			Common.createToastDialog(Message.this, "数据错误，请稍后再试", 0,
					Boolean.valueOf(false)).show();
		}
		return canLoadMore;
	}

	// 视图刷新
	public void refreshData() {
		try {
			noReadCount = 0;
			msgList.clear();
			adapter.notifyDataSetChanged();
			String keycode = Common.getDateTime();
			RequestParams params = new RequestParams();
			params.put("userid",
					EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
			params.put("latlng", spUtil.getLatlng());
			params.put("keycode", keycode);

			AsyncHttpUtil.post(getMsgUrl, params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONArray jsonArray) {
							try {
								if (jsonArray.length() > 0) {
									jsonMsg = jsonArray;
									// 获取未读消息数量
									int i = 0;
									for (i = 0; i < jsonArray.length(); i++) {
										noReadCount += Integer
												.valueOf(jsonArray
														.getJSONObject(i)
														.getString("noreader"));
									}
									// 判断数组长度是否小于每页显示条数
									if (jsonArray.length() < pageSize) {
										// 动态设置刷新模式
										mPullToRefreshListView
												.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
										// 循环赋值
										for (i = 0; i < jsonArray.length(); i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("id", jsonArray
													.getJSONObject(i)
													.getString("id"));
											map.put("title", jsonArray
													.getJSONObject(i)
													.getString("title"));
											map.put("photo", jsonArray
													.getJSONObject(i)
													.getString("photo"));
											map.put("type", jsonArray
													.getJSONObject(i).getString(
															"type"));
											map.put("latestmsg", jsonArray
													.getJSONObject(i).getString(
															"latestmsg"));
											map.put("latestdate", jsonArray
													.getJSONObject(i).getString(
															"latestdate"));
											map.put("noreader", jsonArray
													.getJSONObject(i).getString(
															"noreader"));
											msgList.add(map);
										}
									} else {
										// 动态设置刷新模式
										mPullToRefreshListView
												.setMode(PullToRefreshBase.Mode.BOTH);
										// 循环赋值
										for (i = 0; i < pageSize; i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("id", jsonArray
													.getJSONObject(i)
													.getString("id"));
											map.put("title", jsonArray
													.getJSONObject(i)
													.getString("title"));
											map.put("photo", jsonArray
													.getJSONObject(i)
													.getString("photo"));
											map.put("type", jsonArray
													.getJSONObject(i).getString(
															"type"));
											map.put("latestmsg", jsonArray
													.getJSONObject(i).getString(
															"latestmsg"));
											map.put("latestdate", jsonArray
													.getJSONObject(i).getString(
															"latestdate"));
											map.put("noreader", jsonArray
													.getJSONObject(i).getString(
															"noreader"));
											msgList.add(map);
										}
									}
									Common.createToastDialog(Message.this,
											"刷新成功", 0, Boolean.valueOf(false))
											.show();
									adapter.notifyDataSetChanged();
									mListView.smoothScrollToPosition(0);
									tv_right.setText("未读(" + noReadCount + ")");
								} else {
									mPullToRefreshListView
											.setVisibility(View.GONE);
									tv_nothing_show
											.setVisibility(View.VISIBLE);
									if (foot != null) {
										foot.setVisibility(View.GONE);
									}
								}
							} catch (Exception e) {
								adapter.notifyDataSetChanged();
								Common.createToastDialog(Message.this,
										"数据错误，请稍后再试", 0,
										Boolean.valueOf(false)).show();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							Common.createToastDialog(Message.this, "网络异常，请稍后再试",
									0, Boolean.valueOf(false)).show();
						}

						@Override
						public void onFinish() {
							if (mPullToRefreshListView.isRefreshing()) {
								mPullToRefreshListView.onRefreshComplete();
							}
						}
					});
		} catch (Exception e1) {

		}
	}

	class TimeCount extends CountDownTimer {
		String itemFrom = null;

		public TimeCount(long millisInFuture, long countDownInterval,
				String from) {
			super(millisInFuture, countDownInterval);
			itemFrom = from;
		}

		@Override
		public void onFinish() {
			if (itemFrom.equals("refreshfooter")) {
				if (Common.isNetworkAvailable(Message.this)) {
					if (loadMoreData()) { // 加载成功
						adapter.notifyDataSetChanged();// 通知适配器数据更新
						mListView.smoothScrollBy(-3, 0);
						// 延时后再滚动
						time = new TimeCount(1000, 1000, "scroll");
						time.start();
					} else {
						Common.createToastDialog(Message.this, "已经到底了", 0,
								Boolean.valueOf(false)).show();
					}
				} else {
					Common.createToastDialog(Message.this, "无法访问网络", 0,
							Boolean.valueOf(false)).show();
				}
				mRefreshView.onRefreshComplete(); // 刷新完毕
			} else {
				if (itemFrom.equals("refreshheader")) {
					if (Common.isNetworkAvailable(Message.this)) {
						refreshData();// 刷新数据
					} else {
						Common.createToastDialog(Message.this, "无法访问网络", 0,
								Boolean.valueOf(false)).show();
					}
					mRefreshView.onRefreshComplete(); // 刷新完毕
				} else {
					if (itemFrom.equals("scroll")) {
						time.cancel();
						mListView.smoothScrollBy(50, 0);
					}
				}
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
		finish();
	}

}
