/*
 * Shows the details of one order, picked by the "id" extra, and lets the buyer, the selling shop,
 * its chain headquarters or a courier account act on it. bindDetails posts to the order-details
 * endpoint and fills shared fields such as orderState, guserid, buyuserid, paymethod, mailcode,
 * mailnumber, taskState, isShopUser and jsonApps. The popups and chat code read those fields
 * later, so most actions expect that response to have arrived. The application, shop, buyer,
 * shipping and extra-detail panels are inflated once in onCreate and shown through ShowPopup. Each
 * request sends the user id encrypted with EncryptDES under a timestamp keycode, which is also
 * sent, and reads state, statecode and stateinfo from the first element of the returned JSON
 * array.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.eltera.weplay.util.AdapterOrdersApps;
import com.eltera.weplay.util.AdapterOrdersMails;
import com.eltera.weplay.util.AdapterOrdersShip;
import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.EncryptDecrypt;
import com.eltera.weplay.util.ImageLoader;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.eltera.weplay.util.SwitchButton;
import com.eltera.weplay.util.SwitchButton.OnChangeListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zxing.activity.CaptureActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class OrdersDetails extends Activity implements OnClickListener {
	/**
	 * Set to the newest instance at the end of onCreate and handed out by getInstance; onDestroy
	 * does not reset it.
	 */
	private static OrdersDetails mActivity = null;
	/**
	 * Loading dialog shown by taskCheck, updateOrderTask, updateOrderO2O and getOrderTasker, and
	 * dismissed in each request's onFinish callback, so it closes whether the call succeeds or
	 * fails.
	 */
	Dialog dialog_loading;
	public TextView tv_msg, tv_goods_title, tv_buyid, tv_sum, tv_totalprice, tv_odate,
			tv_pdate, tv_mdate, tv_cdate, tv_sname, tv_sdistance, tv_sloctree,
			tv_stel, tv_saddress, tv_uname, tv_uaddress, tv_uphone,
			tv_ucitycode, tv_utel;

	ImageView iv_cover;

	LinearLayout bt_calltel_bg;
	RelativeLayout bt_callphone, bt_calltel;

	/**
	 * Holds the current one-shot timer. bindDetails starts one tagged initchat, which calls
	 * bindChat when it finishes. bindChat then starts one tagged refreshchat, whose finish does
	 * nothing. onDestroy cancels whichever timer is stored here if its isTimeOn flag is still set.
	 */
	private TimeCount time;

	/**
	 * Opened in onCreate on the file judb in the app's private files directory.
	 */
	SQLiteDatabase db;
	/**
	 * One window shared by the apps, shop, user, ship and more panels. ShowPopup dismisses the old
	 * window before making a new one, and each panel's back button dismisses whichever window is
	 * current.
	 */
	private PopupWindow popupWindow;// 定义弹出窗口的工具类

	RelativeLayout ll_details, rl_body, rl_shoper, rl_order;
	ListView lv_msgbox, lv_ship, lv_apps, lv_mails;
	public TextView tv_msgshow;

	public TextView bt_gotoshop;
	RelativeLayout bt_calltel_shop;
	public LinearLayout bt_goback, ll_applybt,ll_apply, ll_showship, ll_editship, ll_editship2,
			bt_popup_right, ll_taskship, ll_msgloading;
	LinearLayout bt_send_msg, bt_shoper_index,
			bt_call, bt_popup_ship_goback, bt_popup_user_goback,
			bt_popup_shop_goback, bt_popup_apps_goback, bt_popup_more_goback;
	LinearLayout bt_order_hidden, bt_order_apps, bt_order_shop, bt_order_user,
			bt_order_more, bt_order_ship;
	public ImageLoader imageLoader;
	public TextView bt_select, bt_refund, bt_lengthen, bt_complaint, bt_apply,
			bt_okship, bt_toeditship, bt_toshowship;
	public TextView bt_chat_send, bt_order_hidden_tv;
	public LinearLayout bt_right, layoutFoot, layoutHead;
	ProgressBar pb_progress;
	ImageView iv_right, iv_chat_emoticons;// 表情按钮

	ImageView iv_apps, iv_shop, iv_user, iv_more, iv_ship, iv_hidden;

	public TextView tv_right, tv_title, tv_noappshow, tv_name_number;
	TextView tv_shoper;

	EditText et_contents, et_chat_msg, et_shipcode, et_shipname,et_shipprice,et_appvalue;

	//选择表情
	GridView gv_emoticons;
	HorizontalScrollView hsv_emoticons;
	
	ProgressBar pb_ship;
	LayoutInflater inflater;
	View head, foot;
	/**
	 * Panels inflated once in onCreate and reused each time their popup opens, so their child
	 * views keep whatever visibility, text and enabled state an earlier visit or response left on
	 * them.
	 */
	View p_shop, p_user, p_more, p_apps, p_ship, p_mails;

	/**
	 * Row data for the list adapters, one string map per item. appsList holds applications,
	 * mailList courier companies, chatList chat messages, shipList tracking steps and
	 * emoticonsList emoticons. chatList is only ever appended to, by bindChat, refreshChat and the
	 * broadcast receiver.
	 */
	ArrayList<HashMap<String, String>> appsList;
	ArrayList<HashMap<String, String>> mailList;
	ArrayList<HashMap<String, String>> chatList;
	ArrayList<HashMap<String, String>> shipList;
	ArrayList<HashMap<String, String>> emoticonsList;
	
	LinearLayout ll_tasker;
	TextView bt_haveget;

	AdapterChat adapter_chat;
	AdapterOrdersApps adapter_apps;
	AdapterOrdersMails adapter_mails;
	AdapterOrdersShip adapter_ship;
	AdapterEmotions adapter_emo;
	
	SocketClient proxy;
	SharedPreferenceUtil spUtil;

	String TAG = "==OrdersDetails==";

	String getOrderDetailsUrl = "http://api.shop.example/android/2014-10-10/getOrderDetails.aspx";
	String insertAppUrl = "http://api.shop.example/android/2014-10-10/insertOrderApply.aspx";
	String insertChatUrl = "http://api.shop.example/android/2014-10-10/insertChat.aspx";
	String insertComplaintUrl = "http://api.shop.example/android/2014-10-10/insertComplaint.aspx"; // 投诉
	String getShipUrl = "http://api.shop.example/android/2014-10-10/getShip.aspx";
	String getChatUrl = "http://api.shop.example/android/2014-10-10/getChatRefresh.aspx";
	String getChatListUrl = "http://api.shop.example/android/2014-10-10/getChatList.aspx";
	String getMailUrl = "http://api.shop.example/android/2014-10-10/getMails.aspx";
	String insertShipUrl = "http://api.shop.example/android/2014-10-10/insertShip.aspx";
	String updateOrderTaskUrl = "http://api.shop.example/android/2014-10-10/updateOrderTask.aspx";
	String updateOrderO2OUrl = "http://api.shop.example/android/2014-10-10/updateOrderO2O.aspx";
	String getOrderTaskerUrl = "http://api.shop.example/android/2014-10-10/getOrderTasker.aspx";
	String taskCheckUrl = "http://api.shop.example/android/2014-10-10/orderTaskCheck.aspx";
	/**
	 * Shipping data currently shown for the order: company code, tracking number and company name.
	 * For the local courier code kuaisong, mailnumber has the form "courierName|phone", which
	 * bindShip and the call button split on the pipe. An empty mailcode means no company is
	 * recorded.
	 */
	private String mailcode = "", mailnumber = "", mailname = "";
	private String orderid;
	private String orderState, guserid, buyuserid, paymethod;
	/**
	 * applyType chooses which request bt_apply sends: refund, lengthen or complaint; it starts as
	 * refund. The set_ fields are staged in the ship editor. set_mailcode and set_mailname come
	 * from the courier list or from the seeking-courier task state, and set_mailnumber comes from
	 * the code field. They are copied into mailcode, mailname and mailnumber only after insertShip
	 * succeeds.
	 */
	private String applyType = "refund", set_mailname = "", set_mailcode = "",
			set_mailnumber = "";

	/**
	 * jsonShip stays null until bindShip parses tracking data for a regular company. The ship
	 * button uses that null to decide whether to fetch, so a local-courier order fetches again
	 * each time the panel opens.
	 */
	JSONArray jsonMail = null, jsonShip, jsonChatList, jsonDetails,
			jsonEmoticons; // 邮寄方式
	/**
	 * Starts as an empty array so the apps button's length checks work before details load. It is
	 * replaced from the "apps" string by bindDetails and by successful refund or lengthen
	 * submissions.
	 */
	JSONArray jsonApps = new JSONArray(); // 申请

	/**
	 * brandid is sent with O2O updates and also decides whether the O2O row is shown. potouserid
	 * is the chain headquarters account. mailuserid is the courier account; both empty and "0"
	 * mean no courier is attached.
	 */
	String brandid = "", iso2o = "false",potouserid="",mailuserid="";// brandid：商家品牌，iso2o：是否支持o2o
	/**
	 * Set to "potouserid" or "mailuserid" when the logged-in user matches that account in
	 * bindDetails. It stays empty for the buyer and for the selling shop. When it is set, the O2O
	 * switch row is not shown.
	 */
	String usertype="";//我属于销售端还是快递端
	
	SwitchButton sb_o2o, sb_ship; // o2o开关

	RelativeLayout rl_o2o;

	/**
	 * taskState is the courier task state from the order details. The ship button and bindShip
	 * compare it with the in-delivery string. insertShip success sets it to in-delivery for the
	 * local courier.
	 */
	String taskState, sendToUserId;

	/**
	 * Only rises. refreshChat sends it as topid and appends only rows whose id is greater, so
	 * polling adds each row once. Messages added by the broadcast receiver do not raise it.
	 */
	int topMsgId = 0; // 最大的聊天信息ID
	
	
	/**
	 * Becomes true in bindDetails when the logged-in user is the selling shop, the headquarters or
	 * the courier. While false, the screen acts as the buyer's view: the ship editor is not opened
	 * and the application inputs follow the order state.
	 */
	boolean isShopUser = false; // 记录是否为本店的账号登录
	/**
	 * Shop targeted by the shop-index and send-message buttons in the ship panel. This is the
	 * delivering shop when the seller views the order, or the selling shop when headquarters or a
	 * courier views it.
	 */
	String o2oShopId = "", o2oShopName = "",o2oUserId = ""; // o2o后的商家ID
	/**
	 * Request code passed to startActivityForResult for the scanner and matched again in
	 * onActivityResult.
	 */
	int requestCode_Qrcode = 0;// 记录哪个按钮扫描了二维码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_details);

		BaiduLocation.getInstance().addActivity(this);// 添加到销毁类

		rl_body = (RelativeLayout) findViewById(R.id.rl_body);

		ll_details = (RelativeLayout) findViewById(R.id.ll_details);
		rl_order = (RelativeLayout) findViewById(R.id.rl_order);
		lv_msgbox = (ListView) findViewById(R.id.lv_msgbox);
		// The chat list stays hidden until bindChat or a broadcast has rows to show; ll_msgloading
		// covers the space while the first load runs.
		lv_msgbox.setVisibility(View.GONE);
		tv_msgshow = (TextView) findViewById(R.id.tv_msgshow);
		ll_msgloading = (LinearLayout) findViewById(R.id.ll_msgloading);
		// tv_title is looked up here on the activity layout, and again below on the inflated
		// header, so tv_goods_title and tv_title are two different views that share an id name.
		tv_goods_title = (TextView) findViewById(R.id.tv_title);
		tv_buyid = (TextView) findViewById(R.id.tv_buyid);
		tv_sum = (TextView) findViewById(R.id.tv_sum);
		tv_totalprice = (TextView) findViewById(R.id.tv_totalprice);
		
		appsList = new ArrayList<HashMap<String, String>>();
		shipList = new ArrayList<HashMap<String, String>>();
		chatList = new ArrayList<HashMap<String, String>>();
		mailList = new ArrayList<HashMap<String, String>>();
		emoticonsList = new ArrayList<HashMap<String, String>>();
		
		iv_cover = (ImageView) findViewById(R.id.iv_cover);

		bt_order_apps = (LinearLayout) findViewById(R.id.bt_order_apps);
		iv_apps = (ImageView) findViewById(R.id.iv_apps);

		bt_order_apps.setOnClickListener(this);
		bt_order_shop = (LinearLayout) findViewById(R.id.bt_order_shop);
		iv_shop = (ImageView) findViewById(R.id.iv_shop);

		bt_order_shop.setOnClickListener(this);
		bt_order_user = (LinearLayout) findViewById(R.id.bt_order_user);
		iv_user = (ImageView) findViewById(R.id.iv_user);

		bt_order_user.setOnClickListener(this);
		bt_order_more = (LinearLayout) findViewById(R.id.bt_order_more);
		iv_more = (ImageView) findViewById(R.id.iv_more);

		bt_order_more.setOnClickListener(this);
		bt_order_ship = (LinearLayout) findViewById(R.id.bt_order_ship);
		iv_ship = (ImageView) findViewById(R.id.iv_ship);

		bt_order_ship.setOnClickListener(this);
		bt_order_hidden = (LinearLayout) findViewById(R.id.bt_order_hidden);
		iv_hidden = (ImageView) findViewById(R.id.iv_hidden);

		bt_order_hidden.setOnClickListener(this);
		bt_order_hidden_tv=(TextView)findViewById(R.id.bt_order_hidden_tv);
		inflater = LayoutInflater.from(this);

		// The courier picker gets its own popup, pw_mails, so it can sit over the ship panel
		// without replacing popupWindow, which still holds the ship panel.
		p_mails = inflater.inflate(R.layout.popup_orders_mails_selector, null);

		lv_mails = (ListView) p_mails.findViewById(R.id.lv_mails);

		LinearLayout bt_mails_goback = (LinearLayout) p_mails
				.findViewById(R.id.bt_popup_goback);
		bt_mails_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 关闭
				if (pw_mails != null)
					pw_mails.dismiss();
			}

		});
		// Any views already in the layout's header and footer containers are removed before the
		// shared head_common and foot_chat layouts are added. The header keeps its progress bar
		// and right-hand button for bindDetails.
		head = inflater.inflate(R.layout.head_common, null);
		layoutHead = (LinearLayout) findViewById(R.id.head);
		layoutHead.removeAllViews();
		layoutHead.addView(head);
		tv_title = (TextView) head.findViewById(R.id.tv_title);
		tv_title.setText("订单详情");
		bt_goback = (LinearLayout) head.findViewById(R.id.bt_goback);
		bt_goback.setOnClickListener(this);
		tv_right = (TextView) head.findViewById(R.id.tv_right);
		tv_right.setTextSize(16);
		iv_right = (ImageView) head.findViewById(R.id.iv_right);
		pb_progress = (ProgressBar) head.findViewById(R.id.pb_progress);
		bt_right = (LinearLayout) head.findViewById(R.id.bt_right);
		/*************************** 底部 ***********************************/

		foot = inflater.inflate(R.layout.foot_chat, null);
		layoutFoot = (LinearLayout) findViewById(R.id.foot);
		layoutFoot.removeAllViews();
		layoutFoot.addView(foot);
		// Chat footer: message field, send button and emoticon toggle. The emoticon grid sits
		// inside a horizontal scroll view that bindEmoticons shows, hides and sizes.
		et_chat_msg = (EditText) foot.findViewById(R.id.et_chat_msg);
		bt_chat_send = (TextView) foot.findViewById(R.id.bt_chat_send);
		bt_chat_send.setOnClickListener(this);
		iv_chat_emoticons=(ImageView)foot.findViewById(R.id.iv_chat_emoticons);
		iv_chat_emoticons.setOnClickListener(this);
		gv_emoticons=(GridView)foot.findViewById(R.id.gv_emo);
		hsv_emoticons=(HorizontalScrollView)foot.findViewById(R.id.hsv_emoticons);
		
		// Preferences under "loginState" provide the user id sent with every request and the
		// "lat,lng" string used for distance.
		spUtil = new SharedPreferenceUtil(this, "loginState");

		db = SQLiteDatabase.openOrCreateDatabase(
				this.getFilesDir().toString() + "/judb", null);

		/* 申请 */
		p_apps = inflater.inflate(R.layout.popup_orders_apps, null);
		// Application panel. Buyers use it to send refunds, extension requests or complaints. For
		// shop-side users it only lists what customers have sent.
		tv_noappshow = (TextView) p_apps.findViewById(R.id.tv_noappshow);
		lv_apps = (ListView) p_apps.findViewById(R.id.lv_apps);
		et_contents = (EditText) p_apps.findViewById(R.id.et_contents);
		et_appvalue=(EditText) p_apps.findViewById(R.id.et_appvalue);
		ll_apply = (LinearLayout) p_apps.findViewById(R.id.ll_apply);
		ll_applybt = (LinearLayout) p_apps.findViewById(R.id.ll_applybt);
		bt_complaint = (TextView) p_apps.findViewById(R.id.bt_complaint);
		bt_popup_apps_goback = (LinearLayout) p_apps.findViewById(R.id.bt_popup_apps_goback);
		bt_popup_apps_goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}

		});

		// The three type buttons work alike. Each one paints itself light (0xFFEEEEEE) and the
		// other two grey (0xFFD8D8D8), clears the text, sets a matching hint and sets applyType.
		// Only the lengthen button makes et_appvalue visible.
		bt_complaint.setOnClickListener(new OnClickListener() {
			public void onClick(View _v) {
				bt_refund.setBackgroundColor(0xFFD8D8D8);
				bt_complaint.setBackgroundColor(0xFFEEEEEE);
				bt_lengthen.setBackgroundColor(0xFFD8D8D8);
				et_contents.setHint("请输入投诉维权内容");
				et_contents.setText("");
				et_appvalue.setVisibility(View.INVISIBLE);
				applyType = "complaint";
			}
		});

		bt_refund = (TextView) p_apps.findViewById(R.id.bt_refund);
		bt_refund.setOnClickListener(new OnClickListener() {
			public void onClick(View _v) {
				bt_refund.setBackgroundColor(0xFFEEEEEE);
				bt_complaint.setBackgroundColor(0xFFD8D8D8);
				bt_lengthen.setBackgroundColor(0xFFD8D8D8);
				et_contents.setHint("请输入退款申请内容");
				et_contents.setText("");
				et_appvalue.setVisibility(View.INVISIBLE);
				applyType = "refund";
			}
		});

		bt_lengthen = (TextView) p_apps.findViewById(R.id.bt_lengthen);
		bt_lengthen.setOnClickListener(new OnClickListener() {
			public void onClick(View _v) {
				bt_refund.setBackgroundColor(0xFFD8D8D8);
				bt_complaint.setBackgroundColor(0xFFD8D8D8);
				bt_lengthen.setBackgroundColor(0xFFEEEEEE);
				et_contents.setHint("请输入申请延时内容");
				et_contents.setText("");
				et_appvalue.setVisibility(View.VISIBLE);
				applyType = "lengthen";
			}
		});

		bt_apply = (TextView) p_apps.findViewById(R.id.bt_apply);
		bt_apply.setOnClickListener(new OnClickListener() {
			public void onClick(View _v) {
				// The button is disabled at once to stop repeat submissions. It is enabled again
				// on empty input or in each request's onFinish, which runs after either success or
				// failure.
				bt_apply.setEnabled(false);
				String contents = et_contents.getText().toString();
				if (contents.equals("")) {
					Common.createToastDialog(OrdersDetails.this, "请输入内容",
							3000, false).show();
					bt_apply.setEnabled(true);
				} else {
					// A complaint goes to the complaint endpoint with type "order" and the order
					// id as complaintid. Unlike the other two types, success only clears the text
					// and does not reload the application list.
					if (applyType.equals("complaint")) {
						String keycode = Common.getDateTime();
						RequestParams params = new RequestParams();
						params.put("userid", EncryptDecrypt.EncryptDES(
								spUtil.getUserId(), keycode));
						params.put("contents", contents);
						params.put("type", "order");
						params.put("complaintid", orderid);
						params.put("title", "");
						params.put("complaintsort", "");
						params.put("keycode", keycode);

						AsyncHttpUtil.post(insertComplaintUrl, params,
								new JsonHttpResponseHandler() {
									public void onSuccess(JSONArray jsonArray) {
										try {
											if (jsonArray.length() > 0) {
												Log.d(TAG,
														jsonArray.toString());
												String state = jsonArray
														.getJSONObject(0)
														.getString("state");
												jsonArray
														.getJSONObject(0)
														.getString("statecode");
												String stateinfo = jsonArray
														.getJSONObject(0)
														.getString("stateinfo");
												if (state.equals("success")) {
													Common.createToastDialog(
															OrdersDetails.this,
															stateinfo, 3000,
															false).show();
													et_contents.setText("");
												} else {
													Common.createToastDialog(
															OrdersDetails.this,
															stateinfo, 3000,
															false).show();
												}
											}
										} catch (Exception e) {
											Common.createToastDialog(
													OrdersDetails.this,
													"数据错误，请稍后再试", 2000, false)
													.show();
										}
									}

									@Override
									public void onFailure(
											Throwable arg0) {
										Common.createToastDialog(
												OrdersDetails.this, "网络异常，请稍后再试",
												2000, false).show();
									}

									@Override
									public void onFinish() {
										bt_apply.setEnabled(true);
									}
								});
					} else if (applyType.equals("refund")) {
						// Refund and lengthen post to the same insertApp endpoint and differ only
						// in apptype. On success the reply carries the order's full, updated
						// application list as a JSON string under "apps".
						String keycode = Common.getDateTime();
						RequestParams params = new RequestParams();
						params.put("userid", EncryptDecrypt.EncryptDES(
								spUtil.getUserId(), keycode));
						params.put("orderid", orderid);
						params.put("apptype", "refund");
						params.put("contents", contents);
						params.put("keycode", keycode);

						AsyncHttpUtil.post(insertAppUrl, params,
								new JsonHttpResponseHandler() {
									public void onSuccess(JSONArray jsonArray) {
										try {
											if (jsonArray.length() > 0) {
												Log.d(TAG,
														jsonArray.toString());
												String state = jsonArray
														.getJSONObject(0)
														.getString("state");
												jsonArray
														.getJSONObject(0)
														.getString("statecode");
												String stateinfo = jsonArray
														.getJSONObject(0)
														.getString("stateinfo");
												if (state.equals("success")) {
													// Replacing jsonApps matters because the apps button
													// rebuilds its list from jsonApps each time it
													// opens; without this, the new application would
													// vanish on the next open.
													jsonApps = new JSONArray(
															jsonArray
																	.getJSONObject(
																			0)
																	.getString(
																			"apps"));

													// The list is cleared and refilled in place. Each
													// contents value is passed through
													// Common.DecodeJsonContent before display, as in
													// every other list built in this class.
													appsList.clear();
													for (int i = 0; i < jsonApps
															.length(); i++) {
														HashMap<String, String> map = new HashMap<String, String>();
														map.put(
																"id",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"id"));
														map.put(
																"userid",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"userid"));
														map.put(
																"type",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"type"));
														map.put(
																"appvalue",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"appvalue"));
														map.put(
																"contents",
																Common.DecodeJsonContent(jsonApps
																		.getJSONObject(
																				i)
																		.getString(
																				"contents")));
														map.put(
																"pubdate",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"pubdate"));
														map.put(
																"replydate",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"replydate"));
														map.put(
																"appstate",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"appstate"));
														appsList.add(map);
													}

													// A new adapter is built from the refreshed list. It
													// receives the previous adapter, the list view, the
													// role flag and the buyer and courier ids, and is
													// then set on lv_apps.
													adapter_apps = new AdapterOrdersApps(
															OrdersDetails.this,
															appsList, spUtil,
															adapter_apps,
															lv_apps,isShopUser,buyuserid,mailuserid);

													lv_apps.setAdapter(adapter_apps);
													adapter_apps
															.notifyDataSetInvalidated();

													Common.createToastDialog(
															OrdersDetails.this,
															stateinfo, 3000,
															false).show();
													et_contents.setText("");
												} else {
													Common.createToastDialog(
															OrdersDetails.this,
															stateinfo, 3000,
															false).show();
												}
											}
										} catch (Exception e) {
											Common.createToastDialog(
													OrdersDetails.this,
													"数据错误，请稍后再试", 2000, false)
													.show();
										}
									}

									@Override
									public void onFailure(
											Throwable arg0) {
										Common.createToastDialog(
												OrdersDetails.this, "网络异常，请稍后再试",
												2000, false).show();
									}

									@Override
									public void onFinish() {
										bt_apply.setEnabled(true);
									}
								});

					} else if (applyType.equals("lengthen")) {
						// Same flow as the refund branch, with apptype lengthen. The value typed
						// in et_appvalue is not added to the request.
						String keycode = Common.getDateTime();
						RequestParams params = new RequestParams();
						params.put("userid", EncryptDecrypt.EncryptDES(
								spUtil.getUserId(), keycode));
						params.put("orderid", orderid);
						params.put("apptype", "lengthen");
						params.put("contents", contents);
						params.put("keycode", keycode);

						AsyncHttpUtil.post(insertAppUrl, params,
								new JsonHttpResponseHandler() {
									public void onSuccess(JSONArray jsonArray) {
										try {
											if (jsonArray.length() > 0) {
												Log.d(TAG,
														jsonArray.toString());
												String state = jsonArray
														.getJSONObject(0)
														.getString("state");
												jsonArray
														.getJSONObject(0)
														.getString("statecode");
												String stateinfo = jsonArray
														.getJSONObject(0)
														.getString("stateinfo");
												if (state.equals("success")) {
													jsonApps = new JSONArray(
															jsonArray
																	.getJSONObject(
																			0)
																	.getString(
																			"apps"));
													appsList.clear();
													for (int i = 0; i < jsonApps
															.length(); i++) {
														HashMap<String, String> map = new HashMap<String, String>();
														map.put(
																"id",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"id"));
														map.put(
																"userid",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"userid"));
														map.put(
																"type",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"type"));
														map.put(
																"appvalue",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"appvalue"));
														map.put(
																"contents",
																Common.DecodeJsonContent(jsonApps
																		.getJSONObject(
																				i)
																		.getString(
																				"contents")));
														map.put(
																"pubdate",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"pubdate"));
														map.put(
																"replydate",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"replydate"));
														map.put(
																"appstate",
																jsonApps.getJSONObject(
																		i)
																		.getString(
																				"appstate"));
														appsList.add(map);
													}

													adapter_apps = new AdapterOrdersApps(
															OrdersDetails.this,
															appsList, spUtil,
															adapter_apps,
															lv_apps,isShopUser,buyuserid,mailuserid);

													lv_apps.setAdapter(adapter_apps);
													adapter_apps
															.notifyDataSetInvalidated();

													Common.createToastDialog(
															OrdersDetails.this,
															stateinfo, 3000,
															false).show();
													et_contents.setText("");
												} else {
													Common.createToastDialog(
															OrdersDetails.this,
															stateinfo, 3000,
															false).show();
												}
											}
										} catch (Exception e) {
											Common.createToastDialog(
													OrdersDetails.this,
													"数据错误，请稍后再试", 2000, false)
													.show();
										}
									}

									@Override
									public void onFailure(
											Throwable arg0) {
										Common.createToastDialog(
												OrdersDetails.this, "网络异常，请稍后再试",
												2000, false).show();
									}

									@Override
									public void onFinish() {
										bt_apply.setEnabled(true);
									}
								});

					}

				}
			}
		});
		/* 商家 */
		p_shop = inflater.inflate(R.layout.popup_shopinfo, null);
		tv_stel = (TextView) p_shop.findViewById(R.id.tv_stel);
		tv_saddress = (TextView) p_shop.findViewById(R.id.tv_saddress);
		tv_sname = (TextView) p_shop.findViewById(R.id.tv_sname);
		tv_sdistance = (TextView) p_shop.findViewById(R.id.tv_sdistance);
		tv_sloctree = (TextView) p_shop.findViewById(R.id.tv_sloctree);
		bt_gotoshop = (TextView) p_shop.findViewById(R.id.bt_gotoshop);

		bt_calltel_shop = (RelativeLayout) p_shop
				.findViewById(R.id.bt_calltel_shop);
		// Opens the dialer rather than placing the call. The label prefix and hyphens are stripped
		// from the shown text, so "电话:0123-456" becomes "tel:0123456".
		bt_calltel_shop.setOnClickListener(new OnClickListener() {
			// 拨打手机
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.DIAL");
				String tel = "tel:"
						+ tv_stel.getText().toString()
								.replace("电话:", "").replace("-", "");
				intent.setData(Uri.parse(tel));
				startActivity(intent);
			}

		});

		bt_popup_shop_goback = (LinearLayout) p_shop
				.findViewById(R.id.bt_popup_shop_goback);
		bt_popup_shop_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});

		/* 买家 */
		p_user = inflater.inflate(R.layout.popup_orders_user, null);

		bt_popup_user_goback = (LinearLayout) p_user
				.findViewById(R.id.bt_popup_user_goback);
		bt_popup_user_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		
		
		tv_uname = (TextView) p_user.findViewById(R.id.tv_uname);
		tv_uaddress = (TextView) p_user.findViewById(R.id.tv_uaddress);
		tv_uphone = (TextView) p_user.findViewById(R.id.tv_uphone);
		tv_utel = (TextView) p_user.findViewById(R.id.tv_utel);
		bt_calltel_bg = (LinearLayout) p_user.findViewById(R.id.bt_calltel_bg);
		tv_ucitycode = (TextView) p_user.findViewById(R.id.tv_ucitycode);
		bt_callphone = (RelativeLayout) p_user.findViewById(R.id.bt_callphone);
		// Buyer mobile number is dialed the same way, taken from the "电话:" label that bindDetails
		// writes into tv_uphone.
		bt_callphone.setOnClickListener(new OnClickListener() {
			// 拨打手机
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.DIAL");
				String tel = "tel:"
						+ tv_uphone.getText().toString().replace("电话:", "")
								.replace("-", "");
				intent.setData(Uri.parse(tel));
				startActivity(intent);
			}

		});
		bt_calltel = (RelativeLayout) p_user.findViewById(R.id.bt_calltel);
		// Landline dialing strips the "固话:" prefix instead. Its row is hidden in bindDetails when
		// the order has no landline.
		bt_calltel.setOnClickListener(new OnClickListener() {
			// 拨打固话
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.DIAL");
				String tel = "tel:"
						+ tv_utel.getText().toString().replace("固话:", "")
								.replace("-", "");
				intent.setData(Uri.parse(tel));
				startActivity(intent);
			}
		});

		/* 物流 */
		p_ship = inflater.inflate(R.layout.popup_orders_ship, null);
		// Shipping panel. It has a read-only section (ll_showship) and an edit section
		// (ll_editship) that the ship button and the save and edit buttons switch between. It also
		// holds the courier task row, the O2O switch and the shop links.
		lv_ship = (ListView) p_ship.findViewById(R.id.lv_ship);
		tv_name_number = (TextView) p_ship.findViewById(R.id.tv_name_number);

		ll_showship = (LinearLayout) p_ship.findViewById(R.id.ll_showship);
		ll_editship = (LinearLayout) p_ship.findViewById(R.id.ll_editship);
		ll_editship2 = (LinearLayout) p_ship.findViewById(R.id.ll_editship2);
		rl_shoper = (RelativeLayout) p_ship.findViewById(R.id.rl_shoper);
		bt_shoper_index = (LinearLayout) p_ship
				.findViewById(R.id.bt_shoper_index);
		bt_send_msg = (LinearLayout) p_ship.findViewById(R.id.bt_send_msg);
		tv_shoper = (TextView) p_ship.findViewById(R.id.tv_shoper);

		bt_popup_right = (LinearLayout) p_ship.findViewById(R.id.bt_popup_right);

		// Launches the QR scanner. The scan text comes back through onActivityResult to
		// getOrderTasker, which assigns the scanned courier to the order.
		bt_popup_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 扫描二维码

				Intent openCameraIntent = new Intent(OrdersDetails.this,
						CaptureActivity.class);
				startActivityForResult(openCameraIntent, requestCode_Qrcode);
			}

		});

		rl_o2o = (RelativeLayout) p_ship.findViewById(R.id.rl_o2o);
		// o2o
		sb_o2o = (SwitchButton) p_ship.findViewById(R.id.sb_o2o);
		// Maps the switch position to "true" or "false" for updateOrderO2O. That call's reply may
		// flip the switch back, depending on statecode.
		sb_o2o.setOnChangeListener(new OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean state) {
				if (state) {
					updateOrderO2O("true");
				} else {
					updateOrderO2O("false");
				}
			}
		});

		ll_taskship = (LinearLayout) p_ship.findViewById(R.id.ll_taskship);
		sb_ship = (SwitchButton) p_ship.findViewById(R.id.sb_ship);
		et_shipprice = (EditText) p_ship.findViewById(R.id.et_shipprice);
		
		// Turning the task switch on requires a numeric delivery fee. Empty input shows a toast
		// and turns the switch off. Text such as "abc" makes Double.valueOf throw, which is caught
		// and does the same. Input "12.5" sends updateOrderTask("true", "12.5"). Turning it off
		// sends "false" with price "0".
		sb_ship.setOnChangeListener(new OnChangeListener() {
			public void onChange(SwitchButton sb, boolean state) {
				Double price=0.0;
				if (state) {
					try {
						if(et_shipprice.getText().toString().trim().length()>0){
							price=Double.valueOf(et_shipprice.getText().toString().trim());
						}else{
							Common.createToastDialog(OrdersDetails.this,
									"快递费用不能为空", 2000, false).show();
							sb_ship.setOff();
							return;
						}
					} catch (Exception e) {
						Common.createToastDialog(OrdersDetails.this,
								"快递费用格式错误，请输入如：0.00", 2000, false).show();
						sb_ship.setOff();
						return;
					}
					
					updateOrderTask("true",price+"");
				} else {
					updateOrderTask("false","0");
				}
			}
		});
		bt_popup_ship_goback = (LinearLayout) p_ship
				.findViewById(R.id.bt_popup_ship_goback);
		bt_popup_ship_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});

		bt_okship = (TextView) p_ship.findViewById(R.id.bt_okship);
		bt_okship.setOnClickListener(new OnClickListener() {
			public void onClick(View _v) {
				bt_okship.setEnabled(false);
				// The tracking number is read fresh on every press. The company fields were staged
				// earlier by the courier list or by bindDetails.
				set_mailnumber = et_shipcode.getText().toString().trim();
				
				// For the local courier a name is required. Pipes are removed from both name and
				// phone so the stored value splits into exactly two parts: name "Li" and phone
				// "139" give "Li|139". An empty phone leaves set_mailnumber empty, and the check
				// below then asks for the phone number.
				if (set_mailcode.equals("kuaisong")) {
					String _mailname = et_shipname.getText().toString().trim()
							.replace("|", "");
					if (_mailname.equals("")) {
						Common.createToastDialog(OrdersDetails.this, "请输入快送员姓名",
								3000, false).show();
						bt_okship.setEnabled(true);
						return;
					}
					set_mailnumber = set_mailnumber.replace("|", "");
					if (!set_mailnumber.equals(""))
						set_mailnumber = _mailname + "|" + set_mailnumber;
				}
				
				// Checks run in order: a company must be chosen, then a number must be present.
				// The missing-number prompt asks for a phone when the local courier is chosen.
				if (!set_mailcode.equals("")) {
					if (!set_mailnumber.equals("")) {

						String keycode = Common.getDateTime();
						RequestParams params = new RequestParams();
						params.put("userid", EncryptDecrypt.EncryptDES(
								spUtil.getUserId(), keycode));
						params.put("orderid", orderid);
						params.put("mailname", set_mailname);
						params.put("mailcode", set_mailcode);
						params.put("mailnumber", set_mailnumber);
						params.put("keycode", keycode);

						AsyncHttpUtil.post(insertShipUrl, params,
								new JsonHttpResponseHandler() {
									public void onSuccess(JSONArray jsonArray) {
										try {
											if (jsonArray.length() > 0) {
												String state = jsonArray
														.getJSONObject(0)
														.getString("state");
												jsonArray
														.getJSONObject(0)
														.getString("statecode");
												String stateinfo = jsonArray
														.getJSONObject(0)
														.getString("stateinfo");
												if (state.equals("success")) {
													// Staged values become the live shipping fields only
													// after the server accepts them. A local-courier
													// shipment also sets taskState to in-delivery, so
													// bindShip shows the buyer's courier row. Then the
													// editor, task row and scan button are hidden, the
													// view is rebuilt and the header reads shipped.
													mailcode = set_mailcode;
													mailname = set_mailname;
													mailnumber = set_mailnumber;
													if(mailcode.equals("kuaisong")){
														//本地快送待发货就直接是快送中
														taskState="快送中";
													}
													
													ll_editship
															.setVisibility(View.GONE);
													ll_showship
															.setVisibility(View.VISIBLE);
													ll_taskship
															.setVisibility(View.GONE);
													bt_popup_right.setVisibility(View.GONE);
													bindShip();
													tv_right.setText("已发货");

												} else {
													Common.createToastDialog(
															OrdersDetails.this,
															stateinfo, 3000,
															false).show();
												}
											}
										} catch (Exception e) {
											Common.createToastDialog(
													OrdersDetails.this,
													"数据错误，请稍后再试", 2000, false)
													.show();
										}
									}

									@Override
									public void onFailure(Throwable e) {
										Common.createToastDialog(
												OrdersDetails.this, "网络异常，请稍后再试",
												2000, false).show();
									}

									@Override
									public void onFinish() {
										bt_okship.setEnabled(true);
									}
								});
					} else {
						String msg="请输入物流单号";
						if (set_mailcode.equals("kuaisong")) {
							msg="请输入快送员电话";
						}
						Common.createToastDialog(OrdersDetails.this, msg, 3000,false).show();
						bt_okship.setEnabled(true);
						
					}
				} else {
					Common.createToastDialog(OrdersDetails.this, "请选择物流公司",
							3000, false).show();
					bt_okship.setEnabled(true);
				}
			}
		});
		bt_select = (TextView) p_ship.findViewById(R.id.bt_select);
		// Opens the courier list in its own popup over the ship panel. bindMails must have filled
		// the list for it to show entries.
		bt_select.setOnClickListener(new OnClickListener() {
			public void onClick(View _v) {
				ShowPopup2(head, p_mails);
			}
		});
		
		et_shipname=(EditText)p_ship.findViewById(R.id.et_shipname);
		
		et_shipcode = (EditText) p_ship.findViewById(R.id.et_shipcode);
		
		bt_toeditship = (TextView) p_ship.findViewById(R.id.bt_toeditship);
		// Editing is allowed when no courier account is attached (empty or "0") or when the
		// logged-in user is that courier. Anyone else gets a toast and stays on the read-only
		// view. The back-to-view button is shown only when a company is already recorded, so there
		// is something to return to.
		bt_toeditship.setOnClickListener(new OnClickListener() {
			public void onClick(View _v) {
				//增加权限验证，连锁商家由总部发出的修改
				//mailuserid//快递用户ID
				if(mailuserid.equals("")||mailuserid.equals("0")){
					//无快递用户为自主修改
					ll_editship.setVisibility(View.VISIBLE);
					ll_showship.setVisibility(View.GONE);
					if (!mailcode.equals(""))
						bt_toshowship
								.setVisibility(View.VISIBLE);
					bindMails();
				}else{
					//有快递用户，判断是否是本人，有权修改的
					if(mailuserid.equals(spUtil.getUserId())){
						//可以变动
						ll_editship.setVisibility(View.VISIBLE);
						ll_showship.setVisibility(View.GONE);
						if (!mailcode.equals(""))
							bt_toshowship
									.setVisibility(View.VISIBLE);
						bindMails();
					}else{
						Common.createToastDialog(OrdersDetails.this, "订单已经由连锁商家发货\n你无权修改物流信息", 3000, false).show();
					}
				}
			}
		});
		bt_toshowship = (TextView) p_ship.findViewById(R.id.bt_toshowship);
		bt_toshowship.setOnClickListener(new OnClickListener() {
			public void onClick(View _v) {
				ll_editship.setVisibility(View.GONE);
				ll_showship.setVisibility(View.VISIBLE);
			}
		});

		pb_ship = (ProgressBar) p_ship.findViewById(R.id.pb_ship);

		ll_tasker = (LinearLayout) p_ship.findViewById(R.id.ll_tasker);
		bt_call = (LinearLayout) p_ship.findViewById(R.id.bt_call);
		// Dials the phone half of a local-courier mailnumber, the part after the pipe: "Li|139"
		// dials "tel:139". The tasker row holding this button is shown only for local-courier
		// orders in delivery.
		bt_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.DIAL");
				String tel = "tel:" + mailnumber.split("\\|")[1].trim().replace("-", "");
				intent.setData(Uri.parse(tel));
				startActivity(intent);
			}

		});

		bt_haveget = (TextView) p_ship
				.findViewById(R.id.bt_haveget);
		// Confirms receipt of a local-courier delivery through taskCheck.
		bt_haveget.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				taskCheck();
			}
		});

		/* 详细 */
		p_more = inflater.inflate(R.layout.popup_orders_more, null);
		tv_msg = (TextView) p_more.findViewById(R.id.tv_msg);
		tv_odate = (TextView) p_more.findViewById(R.id.tv_odate);
		tv_pdate = (TextView) p_more.findViewById(R.id.tv_pdate);
		tv_mdate = (TextView) p_more.findViewById(R.id.tv_mdate);
		tv_cdate = (TextView) p_more.findViewById(R.id.tv_cdate);

		bt_popup_more_goback = (LinearLayout) p_more
				.findViewById(R.id.bt_popup_more_goback);
		bt_popup_more_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});

		// The "id" extra must be present; it is trimmed and used as the order id in every request.
		// The loading dialog must exist before bindDetails and the later requests use it.
		orderid = getIntent().getStringExtra("id").trim();
		imageLoader = new ImageLoader(getApplicationContext(), 300);

		dialog_loading = Common.createLoadingDialog(this, "");
		bindDetails();

		// Registered with a permission, so only senders holding that permission can deliver chat
		// broadcasts here. onDestroy unregisters it.
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.eltera.weplay.RECEIVER");
		registerReceiver(msgReceiver, intentFilter, "com.eltera.weplay.permission.RECEIVER", null);
		
		mActivity = this;
	}

	/**
	 * Returns the most recently created screen, or null before any onCreate has run.
	 */
	public static OrdersDetails getInstance(){
    	if(mActivity!=null){
    		return mActivity;
    	}else{
    		return null;
    	}
		
	}
	
	/**
	 * Handles the header back button, the five panel buttons, the collapse toggle, the emoticon
	 * toggle and chat sending. The keyboard is hidden before emoticons or sending so it does not
	 * cover the grid or the result.
	 */
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
		case R.id.bt_goback:
			finish();
			break;
		case R.id.bt_order_more:
			ShowPopup(head, p_more);
			break;
		case R.id.bt_order_shop:
			ShowPopup(head, p_shop);
			break;
		case R.id.bt_order_user:
			ShowPopup(head, p_user);
			break;
		case R.id.bt_order_ship:
			// Tracking is fetched on open only while jsonShip is null. For a local courier or an
			// order without a company, bindShip just redraws the header text.
			if (jsonShip == null) {
				bindShip();
			}
			
			// Only shop-side users can reach the editor here. For balance payment in
			// awaiting-shipment or shipped state, the edit button shows only while taskState is
			// in-delivery or empty, and awaiting shipment opens the editor at once. For cash on
			// delivery, no company name opens the editor; otherwise the same edit-button rule
			// applies. This reads paymethod, orderState and taskState, which bindDetails sets.
			if(isShopUser){
				//商家账号登录
				if(paymethod.equals("余额支付")){
					if(orderState.equals("待发货")||orderState.equals("已发货")){
						if(taskState.equals("快送中")||taskState.equals("")){
							bt_toeditship.setVisibility(View.VISIBLE);
						}else{
							bt_toeditship.setVisibility(View.GONE);
						}
						if(orderState.equals("待发货")){
							ll_editship.setVisibility(View.VISIBLE);
							ll_showship.setVisibility(View.GONE);
							bindMails();
						}
					}
				}else{
					//货到付款
					if(mailname.equals("")){
						ll_editship.setVisibility(View.VISIBLE);
						ll_showship.setVisibility(View.GONE);
						bindMails();
					}else{
						if(taskState.equals("快送中")||taskState.equals("")){
							bt_toeditship.setVisibility(View.VISIBLE);
						}else{
							bt_toeditship.setVisibility(View.GONE);
						}
					}
					
				}
			}
			
			ShowPopup(head, p_ship);
			break;
		case R.id.bt_order_apps:
			// 申请
			try {
				// Buyer side, chosen by orderState. Refunded or completed orders allow complaints
				// only. An unprocessed order hides the inputs and shows the no-application text.
				// Awaiting shipment hides the extension option. A shipped order keeps all three. A
				// null state, before details arrive, changes nothing.
				if (!isShopUser) {
					if (orderState == null) {

					} else if (orderState.equals("已退款")) {
						bt_refund.setVisibility(View.GONE);
						bt_lengthen.setVisibility(View.GONE);
						et_contents.setText("");
						et_contents.setHint("请输入投诉维权内容");
						applyType = "complaint";
					} else if (orderState.equals("交易完成")) {
						bt_refund.setVisibility(View.GONE);
						bt_lengthen.setVisibility(View.GONE);
						et_contents.setText("");
						et_contents.setHint("请输入投诉维权内容");
						applyType = "complaint";
					} else if (orderState.equals("未处理")) {
						ll_apply.setVisibility(View.GONE);
						ll_applybt.setVisibility(View.GONE);
						tv_noappshow.setVisibility(View.VISIBLE);
					} else if (orderState.equals("待发货")) {
						bt_lengthen.setVisibility(View.GONE);
					} else if (orderState.equals("已发货")) {
					}
				} else {
					// Shop-side users only read applications. Inputs are hidden, and the
					// no-application text is set to "no customer applications" when jsonApps is
					// empty.
					ll_apply.setVisibility(View.GONE);
					ll_applybt.setVisibility(View.GONE);
					if(jsonApps.length()==0){
						tv_noappshow.setVisibility(View.VISIBLE);
						tv_noappshow.setText("当前没有客户申请");
					}
				}
					

				// The list is rebuilt as a new ArrayList from jsonApps on every open, so it
				// reflects the latest reply from bindDetails or from a refund or lengthen
				// submission.
				if (jsonApps.length() > 0) {
					appsList = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < jsonApps.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonApps.getJSONObject(i).getString("id"));
						map.put("userid", jsonApps.getJSONObject(i).getString(
								"userid"));
						map.put("type", jsonApps.getJSONObject(i).getString(
								"type"));
						map.put("appvalue", jsonApps.getJSONObject(i)
								.getString("appvalue"));
						map.put("contents", Common.DecodeJsonContent(jsonApps
								.getJSONObject(i).getString("contents")));
						map.put("pubdate", jsonApps.getJSONObject(i).getString(
								"pubdate"));
						map.put("replydate", jsonApps.getJSONObject(i)
								.getString("replydate"));
						map.put("appstate", jsonApps.getJSONObject(i)
								.getString("appstate"));

						appsList.add(map);
					}

					adapter_apps = new AdapterOrdersApps(OrdersDetails.this,
							appsList, spUtil, adapter_apps, lv_apps,isShopUser,buyuserid,mailuserid);
					lv_apps.setAdapter(adapter_apps);
				}

				// Passes layoutHead as the anchor, but ShowPopup ignores its first argument and
				// always centers on rl_body.
				ShowPopup(layoutHead, p_apps);
			} catch (Exception e) {
			}
			break;
		case R.id.bt_order_hidden:
			// Toggles the summary block, swapping the arrow icon and the collapse or expand label
			// to match.
			if (ll_details.getVisibility() == View.GONE) {
				ll_details.setVisibility(View.VISIBLE);
				iv_hidden.setImageResource(R.drawable.icon_orders_top);
				bt_order_hidden_tv.setText("收起");
			} else {
				ll_details.setVisibility(View.GONE);
				iv_hidden.setImageResource(R.drawable.icon_orders_bottom);
				bt_order_hidden_tv.setText("下拉");
			}
			break;
		case R.id.iv_chat_emoticons:
			//输入表情
			imm.hideSoftInputFromWindow(et_chat_msg.getWindowToken(), 0);
			bindEmoticons();
			break;
		case R.id.bt_chat_send:
			imm.hideSoftInputFromWindow(et_chat_msg.getWindowToken(), 0);
			bt_chat_send.setEnabled(false);
			String msg = et_chat_msg.getText().toString().trim();
			// Chooses the recipient. The shop sends to the buyer. The buyer sends to the courier
			// when one is attached and otherwise to the shop, so a buyer with mailuserid "0" sends
			// to guserid. Any other user, such as a courier or headquarters, sends to the buyer.
			if (!msg.equals("")) {
				
				//检测自己与商家 买家 快递的情况，匹配发给对方
				String sendToUser = guserid;

				if (spUtil.getUserId().trim().equals(guserid)) {
					// 是商家登录的
					sendToUser = buyuserid;
				} else if(spUtil.getUserId().trim().equals(buyuserid)) {
					//是买家登录的
					//如果是买家，那么判断有无快递，有快递发给快递
					if(mailuserid.equals("")||mailuserid.equals("0")){
						//若无快递则发给商家
						sendToUser = guserid;
					}else{
						sendToUser = mailuserid;
					}
				}else{
					//是快递用户登录的
					sendToUser = buyuserid;
				}

				// Sent over the shared socket client with type "order" and the order id. The field
				// is cleared and the emoticon grid closed only when a client exists; otherwise the
				// text stays for a retry.
				proxy = SocketClient.getInstance();
				if (proxy == null) {
					Common.createToastDialog(OrdersDetails.this, "服务器错误，请稍候再试", 2000, false).show();
					bt_chat_send.setEnabled(true);
				} else {
					proxy.sendChatMessage(sendToUser, "order", orderid, msg);
					et_chat_msg.setText("");
					bt_chat_send.setEnabled(true);
					if(hsv_emoticons.getVisibility()==View.VISIBLE){
						hsv_emoticons.setVisibility(View.GONE);
					}
				}
			} else {
				Common.createToastDialog(OrdersDetails.this, "内容不能为空",
						3000, false).show();
				bt_chat_send.setEnabled(true);
			}

			break;
		}

	}

	// 发货确认收获
	public void taskCheck() {
		// Posts the order id, unencrypted here, with the user id. On success it hides the tasker
		// row so the receipt button cannot be pressed again. An empty reply counts as a data
		// error.
		dialog_loading.show();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("orderid", orderid);

		params.put("keycode", keycode);

		AsyncHttpUtil.post(taskCheckUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								String state = jsonArray.getJSONObject(0)
										.getString("state");
								jsonArray.getJSONObject(0)
										.getString("statecode");
								String stateinfo = jsonArray.getJSONObject(0)
										.getString("stateinfo");
								if (state.equals("success")) {
									
									ll_tasker.setVisibility(View.GONE);
									
									Common.createToastDialog(
											OrdersDetails.this, stateinfo, 2000,
											false).show();

								} else {
									Common.createToastDialog(
											OrdersDetails.this, stateinfo, 2000,
											false).show();
								}
							} else {
								Common.createToastDialog(OrdersDetails.this,
										"数据错误，请稍后再试", 2000, false).show();
							}
						} catch (Exception e) {
							Common.createToastDialog(OrdersDetails.this,
									"数据错误，请稍后再试", 2000, false).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(OrdersDetails.this,
								"网络异常，请稍后再试", 2000, false).show();
					}

					@Override
					public void onFinish() {

						dialog_loading.dismiss();
					}
				});

	}

	
	//绑定表情
	public void bindEmoticons(){
		
		// Toggles the emoticon grid. On each show it reads the raw emoticons JSON again and gives
		// the grid length/3 columns of 80 px, so items wrap into three rows. 60 emoticons give 20
		// columns and a width of 1600. With 61, the extra item makes a fourth row.
		try{
			if(hsv_emoticons.getVisibility()==View.VISIBLE){
				hsv_emoticons.setVisibility(View.GONE);//隐藏
			}else{
				hsv_emoticons.setVisibility(View.VISIBLE);//显示
				//读取使用本地JSON文件
				InputStream inputStream=this.getResources().openRawResource(R.raw.emoticons); 
				String jsonstr= Common.getStringFromInputStream(inputStream);
				jsonEmoticons=new JSONArray(jsonstr);
				
				//大小设置
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Integer.valueOf(jsonEmoticons.length()/3)*80, LinearLayout.LayoutParams.WRAP_CONTENT);
				gv_emoticons.setLayoutParams(params);// 设置GirdView布局参数,横向布局的关键  
				gv_emoticons.setColumnWidth(80);// 设置列表项宽  
				gv_emoticons.setHorizontalSpacing(10); // 设置列表项水平间距  
				gv_emoticons.setVerticalSpacing(10);

				gv_emoticons.setStretchMode(GridView.NO_STRETCH);  
				gv_emoticons.setNumColumns(Integer.valueOf(jsonEmoticons.length()/3)); // 设置列数量
				
				emoticonsList.clear();

				for (int i = 0; i < jsonEmoticons.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id",jsonEmoticons.getJSONObject(i).getString("id"));
					map.put("emo",jsonEmoticons.getJSONObject(i).getString("emo"));
					emoticonsList.add(map);
				}

				// The adapter gets the chat field and the scroll view, so choosing an emoticon can
				// act on the message being typed.
				adapter_emo = new AdapterEmotions(OrdersDetails.this,
						emoticonsList,et_chat_msg,hsv_emoticons);
				gv_emoticons.setAdapter(adapter_emo);
			}
			
		}catch(Exception e){
			
		}
	}
	
	
	/* 开启或关闭任何人可领取 */
	public void updateOrderTask(String _state,String _price) {
		// Both the user id and the order id are encrypted with the same keycode here. A statecode
		// of seton_success locks the courier choice and fee and shows the scan button. Any other
		// success code unlocks them and hides it. A failure only shows a toast and leaves the
		// switch where the user put it.
		dialog_loading.show();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("orderid",
				EncryptDecrypt.EncryptDES(orderid, keycode));
		params.put("onstate", _state);
		params.put("price", _price);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(updateOrderTaskUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								Log.d(TAG, jsonArray.toString());
								String state = jsonArray.getJSONObject(0)
										.getString("state");
								String statecode = jsonArray.getJSONObject(0)
										.getString("statecode");
								String stateinfo = jsonArray.getJSONObject(0)
										.getString("stateinfo");
								if (state.equals("success")) {
									
									Common.createToastDialog(
											OrdersDetails.this, stateinfo, 2000,
											false).show();
								

									if (statecode.equals("seton_success")) {
										bt_select.setEnabled(false);// 禁用选择
										et_shipprice.setEnabled(false);
										bt_popup_right.setVisibility(View.VISIBLE);
									} else {
										bt_popup_right.setVisibility(View.GONE);
										bt_select.setEnabled(true);// 启用选择
										et_shipprice.setEnabled(true);
									}
								} else {
									Common.createToastDialog(
											OrdersDetails.this, stateinfo, 2000,
											false).show();
								}
							}
						} catch (Exception e) {
							Common.createToastDialog(OrdersDetails.this,
									"数据错误，请稍后再试", 2000, false).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(OrdersDetails.this,
								"网络异常，请稍后再试", 2000, false).show();
					}

					@Override
					public void onFinish() {

						dialog_loading.dismiss();
					}
				});

	}

	/* 开启或关闭O2O */
	public void updateOrderO2O(String _state) {
		// Sends the brand id with the switch state. On success, seton_success sets iso2o to "true"
		// and the switch on; any other code sets both off. On failure, mail_error forces the
		// switch on and no_error forces it off. Other failure codes leave it as the user left it.
		dialog_loading.show();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("orderid",
				EncryptDecrypt.EncryptDES(orderid, keycode));
		params.put("onstate", _state);
		params.put("brandid", brandid);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(updateOrderO2OUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								Log.d(TAG, jsonArray.toString());
								String state = jsonArray.getJSONObject(0)
										.getString("state");
								String statecode = jsonArray.getJSONObject(0)
										.getString("statecode");
								String stateinfo = jsonArray.getJSONObject(0)
										.getString("stateinfo");
								if (state.equals("success")) {
									
									Common.createToastDialog(
											OrdersDetails.this, stateinfo, 2000,
											false).show();
									
									if (statecode.equals("seton_success")) {
										iso2o = "true";//启用o2o
										sb_o2o.setOn();
									} else {
										iso2o = "false";
										sb_o2o.setOff();
									}
								} else {
									Common.createToastDialog(
											OrdersDetails.this, stateinfo, 2000,
											false).show();
									
									if(statecode.equals("mail_error")){
										sb_o2o.setOn();
									}if(statecode.equals("no_error")){
										sb_o2o.setOff();
									}
								}
							}
						} catch (Exception e) {
							Common.createToastDialog(OrdersDetails.this,
									"数据错误，请稍后再试", 2000, false).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(OrdersDetails.this,
								"网络异常，请稍后再试", 2000, false).show();
					}

					@Override
					public void onFinish() {

						dialog_loading.dismiss();
					}
				});

	}

	// 扫描图片成功后
	// 获取配送员
	public void getOrderTasker(String result) {
		// Sends the scanned text as taskuserid. On success, statecode carries "code#name#number".
		// For example, "kuaisong#Local#Li|139" sets mailcode to kuaisong, mailname to Local and
		// mailnumber to "Li|139". The editor and task row are then replaced by the read-only view,
		// which bindShip redraws.
		dialog_loading.show();
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("orderid", orderid);
		params.put("taskuserid", result);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getOrderTaskerUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								Log.d(TAG, jsonArray.toString());
								String state = jsonArray.getJSONObject(0)
										.getString("state");
								String statecode = jsonArray.getJSONObject(0)
										.getString("statecode").trim();
								String stateinfo = jsonArray.getJSONObject(0)
										.getString("stateinfo");
								if (state.equals("success")) {
									//扫码成功
									Common.createToastDialog(
											OrdersDetails.this, stateinfo, 3000,
											false).show();

									mailcode = statecode.split("#")[0];
									mailname = statecode.split("#")[1];
									mailnumber = statecode.split("#")[2];
									
									ll_editship.setVisibility(View.GONE);
									ll_showship.setVisibility(View.VISIBLE);
									ll_taskship.setVisibility(View.GONE);
									bt_popup_right.setVisibility(View.GONE);
									
									bindShip();

								} else {
									Common.createToastDialog(
											OrdersDetails.this, stateinfo, 3000,
											false).show();
								}
							}
						} catch (Exception e) {
							Common.createToastDialog(OrdersDetails.this,
									"数据错误，请稍后再试", 2000, false).show();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Common.createToastDialog(OrdersDetails.this,
								"网络异常，请稍后再试", 2000, false).show();
					}

					@Override
					public void onFinish() {
						dialog_loading.dismiss();
					}
				});

	}

	public void bindMails() {

		// Loads the courier companies for the picker. The local courier entry, with id "0", is
		// always placed first, followed by the server's entries in their order. An empty reply
		// leaves the previous list, the spinner and the hidden editor as they were.
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));

		params.put("keycode", keycode);

		AsyncHttpUtil.post(getMailUrl, params, new JsonHttpResponseHandler() {
			public void onSuccess(JSONArray jsonArray) {
				jsonMail = jsonArray;
				try {
					if (jsonArray.length() > 0) {
						mailList.clear();
						
						//添加本地快送
						
						HashMap<String, String> _map1 = new HashMap<String, String>();
						_map1.put("id", "0");
						_map1.put("mailname", "本地快送");
						_map1.put("mailcode", "kuaisong");
						mailList.add(_map1);
						
						//添加其他物流
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jsonArray.getJSONObject(i).getString(
									"id"));
							map.put("mailname", Common
									.DecodeJsonContent(jsonArray.getJSONObject(
											i).getString("mailname")));
							map.put("mailcode", jsonArray.getJSONObject(i)
									.getString("mailcode"));


							mailList.add(map);

						}



						adapter_mails = new AdapterOrdersMails(
								OrdersDetails.this, mailList);

						lv_mails.setAdapter(adapter_mails);

						// A pick stages code and name and labels the select button. The local
						// courier shows the name field and task row, sets the phone hint and hides
						// the tracking list. Any other company reverses those changes. Then the
						// picker closes.
						lv_mails.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
								try {
									HashMap<String, String> _map = new HashMap<String, String>();
									_map = mailList.get(arg2);
									bt_select.setText(_map.get("mailname")
											.trim()); // 显示所选

									set_mailcode = _map.get("mailcode").trim();
									set_mailname = _map.get("mailname").trim();
									
									if(_map.get("mailcode").trim().equals("kuaisong")){
										et_shipcode.setHint("请输入联系电话");
										et_shipname.setVisibility(View.VISIBLE);
										ll_taskship.setVisibility(View.VISIBLE);
										lv_ship.setVisibility(View.GONE);
										
									}else{
										et_shipcode.setHint("请输入物流单号");
										et_shipname.setVisibility(View.GONE);
										ll_taskship.setVisibility(View.GONE);
										lv_ship.setVisibility(View.VISIBLE);
									}
									
									if (pw_mails != null)
										pw_mails.dismiss(); // 关闭

								} catch (Exception e) {
								}

							}

						});
						// The second part of the editor is shown only once the courier list has
						// arrived, replacing the loading spinner.
						pb_ship.setVisibility(View.GONE);
						ll_editship2.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Common.createToastDialog(OrdersDetails.this, "数据错误，请稍后再试",
							2000, false).show();
				}
			}

			@Override
			public void onFailure(
					Throwable error) {
				Common.createToastDialog(OrdersDetails.this, "网络异常，请稍后再试",
						2000, false).show();
			}

			@Override
			public void onFinish() {
				// 加载结束
			}
		});
	}

	public void bindShip() {
		
		// Three cases. A regular company fetches tracking steps by code and number. The local
		// courier shows name and phone from the "|" split, and the buyer's courier row follows
		// taskState. With no company, the text shows no logistics data unless a bare number
		// exists.
		if (!mailcode.equals("")) {
			if (!mailcode.equals("kuaisong")) {
				
				String keycode = Common.getDateTime();
				RequestParams params = new RequestParams();
				params.put("userid",
						EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
				params.put("code", mailcode);
				params.put("number", mailnumber);
				params.put("keycode", keycode);

				AsyncHttpUtil.post(getShipUrl, params,
						new JsonHttpResponseHandler() {
							public void onSuccess(JSONArray jsonArray) {
								// The company and number are written before the reply is checked,
								// so they show even when the tracking data is empty or cannot be
								// parsed.
								tv_name_number.setText("物流:" + mailname + "("
										+ mailnumber + ")");
								try {
									if (jsonArray.length() > 0) {

										String _ship = jsonArray.getJSONObject(0)
												.getString("data");

										// "data" holds a JSON array string of tracking steps, each
										// with "time" and "context". Storing it in jsonShip stops
										// the ship button from fetching again.
										jsonShip = new JSONArray(_ship);
										shipList.clear();

										for (int i = 0; i < jsonShip.length(); i++) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("time", jsonShip
													.getJSONObject(i)
													.getString("time"));
											map.put("context", Common
													.DecodeJsonContent(jsonShip
															.getJSONObject(i)
															.getString("context")));
											shipList.add(map);
										}

										adapter_ship = new AdapterOrdersShip(
												OrdersDetails.this, shipList);

										lv_ship.setAdapter(adapter_ship);

									}
								} catch (Exception e) {
									Common.createToastDialog(
											OrdersDetails.this, "数据错误，请稍后再试",
											2000, false).show();
								}
							}

							@Override
							public void onFailure(Throwable e) {
								Common.createToastDialog(OrdersDetails.this,
										"网络异常，请稍后再试", 2000, false).show();
							}

							@Override
							public void onFinish() {
							}
						});
			} else {
				tv_name_number.setText("物流:" + mailname + "\n快送员:"+ mailnumber.split("\\|")[0].trim() +",联系电话:"+mailnumber.split("\\|")[1].trim());
				
				if (!isShopUser) {
					if(taskState.equals("快送中")){
						ll_tasker.setVisibility(View.VISIBLE);
					}else{
						ll_tasker.setVisibility(View.GONE);
					}
				}
			}
		} else {
			if(mailnumber.equals("")){
				tv_name_number.setText("没有物流信息");
			}else{
				tv_name_number.setText("物流:" + mailname + "(" + mailnumber + ")");
			}

		}

	}

	public void bindChat() {

		// Loads the order's chat history once. Only a shop login swaps the other party to the
		// buyer; everyone else queries with the shop's id as receive. The loading row stays until
		// onFinish.
		ll_msgloading.setVisibility(View.VISIBLE);
		lv_msgbox.setVisibility(View.GONE);
		
		//检测自己与商家 买家 快递的情况，匹配发给对方
		String sendToUser = guserid;
		if(spUtil.getUserId().trim().equals(guserid)){
			//如果我是商家，则聊天时检测用户
			sendToUser = buyuserid;
		}
		
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("orderid", orderid);
		params.put("receive", sendToUser);
		params.put("type", "order");
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getChatListUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								jsonChatList = jsonArray;

								// Rows are appended to chatList without clearing it, and topMsgId
								// rises to the largest id seen, so later refreshChat calls ask
								// only for newer messages.
								for (int i = 0; i < jsonChatList.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();

									int id = Integer.valueOf(jsonChatList
											.getJSONObject(i).getString("id"));

									if (id > topMsgId) {
										// 记录下最后一条id
										topMsgId = id;
									}

									map.put("name", jsonChatList.getJSONObject(
											i).getString("name"));
									map.put("userid", jsonChatList
											.getJSONObject(i).getString(
													"userid"));
									map.put("photo", jsonChatList
											.getJSONObject(i).getString("photo"));
									map.put("title", jsonChatList
											.getJSONObject(i).getString("title"));
									map.put(
											"contents",
											Common.DecodeJsonContent(jsonChatList
													.getJSONObject(i).getString(
															"contents")));
									map.put("pubdate", jsonChatList
											.getJSONObject(i).getString(
													"pubdate"));
									map.put("type", jsonChatList
											.getJSONObject(i).getString("type"));
									map.put("msgtype", jsonChatList
											.getJSONObject(i).getString(
													"msgtype"));

									chatList.add(map);
								}
								lv_msgbox.setVisibility(View.VISIBLE);
							} else {
								tv_msgshow.setVisibility(View.VISIBLE);
							}
							// The adapter is created even for an empty history, so later appends
							// can call notifyDataSetChanged on it.
							adapter_chat = new AdapterChat(OrdersDetails.this,
									chatList);
							lv_msgbox.setAdapter(adapter_chat);
							lv_msgbox.setSelection(lv_msgbox.getBottom());
						} catch (Exception e) {
							Common.createToastDialog(OrdersDetails.this,
									"数据错误，请稍后再试", 2000, false).show();
						}
					}

					@Override
					public void onFailure(
							Throwable error) {
						Common.createToastDialog(OrdersDetails.this,
								"网络异常，请稍后再试", 2000, false).show();
					}

					@Override
					public void onFinish() {
						ll_msgloading.setVisibility(View.GONE);
						// Starts the refreshchat timer once loading ends, whether the load
						// succeeded or failed; that timer's finish branch does nothing.
						time = new TimeCount(1000, 1000, "refreshchat");
						time.start();
					}
				});
	}

	public void refreshChat() {
		//检测自己与商家 买家 快递的情况，匹配发给对方
		String sendToUser = guserid;
		if(spUtil.getUserId().trim().equals(guserid)){
			//如果我是商家，则聊天时检测用户
			sendToUser = buyuserid;
		}
		
		
		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		params.put("orderid", orderid);
		params.put("receive", sendToUser);
		params.put("type", "order");
		params.put("topid", String.valueOf(topMsgId));

		// 取出表中最大的一个
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getChatUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								// The first new message replaces the empty-chat text with the
								// list.
								if (tv_msgshow.getVisibility() == View.VISIBLE) {
									tv_msgshow.setVisibility(View.GONE);
									lv_msgbox.setVisibility(View.VISIBLE);
								}

								for (int i = 0; i < jsonArray.length(); i++) {

									HashMap<String, String> map = new HashMap<String, String>();

									int id = Integer.valueOf(jsonArray
											.getJSONObject(i).getString("id"));

									if (id > topMsgId) {
										// 记录下最后一条id
										topMsgId = id;
										map.put("name", jsonArray
												.getJSONObject(i).getString(
														"name"));
										map.put("userid", jsonArray
												.getJSONObject(i).getString(
														"userid"));
										map.put("photo", jsonArray
												.getJSONObject(i).getString(
														"photo"));
										map.put("title", jsonArray
												.getJSONObject(i).getString(
														"title"));
										map.put("contents", Common
												.DecodeJsonContent(jsonArray
														.getJSONObject(i)
														.getString("contents")));
										map.put("pubdate", jsonArray
												.getJSONObject(i).getString(
														"pubdate"));
										map.put("type", jsonArray
												.getJSONObject(i).getString(
														"type"));
										map.put("msgtype", jsonArray
												.getJSONObject(i).getString(
														"msgtype"));

										chatList.add(map);
									}
								}

								adapter_chat.notifyDataSetChanged(); // 更新
								lv_msgbox.setSelection(lv_msgbox.getBottom()); // 滚动到最底部
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(
							Throwable error) {
					}

					@Override
					public void onFinish() {
					}
				});
	}

	/**
	 * Ignores v. It replaces any open panel with a full-width, full-height popup centered on
	 * rl_body. The focusable flag, outside-touch flag and background drawable together let taps
	 * outside and the back key close it.
	 */
	public void ShowPopup(View v, View vShow) {
		// 一个自定义的布局，作为显示的内容
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		popupWindow = new PopupWindow(vShow, Common.getWindowWidth(this),
				LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(rl_body, Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	/**
	 * Kept apart from popupWindow so the courier picker opens over the ship panel without
	 * dismissing it.
	 */
	private PopupWindow pw_mails;

	public void ShowPopup2(View v, View vShow) {
		// 一个自定义的布局，作为显示的内容
		if (pw_mails != null) {
			pw_mails.dismiss();
		}
		pw_mails = new PopupWindow(vShow, Common.getWindowWidth(this),
				LayoutParams.MATCH_PARENT);
		pw_mails.setFocusable(true);
		pw_mails.setOutsideTouchable(true);
		pw_mails.setBackgroundDrawable(new BitmapDrawable());
		pw_mails.showAtLocation(rl_body, Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	// 每次都刷新列表 更新状态
	public void bindDetails() {

		// Hides the header's right-hand action and shows its progress bar until onFinish reverses
		// both, after success or failure.
		tv_right.setVisibility(View.GONE);
		pb_progress.setVisibility(View.VISIBLE);

		String keycode = Common.getDateTime();
		RequestParams params = new RequestParams();
		params.put("userid",
				EncryptDecrypt.EncryptDES(spUtil.getUserId(), keycode));
		// The stored location goes with the request. The same "lat,lng" string is split again
		// below to compute the shop distance.
		params.put("latlng", spUtil.getLatlng());
		params.put("orderid", orderid);
		params.put("keycode", keycode);

		AsyncHttpUtil.post(getOrderDetailsUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONArray jsonArray) {
						try {
							if (jsonArray.length() > 0) {
								String getstate = jsonArray.getJSONObject(0)
										.getString("getstate");
								jsonArray.getJSONObject(0)
										.getString("getstateinfo");

								// Only a getstate of success fills the screen; any other value
								// leaves it blank with no message.
								if (getstate.equals("success")) {
									jsonDetails = jsonArray;

									String _buyid = jsonArray.getJSONObject(0)
											.getString("buyid").trim();
									String _title = Common.DecodeJsonContent(
											jsonArray.getJSONObject(0)
													.getString("title"))
											.trim();
									String _cover = jsonArray.getJSONObject(0)
											.getString("cover").trim();
									jsonArray.getJSONObject(0)
											.getString("gid").trim();
									jsonArray.getJSONObject(0)
											.getString("pvalue").trim();
									jsonArray
											.getJSONObject(0)
											.getString("omprice").trim();
									String _osum = jsonArray.getJSONObject(0)
											.getString("osum").trim();
									String _tprice = jsonArray.getJSONObject(0)
											.getString("tprice").trim();
									String _sname = jsonArray.getJSONObject(0)
											.getString("sname").trim();
									String _sid = jsonArray.getJSONObject(0)
											.getString("sid").trim();
									String _stel = jsonArray.getJSONObject(0)
											.getString("stel").trim();
									String _saddress = jsonArray
											.getJSONObject(0)
											.getString("saddress").trim();
									String _slat = jsonArray.getJSONObject(0)
											.getString("slat").trim();
									String _slng = jsonArray.getJSONObject(0)
											.getString("slng").trim();
									String _sloctree = jsonArray.getJSONObject(
											0).getString("sloctree").trim();
									String _odate = jsonArray.getJSONObject(0)
											.getString("odate").trim();
									String _pdate = jsonArray.getJSONObject(0)
											.getString("pdate").trim();
									String _mdate = jsonArray.getJSONObject(0)
											.getString("mdate").trim();
									String _cdate = jsonArray.getJSONObject(0)
											.getString("cdate").trim();
									String _name = jsonArray.getJSONObject(0)
											.getString("name").trim();
									String _phone = jsonArray.getJSONObject(0)
											.getString("phone").trim();
									String _tel = jsonArray.getJSONObject(0)
											.getString("tel").trim();
									String _address = jsonArray.getJSONObject(
											0).getString("address").trim();
									String _citycode = jsonArray.getJSONObject(
											0).getString("citycode").trim();
									String _state = jsonArray.getJSONObject(0)
											.getString("state").trim();
									String _pstate = jsonArray.getJSONObject(0)
											.getString("pstate").trim();
									String _pmethod = jsonArray.getJSONObject(
											0).getString("pmethod").trim();
									
									paymethod=_pmethod;//记录支付方式
									
									String _msg = Common.DecodeJsonContent(
											jsonArray.getJSONObject(0)
													.getString("msg")).trim();
									String _ouserid = jsonArray.getJSONObject(0)
											.getString("ouserid").trim();
									String _guserid = jsonArray.getJSONObject(0)
											.getString("guserid").trim();
									jsonArray.getJSONObject(0)
											.getString("enddate").trim();
									String _mnumber = jsonArray.getJSONObject(0)
											.getString("mnumber").trim();
									String _mname = jsonArray.getJSONObject(0)
											.getString("mname").trim();
									String _mcode = jsonArray.getJSONObject(0)
											.getString("mcode").trim();
									String _apps = jsonArray.getJSONObject(0)
											.getString("apps").trim();
									String _taskprice = jsonArray.getJSONObject(0)
											.getString("taskprice").trim();
									String _taskstate = jsonArray.getJSONObject(0)
											.getString("taskstate").trim();
									jsonArray.getJSONObject(
											0).getString("taskuserid").trim();
									
									String _brandid = jsonArray.getJSONObject(0)
											.getString("brandid").trim();
									brandid = _brandid;
									String _iso2o = jsonArray.getJSONObject(0)
											.getString("iso2o").trim();
									iso2o = _iso2o.trim();
									
									
									//连锁商家邦定总部
									String _potouserid = jsonArray.getJSONObject(0)
											.getString("poto").trim();
									potouserid = _potouserid.trim();
									
									//快递userid
									String _mailuserid = jsonArray.getJSONObject(0)
											.getString("mailuserid").trim();
									mailuserid = _mailuserid.trim();
									
								
									//快递商家商店
									String _mailshopname = jsonArray.getJSONObject(0)
											.getString("mailshopname").trim();
									String _mailshopid = jsonArray.getJSONObject(0)
											.getString("mailshopid").trim();
									
									// "apps" arrives as a JSON array string; parsing it here gives
									// the apps button its list before the user opens it.
									jsonApps = new JSONArray(_apps);// 赋值申请
																	// 申请列表

									mailcode = _mcode;
									mailnumber = _mnumber;
									mailname = _mname;
									orderState = _state;
									guserid = _guserid;
									buyuserid=_ouserid;
									
									taskState = _taskstate;

									// Role checks run in order: selling shop, then headquarters,
									// then courier. Each match sets isShopUser. A later match
									// overwrites the shop label and chat target, so a user
									// matching both guserid and potouserid ends up shown the
									// selling shop with _sid.
									if (spUtil.getUserId().trim()
											.equals(_guserid)) {
										//我是商家
										isShopUser = true;
										
										// The seller sees the delivering shop, when one is
										// attached, as the link and chat target in the ship panel.
										if(!_mailshopname.equals("")){
											//如果有快递商家
											
											rl_shoper.setVisibility(View.VISIBLE);
											tv_shoper.setText("送货商家\n"
													+ _mailshopname);
											o2oShopId = _mailshopid;
											o2oUserId = _mailuserid;
											o2oShopName = _mailshopname;
										}
										
									}
									
									if (spUtil.getUserId().trim()
											.equals(potouserid)) {
										//我是总商家，邦定了1个销售商家
										usertype="potouserid";
										rl_shoper.setVisibility(View.VISIBLE);
										isShopUser = true;
										tv_shoper.setText("销售商家\n"
												+ _sname);
										o2oShopId = _sid;
										o2oUserId = _guserid;
										o2oShopName = _sname;
									}
									
									if (spUtil.getUserId().trim()
											.equals(mailuserid)) {
										//我是快递，邦定了1个销售商家
										usertype="mailuserid";
										rl_shoper.setVisibility(View.VISIBLE);
										
										tv_shoper.setText("销售商家\n"
												+ _sname);
										
										isShopUser = true;
										o2oShopId = _sid;
										o2oUserId = _guserid;
										o2oShopName = _sname;
									}
									
									
									
									

									//设置交流聊天对方
									
									bt_shoper_index
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(
														View _v) {
													Bundle data = new Bundle();
													data.putString("id",
															o2oShopId);
													Intent i = new Intent(
															OrdersDetails.this,
															Shop.class);
													i.putExtras(data);
													startActivity(i);
												}
											});

									bt_send_msg
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View _v) {
													Bundle data = new Bundle();
													data.putString("userid",
															o2oUserId);
													data.putString("username",
															o2oShopName);
													Intent i = new Intent(
															OrdersDetails.this,
															Chat.class);
													i.putExtras(data);
													startActivity(i);
												}
											});

									// 绑定一次聊天记录
									time = new TimeCount(1000, 1000,
											"initchat");
									// Chat history loads through a one-second initchat timer whose
									// finish calls bindChat, rather than directly from this
									// callback.
									time.start();

									rl_order.setVisibility(View.VISIBLE);

									// Completed and refunded orders hide the chat footer. Every
									// other state shows it.
									if (_state.equals("交易完成")
											|| _state.equals("已退款")) {
										layoutFoot.setVisibility(View.GONE);
									} else {
										layoutFoot.setVisibility(View.VISIBLE);
									}

									// Buyer view. An unprocessed, unpaid order hides applications,
									// shows shipping only for cash on delivery, and turns the
									// header action into a pay button that opens Pay with the
									// order id and closes this screen. A shipped order's action
									// opens CheckPay with the order id and total price. Other
									// states just show their name.
									if (!isShopUser) {//买家自己
										if (_state.equals("未处理")) {

											// 支付状态 若为待付款，则面板上的申请变成支付，面板上的物流变成货到付款
											if (_pstate.equals("待付款")) {
												bt_order_apps
														.setVisibility(View.GONE);// 隐藏申请
												if (_pmethod.equals("货到付款")) {
													// 显示物流
													bt_order_ship
															.setVisibility(View.VISIBLE);
												} else {
													// 隐藏物流
													bt_order_ship
															.setVisibility(View.GONE);
												}

												tv_right.setText("去付款");
												tv_right.setTextColor(getResources()
														.getColorStateList(
																R.drawable.text_blue_selector));
												bt_right.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(
															View _v) {
														Bundle data = new Bundle();
														data.putString(
																"buyid",
																orderid);
														data.putString(
																"buytype",
																"order");
														Intent i = new Intent(
																OrdersDetails.this,
																Pay.class);
														i.putExtras(data);
														startActivity(i);
														finish();
													}
												});
											}

										} else if (_state.equals("已发货")) {
											tv_right.setText("确认收货");
											tv_right.setTextColor(getResources()
													.getColorStateList(
															R.drawable.text_blue_selector));
											bt_right.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View _v) {
													Bundle data = new Bundle();
													data.putString("orderid",
															orderid);
													data.putString("price",
															_tprice);
													Intent i = new Intent(
															OrdersDetails.this,
															CheckPay.class);
													i.putExtras(data);
													startActivity(i);
												}
											});
										} else {
											tv_right.setText(_state);
										}
									} else {//商家账号

										// Shop-side view of an unpaid, unprocessed order hides
										// applications the same way and shows an awaiting-payment
										// label. Any other state shows its name.
										if (_state.equals("未处理")) {
											// 说明为货到付款的情况，这里商家端直接显示待付款
											if (_pstate.equals("待付款")) {
												// 支付状态 若为待付款，则面板上的申请变成支付，面板上的物流变成货到付款
												bt_order_apps
														.setVisibility(View.GONE);// 隐藏申请
												if (_pmethod.equals("货到付款")) {
													// 显示物流
													bt_order_ship
															.setVisibility(View.VISIBLE);
												} else {
													// 隐藏物流
													bt_order_ship
															.setVisibility(View.GONE);
												}

												tv_right.setText("待付款");
											}

										} else {
											// 已支付状态
											tv_right.setText(_state);
										}

										// The O2O row appears only for the plain selling shop,
										// when the order has a brand id other than empty or "0",
										// and the switch is set from iso2o.
										if(usertype.equals("potouserid")||usertype.equals("mailuserid")){
											//是连锁商家，且只有1家商家
										}else{
											if (!brandid.equals("") && !brandid.equals("0")) {
												rl_o2o.setVisibility(View.VISIBLE);
												//显示o2o的开启状态
												if(iso2o.equals("true")){
													sb_o2o.setOn();
												}else{
													sb_o2o.setOff();
												}
											}
										}
										

										// An order already seeking a courier opens the editor
										// preset to the local courier. The choice and fee are
										// locked to the server's task price, and the scan button
										// and task switch are on.
										if (_taskstate.equals("寻求快送")) {
											bt_select.setEnabled(false);
											bt_select.setText("本地快送");
											set_mailcode = "kuaisong";
											set_mailname = "本地快送";
											et_shipcode.setHint("请输入联系电话");
											et_shipname.setVisibility(View.VISIBLE);
											ll_taskship.setVisibility(View.VISIBLE);
											bt_popup_right.setVisibility(View.VISIBLE);
											et_shipprice.setText(_taskprice.trim());
											et_shipprice.setEnabled(false);
											sb_ship.setOn();
										}
									}

									tv_goods_title.setText(_title);
									tv_buyid.setText("编码:" + _buyid);
									tv_sum.setText("数量:" + _osum);
									tv_totalprice.setText("价格:￥" + _tprice);
									imageLoader.DisplayImage(_cover, iv_cover);

									iv_cover.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View _v) {

										}
									});

									tv_sname.setText("商家:" + _sname);

									// The device position comes from the stored "lat,lng" string,
									// for example "30.1,120.2" gives 30.1 and 120.2. It is passed
									// with the shop's slat and slng to Common.getDistance, and the
									// result is shown in km.
									String distance = ""
											+ Common.getDistance(Double
													.valueOf(spUtil
															.getLatlng()
															.split(",")[0]
															.trim()), Double
													.valueOf(spUtil.getLatlng()
															.split(",")[1]
															.trim()), Double
													.valueOf(_slat),
													Double.valueOf(_slng));
									tv_sdistance.setText("约" + distance + "km");
									tv_sloctree.setText("位置:" + _sloctree);
									tv_stel.setText("电话:" + _stel);
									tv_saddress.setText("地址:" + _saddress);
									bt_gotoshop
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View _v) {
													Bundle data = new Bundle();
													data.putString("id", _sid);
													Intent i = new Intent(
															OrdersDetails.this,
															Shop.class);
													i.putExtras(data);
													startActivity(i);
												}
											});

									tv_uname.setText("收件:" + _name);
									tv_uphone.setText("电话:" + _phone);
									tv_uaddress.setText("地址:" + _address);

									// The postal code row appears only when one is present. The
									// landline row below is hidden when the landline is empty.
									if (!_citycode.equals("")) {
										tv_ucitycode.setVisibility(View.VISIBLE);
										tv_ucitycode.setText("邮编:" + _citycode);
									}

									if (_tel.length() == 0) {
										bt_calltel_bg.setVisibility(View.GONE);
									} else {
										bt_calltel_bg.setVisibility(View.VISIBLE);
										tv_utel.setText("固话:" + _tel);
									}

									if (!_msg.equals("")) {
										tv_msg.setText(_msg);
									} else {
										tv_msg.setText("没有留言内容");
									}

									tv_odate.setText("下单:" + _odate);

									tv_pdate.setText("付款:" + _pdate);

									tv_mdate.setText("发货:" + _mdate);

									tv_cdate.setText("成交:" + _cdate);

								}

							}
						} catch (Exception e) {
							Common.createToastDialog(OrdersDetails.this,
									"数据错误，请稍后再试", 2000, false).show();
						}
					}

					@Override
					public void onFailure(
							Throwable error) {
						Common.createToastDialog(OrdersDetails.this,
								"网络异常，请稍后再试", 2000, false).show();
						// A network failure on the details request closes the screen, since the
						// rest of the screen depends on this data.
						finish();
					}

					@Override
					public void onFinish() {
						// 加载结束
						pb_progress.setVisibility(View.GONE);

						tv_right.setVisibility(View.VISIBLE);
					}
				});
	}

	/**
	 * One-shot timer keyed by a tag. Total time and interval are both 1000 ms, so onTick adds
	 * nothing and only onFinish does work.
	 */
	class TimeCount extends CountDownTimer {
		String itemFrom = null;

		public TimeCount(long millisInFuture, long countDownInterval,
				String from) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			itemFrom = from;
			isTimeOn = true;
		}

		/**
		 * Field initializers run before the constructor body, so the false here is set first and
		 * the constructor's true stays.
		 */
		public boolean isTimeOn = false;

		@Override
		public void onFinish() {// 计时完毕时触发
			// initchat calls bindChat once and clears isTimeOn so onDestroy will not cancel it.
			// refreshchat does nothing when it finishes.
			if (itemFrom.equals("initchat")) {

				// 绑定一次聊天记录
				bindChat();

				if (time != null) {
					isTimeOn = false;
					time.cancel();
				}
			} else if (itemFrom.equals("refreshchat")) {

				// 由于很多页面都进行了聊天记录，关闭自动刷新
			}

		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
		}
	}

	// 广播接收器
	private MsgReceiver msgReceiver;

	/**
	 * Adds pushed chat messages to the open order's list. Only the "Chat" value of the
	 * "BroadcaseType" extra is handled, and only when the type is "order" and itemid equals this
	 * order's id.
	 */
	public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("BroadcaseType");
			if (action.equals("Chat")) {
				intent.getStringExtra("id");
				String name = intent.getStringExtra("name");
				String userid = intent.getStringExtra("userid");
				intent.getStringExtra("receiveid");
				String photo = intent.getStringExtra("photo");
				String title = intent.getStringExtra("title");
				String contents = intent.getStringExtra("contents");
				String pubdate = intent.getStringExtra("pubdate");
				String type = intent.getStringExtra("type");
				String itemid = intent.getStringExtra("itemid");
				String msgtype = intent.getStringExtra("msgtype");

				Log.e("====", "type=" + type);
				if (type.equals("order") && itemid.equals(orderid)) {
					Log.e("====", "type=ok");
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("name", name);
					map.put("userid", userid);
					map.put("photo", photo);
					map.put("title", title);
					// Contents are decoded the same way as rows loaded by bindChat, so pushed and
					// fetched messages display alike.
					map.put("contents", Common.DecodeJsonContent(contents));
					map.put("pubdate", pubdate);
					map.put("type", type);
					map.put("msgtype", msgtype);

					chatList.add(map);

					// Before bindChat has built an adapter, the message still goes into chatList
					// and appears once bindChat creates the adapter on that same list.
					if (adapter_chat != null)
						adapter_chat.notifyDataSetChanged(); // 更新
					lv_msgbox.setSelection(lv_msgbox.getBottom()); // 滚动到最底部
					lv_msgbox.setVisibility(View.VISIBLE);
					tv_msgshow.setVisibility(View.GONE);

				}
			}
		}

	}

	@Override
	public void onDestroy() {
		// Stops a timer still flagged as running, so an initchat timer does not call bindChat
		// after the screen is gone. Then the receiver registered in onCreate is removed.
		if (time != null) {
			if (time.isTimeOn) {
				time.cancel();
			}
		}
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen directly; an open popup takes the back key first, because it is
		// focusable.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the scanner's request code is handled. A successful scan's "result" extra is sent
		// as the courier user id, and a cancelled scan does nothing.
		if (requestCode == requestCode_Qrcode) {
			// 扫描二维码/条码回传
			if (resultCode == RESULT_OK) {
				String scanResult = data.getExtras().getString("result");
				
				getOrderTasker(scanResult);
			}
		}
	}

}
