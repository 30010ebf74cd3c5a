/*
 * Part of ApiServer, the stand-in for the app's server: shopping, shops, goods and shop-owner endpoints.
 * A "shop" row keeps what insertShop posts (userid, shopname, shoptype, url, address, tel, loctree,
 * latlng, name, idcode, idcodefile, marketer) with its strname (the url name that
 * getShopIndexGoodsList asks by), shoptype (the id of its type; getShop answers its name as
 * shoptype and shopsortname, its id as shopsort), shopstate (未处理 until paid, then 服务中 or 已暂停) and quickship.
 * A "goods" row keeps what insertGoods posts (userid, shopid, sortid, title, price, firstprice,
 * secondprice, returnprice, stock, barcode, cover, contents) with state (销售中 or 已下架), sales and
 * counter; a "product" row (the goods encyclopedia) what insertProduct posts. Follows ("attention":
 * ApiAccount's insertAttention), favourites ("favorite": ApiForum's insertFavorite), the cart
 * ("shopcart": ApiHunt's insertShopcart) and complaints (ApiForum's insertComplaint) are read here
 * as those keep them. seed.json "shopsort" holds the shop sorts (types: the shop types of raw/shoptype, each with its goods channel's id, and 超市) and
 * "openshop" the fees for opening a shop.
 */
package apistub;

