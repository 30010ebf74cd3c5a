/*
 * Part of ApiServer, the stand-in for the app's server: account endpoints (Login, Register,
 * RegisterPhone, and the text-message code that Register, RegisterPhone, FindPassword and Mobile ask for).
 * Users live in the "user" table: email, password, name, phone, marketer, photo, sex, state, latlng.
 */
package apistub;

import static apistub.ApiServer.IMG;
import static apistub.ApiServer.err;
import static apistub.ApiServer.now;
import static apistub.ApiServer.obj;
import static apistub.ApiServer.ok;
import static apistub.ApiServer.time;

import apistub.ApiServer.Req;

import java.util.Random;

import org.json.JSONObject;

public class ApiAccount {
	static final Random random = new Random();

	public static void register(ApiServer api) {
		api.route("login", ApiAccount::login);
		api.route("Register", ApiAccount::register);
		api.route("sendMobileCode", ApiAccount::sendMobileCode);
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
	 * Sends a code to phone (DES) for type register, binding or password; the text goes to the log as
	 * "SMS <phone> <code>". statecode is "<sent at>|<now>": within 2 minutes the code sent before stands.
	 */
	static Object sendMobileCode(ApiServer api, Req q) throws Exception {
		String phone = q.des("phone").trim(), type = q.s("type"), now = now();
		boolean used = !api.rows("user", "phone", phone).isEmpty();
		if (used && (type.equals("register") || type.equals("binding")))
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
}
