/*
 * Robolectric tests that drive the account screens against the API server reached through
 * Run.api(), checking both what the screens show and the rows the server holds. Each test signs a
 * user in with Run.login, opens a screen with AccountTest.open, clicks its widgets and waits with
 * Run.until for answers that arrive asynchronously. Rows returned by Run.api() are the server's
 * live objects, so a put() on one changes what the screens load next. Activities that a screen
 * starts for a result, such as PayActivity, are built with Run.next, and their result is handed
 * back by hand through receiveResult.
 */
package com.eltera.weplay;

import static com.eltera.weplay.AccountTest.code;
import static com.eltera.weplay.AccountTest.open;
import static com.eltera.weplay.AccountTest.set;
import static com.eltera.weplay.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.sdk.pay.demo.PayDemoActivity;
import com.unionpay.uppay.PayActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import apistub.ApiServer;

/** Account screens: Personal and FragPersonal, Mobile, User, MyAttention, Setting, FeedBack. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	@After
	public void drain() throws Exception {
		Run.drain();
	}

	@Test
	public void personalWithdrawsAndTopUpsStayUnpaid() throws Exception {
		String id = Run.login("fred");
		JSONObject u = Run.api().row("user", id);
		// The balance is set straight on the server row. The screen shows it with two decimals, so
		// 20 reads as 20.00.
		u.put("wealth", 20);
		Personal p = open(Personal.class, new Intent());
		// The details view only becomes visible once the profile has loaded, so every check below
		// waits for it.
		Run.until(() -> p.sv_details.getVisibility() == View.VISIBLE);
		assertEquals("余额:￥20.00", p.bt_wealth_text.getText().toString());
		assertEquals("fred@mail.example", p.tv_username.getText().toString());

		// withdraw 12 to a bank picked from the list; a wrong pay password is refused first
		p.bt_withdraw.performClick();
		p.bt_selectsort.performClick();
		ListView banks = p.lv_bank;
		// Position 1 of the bank list is the bank that the next assertion names.
		banks.performItemClick(null, 1, 1);
		assertEquals("中国工商银行", p.bt_selectsort.getText().toString());
		p.et_name.setText("Fred");
		p.et_account.setText("6222");
		p.et_withdraw.setText("12");
		p.et_paypass.setText("wrong1");
		p.bt_withdraw_submit.performClick();
		Run.until(() -> "支付密码错误".equals(Run.toast()));
		p.et_paypass.setText("secret1");
		p.bt_withdraw_submit.performClick();
		// The second attempt, with the right pay password, goes through: 20 - 12 leaves 8.
		Run.until(() -> "余额:￥8.00".equals(p.bt_wealth_text.getText().toString()));
		assertEquals("中国工商银行", Run.api().rows("withdraw", "userid", id).get(0).getString("type"));

		// top up 50 through UnionPay: a trade is opened, the pay control answers unpaid
		p.bt_wealth_right_box.performClick();
		p.bt_recharge_selectsort.performClick();
		p.lv_recharge_type.performItemClick(null, 1, 1);
		p.et_recharge.setText("50");
		p.bt_recharge_submit.performClick();
		// The pay control is started for a result once the trade is opened. Peeking keeps the
		// request, whose intent is needed again for receiveResult.
		Run.until(() -> shadowOf(p).peekNextStartedActivityForResult() != null);
		Intent req = shadowOf(p).peekNextStartedActivityForResult().intent;
		Activity pay = Run.next(p);
		assertTrue(pay instanceof PayActivity && pay.isFinishing());
		// Robolectric does not route a finished activity's result back by itself, so the pay
		// activity's code and data are delivered to the screen here.
		shadowOf(p).receiveResult(req, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertEquals("用户取消了充值", Run.toast());
		JSONObject trade = Run.api().rows("trade", "userid", id).get(0);
		assertEquals("50", trade.getString("price"));
		// The trade keeps the requested price and stays unpaid, and no money is credited.
		assertEquals("unpaid", trade.getString("state"));

		// Alipay: its pay screen opens with the price and account, and pays nothing
		p.bt_wealth_right_box.performClick();
		p.bt_recharge_selectsort.performClick();
		// Position 0 is the other pay type. It starts PayDemoActivity with a plain startActivity
		// rather than for a result.
		p.lv_recharge_type.performItemClick(null, 0, 0);
		p.et_recharge.setText("30");
		p.bt_recharge_submit.performClick();
		Intent alipay = shadowOf(p).getNextStartedActivity();
		assertEquals(PayDemoActivity.class.getName(), alipay.getComponent().getClassName());
		assertEquals("30", alipay.getStringExtra("price"));
		assertEquals("余额:￥8.00", p.bt_wealth_text.getText().toString());
		// The row object read at the start now holds 8, the result of the withdraw, and neither
		// top-up changed it.
		assertEquals(8.0, u.getDouble("wealth"), 0.001);
	}

	@Test
	public void updateUserWealthCreditsOnlyAPaidTrade() throws Exception {
		String id = Run.login("gina");
		Personal p = open(Personal.class, new Intent());
		Run.until(() -> p.sv_details.getVisibility() == View.VISIBLE);
		p.bt_wealth_right_box.performClick();
		p.bt_recharge_selectsort.performClick();
		p.lv_recharge_type.performItemClick(null, 1, 1);
		p.et_recharge.setText("5");
		p.bt_recharge_submit.performClick();
		Run.until(() -> shadowOf(p).peekNextStartedActivityForResult() != null);
		Intent req = shadowOf(p).peekNextStartedActivityForResult().intent;
		// Set before the pay activity is built, so it is the answer that activity reports.
		PayActivity.testPayResult = "success"; // the control claims paid; the server holds the trade unpaid
		Activity pay = Run.next(p);
		shadowOf(p).receiveResult(req, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		// Only the start of the failure toast is checked. The balance stays 0 both on screen and
		// on the server.
		Run.until(() -> Run.toast() != null && Run.toast().startsWith("充值失败"));
		assertEquals("余额:￥0.00", p.bt_wealth_text.getText().toString());
		assertEquals(0.0, Run.api().row("user", id).optDouble("wealth", 0), 0.001);
	}

	@Test
	public void fragPersonalShowsTheAccountInHomeAndItsTopUpStaysUnpaid() throws Exception {
		String id = Run.login("hugo");
		// An empty phone makes the personal tab show its unbound text and pass an empty mobile
		// extra to Mobile.
		Run.api().rows("user", "name", "hugo").get(0).put("phone", "");
		MainKaqi home = open(MainKaqi.class, new Intent());
		home.findViewById(R.id.bt_personal).performClick();
		// The tab's views exist only after the fragment is inflated, and the balance text only
		// after its data arrives, so the test waits for both.
		Run.until(() -> home.findViewById(R.id.bt_wealth_text) != null
				&& ((android.widget.TextView) home.findViewById(R.id.bt_wealth_text)).getText().toString().startsWith("余额"));
		assertEquals("余额:￥0.00", text(home, R.id.bt_wealth_text));
		assertEquals("未绑定手机", text(home, R.id.bt_mobile_text));
		home.findViewById(R.id.bt_mobile).performClick();
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(Mobile.class.getName(), i.getComponent().getClassName());
		assertEquals("", i.getStringExtra("mobile"));

		// top up through UnionPay from the tab: the pay control's unpaid answer comes back to the tab
		shadowOf(home).clearNextStartedActivities();
		home.findViewById(R.id.bt_wealth_right_box).performClick();
		// On the tab the top-up form is a PopupWindow, so its fields are reached through the
		// application's latest popup instead of activity fields.
		View recharge = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		recharge.findViewById(R.id.bt_recharge_selectsort).performClick();
		// The pay-type list opens in a second popup, whose list carries the id lv_address.
		ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_address);
		types.performItemClick(null, 1, 1);
		recharge.findViewById(R.id.bt_recharge_submit).performClick();
		// Submitting with no amount is refused at once, before any trade exists.
		assertEquals("请输入充值金额", Run.toast());
		((EditText) recharge.findViewById(R.id.et_recharge)).setText("50");
		recharge.findViewById(R.id.bt_recharge_submit).performClick();
		Run.until(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		Intent req = shadowOf(home).peekNextStartedActivityForResult().intent;
		Activity pay = Run.next(home);
		assertTrue(pay instanceof PayActivity);
		shadowOf(home).receiveResult(req, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertEquals("用户取消了充值", Run.toast());
		assertEquals("unpaid", Run.api().rows("trade", "userid", id).get(0).getString("state"));
		assertEquals("余额:￥0.00", text(home, R.id.bt_wealth_text));
	}

	@Test
	public void fragPersonalChangesThePhotoAndTellsWhenTheNextChangeIsRefused() throws Exception {
		Run.login("iris");
		MainKaqi home = open(MainKaqi.class, new Intent());
		home.findViewById(R.id.bt_personal).performClick();
		Run.until(() -> home.findViewById(R.id.iv_photo) != null);
		// The route map is live: replacing an entry changes how the server answers. The original
		// handler is therefore kept and put back in finally.
		Map<String, ApiServer.Api> routes = Run.routes();
		ApiServer.Api upload = routes.get("uploadimagemultipart");
		try {
			// There are two rounds. The first upload is accepted, and the second meets the
			// replaced route, which answers error.
			for (String told : new String[] { "头像已更新", "数据错误，请稍后再试" }) {
				// Clearing old toasts lets the wait below see only this round's message.
				ShadowToast.reset();
				home.findViewById(R.id.iv_photo).performClick();
				// Item 0 of the photo dialog starts a picker for a result. The picture is written
				// to the file its output extra points at before the result is delivered.
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
				Intent album = shadowOf(home).getNextStartedActivityForResult().intent;
				ShopOwnerTest.picture(new File(((Uri) album.getParcelableExtra("output")).getPath()));
				shadowOf(home).receiveResult(album, Activity.RESULT_OK, null);
				Run.until(() -> !Run.toast().equals(""));
				assertEquals(told, Run.toast());
				// the server then refuses the next photo, slower than the screen's first check
				routes.put("uploadimagemultipart", (api, q) -> {
					Thread.sleep(1500);
					return "error";
				});
			}
		} finally {
			routes.put("uploadimagemultipart", upload);
		}
	}

	@Test
	public void mobileBindsWithTheCodeAndPayPassword() throws Exception {
		String id = Run.login("ines");
		// With no phone, Mobile opens in bind mode, as its button text shows.
		Run.api().row("user", id).put("phone", "");
		Run.notOpened(Personal.class);
		MainKaqi home = Run.home();
		home.findViewById(R.id.bt_personal).performClick();
		Run.until(() -> home.findViewById(R.id.bt_mobile_text) != null && "未绑定手机".equals(text(home, R.id.bt_mobile_text)));
		home.findViewById(R.id.bt_mobile).performClick();
		Mobile m = (Mobile) Run.next(home);
		assertEquals("绑定手机", text(m, R.id.bt_settle_accounts));
		set(m, R.id.et_mobile, "13600000001");
		m.findViewById(R.id.bt_send).performClick();
		// The code is sent asynchronously. code() reads the last one the server stored for this
		// number.
		Run.until(() -> !ApiServer.running.rows("smscode", "phone", "13600000001").isEmpty());
		set(m, R.id.et_paypass, "secret1");
		m.findViewById(R.id.bt_settle_accounts).performClick();
		// Asserted without waiting, because an empty code is refused before any request is made.
		assertEquals("校验码不能为空", Run.toast());
		set(m, R.id.et_vcode, code("13600000001"));
		m.findViewById(R.id.bt_settle_accounts).performClick();
		// Once the phone is bound, the main button switches to delete mode and the send button
		// gets its label back.
		Run.until(() -> "删除绑定".equals(text(m, R.id.bt_settle_accounts)));
		assertEquals("13600000001", Run.api().row("user", id).getString("phone"));
		assertEquals("发送校验", text(m, R.id.bt_send));

		// the bound phone gets a code again, and with it the binding is deleted
		m.findViewById(R.id.bt_send).performClick();
		Run.until(() -> "效验码已经发送".equals(Run.toast()));
		set(m, R.id.et_vcode, code("13600000001"));
		set(m, R.id.et_paypass, "secret1");
		m.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> "绑定手机".equals(text(m, R.id.bt_settle_accounts)));
		// Deleting the binding empties the phone on the server row.
		assertEquals("", Run.api().row("user", id).getString("phone"));
		assertEquals("发送校验", text(m, R.id.bt_send));
	}

	@Test
	public void userShowsProfileAndActivityAndFollows() throws Exception {
		String me = Run.login("jane");
		// A second user with one topic. The profile title joins the name with a sex symbol.
		JSONObject other = Run.api().insert("user", ApiServer.obj("email", "kim@mail.example", "password", "x", "name", "kim",
				"phone", "13500000001", "sex", "男", "photo", "", "state", "normal"));
		JSONObject topic = Run.api().insert("topic", ApiServer.obj("userid", other.getString("id"), "title", "Kim's bikes",
				"contents", "<p>Two bikes to swap</p>", "groupid", "", "sortid", "1", "latlng", ""));
		User user = open(User.class, new Intent().putExtra("id", other.getString("id")));
		Run.until(() -> user.adapter_active != null);
		assertEquals("kim(♂)", user.tv_title.getText().toString());
		assertEquals("他的动态", user.tv_list_title.getText().toString());
		assertEquals(1, user.activeList.size());
		assertEquals("Kim's bikes", user.activeList.get(0).get("itemtitle"));
		// The topic's HTML contents are listed with the tags removed.
		assertEquals("Two bikes to swap", user.activeList.get(0).get("contents"));

		// Following adds one attention row for the signed-in user and flips the button text.
		user.bt_attention.performClick();
		Run.until(() -> "取消关注".equals(user.bt_attention.getText().toString()));
		assertEquals(1, Run.api().rows("attention", "userid", me).size());
		assertEquals(topic.getString("id"), user.activeList.get(0).get("itemid"));
	}

	@Test
	public void myAttentionListsFollowedShopsAndGroupsByPinyin() throws Exception {
		String me = Run.login("lena");
		// The shops are inserted out of order. Sorting by pinyin puts the Chinese name ahead of
		// Bike and Zoo in the expected order.
		for (String name : new String[] { "Zoo shop", "阿福小店", "Bike shop" })
			follow(me, "shop", Run.api().insert("shop", ApiServer.obj("shopname", name, "latlng", "", "userid", "1")));
		follow(me, "group", Run.api().insert("group", ApiServer.obj("name", "骑行组")));
		MyAttention m = open(MyAttention.class, new Intent());
		// The shops list is the first fragment of MyAttention.
		com.eltera.fragment.FragAttentionShops shops = (com.eltera.fragment.FragAttentionShops) m.getSupportFragmentManager().getFragments().get(0);
		android.widget.ExpandableListView list = (android.widget.ExpandableListView) shops.getView().findViewById(android.R.id.list);
		Run.until(() -> list.getExpandableListAdapter() != null);
		android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
		String order = "";
		// Flattens every group's children into one string, each title followed by a semicolon, so
		// the whole order is compared in one assertion.
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				order += ((com.eltera.util.Attention) a.getChild(g, c)).getItemTitle() + ";";
		assertEquals("阿福小店;Bike shop;Zoo shop;", order);
		assertEquals(View.VISIBLE, shops.getView().findViewById(R.id.assort).getVisibility());

		m.findViewById(R.id.select_groups).performClick();
		// The groups fragment is added on the click, so the test waits until it exists and has a
		// view.
		Run.until(() -> m.getSupportFragmentManager().getFragments().size() > 1
				&& m.getSupportFragmentManager().getFragments().get(1).getView() != null);
		View groups = m.getSupportFragmentManager().getFragments().get(1).getView();
		android.widget.ExpandableListView gl = (android.widget.ExpandableListView) groups.findViewById(android.R.id.list);
		Run.until(() -> gl.getExpandableListAdapter() != null);
		assertEquals("骑行组", ((com.eltera.util.Attention) gl.getExpandableListAdapter().getChild(0, 0)).getItemTitle());
	}

	/**
	 * Links uid to the item's id with an attention row of the given type, the shape the attention
	 * lists read.
	 */
	static void follow(String uid, String type, JSONObject item) throws Exception {
		Run.api().insert("attention", ApiServer.obj("userid", uid, "attentionid", item.getString("id"), "type", type));
	}

	@Test
	public void settingOpensAboutAndFeedBackRefusesAnEmptyText() throws Exception {
		String id = Run.login("mona");
		Setting s = open(Setting.class, new Intent());
		s.findViewById(R.id.bt_about).performClick();
		Browser b = (Browser) Run.next(s);
		// The about button opens Browser with the about page's address in its url extra.
		assertEquals("http://api.nearby.example/html/about.aspx", b.getIntent().getStringExtra("url"));

		s.findViewById(R.id.bt_feedback).performClick();
		FeedBack f = (FeedBack) Run.next(s);
		f.findViewById(R.id.bt_submit).performClick();
		// An empty text is refused at once by the minimum-length check.
		assertEquals("内容不能少于15字", Run.toast());
		set(f, R.id.et_contents, "The map should show the shops near me first.");
		f.findViewById(R.id.bt_submit).performClick();
		// A long enough text is stored on the server, and then the screen closes.
		Run.until(() -> f.isFinishing());
		assertEquals("The map should show the shops near me first.", Run.api().rows("feedback", "userid", id).get(0).getString("contents"));

		// exit (the button says so): every open screen closes and the process is asked to end (refused here)
		assertEquals("退出", text(s, R.id.bt_logout));
		SecurityManager before = System.getSecurityManager();
		// Allows every permission but turns System.exit into an exception carrying its status.
		// This lets the test see logout's exit without ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			s.findViewById(R.id.bt_logout).performClick();
			// Reached only if logout never called System.exit.
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Puts back the manager that was in place, so later tests run as before.
			System.setSecurityManager(before);
		}
		// Logout finished both Setting and the Browser opened from it.
		assertTrue(s.isFinishing() && b.isFinishing());
	}
}