import static apistub.ApiServer.IMG;
import static apistub.ApiServer.PAGE;
import static apistub.ApiServer.dist;
import static apistub.ApiServer.err;
import static apistub.ApiServer.obj;
import static apistub.ApiServer.ok;
import static apistub.ApiServer.rowsAfter;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiShopping {

	public static void register(ApiServer api) {
		api.route("getGoodsList", ApiShopping::getGoodsList);
		api.route("getGoodsSearch", ApiShopping::getGoodsSearch);
		api.route("getShopIndexGoodsList", ApiShopping::getShopIndexGoodsList);
		api.route("getFavorites", ApiShopping::getFavorites);
		api.route("getGoodsDetails", ApiShopping::getGoodsDetails);
		api.route("getGoodsDetailsInfo", ApiShopping::getGoodsDetailsInfo);
		api.route("getShop", ApiShopping::getShop);
		api.route("insertShop", ApiShopping::insertShop);
		api.route("updateShop", ApiShopping::updateShop);
		api.route("shopFunc", ApiShopping::shopFunc);
		api.route("getShopGoodsList", ApiShopping::getShopGoodsList);
		api.route("updateGoodsState", ApiShopping::updateGoodsState);
		api.route("insertGoods", ApiShopping::insertGoods);
		api.route("getProductByCode", ApiShopping::getProductByCode);
		api.route("getProductDetails", ApiShopping::getProductDetails);
		api.route("insertProduct", ApiShopping::insertProduct);
		api.route("getPayToOpenShop", ApiShopping::getPayToOpenShop);
		api.route("insertPayToOpenShop", ApiShopping::insertPayToOpenShop);
	}

	/** The caller's row in table whose key holds id and type, or null. */
	static JSONObject mine(ApiServer api, String table, String key, String id, String type, String uid) {
		for (JSONObject r : api.rows(table, "userid", uid))
			if (r.optString(key).equals(id) && r.optString("type").equals(type))
				return r;
		return null;
	}

	static boolean onSale(JSONObject g) {
		return !g.optString("state").equals("已下架");
	}

	/** A picture as stored ("/uploads/name" or a URL) as a URL. */
	static String img(String stored) {
		return stored.equals("") || stored.startsWith("http") ? stored : IMG + stored.replace("/uploads/", "");
	}

	/** Goods as the lists read them. */
	static JSONObject item(ApiServer api, JSONObject g, String latlng) {
		JSONObject shop = api.row("shop", g.optString("shopid"));
		String at = shop == null ? "" : shop.optString("latlng");
		return obj("id", g.optString("id"), "title", g.optString("title"), "distance", dist(latlng, at), "price", g.optString("price"),
				"sales", g.optString("sales", "0"), "counter", g.optString("counter", "0"), "shopname", shop == null ? "" : shop.optString("shopname"),
				"cover", img(g.optString("cover")), "latlng", at);
	}

	/**
	 * Whether goods g is of sort id at level: "channel", "category" (a first-level category: its
	 * sub-categories too), "sort" (the sub-category itself); any goods when id is empty.
	 */
	static boolean ofSort(ApiServer api, JSONObject g, String id, String level) {
		if (id.equals(""))
			return true;
		JSONObject sort = api.row("category", g.optString("sortid"));
		JSONObject father = sort == null ? null : api.row("category", sort.optString("fatherid"));
		if (level.equals("sort"))
			return g.optString("sortid").equals(id);
		if (level.equals("channel"))
			return father != null && father.optString("channelid").equals(id) || sort != null && sort.optString("channelid").equals(id);
		return g.optString("sortid").equals(id) || sort != null && sort.optString("fatherid").equals(id);
	}

	/** Goods on sale in open shops, of the sort, with key in the title when given, ordered by index. */
	static List<JSONObject> goods(ApiServer api, String shopid, String sort, String level, String key, String index, String latlng) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject g : api.table("goods")) {
			JSONObject shop = api.row("shop", g.optString("shopid"));
			if (!onSale(g) || shop == null || shop.optString("shopstate").equals("已暂停") || !shopid.equals("") && !shopid.equals(shop.optString("id")))
				continue;
			if (level.equals("search") ? g.optString("title").contains(key) || g.optString("barcode").equals(key) : ofSort(api, g, sort, level))
				out.add(item(api, g, latlng));
		}
		ApiServer.order(out, index, latlng);
		return out;
	}

	/** A page from rowcount on, the first carrying the total count. */
	static JSONArray counted(List<JSONObject> rows, int rowcount) throws Exception {
		JSONArray a = ApiServer.page(rows, rowcount, PAGE);
		for (int i = 0; i < a.length(); i++)
			a.getJSONObject(i).put("totalcount", String.valueOf(rows.size()));
		return a;
	}

	/** Shopping: goods of sort (sortname is its level: category or sort), ordered by index, after toprow. */
	static Object getGoodsList(ApiServer api, Req q) throws Exception {
		String level = q.s("sortname").equals("") ? "category" : q.s("sortname");
		return rowsAfter(goods(api, "", q.s("sort"), level, "", q.s("index"), q.s("latlng")), q.i("toprow"));
	}

	/** GoodsSearch: sorttype search (sort is the key), channel, category or sort. */
	static Object getGoodsSearch(ApiServer api, Req q) throws Exception {
		return counted(goods(api, "", q.s("sort"), q.s("sorttype"), q.s("sort").trim(), q.s("index"), q.s("latlng")), q.i("rowcount"));
	}

	/** Shop and ShopSearch: the goods of the shop whose strname is urlname, as getGoodsSearch. */
	static Object getShopIndexGoodsList(ApiServer api, Req q) throws Exception {
		List<JSONObject> shops = api.rows("shop", "strname", q.s("urlname"));
		if (shops.isEmpty())
			return new JSONArray();
		String level = q.s("sorttype").equals("") ? "category" : q.s("sorttype");
		return counted(goods(api, shops.get(0).optString("id"), q.s("sort"), level, q.s("sort").trim(), q.s("index"), q.s("latlng")),
				q.i("rowcount"));
	}

	/** Favorites: the caller's favourite goods, latest first, after toprow. */
	static Object getFavorites(ApiServer api, Req q) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		List<JSONObject> favs = api.rows("favorite", "userid", q.uid());
		for (int i = favs.size() - 1; i >= 0; i--) {
			JSONObject g = favs.get(i).optString("type").equals("goods") ? api.row("goods", favs.get(i).optString("fid")) : null;
			if (g != null)
				out.add(item(api, g, q.s("latlng")));
		}
		return rowsAfter(out, q.i("toprow"));
	}

	/**
	 * One goods with its shop, for FragGoodsDetailsCover (the 2015-08-18 API: favorite "true" or
	 * "false", the shop's latlng), GoodsPublish editing (cover_db, fprice, sprice, rprice, qrcode,
	 * editdetails) and HuntDetails (the 2014-10-10 API: favorite "1" or "0", latitude, longitude,
	 * images as JSON text with its quotes as "#1").
	 */
	static Object getGoodsDetails(ApiServer api, Req q) throws Exception {
		JSONObject g = api.row("goods", q.s("goodsid"));
		if (g == null)
			return err("no_goods", "商品不存在或者已经下架");
		JSONObject shop = api.row("shop", g.optString("shopid")), sort = api.row("category", g.optString("sortid"));
		String at = shop == null ? "" : shop.optString("latlng");
		String[] ll = (at.equals("") ? "0,0" : at).split(",");
		JSONArray images = new JSONArray();
		for (String src : ApiHunt.images(g))
			images.put(obj("url", img(src)));
		boolean fav = mine(api, "favorite", "fid", g.optString("id"), "goods", q.uid()) != null;
		g.put("counter", g.optInt("counter") + 1);
		String cover = img(g.optString("cover"));
		return ok("", "id", g.optString("id"), "title", g.optString("title"), "distance", dist(q.s("latlng"), at),
				"price", g.optString("price"), "stock", g.optString("stock", "0"), "sales", g.optString("sales", "0"), "cover", cover,
				"cover_thumbnail", cover, "cover_db", g.optString("cover"), "shopid", g.optString("shopid", "0"), "guserid", g.optString("userid"),
				"type", "goods", "shopname", shop == null ? "" : shop.optString("shopname"), "tel", shop == null ? "" : shop.optString("tel"),
				"address", shop == null ? "" : shop.optString("address"), "loctree", shop == null ? "" : shop.optString("loctree"),
				"strname", sort == null ? "" : sort.optString("strname"), "latlng", at, "latitude", ll[0].trim(), "longitude", ll[1].trim(),
				"favorite", q.path.contains("2015-08-18") ? String.valueOf(fav) : fav ? "1" : "0", "images", images.toString().replace("\"", "#1"),
				"quickship", shop == null ? "false" : shop.optString("quickship", "false"), "barcode", g.optString("barcode"),
				"qrcode", g.optString("barcode"), "details", g.optString("contents"), "editdetails", g.optString("contents"),
				"fprice", g.optString("firstprice"), "sprice", g.optString("secondprice"), "rprice", g.optString("returnprice"),
				"sortid", g.optString("sortid"));
	}

	/** FragGoodsDetailsInfo's WebView: the goods' description as a page (gid in the query). */
	static Object getGoodsDetailsInfo(ApiServer api, Req q) {
		JSONObject g = api.row("goods", q.s("gid"));
		String body = g == null ? "商品不存在或者已经下架" : g.optString("contents").replace("\\\"", "\"").replace("\\'", "'");
		return "<html><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=device-width\"/></head><body>" + body
				+ "</body></html>";
	}

	/** The caller's shop, or null. */
	static JSONObject shopOf(ApiServer api, String uid) {
		List<JSONObject> s = api.rows("shop", "userid", uid);
		return s.isEmpty() ? null : s.get(0);
	}

	/** ShopHome's shop sorts as JSON text (quotes "#2"; each sort's types as JSON text, quotes "#1"). */
	static String shopSortList(ApiServer api) {
		JSONArray a = new JSONArray();
		for (JSONObject s : api.table("shopsort"))
			a.put(obj("id", s.optString("id"), "name", s.optString("name"),
					"types", String.valueOf(s.optJSONArray("types")).replace("\"", "#1")));
		return a.toString().replace("\"", "#2");
	}

	/** Shop's goods categories: channels, each with its categories and their sorts that the shop's goods are of. */
	static JSONArray categories(ApiServer api, String shopid) throws Exception {
		Map<String, Map<String, JSONObject>> channels = new LinkedHashMap<String, Map<String, JSONObject>>();
		for (JSONObject g : api.rows("goods", "shopid", shopid)) {
			JSONObject sort = api.row("category", g.optString("sortid"));
			JSONObject father = sort == null ? null : api.row("category", sort.optString("fatherid"));
			if (father == null || !onSale(g))
				continue;
			Map<String, JSONObject> cats = channels.computeIfAbsent(father.optString("channelid"), k -> new LinkedHashMap<String, JSONObject>());
			JSONObject cat = cats.get(father.optString("id"));
			if (cat == null)
				cats.put(father.optString("id"), cat = obj("categoryid", father.optString("id"), "categoryname", father.optString("name"),
						"jsonsort", new JSONArray()));
			JSONArray sorts = cat.getJSONArray("jsonsort");
			if (!sorts.toString().contains("\"sortid\":\"" + sort.optString("id") + "\""))
				sorts.put(obj("sortid", sort.optString("id"), "sortname", sort.optString("name")));
		}
		JSONArray a = new JSONArray();
		for (Map.Entry<String, Map<String, JSONObject>> c : channels.entrySet()) {
			JSONObject ch = api.row("channel", c.getKey());
			a.put(obj("channelid", c.getKey(), "channelname", ch == null ? "" : ch.optString("name"),
					"jsoncategory", new JSONArray(c.getValue().values())));
		}
		return a;
	}

	/** Shop (shopid) and ShopHome (shopid "manager": the caller's shop, or noshop_error with the shop sorts). */
	static Object getShop(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		boolean manager = q.s("shopid").equals("manager");
		JSONObject s = manager ? shopOf(api, uid) : api.row("shop", q.s("shopid"));
		if (s == null) {
			JSONArray e = err(manager ? "noshop_error" : "shop_error", "微店不存在");
			e.getJSONObject(0).put("shopsortlist", shopSortList(api));
			return e;
		}
		String id = s.optString("id");
		int goodscount = 0;
		for (JSONObject g : api.rows("goods", "shopid", id))
			if (manager || onSale(g))
				goodscount++;
		int attcount = 0;
		for (JSONObject a : api.rows("attention", "attentionid", id))
			if (a.optString("type").equals("shop"))
				attcount++;
		JSONObject brand = api.row("brand", s.optString("brandid"));
		String shoptypeName = "";
		for (JSONObject sort : api.table("shopsort")) {
			JSONArray types = sort.optJSONArray("types");
			for (int i = 0; types != null && i < types.length(); i++)
				if (types.getJSONObject(i).optString("id").equals(s.optString("shoptype")))
					shoptypeName = types.getJSONObject(i).optString("name");
		}
		JSONArray focus = new JSONArray();
		for (JSONObject f : api.table("focus"))
			focus.put(ApiServer.pick(f, "imgurl", "title", "url", "type"));
		return ok("", "id", id, "name", manager ? s.optString("name") : s.optString("shopname"), "shopname", s.optString("shopname"),
				"tel", s.optString("tel"), "address", s.optString("address"), "loctree", s.optString("loctree"),
				"strname", s.optString("strname"), "latlng", s.optString("latlng"),
				"attention", String.valueOf(mine(api, "attention", "attentionid", id, "shop", uid) != null),
				"category", categories(api, id), "focus", focus, "quickship", s.optString("quickship", "false"),
				"brandid", s.optString("brandid", "0"), "cover", ApiHome.logo(s), "goodscount", String.valueOf(goodscount),
				"attcount", String.valueOf(attcount), "brand", brand == null ? "" : brand.optString("brand"),
				"brandstate", s.optString("brandstate"), "shopstate", s.optString("shopstate"), "idcode", s.optString("idcode"),
				"marketer", s.optString("marketer"), "idcodeurl", img(s.optString("idcodefile")), "shopsort", s.optString("shoptype"),
				"shopsortname", shoptypeName, "shoptype", shoptypeName, "fatheruserid", s.optString("fatheruserid"),
				"brandfatherid", s.optString("brandfatherid"), "agent", s.optString("agent"), "agentlimit", s.optString("agentlimit"),
				"shopsortlist", shopSortList(api));
	}

	static final String[] SHOP_KEYS = { "shopname", "shoptype", "address", "tel", "loctree", "name", "idcode", "idcodefile", "marketer" };

	/** ShopHome: opens the caller's shop (to be paid for with PayToOpenShop); url is its url name. */
	static Object insertShop(ApiServer api, Req q) throws Exception {
		String uid = q.uid(), url = q.s("url").trim();
		if (api.row("user", uid) == null)
			return err("user_error", "请先登录");
		if (shopOf(api, uid) != null)
			return err("shop_exist", "您已经开过微店");
		if (q.s("shopname").trim().equals("") || url.equals(""))
			return err("shopname_error", "微店名称和网址不能为空");
		if (!api.rows("shop", "strname", url).isEmpty())
			return err("url_exist", "该网址已被使用");
		JSONObject s = obj("userid", uid, "url", url, "strname", url, "latlng", q.s("latlng"), "shopstate", "未处理", "quickship", "false");
		for (String k : SHOP_KEYS)
			s.put(k, q.s(k));
		api.insert("shop", s);
		return ok("微店资料已提交，支付保证金及服务费后开启");
	}

	/** ShopHome: edits the caller's shop (shopname given), or switches it between 服务中 and 已暂停 (shopstate given). */
	static Object updateShop(ApiServer api, Req q) throws Exception {
		JSONObject s = shopOf(api, q.uid());
		if (s == null || !s.optString("id").equals(q.s("shopid")))
			return err("noshop_error", "微店不存在");
		if (q.params.containsKey("shopname")) {
			for (String k : SHOP_KEYS)
				if (q.params.containsKey(k))
					s.put(k, q.s(k));
			return ok("微店资料已修改");
		}
		String state = s.optString("shopstate");
		if (!state.equals("服务中") && !state.equals("已暂停"))
			return err("state_error", "微店" + state);
		s.put("shopstate", state.equals("服务中") ? "已暂停" : "服务中");
		return ok(state.equals("服务中") ? "微店已暂停" : "微店已开启");
	}

	/** ShopLocation (item location: latlng, loctree) and ShopSetting (item info: name, tel, address; item quickship: switches it). */
	static Object shopFunc(ApiServer api, Req q) throws Exception {
		JSONObject s = shopOf(api, q.uid());
		if (s == null || !s.optString("id").equals(q.s("shopid")))
			return err("noshop_error", "微店不存在");
		String item = q.s("item");
		if (item.equals("location")) {
			s.put("latlng", q.s("latlng"));
			s.put("loctree", q.s("loctree"));
			return ok("位置已修改");
		}
		if (item.equals("info")) {
			s.put("shopname", q.s("name"));
			s.put("tel", q.s("tel"));
			s.put("address", q.s("address"));
			return ok("修改成功");
		}
		if (item.equals("quickship")) {
			boolean on = !s.optString("quickship").equals("true");
			s.put("quickship", String.valueOf(on));
			return ok(on ? "已开启极速发货" : "已关闭极速发货", "quickship", String.valueOf(on));
		}
		return err("item_error", "数据错误，请稍后再试");
	}

	/** ShopGoods: all the shop's goods, latest first. */
	static Object getShopGoodsList(ApiServer api, Req q) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject g : api.rows("goods", "shopid", q.s("shopid")))
			out.add(obj("id", g.optString("id"), "title", g.optString("title"), "price", g.optString("price"), "cover", img(g.optString("cover")),
					"stock", g.optString("stock"), "sales", g.optString("sales", "0"), "state", g.optString("state")));
		ApiServer.order(out, "latest", "");
		return new JSONArray(out);
	}

	/** AdapterShopGoods: item update puts the caller's goods on or off the shelf, item delete removes it. */
	static Object updateGoodsState(ApiServer api, Req q) throws Exception {
		JSONObject g = api.row("goods", q.s("goodsid"));
		if (g == null || !g.optString("userid").equals(q.uid()))
			return err("goods_error", "商品不存在");
		if (q.s("item").equals("delete")) {
			api.delete("goods", g.optString("id"));
			return ok("商品已删除", "statecode", "delete_success");
		}
		if (onSale(g)) {
			g.put("state", "已下架");
			return ok("商品已下架", "statecode", "setoff_success");
		}
		g.put("state", "销售中");
		return ok("商品已上架", "statecode", "seton_success");
	}

	static final String[] GOODS_KEYS = { "sortid", "title", "price", "firstprice", "secondprice", "returnprice", "stock", "barcode", "cover",
			"contents" };

	/** GoodsPublish: item insert adds goods to the caller's shop, item update changes the caller's goodsid. */
	static Object insertGoods(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		JSONObject s = shopOf(api, uid);
		if (s == null)
			return err("noshop_error", "请先开通微店");
		if (q.s("title").trim().equals(""))
			return err("title_error", "标题不能为空");
		JSONObject g;
		if (q.s("item").equals("update")) {
			g = api.row("goods", q.s("goodsid"));
			if (g == null || !g.optString("userid").equals(uid))
				return err("goods_error", "商品不存在");
		} else {
			g = api.insert("goods", obj("userid", uid, "shopid", s.optString("id"), "state", "销售中", "sales", "0", "counter", "0"));
		}
		for (String k : GOODS_KEYS)
			g.put(k, q.s(k));
		return ok(q.s("item").equals("update") ? "商品已更新" : "商品发布成功");
	}

	/** A product as GoodsPublish and BaikePublish read it. */
	static JSONArray product(JSONObject p) {
		return ok("", "id", p.optString("id"), "title", p.optString("title"), "qrcode", p.optString("qrcode"), "price", p.optString("price"),
				"barcode", p.optString("barcode"), "contents", p.optString("contents"), "details", p.optString("contents"),
				"editdetails", p.optString("contents"), "cover", img(p.optString("cover")), "cover_db", p.optString("cover"),
				"sortid", p.optString("sortid"), "stock", "0");
	}

	/** GoodsPublish and BaikePublish: the product whose barcode or qrcode is code. */
	static Object getProductByCode(ApiServer api, Req q) {
		String code = q.s("code").trim();
		for (JSONObject p : api.table("product"))
			if (!code.equals("") && (code.equals(p.optString("barcode")) || code.equals(p.optString("qrcode"))))
				return product(p);
		return err("noproduct", "好物百科还没有该商品");
	}

	/** BaikePublish (editing): one product. */
	static Object getProductDetails(ApiServer api, Req q) {
		JSONObject p = api.row("product", q.s("goodsid"));
		return p == null ? err("noproduct", "商品百科不存在") : product(p);
	}

	/** BaikePublish: item insert adds a product (its qrcode made from its id), item update changes goodsid. */
	static Object insertProduct(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		if (api.row("user", uid) == null)
			return err("user_error", "请先登录");
		if (q.s("title").trim().equals(""))
			return err("title_error", "标题不能为空");
		JSONObject p;
		if (q.s("item").equals("update")) {
			p = api.row("product", q.s("goodsid"));
			if (p == null)
				return err("noproduct", "商品百科不存在");
		} else {
			p = api.insert("product", obj("userid", uid));
			p.put("qrcode", "P" + p.optString("id"));
		}
		for (String k : new String[] { "sortid", "title", "price", "brand", "model", "barcode", "cover", "contents" })
			if (q.params.containsKey(k))
				p.put(k, q.s(k));
		return ok(q.s("item").equals("update") ? "百科已更新" : "百科发布成功");
	}

	/** PayToOpenShop: the fees (seed.json "openshop") and the caller's balance (the user's "wealth"). */
	static Object getPayToOpenShop(ApiServer api, Req q) {
		JSONObject fee = api.seed.optJSONObject("openshop");
		JSONObject u = api.row("user", q.uid());
		double deposit = fee == null ? 0 : fee.optDouble("deposit", 0), service = fee == null ? 0 : fee.optDouble("service", 0);
		String years = fee == null ? "1" : fee.optString("years", "1");
		return new JSONArray().put(obj("deposit", String.valueOf(deposit), "dtip", "保证金 ￥" + deposit, "service", String.valueOf(service),
				"stip", "服务费 ￥" + service + " / " + years + "年", "total", String.valueOf(deposit + service),
				"wealth", u == null ? "0" : u.optString("wealth", "0"), "years", years));
	}

	/** PayToOpenShop: pays the fees from the balance with the pay password and opens the caller's shop. */
	static Object insertPayToOpenShop(ApiServer api, Req q) throws Exception {
		JSONObject u = api.row("user", q.uid()), s = shopOf(api, q.uid());
		if (u == null || s == null)
			return err("noshop_error", "请先提交微店资料");
		if (!s.optString("shopstate").equals("未处理"))
			return err("state_error", "微店已经开启");
		if (u.optString("paypass").equals("") || !u.optString("paypass").equals(q.des("paypass")))
			return err("paypass_error", "支付密码错误");
		double total = Double.parseDouble(((JSONArray) getPayToOpenShop(api, q)).getJSONObject(0).getString("total"));
		double wealth = u.optDouble("wealth", 0);
		if (wealth < total)
			return err("wealth_error", "当前余额不足，请先充值");
		u.put("wealth", String.valueOf(wealth - total));
		s.put("shopstate", "服务中");
		s.put("years", q.des("years"));
		return ok("微店已开启");
	}
}
