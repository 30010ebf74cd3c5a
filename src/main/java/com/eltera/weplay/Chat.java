/*
 * Shows a one-to-one chat with the user whose id arrives in the launching intent, plus a popup
 * form for reporting that user. onCreate builds the header, footer and popup views, then bindChat
 * posts for the conversation history, fills chatList and records the highest message id in
 * topMsgId. refreshChat sends that id as topid and appends only messages with a higher id.
 * Outgoing text goes through the SocketClient singleton, and incoming messages reach the screen as
 * MsgReceiver broadcasts that append to the same chatList behind the shared AdapterChat. The
 * receiver registered in onCreate and the TimeCount started after loading are released in
 * onDestroy.
 */
package com.eltera.weplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.socket.SocketClient;
import com.eltera.weplay.util.AdapterChat;
import com.eltera.weplay.util.AdapterEmotions;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Handles clicks for the back, emoticon and send controls itself; the header's report text and the
 * popup controls use their own anonymous listeners.
 */
public class Chat extends Activity implements OnClickListener {
	LayoutInflater inflater;
	AdapterEmotions adapter_emotions;
	AdapterChat adapter_chat;
	SharedPreferenceUtil spUtil;
	private MsgReceiver msgReceiver;
	SQLiteDatabase db;
	SocketClient proxy;

	View head, foot;
	LinearLayout layoutHead, layoutFoot;
	LinearLayout bt_goback;
	TextView tv_title, bt_chat_send;
	EditText et_chat_msg;
	GridView gv_emoticons;
	HorizontalScrollView hsv_emoticons;
	ImageView iv_chat_emoticons;
	ListView lv_msgbox;
	TextView tv_msgshow, tv_right;
	ProgressBar pb_progress;
	RelativeLayout rl_body;

	PopupWindow popup_complaint;
	View v_popup_complaint;
	LinearLayout bt_right, bt_popup_complaint_goback;
	RelativeLayout bt_sort1, bt_sort2, bt_sort3;
	ImageView bt_sort1_icon, bt_sort2_icon, bt_sort3_icon;
	TextView bt_sort1_text, bt_sort2_text, bt_sort3_text;
	TextView bt_popup_complaint;
	EditText et_popup_complaint;

	private TimeCount time;
	Dialog dialog_loading;

	/**
	 * sendToUserId holds the partner's id from the intent extra userid; every request and the
	 * receiver's filter compare against it.
	 */
	String sendToUserId,
			TAG = "==Chat==";

