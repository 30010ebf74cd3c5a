/*
 * Part of ApiServer, the stand-in for the app's server: cart, orders, payment and brand endpoints
 * (FragShopcart, HuntAddress/Buy, Pay, CheckPay, Orders, OrdersDetails, ShopOrders, Brand*).
 * Cart rows ("shopcart") keep what insertShopcart posts: userid, goodsid, sum, msg.
 * An order ("orders") is one goods of one checkout: buyid (the checkout, a "buy" row), userid, goodsid,
 * shopid, guserid (the shop's owner), title, cover, price, sum, totalprice, msg, the address (name, phone,
 * tel, address, citycode), state (未处理, 待发货 once paid, 已发货, 交易完成, 已退款), pstate (待付款, 已付款),
 * pmethod (货到付款 until paid from the wallet: 余额支付), the dates (pdate paid, mdate shipped, cdate done), mailname/mailcode/mailnumber, apps.
 * A user's wallet is the user row's wealth, checked with its pay password (ApiAccount.paypass).
 * Brands (O2O chains): a brand's id is its head shop's id (the head's brandid is its own id); its "brand" row (seed.json) holds brand,
 * photo, isenforce, agentlimit, settletype. An agent shop keeps brandid, brandfatherid and fatheruserid
 * (the shop that added it and its owner), agent, its grade (1, 2, ...), and brandstate (开启 once added), as getShop answers them; a brand goods put on an agent's shop is a goods copy with o2oid.
 */
package apistub;

