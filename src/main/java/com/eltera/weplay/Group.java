/*
 * Shows one discussion group. onCreate wires the title bar, the bottom bar and a list header, then
 * getGroupDetails posts the group id and fills that header. Only when that succeeds does it add
 * the header to the list and call bindTopics, which loads the first page of topics, creates the
 * adapter over the shared topicList and registers the pull listener. After that, pulling down runs
 * refreshData, which replaces the rows, and pulling up runs loadMoreData, which appends rows.
 * isGroupUser holds membership as the strings "true" or "false". It decides whether publishing is
 * allowed and whether the apply button posts at once or opens the reason popup.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.eltera.weplay.util.AdapterTopic;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageLoaderCorner;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Acts as the click listener for the back, follow, apply and popup-submit buttons; the bottom
 * publish button and the popup back button use their own listeners.
 */
public class Group extends Activity implements View.OnClickListener {
	String TAG = "==Group==";

	RelativeLayout rl_body;
	PullToRefreshListView mPullToRefreshListView;
	ListView mListView;
	PullToRefreshBase<ListView> mRefreshView;
	TextView tv_nothing_show;

	View head;
	LinearLayout layoutHead;
	LinearLayout bt_goback;
	LinearLayout bt_right;
	TextView tv_title;
	TextView tv_right;
	ProgressBar pb_progress;

	View foot;
	LinearLayout layoutFoot;
	RelativeLayout bt_mytopic;
	TextView tv_w1dp;
	RelativeLayout bt_pubtopic;

	View header_group;

	ImageView iv_cover;
	TextView tv_topiccount;
	TextView tv_usercount;
	LinearLayout bt_apply;
	TextView bt_apply_text;
	LinearLayout bt_attention;
	TextView bt_attention_text;

	LinearLayout bt_popup_goback;
	ProgressBar pb_popup_progress;
	EditText et_popup_contents;
	TextView bt_popup_apply;

	AdapterTopic adapter_topic;

	SharedPreferenceUtil spUtil;
	SQLiteDatabase db;
	ImageLoaderCorner imageLoader;
	Dialog dialog_loading;
	LayoutInflater inflater;
	PopupWindow popup_apply;
	View v_popup_apply;
	public PopupWindow popupMore;

	String getTopicListUrl = "http://api.app.example/android/2015-08-18/getTopicList.aspx";
	String getGroupDetailsUrl = "http://api.app.example/android/2014-10-10/getGroupDetails.aspx";
	String insertAttentionUrl = "http://api.app.example/android/2014-10-10/insertAttention.aspx";
	String applyGroupUserUrl = "http://api.app.example/android/2014-10-10/applyGroupUser.aspx";

	/**
	 * The one backing list of topic rows, each a map of string fields from the server. bindTopics
	 * hands it to the adapter, refreshData clears and refills it, loadMoreData appends to it, and
	 * the item click handler indexes into it.
	 */
	ArrayList<HashMap<String, String>> topicList = new ArrayList<HashMap<String, String>>();

	// 服务器返回的JSONArray
	JSONArray jsonTopicList = new JSONArray();
	// 列表最下边的Topic ID
	int bottomid = 0;
	boolean fromIndex = false;

	// 定位地址
	public String latlng = "0.0,0.0";
	// 小组id
	String groupid = "0";
	/**
	 * Starts as "true", and getGroupDetails leaves it unchanged when the state is approved, so an
	 * approved member keeps "true". It is compared with equals, so only the exact string "false"
	 * counts as not a member.
	 */
	String isGroupUser = "true";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		BaiduLocation.getInstance().addActivity(this);

		inflater = LayoutInflater.from(this);

