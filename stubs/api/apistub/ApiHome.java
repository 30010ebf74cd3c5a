/*
 * Part of ApiServer, the stand-in for the app's server: the start and home endpoints
 * (MainKaqi, Main, FragMainShopping, Search, AppUpdate, UpdateManager and the update's file) and the image uploads.
 */
package apistub;

import static apistub.ApiServer.GUEST;
import static apistub.ApiServer.IMG;
import static apistub.ApiServer.PAGE;
import static apistub.ApiServer.dist;
import static apistub.ApiServer.obj;
import static apistub.ApiServer.page;

import apistub.ApiServer.Req;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiHome {

	public static void register(ApiServer api) {
		api.route("getIndex", ApiHome::getIndex);
		api.route("getCategory", ApiHome::getCategory);
		api.route("getUpdateDetail", ApiHome::getUpdateDetail);
		api.route("getAppUpdate", ApiHome::getAppUpdate);
		api.route("search", ApiHome::search);
		api.route("uploadImageMultipart", ApiHome::uploadImageMultipart);
		api.route("uploadImage", ApiHome::uploadImage);
	}

	/**
	 * Main reads message, state (success, password, lock), category (level), update (version),
	 * personal, atme, setting, shopcart, shop and customers (the user's followed shops and groups,
	 * a JSON text with its quotes as "#1"); FragMainShopping reads message, state, server, port,
	 * focus and listshop (each shop with its listgoods). With rowcount > 0 (FragMainShopping loading
	 * more) it is the next shops.
	 */
	static Object getIndex(ApiServer api, Req q) throws Exception {
		String uid = q.uid(), latlng = q.s("latlng");
		List<JSONObject> shops = shops(api, uid, q.s("typeid"), latlng);
		if (q.i("rowcount") > 0)
			return page(shops, q.i("rowcount"), PAGE);
		JSONObject user = api.row("user", uid);
		String state = "success";
		if (!uid.equals(GUEST)) {
			if (user == null || q.params.containsKey("password") && !q.des("password").equals(user.optString("password")))
				state = "password";
			else if (user.optString("state").equals("lock"))
				state = "lock";
		}
		JSONArray customers = new JSONArray();
		for (JSONObject a : api.rows("attention", "userid", uid)) {
			JSONObject item = api.row(a.optString("type"), a.optString("attentionid"));
			if (item != null)
				customers.put(obj("itemtitle", item.optString("shopname", item.optString("name")), "itemtype", a.optString("type"),
						"itemid", item.optString("id"), "latlng", item.optString("latlng"), "itemicon", logo(item), "msg", ""));
		}
		JSONArray focus = new JSONArray();
		for (JSONObject f : api.table("focus"))
			focus.put(ApiServer.pick(f, "imgurl", "title", "url", "type"));
		JSONObject up = latestUpdate(api);
		return new JSONArray().put(obj("state", state, "statecode", state, "stateinfo", "",
				"message", unread(api, "chat", "receiveid", uid), "atme", unread(api, "atme", "userid", uid),
				"personal", 0, "setting", 0, "shopcart", api.rows("shopcart", "userid", uid).size(),
				"shop", ApiAccount.shopid(api, uid), "category", api.seed.optInt("categorylevel"),
				"update", up == null ? 0 : up.optInt("version"), "customers", customers.toString().replace("\"", "#1"),
				"server", "127.0.0.1", "port", api.socket.port(), "focus", focus, "listshop", page(shops, 0, PAGE)));
	}

	static int unread(ApiServer api, String table, String key, String uid) {
		int n = 0;
		for (JSONObject r : api.rows(table, key, uid))
			if (!r.optString("isread").equals("true"))
				n++;
		return n;
	}

	/** Open shops (of shop type typeid when given), nearest first, as the home list shows them. */
	static List<JSONObject> shops(ApiServer api, String uid, String typeid, String latlng) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : api.table("shop")) {
			if (s.optString("shopstate").equals("已暂停") || !typeid.equals("") && !typeid.equals(s.optString("shoptype")))
				continue;
			boolean attention = false;
			for (JSONObject a : api.rows("attention", "userid", uid))
				attention |= a.optString("type").equals("shop") && a.optString("attentionid").equals(s.optString("id"));
			out.add(obj("id", s.optString("id"), "shopid", s.optString("id"), "shopname", s.optString("shopname"),
					"logo", logo(s), "latlng", s.optString("latlng"), "slogan", s.optString("slogan"),
					"attention", String.valueOf(attention), "brandid", s.optString("brandid", "0"),
					"distance", dist(latlng, s.optString("latlng")), "listgoods", listgoods(api, s.optString("id"))));
		}
		ApiServer.order(out, "location", latlng);
		return out;
	}

	/** AdapterMainShopGoods: a shop's latest goods on sale (id, title, mallprice, cover), at most 3. */
	static JSONArray listgoods(ApiServer api, String shopid) {
		List<JSONObject> goods = new ArrayList<JSONObject>();
		for (JSONObject g : api.rows("goods", "shopid", shopid))
			if (ApiShopping.onSale(g))
				goods.add(obj("id", g.optString("id"), "title", g.optString("title"), "mallprice", g.optString("price"),
						"cover", ApiShopping.img(g.optString("cover"))));
		ApiServer.order(goods, "latest", "");
		return page(goods, 0, 3);
	}

	/** A shop's (or group's) picture; a placeholder URL when it has none. */
	static String logo(JSONObject item) {
		String l = item.optString("logo", item.optString("cover"));
		return l.equals("") ? IMG + "logo" + item.optString("id") + ".png" : l;
	}

	/** Main.updateCategory: [{level, category: the channels and categories as JSON text, quotes as "#1"}]. */
	static Object getCategory(ApiServer api, Req q) throws Exception {
		JSONArray all = new JSONArray();
		for (JSONObject c : api.table("channel"))
			all.put(obj("id", c.optString("id"), "name", c.optString("name"), "ico", c.optString("ico"), "icon", c.optString("ico"),
					"strname", c.optString("strname"), "viewindex", c.optString("viewindex"), "fatherid", "0", "channelid", "0",
					"type", "channel"));
		for (JSONObject c : api.table("category"))
			all.put(obj("id", c.optString("id"), "name", c.optString("name"), "ico", c.optString("ico"), "icon", c.optString("ico"),
					"strname", c.optString("strname"), "viewindex", c.optString("viewindex"), "fatherid", c.optString("fatherid"),
					"channelid", c.optString("channelid"), "type", "category"));
		return new JSONArray().put(obj("level", api.seed.optInt("categorylevel"), "category", all.toString().replace("\"", "#1")));
	}

	/** The update record with the highest version (seed.json "update"), or null. */
	static JSONObject latestUpdate(ApiServer api) {
		JSONObject best = null;
		for (JSONObject u : api.table("update"))
			if (best == null || u.optInt("version") > best.optInt("version"))
				best = u;
		return best;
	}

	/** AppUpdate shows it in a WebView. */
	static Object getUpdateDetail(ApiServer api, Req q) {
		JSONObject u = latestUpdate(api);
		if (u == null)
			return "<html><body><p>已是最新版本</p></body></html>";
		return "<html><head><meta charset=\"utf-8\"/></head><body><h3>" + u.optString("title") + "</h3><p>版本 "
				+ u.optString("version") + " &nbsp; " + u.optString("pubdate") + "</p><p>"
				+ u.optString("update").replace("\n", "<br/>") + "</p></body></html>";
	}

	/** UpdateManager: [{title, version, name, url, update}] (the apk is url + name). */
	static Object getAppUpdate(ApiServer api, Req q) {
		JSONObject u = latestUpdate(api);
		return u == null ? new JSONArray() : new JSONArray().put(ApiServer.pick(u, "title", "version", "name", "url", "update"));
	}

	/** The latest update's file at its url + name, which UpdateManager downloads: a zip (as an apk is) of the record; else null. */
	static byte[] updateFile(ApiServer api, String url) throws Exception {
		synchronized (api) {
			JSONObject u = latestUpdate(api);
			if (u == null || !url.equals(u.optString("url") + u.optString("name")))
				return null;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(b)) {
				z.putNextEntry(new ZipEntry("update.json"));
				z.write(ApiServer.pick(u, "title", "version", "name", "update").toString().getBytes(StandardCharsets.UTF_8));
			}
			return b.toByteArray();
		}
	}

	/** Search: type goods, shops, services, topics or users; key in the title or name; nearest first. */
	static Object search(ApiServer api, Req q) throws Exception {
		String type = q.s("type"), key = q.s("key").trim(), latlng = q.s("latlng");
		List<JSONObject> out = new ArrayList<JSONObject>();
		if (type.equals("goods")) {
			for (JSONObject g : api.table("goods"))
				if (g.optString("title").contains(key)) {
					JSONObject shop = api.row("shop", g.optString("shopid"));
					String at = shop == null ? "" : shop.optString("latlng");
					out.add(obj("id", g.optString("id"), "title", g.optString("title"), "distance", dist(latlng, at),
							"price", g.optString("price"), "sales", g.optString("sales", "0"),
							"shopname", shop == null ? "" : shop.optString("shopname"), "cover", g.optString("cover"), "latlng", at));
				}
		} else if (type.equals("shops")) {
			for (JSONObject s : api.table("shop"))
				if (s.optString("shopname").contains(key))
					out.add(obj("id", s.optString("id"), "name", s.optString("shopname"), "cover", logo(s),
							"distance", dist(latlng, s.optString("latlng")), "type", shopType(s.optString("shoptype")), "latlng", s.optString("latlng")));
		} else if (type.equals("services")) {
			for (JSONObject s : api.table("service"))
				if (s.optString("title").contains(key))
					out.add(ApiServices.json(api, s, latlng));
		} else if (type.equals("topics")) {
			for (JSONObject t : api.table("topic"))
				if (t.optString("title").contains(key) || t.optString("contents").contains(key))
					out.add(ApiForum.json(api, t, latlng));
		} else if (type.equals("users")) {
			for (JSONObject u : api.table("user"))
				if (u.optString("name").contains(key))
					out.add(obj("id", u.optString("id"), "name", u.optString("name"), "photo", u.optString("photo"),
							"distance", dist(latlng, u.optString("latlng")), "latlng", u.optString("latlng")));
		}
		ApiServer.order(out, "location", latlng);
		return page(out, 0, 100);
	}

	/** A shop type's name as the app's raw/shoptype lists it (the id when it is not there). */
	static String shopType(String id) {
		try {
			JSONArray types = new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/res/raw/shoptype.json")), StandardCharsets.UTF_8));
			for (int i = 0; i < types.length(); i++)
				if (types.getJSONObject(i).optString("id").equals(id))
					return types.getJSONObject(i).optString("name");
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * HttpMultipartPost's upload (file part "data"; userid and type in the query). type=user makes
	 * the file the user's photo and answers "success" (Personal, FragPersonal); other types answer
	 * "/uploads/<name>", which the publish screens turn into http://img.../<name>.
	 */
	static Object uploadImageMultipart(ApiServer api, Req q) throws Exception {
		byte[] data = q.files.get("data");
		if (data == null)
			return "error";
		if (q.s("type").equals("user")) {
			JSONObject u = api.row("user", q.s("userid"));
			if (u == null)
				return "error";
			String name = u.optString("photo").substring(u.optString("photo").lastIndexOf('/') + 1);
			api.saveFile(name, data);
			return "success";
		}
		return "/uploads/" + store(api, q, data, q.fileNames.get("data"));
	}

	/** ShopHome's upload of the raw picture body (type=cards): answers its http://img.shopapp.example/ URL. */
	static Object uploadImage(ApiServer api, Req q) throws Exception {
		if (q.body.length == 0)
			return "error";
		return IMG + store(api, q, q.body, "image.jpg");
	}

	static String store(ApiServer api, Req q, byte[] data, String fileName) throws Exception {
		String ext = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg";
		JSONObject row = api.insert("upload", obj("userid", q.s("userid"), "type", q.s("type")));
		String name = "f" + row.optString("id") + ext;
		row.put("name", name);
		api.saveFile(name, data);
		return name;
	}
}
