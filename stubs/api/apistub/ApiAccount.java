/*
 * Part of ApiServer, the stand-in for the app's server: account endpoints (Login, Register,
 * RegisterPhone, and the text-message code that Register, RegisterPhone, FindPassword and Mobile ask for;
 * passwords, the account and its wealth, the bound mobile, other users, follows, feedback).
 * Users live in the "user" table: email, password, name, phone, marketer, photo, sex, state, latlng,
 * and once set paypass (until then the login password), wealth, contents.
 * Follows are "attention" rows (userid, attentionid, type user/shop/group), top-ups "trade" rows.
 */
package apistub;

import static apistub.ApiServer.IMG;
import static apistub.ApiServer.PAGE;
import static apistub.ApiServer.err;
import static apistub.ApiServer.now;
import static apistub.ApiServer.obj;
import static apistub.ApiServer.ok;
import static apistub.ApiServer.time;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class ApiAccount {
	static final Random random = new Random();

	public static void register(ApiServer api) {
		api.route("login", ApiAccount::login);
		api.route("Register", ApiAccount::register);
		api.route("sendMobileCode", ApiAccount::sendMobileCode);
		api.route("findPassword", ApiAccount::findPassword);
		api.route("updatePassword", ApiAccount::updatePassword);
		api.route("insertAccountMobile", ApiAccount::insertAccountMobile);
		api.route("getMyAccount", ApiAccount::getMyAccount);
		api.route("accountWithdraw", ApiAccount::accountWithdraw);
		api.route("AppConsume", ApiAccount::appConsume);
		api.route("updateUserWealth", ApiAccount::updateUserWealth);
		api.route("getUserDetails", ApiAccount::getUserDetails);
		api.route("getUserActiveList", ApiAccount::getUserActiveList);
		api.route("insertAttention", ApiAccount::insertAttention);
		api.route("getAttentionList", ApiAccount::getAttentionList);
		api.route("insertFeedBack", ApiAccount::insertFeedBack);
		api.route("about", ApiAccount::about);
	}

	/** The id of the user's shop, "0" when the user has none. */
	public static String shopid(ApiServer api, String uid) {
		for (JSONObject s : api.rows("shop", "userid", uid))
			return s.optString("id");
		return "0";
	}

	/** Login: email (the account: email, phone or id) and password, both DES; pwd goes back DES with key "KEY_HERE". */
	static Object login(ApiServer api, Req q) throws Exception {
		String sn = q.des("email").trim(), password = q.des("password");
		JSONObject u = null;
		for (JSONObject r : api.table("user"))
			if (sn.equals(r.optString("email")) || sn.equals(r.optString("phone")) || sn.equals(r.optString("id")))
				u = r;
		if (u == null)
			return err("user_error", "账号不存在");
		if (!password.equals(u.optString("password")))
			return err("password_error", "密码错误");
		if (u.optString("state").equals("lock"))
			return err("lock", "账户已经被锁定");
		String id = u.optString("id");
		return ok("登录成功", "userid", id, "shopid", shopid(api, id), "email", u.optString("email"),
				"pwd", ApiServer.enc(password, "KEY_HERE"), "photourl", u.optString("photo"), "name", u.optString("name"),
				"server", "127.0.0.1", "port", api.socket.port());
	}

	/** Register and RegisterPhone: email, password (DES), name, phone, marketer, code; pwd goes back as it is stored. */
	static Object register(ApiServer api, Req q) throws Exception {
		String email = q.s("email").trim(), phone = q.s("phone").trim(), password = q.des("password");
		if (!codeOk(api, phone, "register", q.s("code").trim()))
			return err("code_error", "效验码错误");
		for (JSONObject r : api.table("user")) {
			if (r.optString("phone").equals(phone))
				return err("phone_exist", "该手机号已注册");
			if (!email.equals("") && r.optString("email").equals(email))
				return err("email_exist", "该邮箱已注册");
		}
		JSONObject u = api.insert("user", obj("email", email, "password", password, "name", q.s("name").trim(),
				"phone", phone, "marketer", q.s("marketer"), "sex", "", "state", "normal", "latlng", ""));
		u.put("photo", IMG + "u" + u.optString("id") + ".jpg");
		return ok("注册成功", "userid", u.optString("id"), "shopid", "0", "email", email, "pwd", password,
				"photourl", u.optString("photo"), "name", u.optString("name"));
	}

	/**
	 * Sends a code to phone (DES) for type register (a new phone), binding (to bind or unbind) or
	 * password; the text goes to the log as
	 * "SMS <phone> <code>". statecode is "<sent at>|<now>": within 2 minutes the code sent before stands.
	 */
	static Object sendMobileCode(ApiServer api, Req q) throws Exception {
		String phone = q.des("phone").trim(), type = q.s("type"), now = now();
		boolean used = !api.rows("user", "phone", phone).isEmpty();
		if (used && type.equals("register"))
			return err("phone_exist", "该手机号已被使用");
		if (!used && type.equals("password"))
			return err("phone_none", "该手机号还没有注册");
		JSONObject last = lastCode(api, phone, type);
		if (last != null && time(now) - time(last.optString("pubdate")) < 120 * 1000)
			return ok("效验码已经发送", "statecode", last.optString("pubdate") + "|" + now);
		String code = String.format("%06d", random.nextInt(1000000));
		api.insert("smscode", obj("phone", phone, "type", type, "code", code, "pubdate", now));
		System.out.println("SMS " + phone + " " + code);
		return ok("效验码已经发送", "statecode", now + "|" + now);
	}

	static JSONObject lastCode(ApiServer api, String phone, String type) {
		JSONObject last = null;
		for (JSONObject r : api.rows("smscode", "phone", phone))
			if (r.optString("type").equals(type))
				last = r;
		return last;
	}

	/** Whether code is the last one sent to phone for type, within 30 minutes. */
	public static boolean codeOk(ApiServer api, String phone, String type, String code) {
		JSONObject last = lastCode(api, phone, type);
		return last != null && last.optString("code").equals(code)
				&& time(now()) - time(last.optString("pubdate")) < 30 * 60 * 1000;
	}

	/** FindPassword: the code sent to phone (DES) for type password; statecode is "<userid>|<password>". */
	static Object findPassword(ApiServer api, Req q) throws Exception {
		String phone = q.des("phone").trim();
		if (!codeOk(api, phone, q.s("type"), q.s("code").trim()))
			return err("code_error", "效验码错误");
		List<JSONObject> users = api.rows("user", "phone", phone);
		if (users.isEmpty())
			return err("phone_none", "该手机号还没有注册");
		JSONObject u = users.get(0);
		return ok("效验成功", "statecode", u.optString("id") + "|" + u.optString("password"));
	}

	/** The user's pay password: the login password until one is set. */
	static String paypass(JSONObject u) {
		return u.optString("paypass", u.optString("password"));
	}

	/** LoginPass, PayPass, FindPassword: item loginpass or paypass; oldpass and newpass DES. */
	static Object updatePassword(ApiServer api, Req q) throws Exception {
		JSONObject u = api.row("user", q.uid());
		if (u == null)
			return err("user_error", "账号不存在");
		boolean pay = q.s("item").equals("paypass");
		String old = pay ? paypass(u) : u.optString("password");
		if (!q.des("oldpass").equals(old))
			return err("password_error", "原密码错误");
		u.put(pay ? "paypass" : "password", q.des("newpass"));
		return ok(pay ? "支付密码修改成功" : "登录密码修改成功，请重新登录");
	}

	/** Mobile: binds mobile with its binding code and the pay password; the bound mobile again unbinds it. */
	static Object insertAccountMobile(ApiServer api, Req q) throws Exception {
		JSONObject u = api.row("user", q.uid());
		String mobile = q.s("mobile").trim();
		if (u == null)
			return err("user_error", "账号不存在");
		if (!q.des("paypass").equals(paypass(u)))
			return err("password_error", "支付密码错误");
		if (!codeOk(api, mobile, "binding", q.s("vcode").trim()))
			return err("code_error", "效验码错误");
		if (mobile.equals(u.optString("phone"))) {
			u.put("phone", "");
			return ok("已删除绑定", "statecode", "delete_success");
		}
		if (!api.rows("user", "phone", mobile).isEmpty())
			return err("phone_exist", "该手机号已被使用");
		u.put("phone", mobile);
		return ok("绑定成功", "statecode", "insert_success");
	}

	/** Personal and FragPersonal: the logged-in user's account. */
	static Object getMyAccount(ApiServer api, Req q) throws Exception {
		JSONObject u = api.row("user", q.uid());
		if (u == null)
			return err("user_error", "账号不存在");
		return ok("", "id", u.optString("id"), "name", u.optString("name"), "photo", u.optString("photo"),
				"email", u.optString("email"), "wealth", wealth(u), "contents", u.optString("contents"),
				"sex", u.optString("sex"), "mobile", u.optString("phone"), "ischecked", String.valueOf(!u.optString("phone").equals("")));
	}

	static String wealth(JSONObject u) {
		return String.format("%.2f", u.optDouble("wealth", 0));
	}

	/** Withdraw: price from the wealth to the named account (type: Alipay or a bank), with the pay password. */
	static Object accountWithdraw(ApiServer api, Req q) throws Exception {
		JSONObject u = api.row("user", q.uid());
		if (u == null)
			return err("user_error", "账号不存在");
		if (!q.des("paypass").equals(paypass(u)))
			return err("password_error", "支付密码错误");
		double price = Double.parseDouble(q.s("price").trim()), wealth = u.optDouble("wealth", 0);
		if (price > wealth)
			return err("wealth_error", "余额不足");
		u.put("wealth", wealth - price);
		api.insert("withdraw", obj("userid", u.optString("id"), "name", q.s("name"), "account", q.s("account"),
				"type", q.s("type"), "price", price, "state", "wait"));
		return ok("提现申请已提交");
	}

	/** The keys Personal and FragPersonal encrypt a top-up's spm ("user|<userid>|<price>") with. */
	static final String[] SPM_KEYS = { "changeme", "YOUR_KEY" };

	/** UnionPay top-up: a trade of the price in spm, unpaid; stateinfo is the trade number the pay control takes. */
	static Object appConsume(ApiServer api, Req q) throws Exception {
		String spm = q.s("spm"), price = null;
		if (spm.contains("|"))
			spm = spm.substring(0, spm.lastIndexOf('|'));
		for (String k : SPM_KEYS) {
			String[] p = ApiServer.des(spm, k).split("\\|");
			if (p.length == 3 && p[0].equals("user") && p[1].equals(q.uid()))
				price = p[2];
		}
		if (price == null)
			return err("spm_error", "充值参数错误");
		String tradenum = now().replaceAll("\\D", "") + String.format("%04d", random.nextInt(10000));
		api.insert("trade", obj("userid", q.uid(), "tradenum", tradenum, "price", price, "type", "unionpay", "state", "unpaid"));
		return ok(tradenum, "tradenum", tradenum);
	}

	/** After a top-up: credits the price (DES) of the user's trade tradenum once it is paid. */
	static Object updateUserWealth(ApiServer api, Req q) throws Exception {
		JSONObject u = api.row("user", q.uid());
		for (JSONObject t : api.rows("trade", "tradenum", q.s("tradenum")))
			if (u != null && t.optString("userid").equals(q.uid()) && t.optString("state").equals("paid")
					&& t.optString("price").equals(q.des("price"))) {
				u.put("wealth", u.optDouble("wealth", 0) + t.optDouble("price"));
				t.put("state", "credited");
				return ok("充值成功");
			}
		return err("trade_error", "没有已支付的交易");
	}

	/** User: userid (DES) as myuserid sees it; attention is whether myuserid follows them. */
	static Object getUserDetails(ApiServer api, Req q) throws Exception {
		JSONObject u = api.row("user", q.uid());
		if (u == null)
			return err("user_error", "账号不存在");
		return ok("", "id", u.optString("id"), "name", u.optString("name"), "photo", u.optString("photo"),
				"email", u.optString("email"), "sex", u.optString("sex"),
				"attention", String.valueOf(attention(api, q.s("myuserid"), "user", u.optString("id")) != null));
	}

	static JSONObject attention(ApiServer api, String uid, String type, String id) {
		for (JSONObject a : api.rows("attention", "userid", uid))
			if (a.optString("type").equals(type) && a.optString("attentionid").equals(id))
				return a;
		return null;
	}

	/** User's activity: their topics and replies, latest first, numbered by row; those after toprow. */
	static Object getUserActiveList(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		List<JSONObject> acts = new ArrayList<JSONObject>();
		for (JSONObject t : api.rows("topic", "userid", uid))
			acts.add(active(t, "topic", "发表了话题", t, t.optString("summary", t.optString("contents"))));
		for (JSONObject r : api.rows("topicreply", "userid", uid)) {
			JSONObject t = api.row("topic", r.optString("topicid"));
			if (t != null)
				acts.add(active(r, "reply", "回复了话题", t, r.optString("contents")));
		}
		acts.sort((a, b) -> b.optString("pubdate").compareTo(a.optString("pubdate")));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < acts.size(); i++)
			if (i + 1 > q.i("toprow") && out.size() < PAGE)
				out.add(acts.get(i).put("row", i + 1));
		return ApiServer.page(out, 0, PAGE);
	}

	static JSONObject active(JSONObject r, String type, String title, JSONObject topic, String contents) {
		return obj("id", r.optString("id"), "activeid", type + r.optString("id"), "authority", "public", "type", type,
				"title", title, "contents", contents.replaceAll("<[^>]*>", "").trim(), "state", "normal",
				"pubdate", r.optString("pubdate"), "itemid", topic.optString("id"), "itemtype", "topic",
				"itemtitle", topic.optString("title"));
	}

	/** User, Shop, Group, the home's shops: follows attentionid of type, or unfollows it when followed. */
	static Object insertAttention(ApiServer api, Req q) throws Exception {
		String uid = q.uid(), type = q.s("type"), id = q.s("attentionid");
		if (uid.equals(ApiServer.GUEST))
			return err("login", "请先登录");
		if (api.row(type, id) == null)
			return err("item_error", "关注对象不存在");
		JSONObject a = attention(api, uid, type, id);
		if (a != null) {
			api.delete("attention", a.optString("id"));
			return ok("已取消关注", "statecode", "del_success");
		}
		api.insert("attention", obj("userid", uid, "attentionid", id, "type", type, "brandid", q.s("brandid")));
		return ok("关注成功", "statecode", "add_success");
	}

	/** MyAttention (shops, groups) and FragMessageUsers (users): what the user follows of type. */
	static Object getAttentionList(ApiServer api, Req q) throws Exception {
		String uid = q.uid(), type = q.s("type");
		org.json.JSONArray out = new org.json.JSONArray();
		for (JSONObject a : api.rows("attention", "userid", uid)) {
			JSONObject item = api.row(type, a.optString("attentionid"));
			if (!a.optString("type").equals(type) || item == null)
				continue;
			String msg = "";
			if (type.equals("group"))
				for (JSONObject t : api.rows("topic", "groupid", item.optString("id")))
					msg = t.optString("title");
			out.put(obj("id", a.optString("id"), "userid", uid, "itemid", item.optString("id"),
					"itemtitle", item.optString("shopname", item.optString("name")), "itemtype", type,
					"itemicon", type.equals("user") ? item.optString("photo") : ApiHome.logo(item),
					"latlng", item.optString("latlng"), "msg", msg));
		}
		return out;
	}

	/** FeedBack: the user's text (from Android). */
	static Object insertFeedBack(ApiServer api, Req q) throws Exception {
		String contents = q.s("contents").trim();
		if (contents.equals(""))
			return err("contents_error", "内容不能为空");
		api.insert("feedback", obj("userid", q.uid(), "title", q.s("title"), "contents", contents, "type", q.s("type"), "from", q.s("from")));
		return ok("感谢您的反馈");
	}

	/** Setting's about page: the app's name and its latest version. */
	static Object about(ApiServer api, Req q) throws Exception {
		JSONObject up = ApiHome.latestUpdate(api);
		return "<html><body><h3>关于近邻</h3><p>" + (up == null ? "" : up.optString("title")) + "</p></body></html>";
	}
}