		// 背景
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);

		// 加载列表
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mListView = mPullToRefreshListView.getRefreshableView();

		spUtil = new SharedPreferenceUtil(Group.this, "loginState");
		db = SQLiteDatabase
				.openOrCreateDatabase(getFilesDir().toString() + "/judb", null);
		// Read from preferences once here; bindTopics and loadMoreData post this cached value, and
		// only refreshData reads it again.
		latlng = spUtil.getLatlng();
		// 图片缓存
		int cover_width = (Common.getWindowWidth(Group.this) - 320) / 8 + 60;
		imageLoader = new ImageLoaderCorner(Group.this, cover_width);
		int corner = cover_width * 10 / 50;
		imageLoader.setCorner(corner);

		// 标题栏
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		// The container is emptied first, so only the freshly inflated head_common view stays in
		// it.
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(Group.this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);

		// 底部菜单
		foot = inflater.inflate(R.layout.foot_forum, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		bt_mytopic = (RelativeLayout) foot.findViewById(R.id.bt_mytopic);
		tv_w1dp = (TextView) foot.findViewById(R.id.tv_w1dp);
		// On this screen the bottom bar keeps only the publish button; bt_mytopic and tv_w1dp are
		// hidden.
		bt_mytopic.setVisibility(View.GONE);
		tv_w1dp.setVisibility(View.GONE);
		bt_pubtopic = (RelativeLayout) foot.findViewById(R.id.bt_pubtopic);
		bt_pubtopic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only the value "false" blocks publishing. In every other case TopicPublish
				// starts with this group's id under the key groupid.
				if (isGroupUser.equals("false")) {
					Common.createToastDialog(Group.this, "您不是小组成员，不能发话题", 0,
							false).show();
				} else {
					Bundle data = new Bundle();
					data.putString("groupid", groupid + "");
					Intent intent = new Intent(Group.this, TopicPublish.class);
					intent.putExtras(data);
					startActivity(intent);
				}
			}
		});

		// 加载小组信息
		header_group = inflater.inflate(R.layout.header_group_listview, null);
		iv_cover = (ImageView) header_group.findViewById(R.id.iv_cover);
		tv_topiccount = (TextView) header_group
				.findViewById(R.id.tv_topiccount);
		tv_usercount = (TextView) header_group.findViewById(R.id.tv_usercount);
		bt_apply = (LinearLayout) header_group.findViewById(R.id.bt_apply);
		bt_apply_text = (TextView) header_group
				.findViewById(R.id.bt_apply_text);
		bt_apply.setOnClickListener(Group.this);
		bt_attention = (LinearLayout) header_group
				.findViewById(R.id.bt_attention);
		bt_attention_text = (TextView) header_group
				.findViewById(R.id.bt_attention_text);
		bt_attention.setOnClickListener(Group.this);

		// popup_加入小组理由
		v_popup_apply = inflater.inflate(R.layout.popup_apply_group, null);
		bt_popup_goback = (LinearLayout) v_popup_apply
				.findViewById(R.id.bt_popup_goback);
		bt_popup_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 关闭加入小组理由
				if (popup_apply != null) {
					popup_apply.dismiss();
				}
			}
		});
		pb_popup_progress = (ProgressBar) v_popup_apply
				.findViewById(R.id.pb_popup_progress);
		et_popup_contents = (EditText) v_popup_apply
				.findViewById(R.id.et_popup_contents);
		bt_popup_apply = (TextView) v_popup_apply
				.findViewById(R.id.bt_popup_apply);
		bt_popup_apply.setOnClickListener(Group.this);

		dialog_loading = Common.createLoadingDialog(Group.this, "");

		// The extra "id" replaces the default "0" before any request is posted.
		groupid = getIntent().getStringExtra("id");

		// 加载
		getGroupDetails();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;
		case R.id.bt_attention:
			// The follow request is sent only when the stored user id differs from "1000"; with
			// "1000" the Login screen opens instead.
			if (!spUtil.getUserId().equals("1000")) {
				insertAttention();
			} else {
				Intent intent = new Intent(Group.this, Login.class);
				startActivity(intent);
			}
			break;
		case R.id.bt_apply:
			// When isGroupUser is "true", an empty reason is posted at once. Otherwise the reason
			// popup opens first. In both cases applyGroupUser relabels the button from the
			// statecode that comes back.
			if (isGroupUser.equals("true")) {
				applyGroupUser("");
			} else {
				showPopupApply();
			}
			break;
		case R.id.bt_popup_apply:
			if (!spUtil.getUserId().equals("1000")) {
				// The text is trimmed, so a reason of only spaces counts as empty and shows a
				// prompt instead of posting.
				String contents = et_popup_contents.getText().toString().trim();
				if (contents.length() == 0) {
					Common.createToastDialog(Group.this, "请输入申请说明", 0, false)
							.show();
				} else {
					applyGroupUser(contents);
				}
			} else {
				Intent intent = new Intent(Group.this, Login.class);
				startActivity(intent);
			}
			break;
		}
	}

	public void showPopupApply() {
		// Any earlier window is dismissed first, because the same v_popup_apply view goes into the
		// new one.
		if (popup_apply != null) {
			popup_apply.dismiss();
		}
		popup_apply = new PopupWindow(v_popup_apply,
				Common.getWindowWidth(Group.this), LayoutParams.FILL_PARENT);
		// Being focusable lets the reason EditText take keyboard input. A background drawable is
		// what lets outside touches and the back key dismiss a PopupWindow on older Android
		// versions.
		popup_apply.setFocusable(true);
		popup_apply.setOutsideTouchable(true);
		popup_apply.setBackgroundDrawable(new BitmapDrawable());
		popup_apply.showAtLocation(rl_body, Gravity.CENTER, 0, 0);
	}

	/**
	 * Serves both the application with a reason from the popup and the empty-reason call from the
	 * apply button. The result comes only from the returned statecode, never from the text that
	 * was sent.
	 */
	public void applyGroupUser(String contents) {
		// The submit button, progress bar and loading dialog block repeat submissions until
		// onFinish restores them.
		bt_popup_apply.setEnabled(false);
		pb_popup_progress.setVisibility(View.VISIBLE);
		dialog_loading.show();

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("groupid", groupid);
		params.put("applycontents", contents);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(applyGroupUserUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray response) {
				try {
					// The reply is an array whose first object carries state, stateinfo and
					// statecode. If a key is missing, getString throws, and the catch shows the
					// data-error toast.
					String state = response.getJSONObject(0).getString("state");
					String stateinfo = response.getJSONObject(0).getString(
							"stateinfo");
					String statecode = response.getJSONObject(0).getString(
							"statecode");
					if (state.equals("success")) {
						// apply_success sets membership to "true" with the leave label.
						// wait_success disables the button while approval is pending and sets
						// "false". delete_success goes back to the join label with "false". Any
						// other statecode on success only shows stateinfo.
						if (statecode.equals("apply_success")) {
							bt_apply_text.setText("退出小组");
							isGroupUser = "true";
						} else if (statecode.equals("wait_success")) {
							bt_apply_text.setText("等待审核");
							bt_apply.setEnabled(false);
							isGroupUser = "false";
						} else if (statecode.equals("delete_success")) {
							bt_apply_text.setText("加入小组");
							isGroupUser = "false";
						}
						Common.createToastDialog(Group.this, stateinfo, 0, false)
								.show();
					} else {
						Common.createToastDialog(Group.this, stateinfo, 0, false)
								.show();
					}
				} catch (Exception e) {
					Common.createToastDialog(Group.this, "数据错误，请稍后再试", 0, false)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Group.this, "网络异常，请稍后再试", 0, false)
						.show();
			}

			@Override
			public void onFinish() {
				bt_popup_apply.setEnabled(true);
				pb_popup_progress.setVisibility(View.GONE);
				dialog_loading.dismiss();
				if (popup_apply != null) {
					popup_apply.dismiss();
				}
				et_popup_contents.setText("");
			}
		});
	}

	/**
	 * 关注小组
	 */
	public void insertAttention() {
		// Stays disabled until onFinish, so a second tap cannot send an overlapping toggle.
		bt_attention.setEnabled(false);
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("attentionid", groupid);
		params.put("type", "group");
		params.put("keycode", keycode);

		// One request both follows and unfollows. Which of the two happened is read from the
		// returned statecode, not from the current label.
		AsyncHttpUtil.post(insertAttentionUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray response) {
				try {
					String state = response.getJSONObject(0).getString("state");
					String stateinfo = response.getJSONObject(0).getString(
							"stateinfo");
					String statecode = response.getJSONObject(0).getString(
							"statecode");
					if (state.equals("success")) {
						// Either change calls updateIndex on Main, but only when
						// Main.getInstance() is not null, so the button text and that screen
						// change together.
						if (statecode.equals("add_success")) {
							if (Main.getInstance() != null)
								Main.getInstance().updateIndex();
							bt_attention_text.setText("取消关注");
						} else if (statecode.equals("del_success")) {
							if (Main.getInstance() != null)
								Main.getInstance().updateIndex();
							bt_attention_text.setText("+关注");
						}
						Common.createToastDialog(Group.this, stateinfo, 0, false)
								.show();
					} else {
						Common.createToastDialog(Group.this, stateinfo, 0, false)
								.show();
					}
				} catch (Exception e) {
					Common.createToastDialog(Group.this, "数据错误，请稍后再试", 0, false)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Group.this, "网络异常，请稍后再试", 0, false)
						.show();
			}

			@Override
			public void onFinish() {
				bt_attention.setEnabled(true);
			}
		});
	}

	public void getGroupDetails() {
		// The list stays hidden until the details succeed, so neither the header nor the topics
		// appear after a failed load.
		mPullToRefreshListView.setVisibility(View.GONE);

		dialog_loading.show();

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("latlng", latlng);
		params.put("groupid", groupid);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getGroupDetailsUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray response) {
				try {
					String state = response.getJSONObject(0).getString("state");
					// These values are thrown away, but the keys must still exist: getString
					// throws when a key is missing, and the catch then closes the screen.
					response.getJSONObject(0).getString("stateinfo");
					response.getJSONObject(0).getString("statecode");
					if (state.equals("success")) {
						String name = response.getJSONObject(0).getString(
								"name");
						String cover = response.getJSONObject(0).getString(
								"cover");
						String usercount = response.getJSONObject(0).getString(
								"usercount");
						String topiccount = response.getJSONObject(0).getString(
								"topiccount");
						response.getJSONObject(0).getString("username");
						response.getJSONObject(0).getString("userid");
						String mystate = response.getJSONObject(0).getString(
								"mystate");
						String attention = response.getJSONObject(0).getString(
								"attention");
						tv_title.setText(name + "");
						tv_topiccount.setText(topiccount + "");
						tv_usercount.setText(usercount + "");
						imageLoader.DisplayImage(cover, iv_cover);
						// The leader state disables the button. Approved shows the leave label and
						// keeps isGroupUser "true". The apply state shows the join label with
						// "false". Any other state text is shown as it is, with the button
						// disabled and "false".
						if (mystate.equals("组长")) {
							bt_apply_text.setText("小组组长");
							bt_apply.setEnabled(false);
						} else if (mystate.equals("已通过")) {
							bt_apply_text.setText("退出小组");
						} else if (mystate.equals("申请加入")) {
							bt_apply_text.setText("加入小组");
							isGroupUser = "false";
						} else {
							bt_apply_text.setText(mystate);
							bt_apply.setEnabled(false);
							isGroupUser = "false";
						}
						if (attention.equals("false")) {
							bt_attention_text.setText("+关注");
						} else {
							bt_attention_text.setText("取消关注");
						}
						// The header is added before bindTopics sets the adapter, because older
						// Android ListView accepts header views only before setAdapter.
						// getGroupDetails runs only from onCreate, so the header is added once.
						mPullToRefreshListView.setVisibility(View.VISIBLE);
						mListView.addHeaderView(header_group);
						bindTopics();
					} else {
						Common.createToastDialog(Group.this, "数据错误，请稍后再试", 0,
								false).show();
						// A non-success state, a parse failure or a network failure all finish the
						// activity, since the page cannot be shown without the group details.
						finish();
					}
				} catch (Exception e) {
					Common.createToastDialog(Group.this, "数据错误，请稍后再试", 0, false)
							.show();
					finish();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Group.this, "网络异常，请稍后再试", 0,
						false).show();
				finish();
			}

			@Override
			public void onFinish() {
				// Dismissed after either outcome; on success bindTopics shows the dialog again for
				// its own request.
				dialog_loading.dismiss();
			}
		});
	}

	/**
	 * 绑定话题列表
	 */
	public void bindTopics() {
		dialog_loading.show();

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("latlng", latlng);
		// rowcount 0 asks for the first rows; loadMoreData reuses this field with the adapter's
		// current count.
		params.put("index", "latest");
		params.put("groupid", groupid);
		params.put("typeid", "");
		params.put("rowcount", "0");
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getTopicListUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray response) {
				try {
					// An empty reply skips the loop but still creates the adapter and the pull
					// listener below, so the pull gestures keep working on an empty list.
					if (response.length() > 0) {
						// 查询结果返回列表
						for (int i = 0; i < response.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", response.getJSONObject(i)
									.getString("id").trim());
							map.put("groupname",
									Common.DecodeJsonContent(response
											.getJSONObject(i)
											.getString("groupname").trim()));
							map.put("title",
									Common.DecodeJsonContent(response
											.getJSONObject(i)
											.getString("title").trim()));
							map.put("cover", response.getJSONObject(i)
									.getString("cover").trim());
							map.put("summary",
									Common.DecodeJsonContent(response
											.getJSONObject(i)
											.getString("summary").trim()));
							map.put("pubdate", response.getJSONObject(i)
									.getString("pubdate").trim());
							map.put("latlng", response.getJSONObject(i)
									.getString("latlng").trim());
							map.put("favorites", response.getJSONObject(i)
									.getString("favorites").trim());
							map.put("comments", response.getJSONObject(i)
									.getString("comments").trim());
							map.put("type", response.getJSONObject(i)
									.getString("type").trim());
							map.put("distance", response.getJSONObject(i)
									.getString("distance").trim());
							map.put("username", response.getJSONObject(i)
									.getString("name").trim());
							map.put("photo", response.getJSONObject(i)
									.getString("photo").trim());
							map.put("sex", response.getJSONObject(i)
									.getString("sex").trim());
							topicList.add(map);
						}
					}

					// The adapter is created only here. refreshData and loadMoreData only notify
					// it, so they must not run before this point; that is why the refresh listener
					// is registered just below.
					adapter_topic = new AdapterTopic(Group.this, topicList);
					mListView.setAdapter(adapter_topic);
					mListView
							.setOnItemClickListener(new ListView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									// The first two positions are header rows, with header_group
									// among them, so topic i sits at position i+2. For example, a
									// tap at position 2 opens topicList.get(0), and taps on the
									// headers do nothing.
									if (arg2 >= 2) {
										Bundle data = new Bundle();
										data.putString(
												"id",
												topicList.get(arg2 - 2).get("id")
														+ "");
										Intent intent = new Intent(Group.this,
												Topic.class);
										intent.putExtras(data);
										startActivity(intent);
									}
								}
							});
					// BOTH enables pull-down refresh and pull-up loading.
					mPullToRefreshListView
							.setMode(PullToRefreshBase.Mode.BOTH);
					mPullToRefreshListView
							.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
								@Override
								public void onRefresh(
										PullToRefreshBase<ListView> refreshView) {
									mRefreshView = refreshView;
									// While the activity is finishing, the indicator is only
									// closed and no request starts.
									if (!Group.this.isFinishing()) {
										if (refreshView.isHeaderShown()) {
											if (Common
													.isNetworkAvailable(Group.this)) {
												refreshData();
											} else {
												Common.createToastDialog(
														Group.this, "无法访问网络",
														3000, false).show();
												// No request is posted in this branch, so no
												// onFinish will close the indicator; it has to be
												// closed here.
												refreshView.onRefreshComplete();
											}
										} else if (refreshView.isFooterShown()) {
											// Loading more skips the network check; a failure
											// shows the network toast, and onFinish closes the
											// indicator.
											loadMoreData();
										}
									} else {
										refreshView.onRefreshComplete();
									}
								}
							});
				} catch (Exception e) {
					Common.createToastDialog(Group.this, "数据错误，请稍后再试", 0, false)
							.show();
					finish();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Group.this, "网络异常，请稍后再试", 0, false)
						.show();
				finish();
			}

			@Override
			public void onFinish() {
				dialog_loading.dismiss();
			}
		});
	}

	/**
	 * 刷新列表数据
	 */
	public void refreshData() {
		// Reads the stored location again, so a pull-down uses the newest saved latlng and also
		// updates the field that loadMoreData sends later.
		latlng = spUtil.getLatlng();

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("latlng", latlng);
		params.put("index", "latest");
		params.put("groupid", groupid);
		params.put("typeid", "");
		params.put("rowcount", "0");
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getTopicListUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray response) {
				try {
					// The list is cleared only after a successful response, so a failed refresh
					// leaves the old rows on screen.
					bottomid = 0;
					topicList.clear();

					if (response.length() > 0) {
						// 查询结果返回列表
						for (int i = 0; i < response.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", response.getJSONObject(i)
									.getString("id").trim());
							map.put("groupname",
									Common.DecodeJsonContent(response
											.getJSONObject(i)
											.getString("groupname").trim()));
							map.put("title",
									Common.DecodeJsonContent(response
											.getJSONObject(i)
											.getString("title").trim()));
							map.put("cover", response.getJSONObject(i)
									.getString("cover").trim());
							map.put("summary",
									Common.DecodeJsonContent(response
											.getJSONObject(i)
											.getString("summary").trim()));
							map.put("pubdate", response.getJSONObject(i)
									.getString("pubdate").trim());
							map.put("latlng", response.getJSONObject(i)
									.getString("latlng").trim());
							map.put("favorites", response.getJSONObject(i)
									.getString("favorites").trim());
							map.put("comments", response.getJSONObject(i)
									.getString("comments").trim());
							map.put("type", response.getJSONObject(i)
									.getString("type").trim());
							map.put("distance", response.getJSONObject(i)
									.getString("distance").trim());
							map.put("username", response.getJSONObject(i)
									.getString("name").trim());
							map.put("photo", response.getJSONObject(i)
									.getString("photo").trim());
							map.put("sex", response.getJSONObject(i)
									.getString("sex").trim());
							topicList.add(map);
						}
					}

					Common.createToastDialog(Group.this, "刷新成功", 0, false)
							.show();
					adapter_topic.notifyDataSetChanged();
					// Scrolls back to the top so that the first of the fresh rows is shown.
					mListView.smoothScrollToPosition(0);
				} catch (Exception e) {
					Common.createToastDialog(Group.this, "数据错误，请稍后再试", 0, false)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Group.this, "网络异常，请稍后再试", 0, false)
						.show();
			}

			@Override
			public void onFinish() {
				// Runs after either outcome: it restores both pull directions and closes the
				// indicator only if it is still refreshing.
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * 加载更多列表数据
	 */
	public void loadMoreData() {
		// 列表当前位置
		int topCount = adapter_topic.getCount();

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid", EncryptDecrypt.EncryptDES(spUtil.getUserId(),
				keycode));
		params.put("latlng", latlng);
		params.put("index", "latest");
		params.put("groupid", groupid);
		params.put("typeid", "");
		params.put("rowcount", topCount + "");
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getTopicListUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray response) {
				try {
					if (response.length() > 0) {
						// 查询结果返回列表
						for (int i = 0; i < response.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", response.getJSONObject(i)
									.getString("id").trim());
							map.put("groupname",
									Common.DecodeJsonContent(response
											.getJSONObject(i)
											.getString("groupname").trim()));
							map.put("title",
									Common.DecodeJsonContent(response
											.getJSONObject(i)
											.getString("title").trim()));
							map.put("cover", response.getJSONObject(i)
									.getString("cover").trim());
							map.put("summary",
									Common.DecodeJsonContent(response
											.getJSONObject(i)
											.getString("summary").trim()));
							map.put("pubdate", response.getJSONObject(i)
									.getString("pubdate").trim());
							map.put("latlng", response.getJSONObject(i)
									.getString("latlng").trim());
							map.put("favorites", response.getJSONObject(i)
									.getString("favorites").trim());
							map.put("comments", response.getJSONObject(i)
									.getString("comments").trim());
							map.put("type", response.getJSONObject(i)
									.getString("type").trim());
							map.put("distance", response.getJSONObject(i)
									.getString("distance").trim());
							map.put("username", response.getJSONObject(i)
									.getString("name").trim());
							map.put("photo", response.getJSONObject(i)
									.getString("photo").trim());
							map.put("sex", response.getJSONObject(i)
									.getString("sex").trim());
							topicList.add(map);
						}

						adapter_topic.notifyDataSetChanged();
						mListView.smoothScrollToPosition(topCount + 1);
					} else {
						// An empty reply leaves the list unchanged and only shows the toast saying
						// the end was reached.
						Common.createToastDialog(Group.this, "已经到底了", 0, false)
								.show();
					}
				} catch (Exception e) {
					Common.createToastDialog(Group.this, "数据错误，请稍后再试", 0, false)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Common.createToastDialog(Group.this, "网络异常，请稍后再试", 0, false)
						.show();
			}

			@Override
			public void onFinish() {
				// Closes the pull-up indicator after either outcome. Unlike refreshData, it does
				// not set the mode again.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		});
	}
}
