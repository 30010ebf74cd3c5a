/*
 * Part of ApiServer, the stand-in for the app's server: delivery task endpoints. A task is an
 * "orders" row (the orders area's insertBuyOrder: userid, shopid, goodsid, totalprice, and the
 * buyer's name, phone, tel, address, latlng) that its shop offered for delivery: taskstate
 * "寻求快送" with a taskprice; once a tasker takes it, taskuserid is the tasker and taskstate
 * "快送中"; any other taskstate of a taken task counts as delivered. A "tasker" row (userid,
 * name, phone, latlng, deposit, account, shopin, usertrade) is made by registerTasker; the
 * marketer's shops and users are the "shop" and "user" rows whose marketer is the tasker's id.
 */
package apistub;

import static apistub.ApiServer.dist;
import static apistub.ApiServer.err;
import static apistub.ApiServer.obj;
import static apistub.ApiServer.ok;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApiTasks {

	static final String OPEN = "寻求快送", SHIPPING = "快送中";

	public static void register(ApiServer api) {
		api.route("getTaskList", ApiTasks::getTaskList);
		api.route("getTasker", ApiTasks::getTasker);
		api.route("registerTasker", ApiTasks::registerTasker);
		api.route("taskerWithdraw", ApiTasks::taskerWithdraw);
		api.route("getTop1TopicShare", ApiTasks::getTop1TopicShare);
		api.route("whatIsTaskerDeposit", ApiTasks::whatIsTaskerDeposit);
		api.route("whatIsMarketer", ApiTasks::whatIsMarketer);
	}

	/**
	 * TaskCenter (theuserid empty): the open tasks, nearest shop first; TaskShip (theuserid): the
	 * tasks that user is delivering. Each is numbered by "row"; the next page is the rows after toprow.
	 */
	static Object getTaskList(ApiServer api, Req q) throws Exception {
		String latlng = q.s("latlng"), tasker = q.s("theuserid");
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : api.table("orders")) {
			boolean mine = o.optString("taskstate").equals(SHIPPING) && o.optString("taskuserid").equals(tasker);
			if (tasker.equals("") ? !o.optString("taskstate").equals(OPEN) : !mine)
				continue;
			JSONObject shop = api.row("shop", o.optString("shopid"));
			JSONObject goods = api.row("goods", o.optString("goodsid"));
			String at = shop == null ? "" : shop.optString("latlng");
			out.add(obj("orderid", o.optString("id"), "goodsid", o.optString("goodsid"),
					"cover", goods == null ? "" : ApiServices.img(goods.optString("cover")),
					"totalprice", o.optString("totalprice"), "taskprice", o.optString("taskprice"),
					"shoplatlng", at, "userlatlng", o.optString("latlng"), "latlng", at,
					"shopname", shop == null ? "" : shop.optString("shopname"),
					"shoptel", shop == null ? "" : shop.optString("tel"),
					"shopaddress", shop == null ? "" : shop.optString("address"), "distance", dist(latlng, at),
					"name", o.optString("name"), "phone", o.optString("phone"), "tel", o.optString("tel"),
					"address", o.optString("address")));
		}
		ApiServer.order(out, "location", latlng);
		return ApiServer.rowsAfter(out, q.i("toprow"));
	}

	/** Tasker: the caller's tasker account, its marketing and its tasks; noexist_error before registering. */
	static Object getTasker(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		JSONObject user = api.row("user", uid), t = tasker(api, uid);
		if (user == null)
			return err("login_error", "请先登录");
		if (t == null)
			return err("noexist_error", "尚未开通快送专员");
		int now = 0, done = 0;
		double earned = 0;
		for (JSONObject o : api.rows("orders", "taskuserid", uid)) {
			if (o.optString("taskstate").equals(SHIPPING))
				now++;
			else if (!o.optString("taskstate").equals(OPEN)) {
				done++;
				earned += o.optDouble("taskprice", 0);
			}
		}
		return ok("", "account", money(t.optDouble("account", 0)), "wealth", money(user.optDouble("wealth", 0)),
				"deposit", money(t.optDouble("deposit", 0)), "shopcount", api.rows("shop", "marketer", uid).size(),
				"usercount", api.rows("user", "marketer", uid).size(), "shopin", money(t.optDouble("shopin", 0)),
				"usertrade", money(t.optDouble("usertrade", 0)), "taskcompletecount", done, "tasknowcount", now,
				"taskpricecount", money(earned));
	}

	/** Tasker: makes the caller a tasker (name, phone); exist_error when already one. */
	static Object registerTasker(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		if (api.row("user", uid) == null)
			return err("login_error", "请先登录");
		if (tasker(api, uid) != null)
			return err("exist_error", "已经开通快送专员");
		if (q.s("name").trim().equals("") || q.s("phone").trim().equals(""))
			return err("input_error", "姓名和电话不能为空");
		api.insert("tasker", obj("userid", uid, "name", q.s("name").trim(), "phone", q.s("phone").trim(),
				"latlng", q.s("latlng"), "deposit", 0, "account", 0, "shopin", 0, "usertrade", 0));
		return ok("快送专员开通成功");
	}

	/**
	 * Tasker's money, checked with the pay password: marketer_withdraw takes the marketing account
	 * and tasker_withdraw the deposit into the user's wealth; tasker_recharge moves wealth into the deposit.
	 */
	static Object taskerWithdraw(ApiServer api, Req q) throws Exception {
		String uid = q.uid(), type = q.s("type");
		JSONObject user = api.row("user", uid), t = tasker(api, uid);
		if (user == null || t == null)
			return err("noexist_error", "尚未开通快送专员");
		if (user.optString("paypass").equals("") || !user.optString("paypass").equals(q.des("paypass")))
			return err("password_error", "支付密码错误");
		double price;
		try {
			price = Double.parseDouble(q.s("price"));
		} catch (NumberFormatException e) {
			return err("price_error", "金额格式错误");
		}
		String from = type.equals("marketer_withdraw") ? "account" : type.equals("tasker_withdraw") ? "deposit" : "wealth";
		JSONObject source = from.equals("wealth") ? user : t, target = from.equals("wealth") ? t : user;
		String to = from.equals("wealth") ? "deposit" : "wealth";
		if (price <= 0 || price > source.optDouble(from, 0))
			return err("price_error", "金额超出可用额度");
		source.put(from, money(source.optDouble(from, 0) - price));
		target.put(to, money(target.optDouble(to, 0) + price));
		return ok(from.equals("wealth") ? "充值成功" : "提现成功，已转入账户余额");
	}

	/** Tasker's share: the most read topic. */
	static Object getTop1TopicShare(ApiServer api, Req q) throws Exception {
		List<JSONObject> topics = new ArrayList<JSONObject>();
		for (JSONObject t : api.table("topic"))
			topics.add(ApiForum.json(api, t, ""));
		if (topics.isEmpty())
			return err("noexist_error", "暂无可分享的话题");
		ApiServer.order(topics, "hot", "");
		JSONObject t = topics.get(0);
		return ok("", "id", t.optString("id"), "title", t.optString("title"), "summary", t.optString("summary"),
				"cover", ApiServices.img(t.optString("cover")));
	}

	/** Tasker's "what is" page on the deposit (信用额度). */
	static Object whatIsTaskerDeposit(ApiServer api, Req q) throws Exception {
		return page("什么是信用额度？", "信用额度是快送专员的押金，接单的商品总价不能超过信用额度。可充值，可提现到账户余额。");
	}

	/** Tasker's "what is" page on marketing, with the marketer's shop and user counts (m: the user id). */
	static Object whatIsMarketer(ApiServer api, Req q) throws Exception {
		String m = q.s("m");
		return page("如何推广赚钱？", "商家开店或用户注册时填写推广码 " + m + "，即成为您推广的商家或用户，入驻与交易均有提成。您已推广商家"
				+ api.rows("shop", "marketer", m).size() + "家，用户" + api.rows("user", "marketer", m).size() + "位。");
	}

	static String page(String title, String text) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><p>"
				+ text + "</p></body></html>";
	}

	static JSONObject tasker(ApiServer api, String uid) {
		List<JSONObject> t = api.rows("tasker", "userid", uid);
		return t.isEmpty() ? null : t.get(0);
	}

	static String money(double v) {
		return String.format("%.2f", v);
	}
}
