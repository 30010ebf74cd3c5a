/*
 * Robolectric tests for the home activity MainKaqi and its tabs, the channel index Main, search,
 * scanning, the browser, app updates and the background service, run against the API server behind
 * Run.api(). Tests build activities, click through them and wait with Run.until. They then read
 * the server, the app's judb database through count, or the intents and notifications Robolectric
 * records. scan answers a pending scanner request by building CaptureActivity with a preset result
 * and handing that result back to the caller. content, child and shown find which fragment a tab
 * put on screen, and pixel, contrast and luminance render a tab's background and measure it
 * against its text.
 */
package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.eltera.fragment.FragMain;
import com.eltera.fragment.FragMainForum;
import com.eltera.fragment.FragMainService;
import com.eltera.fragment.FragMainShopping;
import com.eltera.fragment.FragMessage;
import com.eltera.fragment.FragPersonal;
import com.eltera.fragment.FragShopcart;
import com.eltera.socket.LoginInfo;
import com.eltera.socket.SocketClient;
import com.eltera.util.ServiceDialog;
import com.zxing.activity.CaptureActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

/** Home (MainKaqi and its tabs), the channel index (Main), search, scanning, browser, app update, background service. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@After
	public void drain() throws Exception {
		Run.drain();
	}

	@Test
	public void homeTabsShowTheirScreensAndTheShopListFillsFromTheStore() throws Exception {
		// Inserted before MainKaqi opens, so the shopping tab's first load already contains it.
		Run.api().insert("shop", ApiServer.obj("shopname", "Tab Corner Shop", "shoptype", "1", "latlng", "22.6,114.1", "shopstate", "营业中"));
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		FragMain main = (FragMain) content(home);
		// Waits both for the shopping child to be resumed and for its shop JSON to arrive.
		Run.until(() -> shown(main, FragMainShopping.class) && ((FragMainShopping) child(main)).jsonShops.length() > 0);
		assertTrue(((FragMainShopping) child(main)).jsonShops.toString().contains("Tab Corner Shop"));

		// the tabs inside home: forum and service hide the foot, shopping shows it again
		main.getView().findViewById(R.id.bt_forum).performClick();
		Run.until(() -> shown(main, FragMainForum.class));
		assertEquals(View.GONE, home.foot.getVisibility());
		main.getView().findViewById(R.id.bt_service).performClick();
		Run.until(() -> shown(main, FragMainService.class));
		main.getView().findViewById(R.id.bt_shopping).performClick();
		Run.until(() -> shown(main, FragMainShopping.class));
		assertEquals(View.VISIBLE, home.foot.getVisibility());

		// the foot's tabs
		home.foot.findViewById(R.id.bt_shopcart).performClick();
		// Each bottom-bar button swaps the fragment held in fragment_contents.
		Run.until(() -> content(home) instanceof FragShopcart);
		home.foot.findViewById(R.id.bt_message).performClick();
		Run.until(() -> content(home) instanceof FragMessage);
		home.foot.findViewById(R.id.bt_personal).performClick();
		Run.until(() -> content(home) instanceof FragPersonal);
		home.foot.findViewById(R.id.bt_home).performClick();
		Run.until(() -> content(home) instanceof FragMain);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void homeTabsReadChosenAndNotAndTheirStatesDiffer() throws Exception {
		Run.api();
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		FragMain main = (FragMain) content(home);
		main.getView().findViewById(R.id.bt_forum).performClick();
		Run.until(() -> shown(main, FragMainForum.class));
		int chosen = 0;
		// the chosen tab first, so that the other two are compared with it
		for (int id : new int[] { R.id.bt_forum, R.id.bt_shopping, R.id.bt_service }) {
			TextView tab = (TextView) main.getView().findViewById(id);
			// The colour of the tab's background as drawn for the tab's own current state, chosen
			// or not.
			int under = pixel(tab.getBackground(), tab.getDrawableState());
			double ratio = contrast(tab.getCurrentTextColor(), under);
			// The text must contrast at least 3:1 with its background. The failure message carries
			// the tab text and the measured ratio.
			assertTrue(tab.getText() + " " + ratio, ratio >= 3);
			if (id == R.id.bt_forum)
				chosen = under;
			else
				assertTrue(under != pixel(tab.getBackground(), new int[] { android.R.attr.state_pressed }) && under != chosen);
		}
	}

	static int pixel(Drawable d, int[] state) {
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The state is set before getCurrent, so a state-list background picks the item for that
		// state.
		d.setState(state);
		d.setBounds(0, 0, 4, 4);
		d.getCurrent().draw(new Canvas(b));
		// Reads a pixel away from the edges of the 4x4 image.
		return b.getPixel(2, 2);
	}

	/** The WCAG contrast ratio of two opaque colours. */
	static double contrast(int a, int b) {
		double la = luminance(a), lb = luminance(b);
		// Adding 0.05 to both sides keeps a black side from dividing by zero, and max over min
		// makes the order of a and b irrelevant. White against black gives (1 + 0.05) / (0 + 0.05)
		// = 21.
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	/**
	 * A weighted sum of the linearised red, green and blue channels. Alpha is ignored.
	 */
	static double luminance(int c) {
		double[] w = { 0.2126, 0.7152, 0.0722 };
		double l = 0;
		for (int i = 0; i < 3; i++) {
			// i = 0, 1, 2 shifts by 16, 8 and 0, picking red, green and blue in turn. Each 0..255
			// value becomes 0..1.
			double v = (c >> (16 - 8 * i) & 0xff) / 255.0;
			// Small values are scaled linearly and larger ones raised to 2.4. For example, 0x80
			// gives v ≈ 0.502, and ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216.
			l += w[i] * (v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	@Test
	public void morePanelOpensItsScreensAndSendsGuestsToLogin() throws Exception {
		Run.api();
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		home.foot.findViewById(R.id.bt_more).performClick();
		assertTrue(home.popup_main.isShowing());
		home.v_popup_main.findViewById(R.id.bt_favorite).performClick();
		assertFalse(home.popup_main.isShowing());
		// When signed out, a panel entry closes the panel and sends the user to Login instead of
		// to its screen.
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		Run.login("morepanel");
		// After signing in, a new home is built, and the same entry now opens Favorites.
		home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		home.foot.findViewById(R.id.bt_more).performClick();
		home.v_popup_main.findViewById(R.id.bt_favorite).performClick();
		assertEquals(Favorites.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.foot.findViewById(R.id.bt_more).performClick();
		home.v_popup_main.findViewById(R.id.bt_close).performClick();
		assertFalse(home.popup_main.isShowing());
	}

	@Test
	public void scanOnHomeSearchesTheCodeInTheTabsSearch() throws Exception {
		Run.api();
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		FragMain main = (FragMain) content(home);
		main.getView().findViewById(R.id.iv_qrcode).performClick();
		// The scanned code goes to GoodsSearch as its key extra.
		scan(home, "6901234567892");
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(GoodsSearch.class.getName(), search.getComponent().getClassName());
		assertEquals("6901234567892", search.getStringExtra("key"));

		// a cancelled scan starts nothing after the scanner
		shadowOf(home).clearNextStartedActivities();
		main.getView().findViewById(R.id.iv_qrcode).performClick();
		scan(home, null);
		assertEquals(CaptureActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Only the scanner's own start was recorded; the cancel starts nothing after it.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void channelIndexListsFollowedItemsAndKeepsTheirOrderAndHomeWindow() throws Exception {
		String uid = Run.login("indexer");
		JSONObject shop = Run.api().insert("shop", ApiServer.obj("shopname", "Index Corner", "shoptype", "1", "latlng", "22.61,114.12"));
		Run.api().insert("attention", ApiServer.obj("userid", uid, "type", "shop", "attentionid", shop.getString("id")));
		Run.welcome();
		Main index = Robolectric.buildActivity(Main.class).setup().get();
		// The one followed shop should appear in the index list.
		Run.until(() -> index.indexCustomersList_OnShow.size() == 1);
		// the server's category level is newer than the app's: getCategory refills the tables
		Run.until(() -> new com.eltera.weplay.util.SharedPreferenceUtil(index, "loginState").getCategoryLevel() == 1);
		// Every channel row on the server now has a copy in the local channel table.
		assertEquals(Run.api().table("channel").size(), count("select count(*) from channel"));

		// the system windows: with none subscribed, the three defaults and "my apps"
		ListAdapter grid = ((android.widget.GridView) index.vp_index_system.getChildAt(0).findViewById(R.id.gv_index_system)).getAdapter();
		assertEquals(4, grid.getCount());
		// The first cell opens Shopping and tells it that it came from main.
		grid.getView(0, null, null).findViewById(R.id.index_system_box_ll).performClick();
		Intent shopping = shadowOf(index).getNextStartedActivity();
		assertEquals(Shopping.class.getName(), shopping.getComponent().getClassName());
		assertEquals("main", shopping.getStringExtra("from"));
		// The fourth cell opens the my-apps popup, which lists zero apps so far.
		grid.getView(3, null, null).findViewById(R.id.index_system_box_ll).performClick();
		android.widget.PopupWindow apps = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("我的应用（0）", ((TextView) apps.getContentView().findViewById(R.id.tv_tips)).getText().toString());
		apps.getContentView().findViewById(R.id.bt_popup_goback).performClick();
		assertFalse(apps.isShowing());

		// The first real row sits after the list's header views.
		View row = index.lv_index_customers.getAdapter().getView(index.lv_index_customers.getHeaderViewsCount(), null, index.lv_index_customers);
		assertEquals("Index Corner", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		String where = "from user_index where UserId=" + uid + " and Type='customer' and ItemType='shop' and ItemId=" + shop.getString("id");
		row.findViewById(R.id.rl_itemclick).performClick();
		// HomeTest.count returns the first column of the first row, so this asserts that ItemIndex
		// is 1 after the click.
		assertEquals(1, count("select ItemIndex " + where));
		Intent open = shadowOf(index).getNextStartedActivity();
		assertEquals(Shop.class.getName(), open.getComponent().getClassName());
		assertEquals(shop.getString("id"), open.getStringExtra("id"));

		// made the home window, then back to the default from the header
		row.findViewById(R.id.bt_setindex).performClick();
		assertEquals("已设“Index Corner”为主页窗口", Run.toast());
		assertEquals(1, count("select count(*) " + where + " and IsIndex='true'"));
		// A new Main reads the home-window setting and shows the header box, whose button clears
		// it.
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		View box = again.findViewById(R.id.ll_setindex_box);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.findViewById(R.id.bt_setindex).performClick();
		assertEquals(View.GONE, box.getVisibility());
		assertEquals(0, count("select count(*) from user_index where IsIndex='true'"));

		// its scan button searches the code
		again.findViewById(R.id.bt_right).performClick();
		scan(again, "Index Corner");
		Intent search = shadowOf(again).getNextStartedActivity();
		assertEquals(Search.class.getName(), search.getComponent().getClassName());
		assertEquals("Index Corner", search.getStringExtra("key"));

		// a system app whose icon is a web address is listed under "my apps"
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Run.context().getFilesDir() + "/judb", null);
		// A raw user_index row for this user with an icon URL from ApiServer.IMG. The values must
		// follow the table's column order.
		db.execSQL("insert into user_index values(null,'0',?,'逛街','shopping','0',?,'0','system','on','green','false','true','false')",
				new Object[] { uid, ApiServer.IMG + "icon.png" });
		db.close();
		// The my-apps popup now lists the inserted app under its title.
		grid.getView(3, null, null).findViewById(R.id.index_system_box_ll).performClick();
		android.widget.ListView list = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_list);
		assertEquals("逛街", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.index_system_all_title_tv)).getText().toString());
	}

	@Test
	public void channelIndexSendsAChangedPasswordToLoginAndANewVersionToSetting() throws Exception {
		String uid = Run.login("changed");
		// The server password no longer matches the one the app stored at sign-in.
		Run.api().row("user", uid).put("password", "other22");
		JSONObject update = Run.api().insert("update", ApiServer.obj("title", "新版本 2.0", "version", 2, "name", "weplay.apk",
				"url", "http://www.shopapp.example/download/", "update", "更快"));
		try {
			Run.welcome();
			Main index = Robolectric.buildActivity(Main.class).setup().get();
			// Main closes itself once it learns that the stored password no longer works.
			Run.until(() -> index.isFinishing());
			assertEquals("密码已修改，请重新登录", Run.toast());
			// The stored password is cleared, and two screens start in order: first Setting for
			// the pending update, then Login.
			assertEquals("", new com.eltera.weplay.util.SharedPreferenceUtil(index, "loginState").getPassword());
			Intent setting = shadowOf(index).getNextStartedActivity();
			assertEquals(Setting.class.getName(), setting.getComponent().getClassName());
			assertEquals("notification", setting.getStringExtra("from"));
			assertEquals(Login.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// The update row is removed so that later tests see no newer version.
			Run.api().delete("update", update.getString("id"));
		}
	}

	@Test
	public void searchRefusesAnEmptyQueryAndFindsGoodsShopsUsersAndTopics() throws Exception {
		// On a shop row, shoptype 2 is shown as its category name.
		JSONObject shop = Run.api().insert("shop", ApiServer.obj("shopname", "Seek Corner", "shoptype", "2", "latlng", "22.6,114.1"));
		Run.api().insert("goods", ApiServer.obj("title", "Seek Tea", "shopid", shop.getString("id"), "price", "12.5", "sales", "3", "cover", ""));
		JSONObject sam = Run.api().insert("user", ApiServer.obj("name", "Seek Sam", "latlng", "22.6,114.2", "photo", ""));
		JSONObject topic = Run.api().insert("topic", ApiServer.obj("userid", sam.getString("id"), "title", "Seek a bike ride",
				"contents", "<p>Sunday by the river</p>", "latlng", "22.6,114.2", "cover", ""));
		Search search = Robolectric.buildActivity(Search.class, new Intent(Run.context(), Search.class).putExtra("from", "main")).setup().get();
		TextView key = search.findViewById(R.id.et_search);
		View list = search.mListView;

		// A query made only of spaces is refused at once.
		key.setText("  ");
		search.findViewById(R.id.bt_search).performClick();
		assertEquals("请输入搜索内容", Run.toast());
		key.setText("Nothing Like It");
		search.findViewById(R.id.bt_search).performClick();
		// With no match, the message names the query.
		Run.until(() -> search.tv_msgshow.isShown());
		assertTrue(search.tv_msgshow.getText().toString().contains("“Nothing Like It”的商品"));

		key.setText("Seek");
		search.findViewById(R.id.bt_search).performClick();
		Run.until(() -> list.isShown());
		assertEquals("Seek Tea", search.goodsList.get(0).get("title"));

		// shops, by scanning a code
		search.findViewById(R.id.bt_which).performClick();
		// Switching to shops and then scanning runs the search with the scanned text as the key.
		search.bt_select_shops.performClick();
		search.findViewById(R.id.bt_qrcode).performClick();
		scan(search, "Seek Corner");
		Run.until(() -> list.isShown());
		View row = search.mListView.getAdapter().getView(0, null, search.mListView);
		assertEquals("Seek Corner", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("服饰", ((TextView) row.findViewById(R.id.tv_type)).getText().toString());

		search.findViewById(R.id.bt_which).performClick();
		search.bt_select_users.performClick();
		key.setText("Sam");
		search.findViewById(R.id.bt_search).performClick();
		Run.until(() -> list.isShown());
		row = search.mListView.getAdapter().getView(0, null, search.mListView);
		assertEquals("Seek Sam", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

		search.findViewById(R.id.bt_which).performClick();
		search.bt_select_topics.performClick();
		key.setText("river");
		search.findViewById(R.id.bt_search).performClick();
		Run.until(() -> list.isShown());
		row = search.mListView.getAdapter().getView(0, null, search.mListView);
		assertEquals("Seek Sam", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
		assertEquals("Seek a bike ride", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		// Each topic row opens Topic with the topic's id.
		row.findViewById(R.id.bt_selector).performClick();
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(Topic.class.getName(), open.getComponent().getClassName());
		assertEquals(topic.getString("id"), open.getStringExtra("id"));
	}

	@Test
	public void browserOpensTheUrlItIsGiven() throws Exception {
		Intent i = new Intent(Run.context(), Browser.class).putExtra("url", "http://api.nearby.example/html/about.aspx")
				.putExtra("title", "关于近邻").putExtra("type", "about");
		Browser browser = Robolectric.buildActivity(Browser.class, i).setup().get();
		assertEquals("关于近邻", browser.tv_title.getText().toString());
		assertTrue(browser.wv_details instanceof com.eltera.weplay.util.WebViewCustomer);
		// The url extra is loaded into the app's WebViewCustomer.
		assertEquals("http://api.nearby.example/html/about.aspx", shadowOf(browser.wv_details).getLastLoadedUrl());
	}

	@Test
	public void appUpdateOffersANewerVersionDownloadsItForTheInstallerAndSaysWhenThereIsNone() throws Exception {
		Run.welcome(); // the app's start makes its folders on the storage
		// When opened from a notification, Setting checks for an update at once. With no update
		// row, it reports that the app is current.
		Setting setting = Robolectric.buildActivity(Setting.class, new Intent(Run.context(), Setting.class).putExtra("from", "notification")).setup().get();
		Run.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("已经是最新版本", Run.toast());

		JSONObject update = Run.api().insert("update", ApiServer.obj("title", "新版本 2.0", "version", 2, "name", "weplay.apk",
				"url", "http://www.shopapp.example/download/", "update", "更快的首页"));
		try {
			// Now that an update row exists, the version button shows its title and details in a
			// popup.
			setting.findViewById(R.id.bt_version).performClick();
			Run.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
			android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			assertEquals("新版本 2.0", ((TextView) popup.getContentView().findViewById(R.id.tv_update_title)).getText().toString());
			assertEquals("更快的首页", ((TextView) popup.getContentView().findViewById(R.id.tv_update_details)).getText().toString());
			popup.getContentView().findViewById(R.id.bt_noupdate).performClick();
			assertFalse(popup.isShowing());
			// Dismissing records when the offer was last shown. Only the date part, the first 10
			// characters of ApiServer.now(), is compared.
			assertTrue(new com.eltera.weplay.util.SharedPreferenceUtil(setting, "loginState").getLastShowUpdateTime().startsWith(ApiServer.now().substring(0, 10)));

			// 立即更新: the file at the update's url + name is downloaded and handed to the installer
			setting.findViewById(R.id.bt_version).performClick();
			Run.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
			popup.getContentView().findViewById(R.id.bt_update).performClick();
			// The download runs in the background and ends either in an install intent or in a
			// failure toast.
			Run.until(() -> shadowOf(setting).peekNextStartedActivity() != null || Run.toast().equals("文件下载失败"));
			Intent install = shadowOf(setting).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The APK handed to the installer was written and is not empty.
			assertTrue(new java.io.File(install.getData().getPath()).length() > 0);
		} finally {
			Run.api().delete("update", update.getString("id"));
		}

		// AppUpdate shows the update's details page
		AppUpdate details = Robolectric.buildActivity(AppUpdate.class).setup().get();
		// AppUpdate loads the page whose address it holds in updateDetailUrl.
		assertEquals(details.updateDetailUrl, shadowOf(details.wv_details).getLastLoadedUrl());
	}

	@Test
	public void serviceStartedOnBootLogsInKeepsTheHeartbeatAndNotifies() throws Exception {
		String uid = Run.login("servant");
		JSONObject sender = Run.api().insert("user", ApiServer.obj("name", "Caller", "password", "secret1", "state", "normal"));
		// the boot broadcast reaches the receiver the manifest names, as the system delivers it
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Run.context().getPackageName());
		// Finds the boot receiver the manifest registers for this package, then creates and calls
		// it by reflection.
		String receiver = Run.context().getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(Run.context(), boot);
		// The receiver starts ServiceDialog.
		assertEquals(ServiceDialog.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();

		// a socket left from an earlier test is closed
		if (SocketClient.getInstance() != null)
			SocketClient.getInstance().close();
		// Clears the user name and heartbeat, so the waits below see only what the service sets
		// itself.
		LoginInfo.getInstance().setUserName("");
		LoginInfo.getInstance().setLastHeartbeat(null);
		JSONObject update = Run.api().insert("update", ApiServer.obj("title", "新版本 2.0", "version", 2, "name", "weplay.apk",
				"url", "http://www.shopapp.example/download/", "update", "更快的首页"));
		NotificationManager nm = (NotificationManager) Run.context().getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Creates the service and starts it with flags 0 and start id 1.
			Robolectric.buildService(ServiceDialog.class).create().startCommand(0, 1);
			// The service signs in as the user that Run.login stored.
			Run.until(() -> LoginInfo.getInstance().getUserName().equals("servant"));
			Run.until(() -> shadowOf(nm).getNotification(0) != null);
			// Notification 0 announces the update, with the update text as its ticker.
			assertEquals("更快的首页", shadowOf(nm).getNotification(0).tickerText.toString());
		} finally {
			Run.api().delete("update", update.getString("id"));
		}
		// The heartbeat field is private, so it is read by reflection until the service has set
		// it.
		Field beat = LoginInfo.class.getDeclaredField("lastHeartbeat");
		beat.setAccessible(true);
		Run.until(() -> {
			try {
				return beat.get(LoginInfo.getInstance()) != null;
			} catch (IllegalAccessException e) {
				// An access failure fails the test instead of being retried.
				throw new AssertionError(e);
			}
		});

		// a chat while the app is in front shows the message tip; in the background it is a notification
		assertEquals(View.GONE, home.bt_message_tips.getVisibility());
		Run.api().socket.chat(sender.getString("id"), uid, "chat", "", "在吗");
		Run.until(() -> home.bt_message_tips.getVisibility() == View.VISIBLE);
		home.foot.findViewById(R.id.bt_message).performClick();
		assertEquals(View.GONE, home.bt_message_tips.getVisibility());
		// A process list with the app at cached importance makes the app count as in the
		// background.
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(Run.context().getPackageName(), 1, null);
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) Run.context().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(p));
		Run.api().socket.chat(sender.getString("id"), uid, "chat", "", "回个话");
		// The second chat becomes notification 2, whose pending intent opens Chat with the
		// sender's id.
		Run.until(() -> shadowOf(nm).getNotification(2) != null);
		Intent open = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
		assertEquals(Chat.class.getName(), open.getComponent().getClassName());
		assertEquals(sender.getString("id"), open.getStringExtra("userid"));

		// the service, now in the background, stays off the socket: close it for the tests after this one
		SocketClient.getInstance().close();
		// Puts the user id back to 1000, the value guest() also uses, for the tests that follow.
		LoginInfo.getInstance().setUserId("1000");
	}

	static int count(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Run.context().getFilesDir() + "/judb", null);
		Cursor c = db.rawQuery(sql, null);
		// Reads only the first column of the first row. An empty result makes getInt throw.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/** Hands code to the scanner that the activity started (null: the user backs out) and gives its result back. */
	static void scan(Activity from, String code) {
		// Takes the pending for-result request off the activity; it must be the scanner's.
		ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), req.intent.getComponent().getClassName());
		// Set before the scanner is built, so it is the result the scanner finishes with.
		CaptureActivity.testScanResult = code;
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, req.intent).setup().get();
		// Feeds the scanner's result code and data back into the caller, as the system would.
		shadowOf(from).receiveResult(req.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	static Fragment content(MainKaqi home) {
		// The fragment that the bottom bar put in fragment_contents.
		return home.getSupportFragmentManager().findFragmentById(R.id.fragment_contents);
	}

	static Fragment child(FragMain main) {
		// FragMain's inner tab, held in ll_content by its child fragment manager.
		return main.getChildFragmentManager().findFragmentById(R.id.ll_content);
	}

	static boolean shown(FragMain main, Class<?> c) {
		// Requires the fragment to be resumed as well as present, so a tab still being switched in
		// does not count.
		return c.isInstance(child(main)) && child(main).isResumed();
	}

}