import static apistub.ApiServer.err;
import static apistub.ApiServer.now;
import static apistub.ApiServer.obj;
import static apistub.ApiServer.ok;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiOrders {

	public static void register(ApiServer api) {
		api.route("getShopcart", ApiOrders::getShopcart);
		api.route("getShopcartList", ApiOrders::getShopcartList);
		api.route("updateShopcart", ApiOrders::updateShopcart);
		api.route("deleteShopcart", ApiOrders::deleteShopcart);
		api.route("getAddressList", ApiOrders::getAddressList);
		api.route("insertBuyOrder", ApiOrders::insertBuyOrder);
		api.route("insertHuntBuy", ApiOrders::insertHuntBuy);
		api.route("getOrderPay", ApiOrders::getOrderPay);
		api.route("toPay", ApiOrders::toPay);
		api.route("checkPay", ApiOrders::checkPay);
		api.route("getOrdersList", ApiOrders::getOrdersList);
		api.route("getShopOrdersList", ApiOrders::getShopOrdersList);
		api.route("getOrderDetails", ApiOrders::getOrderDetails);
		api.route("getMails", ApiOrders::getMails);
		api.route("getShip", ApiOrders::getShip);
		api.route("insertShip", ApiOrders::insertShip);
		api.route("insertOrderApply", ApiOrders::insertOrderApply);
		api.route("updateOrderO2O", ApiOrders::updateOrderO2O);
		api.route("updateOrderTask", ApiOrders::updateOrderTask);
		api.route("getOrderTasker", ApiOrders::getOrderTasker);
		api.route("orderTaskCheck", ApiOrders::orderTaskCheck);
		api.route("getBrand", ApiOrders::getBrand);
		api.route("updateBrand", ApiOrders::updateBrand);
		api.route("getBrandAgent", ApiOrders::getBrandAgent);
		api.route("insertAgent", ApiOrders::insertAgent);
		api.route("deleteShopO2O", ApiOrders::deleteShopO2O);
		api.route("getBrandGoods", ApiOrders::getBrandGoods);
		api.route("insertGoodsO2O", ApiOrders::insertGoodsO2O);
		api.route("getOrdersO2O", ApiOrders::getOrdersO2O);
	}

	// ---- cart ----

	/** The user's cart rows whose goods still exist, with their goods. */
	static List<JSONObject[]> cart(ApiServer api, String uid) {
		List<JSONObject[]> out = new ArrayList<JSONObject[]>();
		for (JSONObject c : api.rows("shopcart", "userid", uid)) {
			JSONObject g = api.row("goods", c.optString("goodsid"));
			if (g != null)
				out.add(new JSONObject[] { c, g });
		}
		return out;
	}

	/** FragShopcart: [{id, name, latlng (the shop), carts: [{id, goodsid, cover, title, price, stock, ordersum, propertyvalue, msg}]}]. */
	static Object getShopcart(ApiServer api, Req q) throws Exception {
		Map<String, JSONObject> shops = new LinkedHashMap<String, JSONObject>();
		for (JSONObject[] cg : cart(api, q.uid())) {
			String sid = cg[1].optString("shopid");
			JSONObject s = shops.get(sid);
			if (s == null) {
				JSONObject shop = api.row("shop", sid);
				s = obj("id", sid, "name", shop == null ? "" : shop.optString("shopname"),
						"latlng", shop == null ? "" : shop.optString("latlng"), "carts", new JSONArray());
				shops.put(sid, s);
			}
			s.getJSONArray("carts").put(obj("id", cg[0].optString("id"), "goodsid", cg[1].optString("id"),
					"cover", cg[1].optString("cover"), "title", cg[1].optString("title"), "price", cg[1].optString("price"),
					"stock", cg[1].optString("stock"), "ordersum", cg[0].optString("sum"),
					"propertyvalue", cg[0].optString("propertyvalue"), "msg", cg[0].optString("msg")));
		}
		return new JSONArray(shops.values());
	}

	/** The user's cart rows in carts ("|id|id", FragShopcart's selection, which Buy posts), with their goods. */
	static List<JSONObject[]> selected(ApiServer api, Req q) {
		List<JSONObject[]> out = new ArrayList<JSONObject[]>();
		for (JSONObject[] cg : cart(api, q.uid()))
			if ((q.s("carts") + "|").contains("|" + cg[0].optString("id") + "|"))
				out.add(cg);
		return out;
	}

	/** Buy: the selected cart rows flat, [{id, gid, title, cover, price, stock, osum, pvalue, msg, sn, un, lat, lng}]. */
	static Object getShopcartList(ApiServer api, Req q) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject[] cg : selected(api, q)) {
			JSONObject shop = api.row("shop", cg[1].optString("shopid"));
			String[] ll = (shop == null ? "0,0" : shop.optString("latlng", "0,0")).split(",");
			out.put(obj("id", cg[0].optString("id"), "gid", cg[1].optString("id"), "title", cg[1].optString("title"),
					"cover", cg[1].optString("cover"), "price", cg[1].optString("price"), "stock", cg[1].optString("stock"),
					"osum", cg[0].optString("sum"), "pvalue", cg[0].optString("propertyvalue"), "msg", cg[0].optString("msg"),
					"sn", shop == null ? "" : shop.optString("shopname"), "un", shop == null ? "" : shop.optString("url"),
					"lat", ll[0].trim(), "lng", ll.length > 1 ? ll[1].trim() : "0"));
		}
		return out;
	}

	/** A cart row of the user, or null. */
	static JSONObject myCart(ApiServer api, Req q, String id) {
		JSONObject c = api.row("shopcart", id);
		return c != null && c.optString("userid").equals(q.uid()) ? c : null;
	}

	/** AdapterShopcart: update, a JSON array [{id, ordersum, msg, propertyvalue}]; a count within the goods' stock. */
	static Object updateShopcart(ApiServer api, Req q) throws Exception {
		JSONArray up = new JSONArray(q.s("update"));
		for (int i = 0; i < up.length(); i++) {
			JSONObject u = up.getJSONObject(i), c = myCart(api, q, u.optString("id"));
			if (c == null)
				return err("cart_error", "购物车中没有该商品");
			JSONObject g = api.row("goods", c.optString("goodsid"));
			if (u.optInt("ordersum") < 1 || g != null && u.optInt("ordersum") > g.optInt("stock"))
				return err("stock_error", "库存不足");
		}
		for (int i = 0; i < up.length(); i++) {
			JSONObject u = up.getJSONObject(i), c = myCart(api, q, u.optString("id"));
			c.put("sum", u.optString("ordersum")).put("msg", u.optString("msg")).put("propertyvalue", u.optString("propertyvalue"));
		}
		return ok("修改成功");
	}

	/** AdapterShopcartCart: id, the user's cart row. */
	static Object deleteShopcart(ApiServer api, Req q) throws Exception {
		JSONObject c = myCart(api, q, q.s("id"));
		if (c == null)
			return err("cart_error", "购物车中没有该商品");
		api.delete("shopcart", c.optString("id"));
		return ok("删除成功");
	}

	// ---- checkout ----

	/** HuntAddress: the addresses of the user's earlier orders, each once, [{name, phone, tel, address, citycode}]. */
	static Object getAddressList(ApiServer api, Req q) throws Exception {
		Map<String, JSONObject> seen = new LinkedHashMap<String, JSONObject>();
		List<JSONObject> mine = api.rows("orders", "userid", q.uid());
		for (int i = mine.size() - 1; i >= 0; i--) {
			JSONObject a = ApiServer.pick(mine.get(i), "name", "phone", "tel", "address", "citycode");
			seen.put(a.toString(), a);
		}
		return new JSONArray(seen.values());
	}

	/** A new unpaid order of sum goods g at the request's address. */
	static JSONObject order(ApiServer api, Req q, String buyid, JSONObject g, int sum, String msg) throws Exception {
		JSONObject shop = api.row("shop", g.optString("shopid"));
		double price = g.optDouble("price", 0);
		g.put("stock", g.optInt("stock") - sum);
		return api.insert("orders", obj("buyid", buyid, "userid", q.uid(), "goodsid", g.optString("id"),
				"shopid", g.optString("shopid"), "guserid", shop == null ? g.optString("userid") : shop.optString("userid"),
				"title", g.optString("title"), "cover", g.optString("cover"), "price", g.optString("price"), "sum", sum,
				"totalprice", String.valueOf(price * sum), "msg", msg, "name", q.s("name"), "phone", q.s("phone"), "tel", q.s("tel"),
				"address", q.s("address"), "citycode", q.s("citycode"), "latlng", q.s("latlng"), "huntid", q.s("huntid"),
				"state", "未处理", "pstate", "待付款", "pmethod", "货到付款", "pdate", "", "mdate", "", "cdate", "",
				"mailname", "", "mailcode", "", "mailnumber", "", "apps", new JSONArray()));
	}

	static String newBuy(ApiServer api, Req q) throws Exception {
		return api.insert("buy", obj("userid", q.uid())).optString("id");
	}

	/** Buy from the cart: the selected cart rows become one checkout's orders; stateinfo is its buyid. */
	static Object insertBuyOrder(ApiServer api, Req q) throws Exception {
		List<JSONObject[]> cart = selected(api, q);
		if (cart.isEmpty())
			return err("cart_error", "购物车中没有商品");
		for (JSONObject[] cg : cart)
			if (cg[0].optInt("sum") > cg[1].optInt("stock"))
				return err("stock_error", cg[1].optString("title") + " 库存不足");
		String buyid = newBuy(api, q);
		for (JSONObject[] cg : cart) {
			order(api, q, buyid, cg[1], cg[0].optInt("sum"), cg[0].optString("msg"));
			api.delete("shopcart", cg[0].optString("id"));
		}
		return ok(buyid);
	}

	/**
	 * HuntAddress with one goods (bought at once, or found in a hunt: huntid): goodsid, sum, msg.
	 * A found goods must be the caller's, of this goods and not yet taken (as MyHunt offers it); it is taken then.
	 */
	static Object insertHuntBuy(ApiServer api, Req q) throws Exception {
		JSONObject g = api.row("goods", q.s("goodsid"));
		if (g == null)
			return err("goods_error", "商品不存在");
		if (q.i("sum") < 1 || q.i("sum") > g.optInt("stock"))
			return err("stock_error", "库存不足");
		JSONObject h = q.i("huntid") == 0 ? null : api.row("hunt", q.s("huntid"));
		if (q.i("huntid") != 0 && (h == null || !h.optString("huntuserid").equals(q.uid())
				|| !h.optString("goodsid").equals(q.s("goodsid")) || h.optString("isreceived").equals("true")))
			return err("hunt_error", "宝藏不存在或已领取");
		if (h != null)
			h.put("isreceived", "true");
		order(api, q, newBuy(api, q), g, q.i("sum"), q.s("msg"));
		return ok("下单成功，请到我的订单付款");
	}

	// ---- pay ----

	/** The caller's unpaid orders of a checkout (type "buy") or the one order (type "order"). */
	static List<JSONObject> unpaid(ApiServer api, Req q, String id, String type) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : type.equals("buy") ? api.rows("orders", "buyid", id) : api.rows("orders", "id", id))
			if (o.optString("userid").equals(q.uid()) && o.optString("pstate").equals("待付款"))
				out.add(o);
		return out;
	}

	static double total(List<JSONObject> orders) {
		double t = 0;
		for (JSONObject o : orders)
			t += o.optDouble("totalprice", 0);
		return t;
	}

	/** Pay: buyid, buytype; [{state, email, wealth, allprice}]. */
	static Object getOrderPay(ApiServer api, Req q) throws Exception {
		List<JSONObject> orders = unpaid(api, q, q.s("buyid"), q.s("buytype"));
		if (orders.isEmpty())
			return err("order_error", "该订单不存在或已付款");
		JSONObject u = api.row("user", q.uid());
		return ok("", "email", u == null ? "" : u.optString("email"), "wealth", u == null ? 0 : u.optDouble("wealth", 0),
				"allprice", total(orders));
	}

	/** Pays orders from the user's wallet with the pay password; null when paid, else the error answer. */
	static JSONArray payFromWallet(ApiServer api, Req q, List<JSONObject> orders, String pwdcode) throws Exception {
		JSONObject u = api.row("user", q.uid());
		if (u == null || !q.des("pwd").equals(ApiAccount.paypass(u)))
			return err(pwdcode, "支付密码错误");
		double t = total(orders), wealth = u.optDouble("wealth", 0);
		if (wealth < t)
			return err("wealth_error", "余额不足，订单未付款");
		u.put("wealth", wealth - t);
		for (JSONObject o : orders) {
			o.put("pstate", "已付款").put("pdate", now()).put("pmethod", "余额支付");
			if (o.optString("state").equals("未处理"))
				o.put("state", "待发货");
		}
		return null;
	}

	/** Pay: payid, paytype, pwd (DES). */
	static Object toPay(ApiServer api, Req q) throws Exception {
		List<JSONObject> orders = unpaid(api, q, q.s("payid"), q.s("paytype"));
		if (orders.isEmpty())
			return err("order_error", "该订单不存在或已付款");
		JSONArray e = payFromWallet(api, q, orders, "pwd_error");
		return e != null ? e : ok("付款成功");
	}

	/** CheckPay, the buyer confirms a shipped order (paying it now if still unpaid): orderid, pwd (DES). */
	static Object checkPay(ApiServer api, Req q) throws Exception {
		JSONObject o = api.row("orders", q.s("orderid"));
		if (o == null || !o.optString("userid").equals(q.uid()) || !o.optString("state").equals("已发货"))
			return err("state_error", "订单不能确认收货");
		List<JSONObject> one = new ArrayList<JSONObject>();
		if (o.optString("pstate").equals("待付款"))
			one.add(o);
		JSONArray e = payFromWallet(api, q, one, "password_error");
		if (e != null)
			return e;
		o.put("state", "交易完成").put("cdate", now());
		JSONObject owner = api.row("user", o.optString("guserid"));
		if (owner != null)
			owner.put("wealth", owner.optDouble("wealth", 0) + o.optDouble("totalprice", 0));
		return ok("交易完成");
	}

	// ---- orders ----

	static JSONArray list(List<JSONObject> orders) {
		JSONArray out = new JSONArray();
		for (int i = orders.size() - 1; i >= 0; i--) {
			JSONObject o = orders.get(i);
			out.put(obj("id", o.optString("id"), "buyid", o.optString("buyid"), "gid", o.optString("goodsid"),
					"cover", o.optString("cover"), "tprice", o.optString("totalprice"), "osum", o.optString("sum"),
					"state", o.optString("state"), "odate", o.optString("pubdate"), "pstate", o.optString("pstate")));
		}
		return out;
	}

	/** Orders: the user's orders, latest first. */
	static Object getOrdersList(ApiServer api, Req q) throws Exception {
		return list(api.rows("orders", "userid", q.uid()));
	}

	/** ShopOrders: the orders of the user's shop (shopid), latest first. */
	static Object getShopOrdersList(ApiServer api, Req q) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : api.rows("orders", "shopid", q.s("shopid")))
			if (o.optString("guserid").equals(q.uid()))
				out.add(o);
		return list(out);
	}

	/** An order that the caller takes part in (buyer, seller, their brand's head, the delivering shop or, offered, its brand's shops), or null. */
	static JSONObject myOrder(ApiServer api, Req q) {
		JSONObject o = api.row("orders", q.s("orderid"));
		String u = q.uid();
		if (o == null || !(u.equals(o.optString("userid")) || u.equals(o.optString("guserid")) || u.equals(o.optString("poto"))
				|| u.equals(o.optString("mailuserid")) || o.optString("iso2o").equals("true")
				&& brandOf(api, api.row("shop", o.optString("shopid"))).equals(brandOf(api, myShop(api, q)))))
			return null;
		return o;
	}

	/** OrdersDetails: orderid; [{getstate, ...the order, its shop and address, apps as JSON text}]. */
	static Object getOrderDetails(ApiServer api, Req q) throws Exception {
		JSONObject o = myOrder(api, q);
		if (o == null)
			return new JSONArray().put(obj("getstate", "error", "getstateinfo", "订单不存在"));
		JSONObject s = api.row("shop", o.optString("shopid")), ms = api.row("shop", ApiAccount.shopid(api, o.optString("mailuserid")));
		String[] ll = (s == null ? "0,0" : s.optString("latlng", "0,0")).split(",");
		return new JSONArray().put(obj("getstate", "success", "getstateinfo", "", "buyid", o.optString("buyid"),
				"title", o.optString("title"), "cover", o.optString("cover"), "gid", o.optString("goodsid"), "pvalue", "",
				"omprice", o.optString("price"), "osum", o.optString("sum"), "tprice", o.optString("totalprice"),
				"sname", s == null ? "" : s.optString("shopname"), "sid", o.optString("shopid"), "stel", s == null ? "" : s.optString("tel"),
				"saddress", s == null ? "" : s.optString("address"), "slat", ll[0].trim(), "slng", ll.length > 1 ? ll[1].trim() : "0",
				"sloctree", s == null ? "" : s.optString("loctree"), "odate", o.optString("pubdate"), "pdate", o.optString("pdate"),
				"mdate", o.optString("mdate"), "cdate", o.optString("cdate"), "name", o.optString("name"), "phone", o.optString("phone"),
				"tel", o.optString("tel"), "address", o.optString("address"), "citycode", o.optString("citycode"),
				"state", o.optString("state"), "pstate", o.optString("pstate"), "pmethod", o.optString("pmethod"), "msg", o.optString("msg"),
				"ouserid", o.optString("userid"), "guserid", o.optString("guserid"), "enddate", "", "mnumber", o.optString("mailnumber"),
				"mname", o.optString("mailname"), "mcode", o.optString("mailcode"), "apps", o.optString("apps", "[]"),
				"taskprice", o.optString("taskprice"), "taskstate", o.optString("taskstate"), "taskuserid", o.optString("taskuserid"),
				"brandid", s == null ? "" : s.optString("brandid"), "iso2o", o.optString("iso2o", "false"), "poto", o.optString("poto"),
				"mailuserid", o.optString("mailuserid"), "mailshopname", ms == null ? "" : ms.optString("shopname"),
				"mailshopid", ms == null ? "" : ms.optString("id")));
	}

	/** OrdersDetails: the couriers a shop ships with (seed.json "mail"), [{id, mailname, mailcode}]. */
	static Object getMails(ApiServer api, Req q) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject m : api.table("mail"))
			out.put(ApiServer.pick(m, "id", "mailname", "mailcode"));
		return out;
	}

	/** OrdersDetails: code, number; [{data: the tracking as JSON text [{time, context}]}], from the shipped orders. */
	static Object getShip(ApiServer api, Req q) throws Exception {
		JSONArray data = new JSONArray();
		for (JSONObject o : api.rows("orders", "mailnumber", q.s("number")))
			if (o.optString("mailcode").equals(q.s("code")))
				data.put(obj("time", o.optString("mdate"), "context", "已发货，" + o.optString("mailname") + " " + q.s("number")));
		return new JSONArray().put(obj("data", data.toString()));
	}

	/** OrdersDetails, the seller ships: orderid, mailname, mailcode, mailnumber. */
	static Object insertShip(ApiServer api, Req q) throws Exception {
		JSONObject o = myOrder(api, q);
		if (o == null || o.optString("userid").equals(q.uid()))
			return err("user_error", "你无权修改物流信息");
		String st = o.optString("state");
		if (!st.equals("待发货") && !st.equals("已发货") && !(st.equals("未处理") && o.optString("pmethod").equals("货到付款")))
			return err("state_error", "订单" + st + "，不能发货");
		o.put("mailname", q.s("mailname")).put("mailcode", q.s("mailcode")).put("mailnumber", q.s("mailnumber"))
				.put("state", "已发货").put("mdate", now());
		return ok("发货成功");
	}

	/** OrdersDetails, the buyer applies (apptype refund or lengthen) with contents; kept in the order's apps, answered as JSON text. */
	static Object insertOrderApply(ApiServer api, Req q) throws Exception {
		JSONObject o = myOrder(api, q);
		if (o == null || !o.optString("userid").equals(q.uid()))
			return err("user_error", "订单不存在");
		JSONArray apps = o.getJSONArray("apps");
		apps.put(obj("id", apps.length() + 1, "userid", q.uid(), "type", q.s("apptype"),
				"appvalue", q.s("apptype").equals("refund") ? "申请退款" : "延长收货", "contents", q.s("contents"),
				"pubdate", now(), "replydate", now(), "appstate", "未处理"));
		return ok("申请已提交", "apps", apps.toString());
	}

	// ---- local delivery (快送) ----

	/** A seller's order not yet shipped, or null. */
	static JSONObject toShip(ApiServer api, Req q, JSONObject o) {
		return o != null && o.optString("guserid").equals(q.uid()) && o.optString("mailname").equals("") ? o : null;
	}

	/** OrdersDetails, the seller asks (onstate true, with price) for a courier, or stops asking: orderid (DES). */
	static Object updateOrderTask(ApiServer api, Req q) throws Exception {
		JSONObject o = toShip(api, q, api.row("orders", q.des("orderid")));
		if (o == null)
			return err("state_error", "订单不能快送");
		if (!q.s("onstate").equals("true")) {
			o.put("taskstate", "").put("taskprice", "");
			return ok("已取消快送", "statecode", "setoff_success");
		}
		o.put("taskstate", "寻求快送").put("taskprice", q.s("price"));
		return ok("已发布快送任务", "statecode", "seton_success");
	}

	/**
	 * OrdersDetails, the seller scans a registered courier's ("tasker" row) code (Tasker: today's yyyyMMdd less 3 x the day, its first four
	 * digits, then the user id less 3 x the day, then its last four): the courier takes the order, which is shipped.
	 * statecode is mailcode#mailname#mailnumber.
	 */
	static Object getOrderTasker(ApiServer api, Req q) throws Exception {
		JSONObject o = toShip(api, q, myOrder(api, q));
		if (o == null || !o.optString("taskstate").equals("寻求快送"))
			return err("state_error", "订单没有寻求快送");
		int day = Integer.parseInt(new java.text.SimpleDateFormat("dd").format(new java.util.Date()));
		String date = String.valueOf(Integer.parseInt(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date())) - day * 3);
		String code = q.s("taskuserid");
		JSONObject tasker = null;
		if (code.length() > 8 && code.startsWith(date.substring(0, 4)) && code.endsWith(date.substring(4)))
			tasker = api.row("user", String.valueOf(Integer.parseInt(code.substring(4, code.length() - 4)) + day * 3));
		List<JSONObject> t = api.rows("tasker", "userid", tasker == null ? "" : tasker.optString("id"));
		if (t.isEmpty() || tasker.optString("id").equals(q.uid()))
			return err("code_error", "接单码无效");
		String number = t.get(0).optString("name") + "|" + t.get(0).optString("phone");
		o.put("taskuserid", tasker.optString("id")).put("taskstate", "快送中").put("mailcode", "kuaisong").put("mailname", "本地快送")
				.put("mailnumber", number).put("state", "已发货").put("mdate", now());
		return ok("快送员已接单", "statecode", "kuaisong#本地快送#" + number);
	}

	/** OrdersDetails, the buyer confirms the courier brought the order: orderid. */
	static Object orderTaskCheck(ApiServer api, Req q) throws Exception {
		JSONObject o = api.row("orders", q.s("orderid"));
		if (o == null || !o.optString("userid").equals(q.uid()) || !o.optString("taskstate").equals("快送中"))
			return err("state_error", "订单不在快送中");
		o.put("taskstate", "已送达");
		return ok("已确认快送员送达");
	}

	// ---- brands ----

	/** The caller's shop, or null. */
	static JSONObject myShop(ApiServer api, Req q) {
		return api.row("shop", ApiAccount.shopid(api, q.uid()));
	}

	/** A shop's brand id ("" for none); a brand head's is its own id. */
	static String brandOf(ApiServer api, JSONObject shop) {
		String b = shop == null ? "" : shop.optString("brandid");
		return b.equals("0") ? "" : b;
	}

	/** OrdersDetails, the seller offers (onstate true) or withdraws an order for the brand's shops to deliver: orderid (DES). */
	static Object updateOrderO2O(ApiServer api, Req q) throws Exception {
		JSONObject o = api.row("orders", q.des("orderid"));
		if (o == null || !o.optString("guserid").equals(q.uid()))
			return err("user_error", "订单不存在");
		boolean on = q.s("onstate").equals("true");
		if (!on && !o.optString("mailuserid").equals(""))
			return err("mail_error", "已有送货商家接单");
		if (on && brandOf(api, api.row("shop", o.optString("shopid"))).equals(""))
			return err("no_error", "店铺没有加入品牌");
		o.put("iso2o", String.valueOf(on));
		return on ? ok("已开启O2O送货", "statecode", "seton_success") : ok("已关闭O2O送货", "statecode", "setoff_success");
	}

	/** Brand: brandid; [{state, brand, photo, isenforce, agentlimit, settletype}]. */
	static Object getBrand(ApiServer api, Req q) throws Exception {
		JSONObject b = api.row("brand", q.s("brandid"));
		if (b == null)
			return err("brand_error", "品牌不存在");
		return ok("", "brand", b.optString("brand"), "photo", b.optString("photo"), "isenforce", b.optString("isenforce"),
				"agentlimit", b.optString("agentlimit"), "settletype", b.optString("settletype"));
	}

	/** Brand, its head shop's owner sets it: shopid (the brand), name, limit, isenforce, type (settletype). */
	static Object updateBrand(ApiServer api, Req q) throws Exception {
		JSONObject b = api.row("brand", q.s("shopid")), shop = api.row("shop", q.s("shopid"));
		if (b == null || shop == null || !shop.optString("userid").equals(q.uid()))
			return err("user_error", "只有品牌总部可以设置");
		b.put("brand", q.s("name")).put("agentlimit", q.s("limit")).put("isenforce", q.s("isenforce")).put("settletype", q.s("type"));
		return ok("品牌设置已保存");
	}

	/** BrandAgent: the shops that shopid added, newest first, 10 below bottomid when given. */
	static Object getBrandAgent(ApiServer api, Req q) throws Exception {
		List<JSONObject> agents = new ArrayList<JSONObject>();
		for (JSONObject s : api.rows("shop", "brandfatherid", q.s("shopid")))
			if (q.i("bottomid") == 0 || s.optInt("id") < q.i("bottomid"))
				agents.add(0, s);
		JSONArray out = new JSONArray();
		for (JSONObject s : agents.subList(0, Math.min(ApiServer.PAGE, agents.size()))) {
			String[] ll = s.optString("latlng", "0,0").split(",");
			JSONObject b = api.row("brand", s.optString("brandid"));
			out.put(obj("id", s.optString("id"), "latitude", ll[0].trim(), "longitude", ll.length > 1 ? ll[1].trim() : "0",
					"userid", s.optString("userid"), "typeid", s.optString("shoptype"), "name", s.optString("shopname"),
					"brandid", s.optString("brandid"), "brand", b == null ? "" : b.optString("brand"), "photo", ApiHome.logo(s),
					"state", s.optString("shopstate")));
		}
		return out;
	}

	/** BrandAgent: the caller's shop adds the shop of urlname (its url) whose owner registered idcode, one grade below. */
	static Object insertAgent(ApiServer api, Req q) throws Exception {
		JSONObject mine = myShop(api, q), agent = null;
		String brandid = brandOf(api, mine);
		if (brandid.equals(""))
			return err("brand_error", "你的店铺没有加入品牌");
		for (JSONObject s : api.rows("shop", "url", q.s("urlname")))
			if (s.optString("idcode").equals(q.s("idcode")))
				agent = s;
		if (agent == null)
			return err("shop_error", "商号或身份证号码不符");
		if (!brandOf(api, agent).equals(""))
			return err("brand_error", "该商家已经加入品牌");
		int grade = mine.optInt("agent") + 1;
		if (grade > api.row("brand", brandid).optInt("agentlimit"))
			return err("limit_error", "品牌只允许" + api.row("brand", brandid).optInt("agentlimit") + "级代理");
		agent.put("brandid", brandid).put("brandfatherid", mine.optString("id")).put("fatheruserid", mine.optString("userid"))
				.put("agent", String.valueOf(grade)).put("brandstate", "开启");
		return ok("添加成功");
	}

	/** AdapterBrandAgent: shopid (DES), one of the caller's shop's agents, leaves the brand. */
	static Object deleteShopO2O(ApiServer api, Req q) throws Exception {
		JSONObject mine = myShop(api, q), agent = api.row("shop", q.des("shopid"));
		if (mine == null || agent == null || !agent.optString("brandfatherid").equals(mine.optString("id")))
			return err("shop_error", "不是你的下属商家");
		agent.put("brandid", "0").put("brandfatherid", "0").put("fatheruserid", "0").put("agent", "0");
		return ok("已删除");
	}

	/** BrandGoods: the brand head's goods (shopid the brand), newest first, 10 below bottomid when given; isexist: on the caller's shop. */
	static Object getBrandGoods(ApiServer api, Req q) throws Exception {
		String mine = ApiAccount.shopid(api, q.uid());
		List<JSONObject> goods = new ArrayList<JSONObject>();
		for (JSONObject g : api.rows("goods", "shopid", q.s("shopid")))
			if (q.i("bottomid") == 0 || g.optInt("id") < q.i("bottomid"))
				goods.add(0, g);
		JSONArray out = new JSONArray();
		for (JSONObject g : goods.subList(0, Math.min(ApiServer.PAGE, goods.size()))) {
			boolean exist = false;
			for (JSONObject c : api.rows("goods", "o2oid", g.optString("id")))
				exist |= c.optString("shopid").equals(mine);
			out.put(obj("id", g.optString("id"), "shopid", g.optString("shopid"), "title", g.optString("title"),
					"cover", g.optString("cover"), "mallprice", g.optString("price"), "firstprice", g.optString("firstprice"),
					"secondprice", g.optString("secondprice"), "isexist", String.valueOf(exist), "state", g.optString("state")));
		}
		return out;
	}

	/** AdapterBrandGoods: goodsid and shopid (both DES): a copy of the brand's goods on the caller's shop of that brand. */
	static Object insertGoodsO2O(ApiServer api, Req q) throws Exception {
		JSONObject g = api.row("goods", q.des("goodsid")), shop = api.row("shop", q.des("shopid"));
		if (g == null || shop == null || !shop.optString("userid").equals(q.uid()) || !brandOf(api, shop).equals(g.optString("shopid")))
			return err("brand_error", "不能添加该商品");
		for (JSONObject c : api.rows("goods", "o2oid", g.optString("id")))
			if (c.optString("shopid").equals(shop.optString("id")))
				return err("exist_error", "已经添加");
		JSONObject copy = new JSONObject(g.toString());
		copy.remove("id");
		copy.remove("pubdate");
		api.insert("goods", copy.put("o2oid", g.optString("id")).put("shopid", shop.optString("id")).put("userid", q.uid()));
		return ok("添加成功");
	}

	/**
	 * BrandOrders (type OrdersO2O): the orders of the caller's brand offered for delivery by other shops;
	 * BrandOrdersMy (OrdersO2OMy): the orders the caller delivers. Each as Orders shows it, with o2ostate
	 * and income (the deliverer's part of the order's profit over the brand's agent price, by settletype).
	 */
	static Object getOrdersO2O(ApiServer api, Req q) throws Exception {
		JSONObject mine = myShop(api, q);
		String brandid = brandOf(api, mine);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : api.table("orders"))
			if (q.s("type").equals("OrdersO2OMy") ? o.optString("mailuserid").equals(q.uid())
					: o.optString("iso2o").equals("true") && !brandid.equals("") && !o.optString("guserid").equals(q.uid())
							&& brandOf(api, api.row("shop", o.optString("shopid"))).equals(brandid))
				rows.add(o);
		JSONArray out = list(rows);
		for (int i = 0; i < out.length(); i++) {
			JSONObject o = api.row("orders", out.getJSONObject(i).getString("id")), b = api.row("brand", brandid);
			JSONObject g = api.row("goods", o.optString("goodsid")), head = g == null || !g.has("o2oid") ? g : api.row("goods", g.optString("o2oid"));
			double agentPrice = head == null ? o.optDouble("price", 0) : head.optDouble(mine.optInt("agent") <= 1 ? "firstprice" : "secondprice", 0);
			String st = b == null ? "shiper" : b.optString("settletype");
			double part = st.startsWith("shop") ? Integer.parseInt(st.replaceAll(".*shiper", "")) / 10.0 : 1;
			out.getJSONObject(i).put("income", String.format("%.2f", (o.optDouble("price", 0) - agentPrice) * o.optInt("sum") * part))
					.put("o2ostate", o.optString("mailuserid").equals("") || o.optString("mailuserid").equals(q.uid()) ? "可以送货" : "已有商家送货");
		}
		return out;
	}
}
