/*
 * Robolectric tests for registering, signing in and changing passwords. Each is checked against
 * the API server's rows and, where the app keeps a copy, against its local login_user table and
 * loginState preferences. The static helpers at the bottom are shared: AccountScreensTest imports
 * open, set, text and code from here. A test usually starts signed out through guest(), fills
 * fields with set, clicks, and waits with Run.until for the server's answer.
 */
package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.weplay.util.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;

/** Account: register, log in, passwords. The account screens themselves are in AccountScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@After
	public void drain() throws Exception {
		Run.drain();
	}

	@Test
	public void registerFromLoginLogsTheNewUserIn() throws Exception {
		guest();
		Login login = open(Login.class, new Intent());
		login.findViewById(R.id.bt_toreg).performClick();
		Register reg = (Register) Run.next(login);
		String phone = "13700000001";
		set(reg, R.id.et_phone, phone);
		reg.findViewById(R.id.bt_getcode).performClick();
		Run.until(() -> "效验码已经发送".equals(Run.toast()));
		set(reg, R.id.et_sn, "new@mail.example");
		set(reg, R.id.et_password, "abc123");
		set(reg, R.id.et_name, "newbie");
		set(reg, R.id.et_vcode, "x" + code(phone));
		reg.findViewById(R.id.bt_reg).performClick();
		Run.until(() -> "效验码错误".equals(Run.toast()));

		set(reg, R.id.et_vcode, code(phone));
		reg.findViewById(R.id.bt_reg).performClick();
		Run.until(() -> reg.isFinishing());
		JSONObject u = Run.api().rows("user", "phone", phone).get(0);
		assertEquals("new@mail.example", u.getString("email"));
		assertEquals(u.getString("id"), prefs().getUserId());
		// The new user is also saved once in the app's own database.
		assertEquals(1, count("select * from login_user where UserId=" + u.getString("id")));
	}

	@Test
	public void registerPhoneSendsTheCodeAndOpensMain() throws Exception {
		guest();
		SharedPreferenceUtil sp = prefs();
		sp.setRegEmail("phone@mail.example");
		sp.setRegPassword("abc123");
		sp.setRegName("phoner");
		sp.setRegPhone("13700000002");
		sp.setRegRepass("1");
		open(Login.class, new Intent()); // the way there: Login, then the registration form
		RegisterPhone reg = open(RegisterPhone.class, new Intent());
		reg.findViewById(R.id.bt_register).performClick();
		// Asserted without waiting, because with no code typed the form is refused before any
		// request.
		assertEquals("效验码不能为空", Run.toast());

		reg.findViewById(R.id.bt_send).performClick();
		Run.until(() -> !ApiServer.running.rows("smscode", "phone", "13700000002").isEmpty());
		set(reg, R.id.et_code, code("13700000002"));
		reg.findViewById(R.id.bt_register).performClick();
		Run.until(() -> reg.isFinishing());
		// Success signs the new user in and clears the saved registration email, as the lines
		// below check.
		assertEquals(Main.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Run.api().rows("user", "email", "phone@mail.example").get(0).getString("id"), prefs().getUserId());
		assertEquals("", prefs().getRegEmail());
	}

	@Test
	public void loginRefusesAWrongPasswordAndOffersSavedUsers() throws Exception {
		String first = Run.login("anna"), second = Run.login("bert");
		guest();
		Login login = open(Login.class, new Intent());
		set(login, R.id.et_sn, "anna@mail.example");
		set(login, R.id.et_password, "wrong1");
		login.findViewById(R.id.bt_login).performClick();
		Run.until(() -> "密码错误".equals(Run.toast()));
		// A refused password is wiped from the field.
		assertEquals("", text(login, R.id.et_password));

		login(login, "anna", true);
		// remember=true keeps the user's row in login_user, and the next Login is filled in from
		// it.
		assertEquals(1, count("select * from login_user where UserId=" + first));
		Login again = open(Login.class, new Intent());
		assertEquals("anna@mail.example", text(again, R.id.et_sn));
		assertEquals("secret1", text(again, R.id.et_password));
		// With only one saved user there is nothing to switch to.
		assertEquals(View.GONE, again.findViewById(R.id.bt_change_account).getVisibility());

		// a second saved user: both offered in the list, a pick fills in its account
		login(again, "bert", false);
		assertEquals(second, prefs().getUserId());
		Login third = open(Login.class, new Intent());
		assertEquals(View.VISIBLE, third.findViewById(R.id.bt_change_account).getVisibility());
		third.findViewById(R.id.bt_change_account).performClick();
		ListView users = third.lv_users;
		assertEquals(2, users.getAdapter().getCount());
		// This test does not fix the list's order, so it finds the row of the first user by name.
		int anna = third.usersList.get(0).get("name").equals("anna") ? 0 : 1;
		set(third, R.id.et_sn, "");
		users.performItemClick(null, anna, anna);
		assertEquals("anna@mail.example", text(third, R.id.et_sn));
		assertEquals("secret1", text(third, R.id.et_password));
		// bert kept no password: the pick leaves none of anna's
		users.performItemClick(null, 1 - anna, 1 - anna);
		assertEquals("bert@mail.example", text(third, R.id.et_sn));
		assertEquals("", text(third, R.id.et_password));
		assertFalse(((CheckBox) third.findViewById(R.id.cb_remember)).isChecked());
		// the same password is not stored the same way twice
		assertEquals(2, count("select distinct Password from login_user where UserId in (" + first + "," + second + ")"));
	}

	/**
	 * Signs in through an open Login with password secret1, the one that Run.login accounts use in
	 * these tests. It returns only when that screen has finished.
	 */
	static void login(Login l, String name, boolean remember) {
		set(l, R.id.et_sn, name + "@mail.example");
		set(l, R.id.et_password, "secret1");
		((CheckBox) l.findViewById(R.id.cb_remember)).setChecked(remember);
		l.findViewById(R.id.bt_login).performClick();
		Run.until(() -> l.isFinishing());
	}

	@Test
	public void findPasswordChecksTheCodeAndSetsANewPassword() throws Exception {
		Run.login("carl");
		JSONObject u = Run.api().rows("user", "name", "carl").get(0);
		String phone = u.getString("phone");
		guest();
		Login login = open(Login.class, new Intent());
		login.findViewById(R.id.bt_findpassword).performClick();
		FindPassword find = (FindPassword) Run.next(login);
		set(find, R.id.et_mobile, phone);
		find.findViewById(R.id.bt_getcode).performClick();
		Run.until(() -> !ApiServer.running.rows("smscode", "phone", phone).isEmpty());
		set(find, R.id.et_vcode, "000000".equals(code(phone)) ? "111111" : "000000");
		find.findViewById(R.id.bt_find).performClick();
		Run.until(() -> "效验码错误".equals(Run.toast()));

		set(find, R.id.et_vcode, code(phone));
		find.findViewById(R.id.bt_find).performClick();
		// The new-password fields only appear after the code is accepted.
		Run.until(() -> find.findViewById(R.id.ll_set).getVisibility() == View.VISIBLE);
		set(find, R.id.et_password, "newpass1");
		set(find, R.id.et_password2, "newpass1");
		find.findViewById(R.id.bt_set).performClick();
		Run.until(() -> find.isFinishing());
		// u is the server's live row, so it already shows the new password.
		assertEquals("newpass1", u.getString("password"));
	}

	@Test
	public void loginPassRefusesAWrongOldPasswordThenChangesIt() throws Exception {
		String id = Run.login("dora");
		LoginPass lp = open(LoginPass.class, new Intent());
		set(lp, R.id.et_oldpass, "wrong1");
		set(lp, R.id.et_newpass, "newpass2");
		set(lp, R.id.et_newpass_confirm, "newpass2");
		lp.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> "原密码错误".equals(Run.toast()));
		// The wrong old password is cleared from its field.
		assertEquals("", text(lp, R.id.et_oldpass));

		set(lp, R.id.et_oldpass, "secret1");
		lp.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> lp.isFinishing());
		assertEquals("newpass2", Run.api().row("user", id).getString("password"));
		assertEquals(Login.class.getName(), shadowOf(lp).getNextStartedActivity().getComponent().getClassName());
		// Changing the password signs the user out: Login opens and the stored user id is empty.
		assertEquals("", prefs().getUserId());
	}

	@Test
	public void payPassSetsThePayPassword() throws Exception {
		String id = Run.login("emil");
		PayPass pp = open(PayPass.class, new Intent());
		set(pp, R.id.et_oldpass, "secret1");
		set(pp, R.id.et_newpass, "pay123");
		set(pp, R.id.et_newpass_confirm, "pay124");
		pp.findViewById(R.id.bt_settle_accounts).performClick();
		// The mismatch is caught locally, before any request.
		assertEquals("新密码输入不一致", Run.toast());
		set(pp, R.id.et_newpass_confirm, "pay123");
		pp.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> pp.isFinishing());
		assertEquals("pay123", Run.api().row("user", id).getString("paypass"));
		// Setting the pay password leaves the login password as it was.
		assertEquals("secret1", Run.api().row("user", id).getString("password"));
	}

	// ---- helpers ----

	static void guest() throws Exception {
		Run.api();
		// Sets the stored user id to 1000, which these tests use as the signed-out state.
		prefs().setUserId("1000");
	}

	static SharedPreferenceUtil prefs() {
		return new SharedPreferenceUtil(Run.context(), "loginState");
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		// setClass points any given intent at c, and setup() takes the activity through create,
		// start and resume before it is returned.
		return Robolectric.buildActivity(c, i.setClass(Run.context(), c)).setup().get();
	}

	static void set(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The last text-message code the API sent to phone. */
	static String code(String phone) throws Exception {
		java.util.List<JSONObject> sms = Run.api().rows("smscode", "phone", phone);
		// The last row is taken as the newest code. If none is stored for the phone, get throws
		// IndexOutOfBoundsException.
		return sms.get(sms.size() - 1).getString("code");
	}

	static int count(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Run.context().getFilesDir() + "/judb", null);
		Cursor c = db.rawQuery(sql, null);
		// Counts the rows of the result, not a value in them. Pass a select of rows, because
		// select count(*) would always give 1 here.
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}
}
