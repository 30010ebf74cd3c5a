/*
 * Background service that keeps a socket session alive and turns incoming JSON messages into
 * broadcasts and status-bar notifications. onStart loads the saved user id and socket server
 * address into LoginInfo, puts msgHandler into the map handed to SocketClient.getInstance, and
 * starts a looping thread that logs in, sends heartbeats and starts or stops location updates.
 * msgHandler dispatches on the ResultType field. The notifi methods build a RemoteViews
 * notification, and setAlarmParams adjusts sound and vibration. onCreate must run first because
 * the loop and notifications use the notification manager, audio manager and location client it
 * fetches.
 */
package com.eltera.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.baidu.location.LocationClient;
import com.eltera.socket.LoginInfo;
import com.eltera.socket.SocketClient;
import com.eltera.weplay.Browser;
import com.eltera.weplay.Chat;
import com.eltera.weplay.GoodsDetails;
import com.eltera.weplay.Group;
import com.eltera.weplay.OrdersDetails;
import com.eltera.weplay.R;
import com.eltera.weplay.Setting;
import com.eltera.weplay.Shop;
import com.eltera.weplay.Topic;
import com.eltera.weplay.util.BaiduLocation;
import com.eltera.weplay.util.Common;
import com.eltera.weplay.util.SharedPreferenceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDialog extends Service {
	public static final String ACTION = "com.eltera.util.ServiceDialog";
	private static final String TAG = "==ServiceDemo==";
	Handler timerHandler;
	LoginInfo login;
	SocketClient proxy;

	private LocationClient mLocClient;
	String notificationUrl = "http://api.app.example/android/2014-10-10/getNotificationMessage.aspx";
	/**
	 * Each kind of notification always reuses one id, so a new update, news or chat notification
	 * replaces the earlier one of the same kind instead of stacking.
	 */
	int NotificationId_Upload = 0;
	int NotificationId_News = 1;
	int NotificationId_Chat = 2;
	int timerMessageWhat = 1;
	int messagecount = 0;
	int count = 0;
	String lastdate = "";
	NotificationManager manager;
	SharedPreferenceUtil spUtil;
	AudioManager volMgr;
	/**
	 * One Intent is reused for every broadcast, and putExtra only adds or overwrites keys, so a
	 * Logout broadcast still carries the fields of the last Chat message.
	 */
	private Intent intent_broadcast = new Intent(
			"com.eltera.weplay.RECEIVER");

	/**
	 * Handlers keyed by name, passed to SocketClient.getInstance; onStart stores msgHandler under
	 * "Msg".
	 */
	private Map<String, Handler> handlerMap = new HashMap<String, Handler>();
	/**
	 * Built during field initialisation on the service's main thread, so messages are handled on
	 * that looper. msg.obj must be a JSONObject with a ResultType; a missing field throws
	 * JSONException, which is printed and ends handling of that message. Unknown types are
	 * ignored.
	 */
	public Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This local lookup shadows the proxy field and is used only by the Logout branch to
			// close the connection.
			SocketClient proxy = SocketClient.getInstance(handlerMap);
			if (msg != null && msg.obj != null) {
				JSONObject json = (JSONObject) msg.obj;
				try {
					String resultType = json.getString("ResultType");
					if (resultType.equals("Heartbeat")) {
						Date date = new Date();
						LoginInfo.getInstance().setLastHeartbeat(date);
					} else if (resultType.equals("Update")) {
						String title = json.getString("title");
						String update = json.getString("update");
						String name = json.getString("name");
						String url = json.getString("url");
						String version = json.getString("version");
						// Notifies only when the server version exceeds the installed version code
						// and the last notice is old enough. For example, version "12" against
						// code 11, with the last notice 50 hours ago, posts one.
						if (Integer.valueOf(version) > Common
								.getVersionCode(ServiceDialog.this)) {
							if (isTimeUpdateNotification(spUtil
									.getLastShowUpdateTime()))
								notifiUpdate(title, update);
						}
					} else if (resultType.equals("Chat")) {
						String id = json.getString("id");
						String name = json.getString("name");
						String userid = json.getString("userid");
						String receiveid = json.getString("receiveid");
						String photo = json.getString("photo");
						String title = json.getString("title");
						String contents = json.getString("contents");
						String pubdate = json.getString("pubdate");
						String type = json.getString("type");
						String itemid = json.getString("itemid");
						String msgtype = json.getString("msgtype");
						// Both branches broadcast the same Chat extras; a notification is added
						// only when isApplicationBroughtToBackground returns true.
						if (!Common.isApplicationBroughtToBackground(ServiceDialog.this)) {
							intent_broadcast.putExtra("BroadcaseType",
									resultType);
							intent_broadcast.putExtra("id", id);
							intent_broadcast.putExtra("name", name);
							intent_broadcast.putExtra("userid", userid);
							intent_broadcast.putExtra("receiveid", receiveid);
							intent_broadcast.putExtra("photo", photo);
							intent_broadcast.putExtra("title", title);
							intent_broadcast.putExtra("contents", contents);
							intent_broadcast.putExtra("pubdate", pubdate);
							intent_broadcast.putExtra("type", type);
							intent_broadcast.putExtra("itemid", itemid);
							intent_broadcast.putExtra("msgtype", msgtype);
							sendBroadcast(intent_broadcast);
						} else {
							intent_broadcast.putExtra("BroadcaseType",
									resultType);
							intent_broadcast.putExtra("id", id);
							intent_broadcast.putExtra("name", name);
							intent_broadcast.putExtra("userid", userid);
							intent_broadcast.putExtra("receiveid",
									receiveid);
							intent_broadcast.putExtra("photo", photo);
							intent_broadcast.putExtra("title", title);
							intent_broadcast.putExtra("contents", contents);
							intent_broadcast.putExtra("pubdate", pubdate);
							intent_broadcast.putExtra("type", type);
							intent_broadcast.putExtra("itemid", itemid);
							intent_broadcast.putExtra("msgtype", msgtype);
							sendBroadcast(intent_broadcast);
							notifiChat(userid, receiveid, name, type, itemid,
									contents);
						}
					} else if (resultType.equals("Login")) {
						Log.d("==service==", "==========login=========================");
						String state = json.getString("State");
						// Storing a non-empty user name here is what makes the onStart loop switch
						// from login attempts to heartbeats.
						if (state.equals("Success")) {
							String userName = json.getString("UserName");
							String userPhoto = json.getString("UserPhoto");
							LoginInfo.getInstance().setUserName(userName);
							LoginInfo.getInstance().setUserPhoto(
									userPhoto);
							LoginInfo.getInstance()
									.setUserId(spUtil.getUserId());
						}
					} else if (resultType.equals("Logout")) {
						// In this branch stored credentials are cleared and the user id becomes
						// "1000", which stops the loop from logging in, and the socket is closed.
						// The second setLastShowUpdateTime call replaces the empty value with a
						// fixed past time, because an empty value would make
						// isTimeUpdateNotification always return false. Otherwise only a broadcast
						// is sent.
						if (Common.isApplicationBroughtToBackground(ServiceDialog.this)) {
							spUtil.setEmail("");
							spUtil.setLastShowUpdateTime("");
							spUtil.setPassword("");
							spUtil.setPhotoUrl("");
							spUtil.setRemember("");
							spUtil.setUserId("1000");
							spUtil.setUserName("");
							spUtil.setShopId("");
							spUtil.setLastShowUpdateTime("2014-01-01 00:00:00");
							LoginInfo.getInstance().setUserName("");
							LoginInfo.getInstance().setUserId("1000");
							proxy.close();
						} else {
							intent_broadcast.putExtra("BroadcaseType",
									resultType);
							sendBroadcast(intent_broadcast);
						}
					} else if (resultType.equals("Shop")) {
						// Shop, Goods, Topic and Group pass the url field as their screen's id
						// extra (goodsid for Goods); Web instead opens Browser with the url and
						// title.
						String title = json.getString("title");
						String details = json.getString("details");
						String url = json.getString("url");
						Intent intent = new Intent(ServiceDialog.this, Shop.class);
						intent.putExtra("id", "" + url);
						notifiCommon(title, details, intent);
					} else if (resultType.equals("Goods")) {
						String title = json.getString("title");
						String details = json.getString("details");
						String url = json.getString("url");
						Intent intent = new Intent(ServiceDialog.this,
								GoodsDetails.class);
						intent.putExtra("goodsid", "" + url);
						notifiCommon(title, details, intent);
					} else if (resultType.equals("Topic")) {
						String title = json.getString("title");
						String details = json.getString("details");
						String url = json.getString("url");
						Intent intent = new Intent(ServiceDialog.this, Topic.class);
						intent.putExtra("id", "" + url);
						notifiCommon(title, details, intent);
					} else if (resultType.equals("Group")) {
						String title = json.getString("title");
						String details = json.getString("details");
						String url = json.getString("url");
						Intent intent = new Intent(ServiceDialog.this, Group.class);
						intent.putExtra("id", "" + url);
						notifiCommon(title, details, intent);
					} else if (resultType.equals("Web")) {
						String title = json.getString("title");
						String details = json.getString("details");
						String url = json.getString("url");
						Intent intent = new Intent(ServiceDialog.this,
								Browser.class);
						intent.putExtra("url", "" + url);
						intent.putExtra("title", "" + title);
						intent.putExtra("type", "Notification");
						notifiCommon(title, details, intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Returning null means the service cannot be bound, only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		volMgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// The Application object must be a BaiduLocation, or this cast throws.
		mLocClient = ((BaiduLocation) getApplication()).mLocationClient;
		// Restricts every broadcast from this intent to components of this app's package.
		intent_broadcast.setPackage(getPackageName());
	}

	/**
	 * Runs on each start request, so every start replaces spUtil and timerHandler and launches
	 * another loop thread.
	 */
	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
		spUtil = new SharedPreferenceUtil(this, "loginState");
		login = LoginInfo.getInstance();
		login.setUserId(spUtil.getUserId());
		login.setServerPort(spUtil.getSocketServerPort());
		login.setServerIp(spUtil.getSocketServerIp());
		handlerMap.put("Msg", msgHandler);
		// Created on the calling thread and ignores what it receives; the loop sends it one
		// message per pass.
		timerHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int what = msg.what;

			}
		};
		// In the foreground with a stored id other than "1000", one pass logs in and sleeps 2 s
		// until a user name arrives, then sends a heartbeat and sleeps 30 s. With no proxy it
		// sleeps 10 s. In the background it stops location updates and sleeps 10 s.
		Thread t = new Thread() {
			public void run() {
				proxy = SocketClient.getInstance(handlerMap);
				while (true) {
					if (!Common.isApplicationBroughtToBackground(ServiceDialog.this)) {
						if (!mLocClient.isStarted())
							mLocClient.start();
						// "1000" is the id the Logout branch writes; for it, no login or heartbeat
						// is attempted.
						if (!spUtil.getUserId().equals("1000")) {
							Message msg = timerHandler.obtainMessage();
							if (proxy != null) {
								if (!LoginInfo.getInstance().getUserName().equals("")) {
									proxy.sendHeartbeat();
								} else {
									// The id can be changed on the main thread between reads; if
									// it has become "1000", the thread ends and no loop runs until
									// the next onStart.
									if (spUtil.getUserId().equals("1000"))
										return;
									proxy = SocketClient
											.getInstance(handlerMap);
									if (proxy != null)
										proxy.loginUser(spUtil.getUserId());
								}
							} else {
								if (spUtil.getUserId().equals("1000"))
									return;
								proxy = SocketClient.getInstance(handlerMap);
								if (proxy != null)
									proxy.loginUser(spUtil.getUserId());
							}
							try {
								if (proxy != null) {
									if (LoginInfo.getInstance()
											.getUserName().equals("")) {
										Thread.sleep(2 * 1000);
									} else {
										Thread.sleep(30 * 1000);
									}
								} else {
									Thread.sleep(10 * 1000);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Sent only after the sleep, so timerHandler receives at most one
							// message per pass.
							msg.what = timerMessageWhat;
							timerHandler.sendMessage(msg);
						}
					} else {
						if (mLocClient.isStarted())
							mLocClient.stop();
						try {
							Thread.sleep(10 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Posts a notification only for a chat or order message addressed to the current user. The
	 * title stays the fixed order text unless the type is "chat", where it becomes the sender's
	 * name.
	 */
	private void notifiChat(String userid, String receiveid, String username,
			String type, String itemid, String contents) {
		Notification notification = new Notification(
				R.drawable.ic_launcher_notification, "新消息",
				System.currentTimeMillis());
		Intent intent = null;
		String notifiTitle = "您有一条新的订单消息";
		// Only chat and order messages addressed to the current user are notified, each with its screen.
		if (receiveid.equals(LoginInfo.getInstance().getUserId())) {
			if (type.equals("chat")) {
				intent = new Intent(this, Chat.class);
				intent.putExtra("userid", userid);
				intent.putExtra("username", username);
				notifiTitle = username;
			} else if (type.equals("order")) {
				intent = new Intent(this, OrdersDetails.class);
				intent.putExtra("id", itemid);
			}
		}
		if (intent == null)
			return;
		// PendingIntents for the same screen match regardless of extras, so FLAG_UPDATE_CURRENT
		// puts the newest extras into the shared one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification_message);
		contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
		contentView.setTextViewText(R.id.title, notifiTitle);
		contentView.setTextViewText(R.id.text, contents);
		notification.contentView = contentView;
		notification.contentIntent = pendingIntent;
		// Set before setAlarmParams, which ORs in further flags and so keeps this one.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification = setAlarmParams(notification);
		manager.notify(NotificationId_Chat, notification);
	}

	/**
	 * Stores the current time as the last update-notice time before posting;
	 * isTimeUpdateNotification reads it to hold back the next notice for 48 hours.
	 */
	private void notifiUpdate(String title, String update) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String nowdate = sDateFormat.format(new java.util.Date());
		spUtil.setLastShowUpdateTime(nowdate);
		Notification notification = new Notification(
				R.drawable.ic_launcher_notification, "" + update,
				System.currentTimeMillis());
		// Tapping the notice opens Setting with from=notification.
		Intent intent = new Intent(this, Setting.class);
		intent.putExtra("from", "notification");
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification_message);
		contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
		contentView.setTextViewText(R.id.title, "" + title);
		contentView.setTextViewText(R.id.text, "" + update);
		notification.contentView = contentView;
		notification.contentIntent = pendingIntent;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification = setAlarmParams(notification);
		manager.notify(NotificationId_Upload, notification);

	}

	/**
	 * Also stamps the last update-notice time, so any news notification postpones the next update
	 * notice by 48 hours as well.
	 */
	private void notifiCommon(String title, String details, Intent intent) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String nowdate = sDateFormat.format(new java.util.Date());
		spUtil.setLastShowUpdateTime(nowdate);
		Notification notification = new Notification(
				R.drawable.ic_launcher_notification, "" + title,
				System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification_message);
		contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
		contentView.setTextViewText(R.id.title, "" + title);
		contentView.setTextViewText(R.id.text, "" + details);
		notification.contentView = contentView;
		notification.contentIntent = pendingIntent;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification = setAlarmParams(notification);
		manager.notify(NotificationId_News, notification);

	}

	/**
	 * The default implementation calls onStart, so the loop thread starts from here on each start
	 * request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns true only when date is non-empty and at least 48 whole hours away from now, in
	 * either direction. Integer division truncates, so 47 h 59 min gives 47 and returns false,
	 * while exactly 48 h returns true. Formatting the current time and parsing it back drops its
	 * milliseconds.
	 */
	public boolean isTimeUpdateNotification(String date) {
		if (!date.equals("")) {
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String nowdate = sDateFormat.format(new java.util.Date());
			java.util.Date D1 = null;
			try {
				D1 = sDateFormat.parse(nowdate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			java.util.Date D2 = null;
			try {
				D2 = sDateFormat.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (Math.abs((D1.getTime() - D2.getTime()) / 3600000) >= 48) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Silent mode gets neither sound nor vibration. Vibrate and normal modes both get the default
	 * vibration and no sound, so no branch enables sound.
	 */
	private Notification setAlarmParams(Notification notification) {
		switch (volMgr.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			notification.sound = null;
			notification.vibrate = null;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			notification.sound = null;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.sound = null;
			break;
		default:
			break;
		}
		// The |= keeps the FLAG_AUTO_CANCEL each caller sets before this call; callers must set
		// their flags first, or this light flag would be overwritten.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		return notification;
	}
}