	String insertChatUrl = "http://api.chat-service.example/android/2014-10-10/insertChat.aspx",
			getChatUrl = "http://api.chat-service.example/android/2014-10-10/getChatRefresh.aspx",
			getChatListUrl = "http://api.chat-service.example/android/2014-10-10/getChatList.aspx",
			insertComplaintUrl = "http://api.chat-service.example/android/2014-10-10/insertComplaint.aspx";
	JSONArray jsonChatList, jsonEmoticons;
	/**
	 * chatList backs adapter_chat; bindChat, refreshChat and MsgReceiver all append to it, so the
	 * adapter has to be notified after each change.
	 */
	ArrayList<HashMap<String, String>> chatList, emoticonsList;
	/**
	 * Highest message id seen so far, starting at 0; refreshChat sends it as topid and skips any
	 * returned message whose id is not above it.
	 */
	int topMsgId = 0;
	/**
	 * Complaint category sent by postComplaint; it starts at this default and is replaced by the
	 * label text of whichever sort row was tapped last.
	 */
	String complaintSort = "广告";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		BaiduLocation.getInstance().addActivity(this);
		inflater = LayoutInflater.from(Chat.this);
		// 消息显示栏
		lv_msgbox = (ListView) findViewById(R.id.lv_msgbox);
		// 消息显示栏提示框
		tv_msgshow = (TextView) findViewById(R.id.tv_msgshow);
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);
		// 顶部
		head = inflater.inflate(R.layout.head_common, null);
		// 顶部置入
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		// 标题
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		// 返回按钮
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		// 举报按钮
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setText("举报");
		tv_right.setTextColor(getResources().getColorStateList(
				R.drawable.text_blue_selector));
		tv_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showPopupComplaint();

			}
		});
		// 进度条
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		// 底部
		foot = inflater.inflate(R.layout.foot_chat, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		// 文字输入框
		et_chat_msg = (EditText) foot.findViewById(R.id.et_chat_msg);
		// 发送按钮
		bt_chat_send = (TextView) foot.findViewById(R.id.bt_chat_send);
		bt_chat_send.setOnClickListener(this);
		// 表情按钮
		iv_chat_emoticons = (ImageView) foot
				.findViewById(R.id.iv_chat_emoticons);
		iv_chat_emoticons.setOnClickListener(this);
		// 表情面板
		gv_emoticons = (GridView) foot.findViewById(R.id.gv_emo);
		hsv_emoticons = (HorizontalScrollView) foot
				.findViewById(R.id.hsv_emoticons);

		v_popup_complaint = inflater.inflate(R.layout.popup_complaint, null);

		bt_sort1 = (RelativeLayout) v_popup_complaint
				.findViewById(R.id.bt_sort1);
		// The three sort rows act as a single-choice group: each stores its own label as
		// complaintSort and marks only its own icon as selected. The icon and text views are
		// looked up further down, which works because these listeners run only after onCreate has
		// assigned them.
		bt_sort1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				complaintSort = bt_sort1_text.getText().toString();
				bt_sort1_icon.setImageResource(R.drawable.icon_blue_select);
				bt_sort2_icon.setImageResource(R.drawable.icon_select);
				bt_sort3_icon.setImageResource(R.drawable.icon_select);
			}
		});
		bt_sort2 = (RelativeLayout) v_popup_complaint
				.findViewById(R.id.bt_sort2);
		bt_sort2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				complaintSort = bt_sort2_text.getText().toString();
				bt_sort1_icon.setImageResource(R.drawable.icon_select);
				bt_sort2_icon.setImageResource(R.drawable.icon_blue_select);
				bt_sort3_icon.setImageResource(R.drawable.icon_select);
			}
		});
		bt_sort3 = (RelativeLayout) v_popup_complaint
				.findViewById(R.id.bt_sort3);
		bt_sort3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				complaintSort = bt_sort3_text.getText().toString();
				bt_sort1_icon.setImageResource(R.drawable.icon_select);
				bt_sort2_icon.setImageResource(R.drawable.icon_select);
				bt_sort3_icon.setImageResource(R.drawable.icon_blue_select);
			}
		});
		bt_sort1_icon = (ImageView) v_popup_complaint
				.findViewById(R.id.bt_sort1_icon);
		bt_sort2_icon = (ImageView) v_popup_complaint
				.findViewById(R.id.bt_sort2_icon);
		bt_sort3_icon = (ImageView) v_popup_complaint
				.findViewById(R.id.bt_sort3_icon);
		bt_sort1_text = (TextView) v_popup_complaint
				.findViewById(R.id.bt_sort1_text);
		bt_sort2_text = (TextView) v_popup_complaint
				.findViewById(R.id.bt_sort2_text);
		bt_sort3_text = (TextView) v_popup_complaint
				.findViewById(R.id.bt_sort3_text);
		bt_popup_complaint_goback = (LinearLayout) v_popup_complaint
				.findViewById(R.id.bt_popup_complaint_goback);
		bt_popup_complaint_goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (popup_complaint != null) {
					popup_complaint.dismiss();
				}

			}
		});
		et_popup_complaint = (EditText) v_popup_complaint
				.findViewById(R.id.et_popup_complaint);
		bt_popup_complaint = (TextView) v_popup_complaint
				.findViewById(R.id.bt_popup_complaint);
		// Sends the current category with the trimmed text; empty text is passed on as it is.
		bt_popup_complaint.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String sort = complaintSort, contents = et_popup_complaint
						.getText().toString().trim();
				postComplaint(sort, contents);

			}
		});

		// The current user's id comes from the loginState preferences.
		spUtil = new SharedPreferenceUtil(Chat.this, "loginState");
		// Opens or creates the judb database file under the app's private files directory.
		db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()
				+ "/judb", null);
		// 获取跳转intent
		Intent i = this.getIntent();
		// Both extras are trimmed directly, so the launching intent has to supply userid and
		// username.
		sendToUserId = i.getStringExtra("userid").trim();
		tv_title.setText(i.getStringExtra("username").trim());
		// Keeps the keyboard closed when the screen opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog_loading = Common.createLoadingDialog(Chat.this, "");

		chatList = new ArrayList<HashMap<String, String>>();
		emoticonsList = new ArrayList<HashMap<String, String>>();
		// Chatting with oneself is refused with a toast and finish(); finish() does not end
		// onCreate, so the remaining lines here still run.
		if (sendToUserId.equals(spUtil.getUserId())) {
			Common.createToastDialog(Chat.this, "不能跟自己聊天", 3000,
					Boolean.valueOf(false)).show();
			finish();
		}

		bindChat();
		// Only broadcasts with this action from senders holding the named permission reach
		// MsgReceiver; the matching unregisterReceiver call is in onDestroy.
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.eltera.weplay.RECEIVER");
		registerReceiver(msgReceiver, intentFilter, "com.eltera.weplay.permission.RECEIVER", null);
	}

	/**
	 * Routes clicks by view id; the emoticon and send actions both hide the keyboard first.
	 */
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;

		case R.id.iv_chat_emoticons:
			imm.hideSoftInputFromWindow(et_chat_msg.getWindowToken(), 0);
			bindEmoticons();
			break;

		case R.id.bt_chat_send:
			imm.hideSoftInputFromWindow(et_chat_msg.getWindowToken(), 0);
			// Input that is empty or only whitespace is rejected after trimming.
			String msg = et_chat_msg.getText().toString().trim(), _msg = msg;
			if (_msg.equals("")) {
				Common.createToastDialog(Chat.this, "内容不能为空", 2000,
						Boolean.valueOf(false)).show();
			} else {
				// The message goes out through the socket singleton with type chat and the
				// partner's id. chatList is not touched here; it is updated only by bindChat,
				// refreshChat and MsgReceiver.
				proxy = SocketClient.getInstance();
				if (proxy != null) {
					proxy.sendChatMessage(sendToUserId, "chat", "0", msg);
					et_chat_msg.setText("");
					// Sending also closes the emoticon panel if it is open.
					if (hsv_emoticons.getVisibility() == View.VISIBLE) {
						hsv_emoticons.setVisibility(View.GONE);
					}
				} else {
					Common.createToastDialog(Chat.this, "服务器错误，请稍候再试", 2000,
							Boolean.valueOf(false)).show();
				}
			}

			break;
		}
	}

	/**
	 * A new PopupWindow is built each time around the same content view, so any earlier popup is
	 * dismissed first to release that view.
	 */
	public void showPopupComplaint() {
		if (popup_complaint != null) {
			popup_complaint.dismiss();
		}
		popup_complaint = new PopupWindow(v_popup_complaint,
				Common.getWindowWidth(Chat.this), LayoutParams.MATCH_PARENT);
		popup_complaint.setFocusable(true);
		popup_complaint.setOutsideTouchable(true);
		// On older Android versions a background drawable is needed before the outside-touch
		// setting and the back key can dismiss the popup.
		popup_complaint.setBackgroundDrawable(new BitmapDrawable());
		popup_complaint.showAtLocation(rl_body, Gravity.CENTER, 0, 0);

	}

	/**
	 * Posts a complaint about the chat partner and shows the server's answer in a toast.
	 */
	public void postComplaint(String sort, String contents) {
		dialog_loading.show();
		// Disabled for the length of the request so repeated taps cannot submit twice; onFinish
		// re-enables it.
		bt_popup_complaint.setEnabled(false);
		// The same value from Common.getDateTime() serves as the DES key for the user id and is
		// also sent as the keycode parameter.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("type", "chat");
		params.put("complaintid", sendToUserId);
		params.put("contents", contents);
		// The title is a fixed prefix followed by the category.
		params.put("title", "对话" + sort);
		params.put("complaintsort", sort);
		params.put("keycode", keycode);
		AsyncHttpUtil.post(insertComplaintUrl, params,
				new JsonHttpResponseHandler() {

					// Reads state and stateinfo from the first object of the array; an empty array
					// or a missing key throws and falls into the catch, which shows a generic data
					// error. Only a state of success clears the text and closes the popup; any
					// other state leaves the form open with the server's message.
					public void onSuccess(JSONArray jsonArray) {
						try {
							String state = jsonArray.getJSONObject(0)
									.getString("state");
							String stateinfo = jsonArray.getJSONObject(0)
									.getString("stateinfo");
							String statecode = jsonArray.getJSONObject(0)
									.getString("statecode");
							if (state.equals("success")) {
								et_popup_complaint.setText("");
								Common.createToastDialog(Chat.this, stateinfo,
										0, Boolean.valueOf(false))
										.show();
								if (popup_complaint != null) {
									popup_complaint.dismiss();
								}
							} else {
								Common.createToastDialog(Chat.this, stateinfo,
										0, Boolean.valueOf(false))
										.show();
							}

						} catch (Exception e) {
							Common.createToastDialog(Chat.this, "数据错误，请稍后再试",
									2000, Boolean.valueOf(false))
									.show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(Chat.this, "网络异常，请稍后再试", 2000,
								Boolean.valueOf(false)).show();
					}

					// The loopj client calls this after success or failure, so the loading dialog
					// and the button are restored in both cases.
					public void onFinish() {
						dialog_loading.dismiss();
						bt_popup_complaint.setEnabled(true);
					}

				});

	}

	/**
	 * Toggles the emoticon panel; each opening reloads the emoticon list from the raw emoticons
	 * resource.
	 */
	public void bindEmoticons() {
		try {
			if (hsv_emoticons.getVisibility() == View.VISIBLE) {
				hsv_emoticons.setVisibility(View.GONE);
			} else {
				hsv_emoticons.setVisibility(View.VISIBLE);
				InputStream inputStream = getResources().openRawResource(
						R.raw.emoticons);
				String jsonstr = Common.getStringFromInputStream(inputStream);
				Log.d(TAG, "" + jsonstr);

				jsonEmoticons = new JSONArray(jsonstr);

				// The column count is the entry count divided by three with integer division, and
				// the grid is 80 px wide per column, so the entries fill three rows laid out
				// sideways in the scroll view. For example, 30 entries give 10 columns and an 800
				// px grid; 31 entries still give 10 columns, so the extra entry starts a fourth
				// row.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						jsonEmoticons.length() / 3 * 80,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				gv_emoticons.setLayoutParams(params);

				gv_emoticons.setColumnWidth(80);
				gv_emoticons.setHorizontalSpacing(10);
				gv_emoticons.setVerticalSpacing(10);
				gv_emoticons.setStretchMode(GridView.NO_STRETCH);

				gv_emoticons.setNumColumns(jsonEmoticons.length() / 3);

				// Cleared before refilling so that repeated openings do not duplicate entries.
				emoticonsList.clear();
				HashMap<String, String> map;
				for (int i = 0; i < jsonEmoticons.length(); i++) {
					map = new HashMap<String, String>();
					map.put("id", jsonEmoticons.getJSONObject(i)
							.getString("id"));
					map.put("emo", jsonEmoticons.getJSONObject(i).getString(
							"emo"));
					emoticonsList.add(map);
				}
				adapter_emotions = new AdapterEmotions(Chat.this, emoticonsList,
						et_chat_msg, hsv_emoticons);
				gv_emoticons.setAdapter(adapter_emotions);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads the conversation history with the partner, then starts the TimeCount.
	 */
	public void bindChat() {
		// The progress bar is shown and the report button hidden until onFinish.
		pb_progress.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
		// A second guard against chatting with oneself; here too finish() does not stop the
		// request below.
		if (spUtil.getUserId().equals(sendToUserId)) {
			finish();
		}

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		// orderid is fixed at 0 and receive names the partner; refreshChat sends the same fields
		// plus topid.
		params.put("orderid", "0");
		params.put("receive", sendToUserId);
		params.put("type", "chat");
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getChatListUrl, params,
				new JsonHttpResponseHandler() {

					// Each JSON object becomes a map with the same eight keys that refreshChat and
					// MsgReceiver use, and contents passes through Common.DecodeJsonContent.
					// topMsgId ends as the largest id in the batch: ids 12, 15, 14 leave it at 15.
					public void onSuccess(JSONArray jsonArray) {
						Log.d(TAG, "" + jsonArray.toString());
						try {
							if (jsonArray.length() > 0) {
								jsonChatList = jsonArray;
								HashMap<String, String> map;
								for (int i = 0; i < jsonChatList.length(); i++) {
									map = new HashMap<String, String>();
									// A non-numeric id throws NumberFormatException, which the
									// catch below only logs; entries added before it stay in
									// chatList.
									int id = Integer.valueOf(jsonChatList
											.getJSONObject(i).getString("id"));
									if (id > topMsgId) {
										topMsgId = id;
									}

									map.put("name", jsonChatList
											.getJSONObject(i).getString("name"));
									map.put("userid", jsonChatList
											.getJSONObject(i).getString(
													"userid"));
									map.put(
											"photo",
											jsonChatList.getJSONObject(i)
													.getString("photo"));
									map.put(
											"title",
											jsonChatList.getJSONObject(i)
													.getString("title"));
									map.put("contents", Common
											.DecodeJsonContent(jsonChatList
													.getJSONObject(i).getString(
															"contents")));
									map.put("pubdate", jsonChatList
											.getJSONObject(i).getString(
													"pubdate"));
									map.put("type", jsonChatList
											.getJSONObject(i).getString("type"));
									map.put(
											"msgtype",
											jsonChatList.getJSONObject(i)
													.getString("msgtype"));

									chatList.add(map);

								}

							} else {
								// With no history, the list is hidden and the empty-state text is
								// shown.
								lv_msgbox.setVisibility(View.GONE);
								tv_msgshow.setVisibility(View.VISIBLE);
							}

							// The adapter is set even when the list is empty, so later appends
							// from refreshChat or MsgReceiver have an adapter to notify.
							adapter_chat = new AdapterChat(Chat.this, chatList);
							lv_msgbox.setAdapter(adapter_chat);
							lv_msgbox
									.setSelection(lv_msgbox.getBottom());

						} catch (Exception ex) {
							Log.d(TAG, "==ex===" + ex.getMessage() + "=====");
						}

					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(Chat.this, "聊天数据加载错误，请稍后再试",
								3000, Boolean.valueOf(false)).show();
					}

					// Runs after success or failure: it restores the header, shows the list and
					// starts a one-second TimeCount tagged refreshchat, whose expiry is handled in
					// TimeCount.onFinish.
					public void onFinish() {
						pb_progress.setVisibility(View.GONE);
						lv_msgbox.setVisibility(View.VISIBLE);
						tv_right.setVisibility(View.VISIBLE);
						time = new TimeCount(1000, 1000, "refreshchat");
						time.start();
					}

				});

	}

	/**
	 * Asks only for messages after topMsgId and appends them to the list on screen.
	 */
	public void refreshChat() {
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("orderid", "0");
		params.put("receive", sendToUserId);
		params.put("type", "chat");
		params.put("topid", String.valueOf(topMsgId));
		params.put("keycode", keycode);
		AsyncHttpUtil.post(getChatUrl, params, new JsonHttpResponseHandler() {

			// A non-empty reply switches from the empty-state text to the list. adapter_chat is
			// used without a null check, so this relies on bindChat having set it.
			public void onSuccess(JSONArray jsonArray) {
				try {
					if (jsonArray.length() > 0) {
						if (tv_msgshow.getVisibility() == View.VISIBLE) {
							tv_msgshow.setVisibility(View.GONE);
							lv_msgbox.setVisibility(View.VISIBLE);
						}
						HashMap<String, String> map;
						for (int i = 0; i < jsonArray.length(); i++) {
							map = new HashMap<String, String>();
							int id = Integer.valueOf(jsonArray.getJSONObject(i)
									.getString("id"));
							// only messages newer than the latest shown one are appended
							if (id > topMsgId) {
								topMsgId = id;

								map.put("name", jsonArray.getJSONObject(i)
										.getString("name"));
								map.put("userid", jsonArray.getJSONObject(i)
										.getString("userid"));
								map.put("photo", jsonArray.getJSONObject(i)
										.getString("photo"));
								map.put("title", jsonArray.getJSONObject(i)
										.getString("title"));
								map.put("contents", Common.DecodeJsonContent(
										jsonArray.getJSONObject(i).getString(
												"contents")));
								map.put("pubdate", jsonArray.getJSONObject(i)
										.getString("pubdate"));
								map.put("type", jsonArray.getJSONObject(i)
										.getString("type"));
								map.put("msgtype", jsonArray.getJSONObject(i)
										.getString("msgtype"));
								chatList.add(map);
							}

						}
						// A single notify covers every entry appended in the loop.
						adapter_chat.notifyDataSetChanged();
						lv_msgbox.setSelection(lv_msgbox.getBottom());

					}
				} catch (Exception ex) {
					Log.d(TAG, "==ex=ref==" + ex.getMessage() + "=====");
				}

			}

			// Failures are ignored here, so a failed refresh shows nothing to the user.
			@Override
			public void onFailure(Throwable e) {

			}

			public void onFinish() {

			}

		});

	}

	/**
	 * Receives broadcasts that carry one chat message in intent extras and adds the message to the
	 * open conversation when it belongs to this pair of users.
	 */
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handled only when the extra BroadcaseType is Chat and type is chat; the key is
			// matched exactly as spelled.
			if (intent.getStringExtra("BroadcaseType").equals("Chat")) {
				String id = intent.getStringExtra("id");
				String name = intent.getStringExtra("name");
				String userid = intent.getStringExtra("userid");
				String receiveid = intent.getStringExtra("receiveid");
				String photo = intent.getStringExtra("photo");
				String title = intent.getStringExtra("title");
				String contents = intent.getStringExtra("contents");
				String pubdate = intent.getStringExtra("pubdate");
				String type = intent.getStringExtra("type");
				String itemid = intent.getStringExtra("itemid");
				String msgtype = intent.getStringExtra("msgtype");
				if (type.equals("chat")) {
					Log.e("==chat==", "===type=" + type + "==receiveid="
							+ receiveid + "===sendToUserId=" + sendToUserId
							+ "=userid=" + userid + "==spUserid="
							+ spUtil.getUserId() + "================");
					// accept only messages exchanged between the current user and the chat partner
					if ((receiveid.equals(sendToUserId) && userid
							.equals(spUtil.getUserId()))
							|| (receiveid.equals(spUtil.getUserId()) && userid
									.equals(sendToUserId))) {

						// Worked case with current user A and partner B: messages from A to B and
						// from B to A are appended, while messages from C to A or from A to C are
						// dropped.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("name", name);
						map.put("userid", userid);
						map.put("photo", photo);
						map.put("title", title);
						map.put("contents", Common.DecodeJsonContent(contents));
						map.put("pubdate", pubdate);
						map.put("type", type);
						map.put("msgtype", msgtype);
						chatList.add(map);
						// A broadcast can arrive before bindChat's reply has set the adapter; in
						// that case the adapter is created here over the same chatList.
						if (adapter_chat == null) {
							adapter_chat = new AdapterChat(Chat.this, chatList);
							lv_msgbox.setAdapter(adapter_chat);
						} else {
							adapter_chat.notifyDataSetChanged();
						}
						lv_msgbox.setSelection(lv_msgbox.getBottom());
						lv_msgbox.setVisibility(View.VISIBLE);
						tv_msgshow.setVisibility(View.GONE);
					}

				} else {
					Log.e("==chat==", "===type=" + type + "==");
				}

			}
		}
	}

	@Override
	public void onDestroy() {
		// The timer is cancelled only while isTimeOn is set; then the receiver registered in
		// onCreate is released, and unregisterReceiver would throw without that registration.
		if (time != null && time.isTimeOn) {
			time.cancel();
		}
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	/**
	 * The back key behaves like the header's back button.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * One-shot countdown whose tag decides what happens when it expires; onTick does nothing, so
	 * only the final onFinish matters.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval,
				String from) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			itemFrom = from;
			// isTimeOn marks a running timer so that onDestroy knows whether to cancel it.
			isTimeOn = true;
		}

		@Override
		public void onFinish() {
			// For initchat the history is reloaded and the outer time field is cancelled;
			// bindChat's own onFinish then starts a new refreshchat timer.
			if (itemFrom.equals("initchat")) {
				bindChat();
				if (time != null) {
					isTimeOn = false;
					time.cancel();
				}
			} else if (itemFrom.equals("refreshchat")) {
			}
		}

		String itemFrom = null;
		public boolean isTimeOn = false;

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
