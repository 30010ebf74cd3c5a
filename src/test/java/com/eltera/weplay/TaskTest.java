/*
 * Exercises the delivery screens Tasker, TaskCenter, TaskDetails and TaskShip against rows put
 * into Run.api()'s tables before each activity opens. The helpers build fixtures in a fixed order:
 * tasker() logs in and saves a location before inserting the tasker row, shop() adds a shop,
 * order() adds a goods row and an order pointing at it, and open() starts Tasker as the home menu
 * would. Each test then clicks through views and checks toasts, list rows, started intents and the
 * rows the API ends up holding.
 */
package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;

import com.eltera.weplay.util.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;

/** Delivery tasks: Tasker, TaskCenter, TaskDetails, TaskShip. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

	@After
	public void drain() throws Exception {
		Run.drain();
	}

	@Test
	public void taskCenterListsOpenTasksAndShowsTheTakeCode() throws Exception {
		String me = tasker();
		JSONObject shop = shop();
		// One order is still open (seeking delivery, no taskuserid) and one is already taken by
		// this tasker. Only the open one may be listed in the task centre, so 99.00 shows and
		// 55.00 does not.
		order(shop, "寻求快送", "", "张先生", "99.00");
		order(shop, "快送中", me, "李女士", "55.00");
		Tasker t = open();
		t.findViewById(R.id.bt_tasker_center).performClick();
		TaskCenter c = (TaskCenter) Run.next(t);
		AbsListView lv = c.mListView;
		Run.until(() -> ServicesTest.rows(lv).contains("价值￥99.00"));
		// The fee in the row comes from the order's taskprice of 8, not from the goods price.
		assertTrue(ServicesTest.rows(lv).contains("快送￥8"));
		assertFalse(ServicesTest.rows(lv).contains("价值￥55.00"));

		// The right-hand button shows the take code as a QR image in a popup; a non-null bitmap
		// means the code was drawn.
		c.findViewById(R.id.bt_right).performClick();
		assertNotNull(((BitmapDrawable) c.iv_qrcode.getDrawable()).getBitmap());
		assertTrue(c.popup_qrcode.isShowing());
	}

	@Test
	public void customerCanBeCalledOnlyOnceTheTaskIsTaken() throws Exception {
		String me = tasker();
		JSONObject shop = shop();
		order(shop, "寻求快送", "", "张先生", "77.00");
		// The phone is read back from the stored row because order() builds it from the size of
		// the orders table, so each order gets a different number.
		String phone = order(shop, "快送中", me, "李女士", "66.00").getString("phone");
		Tasker t = open();

		t.findViewById(R.id.bt_tasker_center).performClick();
		TaskCenter c = (TaskCenter) Run.next(t);
		Run.until(() -> ServicesTest.rows(c.mListView).contains("价值￥77.00"));
		// Rows are found by their price text, so each open order in one test needs a distinct
		// price.
		ServicesTest.row(c.mListView, "价值￥77.00").findViewById(R.id.rl_item).performClick();
		TaskDetails open = (TaskDetails) Run.next(c);
		assertEquals("名称:鲜果店", ((android.widget.TextView) open.findViewById(R.id.tv_shopname)).getText().toString());
		// Before the task is taken, the customer's name is masked, calling gives a toast, and no
		// dial intent is started.
		assertEquals("姓名:（接单后显示）", ((android.widget.TextView) open.findViewById(R.id.tv_name)).getText().toString());
		open.findViewById(R.id.bt_call_user).performClick();
		assertEquals("接单后才能给本客户拨打电话", Run.toast());
		assertEquals(null, shadowOf(open).getNextStartedActivity());

		// The taken order is reached through TaskShip instead; there the real name shows and the
		// call button starts ACTION_DIAL with the order's phone.
		t.findViewById(R.id.bt_tasker_now).performClick();
		TaskShip s = (TaskShip) Run.next(t);
		Run.until(() -> ServicesTest.count(s.mListView) == 1);
		ServicesTest.row(s.mListView, 0).findViewById(R.id.rl_item).performClick();
		TaskDetails mine = (TaskDetails) Run.next(s);
		assertEquals("姓名:李女士", ((android.widget.TextView) mine.findViewById(R.id.tv_name)).getText().toString());
		mine.findViewById(R.id.bt_call_user).performClick();
		Intent dial = shadowOf(mine).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + phone, dial.getDataString());
	}

	@Test
	public void registerAsTaskerRefusesEmptyNameThenOpensTheAccount() throws Exception {
		String uid = Run.login("rider");
		Tasker t = open();
		// This user has no tasker row, so the test expects the register form rather than the
		// account view.
		Run.until(() -> t.ll_tasker_register.getVisibility() == View.VISIBLE);
		// The name is checked before the phone, so each click reports only the first missing
		// field.
		t.bt_register.performClick();
		assertEquals("姓名不能为空", Run.toast());
		t.et_name.setText("骑手小王");
		t.bt_register.performClick();
		assertEquals("电话不能为空", Run.toast());
		t.et_phone.setText("13600000000");
		t.bt_register.performClick();
		Run.until(() -> t.ll_tasker.getVisibility() == View.VISIBLE);
		// Registration must reach the API: the tasker row stored for this user carries the typed
		// name.
		assertEquals("骑手小王", Run.api().rows("tasker", "userid", uid).get(0).getString("name"));
		// A new tasker has nothing in delivery, so the count reads 0 and TaskShip shows its empty
		// view.
		assertEquals("正在快送(0)", t.tv_tasker_now.getText().toString());
		t.findViewById(R.id.bt_tasker_now).performClick();
		TaskShip s = (TaskShip) Run.next(t);
		Run.until(() -> s.tv_nothing_show.getVisibility() == View.VISIBLE);
	}

	@Test
	public void taskerQrCodeShareAndWhatIsPages() throws Exception {
		tasker();
		// Two topics with counters 1 and 99999; the share is expected to take the title and text
		// of the one with the higher counter.
		Run.api().insert("topic", ApiServer.obj("userid", "1", "title", "冷门", "contents", "a", "counter", "1"));
		Run.api().insert("topic", ApiServer.obj("userid", "1", "title", "热门话题", "contents", "大家都在看", "counter", "99999"));
		Tasker t = open();
		t.findViewById(R.id.bt_tasker_get).performClick();
		assertNotNull(((BitmapDrawable) t.iv_qrcode.getDrawable()).getBitmap());
		t.popup_qrcode.dismiss();

		t.findViewById(R.id.bt_share).performClick();
		Run.until(() -> t.shareTitle.equals("热门话题"));
		assertEquals("大家都在看", t.shareText);

		t.findViewById(R.id.bt_tasker_why).performClick();
		Intent why = shadowOf(t).getNextStartedActivity();
		assertEquals(Browser.class.getName(), why.getComponent().getClassName());
		// The what-is pages are fetched through get() and their text is checked, not only that
		// Browser was started.
		String page = get(why.getStringExtra("url"));
		assertTrue(page, page.contains("什么是信用额度"));
		t.findViewById(R.id.bt_marketer_how).performClick();
		assertTrue(get(shadowOf(t).getNextStartedActivity().getStringExtra("url")).contains("如何推广赚钱"));
	}

	@Test
	public void withdrawDepositChecksAmountAndPayPassword() throws Exception {
		String uid = tasker();
		// Deposit, pay password and wealth are set on the stored rows before Tasker opens, so the
		// screen loads these values.
		Run.api().rows("tasker", "userid", uid).get(0).put("deposit", "100.00");
		Run.api().row("user", uid).put("paypass", "123456").put("wealth", "5.00");
		Tasker t = open();
		Run.until(() -> "￥100.00".equals(t.tv_tasker_deposit.getText().toString()));
		t.findViewById(R.id.bt_tasker_withdraw).performClick();
		// The tip prints the amount as 100.0, while the deposit label shows 100.00.
		assertEquals("当前可提现额度￥100.0", t.tv_popup_withdraw_tips.getText().toString());
		// Checks run in this order: empty amount, amount format, empty pay password, then the
		// password checked by the server. The value 3o holds a letter o, so it fails the format
		// check.
		t.bt_popup_withdraw_submit.performClick();
		assertEquals("金额不能为空", Run.toast());
		t.et_popup_withdraw_price.setText("3o");
		t.bt_popup_withdraw_submit.performClick();
		assertEquals("金额格式错误，只能为0.00格式", Run.toast());
		t.et_popup_withdraw_price.setText("30");
		t.bt_popup_withdraw_submit.performClick();
		assertEquals("支付密码不能为空", Run.toast());
		t.et_popup_withdraw_paypass.setText("654321");
		t.bt_popup_withdraw_submit.performClick();
		Run.until(() -> "支付密码错误".equals(Run.toast()));
		t.et_popup_withdraw_paypass.setText("123456");
		t.bt_popup_withdraw_submit.performClick();
		// Withdrawing 30 moves it from deposit to wealth: 100.00 - 30 leaves 70.00, and 5.00 + 30
		// gives 35.00. The popup is closed afterwards.
		Run.until(() -> "￥70.00".equals(t.tv_tasker_deposit.getText().toString()));
		assertEquals("35.00", Run.api().row("user", uid).getString("wealth"));
		assertTrue(!t.popup_withdraw.isShowing());
	}

	// ---- helpers ----

	/** A logged-in user who is a tasker (as registerTasker leaves it). */
	static String tasker() throws Exception {
		String uid = Run.login("rider");
		// The location is saved under the loginState preferences before any screen reads it.
		new SharedPreferenceUtil(Run.context(), "loginState").setLatlng(ServicesTest.HERE);
		Run.api().insert("tasker", ApiServer.obj("userid", uid, "name", "骑手", "phone", "13600000000", "deposit", "0",
				"account", "0", "shopin", "0", "usertrade", "0"));
		return uid;
	}

	/**
	 * Adds a shop with a fixed name and location; its id links the goods and orders made by
	 * order().
	 */
	static JSONObject shop() throws Exception {
		return Run.api().insert("shop", ApiServer.obj("userid", "1", "shopname", "鲜果店", "address", "果园路3号",
				"tel", "0755-1234567", "latlng", "22.605,114.121"));
	}

	/** An order of the shop as the orders area keeps it, offered for delivery. */
	static JSONObject order(JSONObject shop, String taskstate, String taskuserid, String name, String price) throws Exception {
		// Each order gets its own goods row, so order() can be called many times for one shop. The
		// goods price stays 99.00 whatever total is passed.
		JSONObject g = Run.api().insert("goods", ApiServer.obj("shopid", shop.getString("id"), "title", "苹果", "price", "99.00", "cover", ""));
		// The phone ends in 1 plus the number of orders already stored, so the first order in a
		// test ends in 1 and the second in 2.
		return Run.api().insert("orders", ApiServer.obj("userid", "2", "shopid", shop.getString("id"), "goodsid", g.getString("id"),
				"totalprice", price, "name", name, "phone", "1370000000" + (1 + Run.api().table("orders").size()),
				"tel", "", "address", "花园路5号", "latlng", "22.61,114.13", "taskstate", taskstate, "taskprice", "8",
				"taskuserid", taskuserid));
	}

	/** Tasker as the home's system menu opens it. */
	static Tasker open() {
		// The from extra is set to main so Tasker is started the way the home menu starts it.
		Intent i = new Intent(Run.context(), Tasker.class).putExtra("from", "main");
		return Robolectric.buildActivity(Tasker.class, i).setup().get();
	}

	/**
	 * Reads the whole response as UTF-8 text; try-with-resources closes the stream even when
	 * reading throws. readAllBytes needs Java 9 or newer.
	 */
	static String get(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
