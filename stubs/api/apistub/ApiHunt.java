/*
 * Part of ApiServer, the stand-in for the app's server: hunt endpoints, and the goods details that
 * HuntDetails reads (getGoodsHtmlDetails, insertShopcart; getGoodsDetails is ApiShopping's; its favourite is ApiForum's
 * insertFavorite).
 * A "hunt" row is a treasure placed at latlng ("lat,lng"): type 商品 (goodsid), 红包 or 积分 (price),
 * with title and contents. Opening it makes it state "opened", with huntuserid and huntdate; a
 * goods treasure can be taken for RECEIVE_DAYS after that (isreceived "true" once it is).
 */
package apistub;

import static apistub.ApiServer.PAGE;
import static apistub.ApiServer.dist;
import static apistub.ApiServer.err;
import static apistub.ApiServer.obj;
import static apistub.ApiServer.ok;
import static apistub.ApiServer.page;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiHunt {

	/** Days a found goods treasure can be taken. */
	static final int RECEIVE_DAYS = 7;
	/** How near (km) the finder must stand to open a treasure (Hunt offers it within 20 m). */
	static final double OPEN_KM = 0.02;
	/** How near (km) to the posted latlng the lists reach (Hunt's radar zooms out to 10 km at most). */
	static final double NEAR_KM = 10;

	public static void register(ApiServer api) {
		api.route("getHuntList", ApiHunt::getHuntList);
		api.route("openHunt", ApiHunt::openHunt);
		api.route("getHuntLocation", ApiHunt::getHuntLocation);
		api.route("getHuntUser", ApiHunt::getHuntUser);
		api.route("whatIsHunt", (a, q) -> html("什么是寻宝？", "地图上藏着商家和用户放下的宝藏：商品、红包和积分。走到宝藏20米以内，点开宝箱就归你了。"
				+ "寻获的商品宝藏在" + RECEIVE_DAYS + "天内领取。"));
		api.route("whatIsHuntGrade", (a, q) -> html("寻宝等级说明", "寻宝积分50以内菜鸟，100以内屌丝，200以内骚年，400以内逗比，800以内土豪，1000以内入道，1000以上超神。"));
		api.route("getGoodsHtmlDetails", ApiHunt::getGoodsHtmlDetails);
		api.route("insertShopcart", ApiHunt::insertShopcart);
	}

	/**
	 * MainKaqi and AdapterIndexSystem hand the answer to Hunt, which drops the first object (a
	 * flat header) and reads id, latitude, longitude of the rest: the unopened treasures within NEAR_KM, nearest first.
	 */
	static Object getHuntList(ApiServer api, Req q) throws Exception {
		List<JSONObject> hunts = new ArrayList<JSONObject>();
		for (JSONObject h : api.table("hunt"))
			if (!h.optString("state").equals("opened") && ApiServer.km(q.s("latlng"), h.optString("latlng")) <= NEAR_KM)
				hunts.add(h);
		ApiServer.order(hunts, "location", q.s("latlng"));
		JSONArray a = new JSONArray().put(obj("state", "success", "statecode", "success", "stateinfo", "", "count", hunts.size()));
		for (JSONObject h : hunts) {
			String[] ll = h.optString("latlng").split(",", -1);
			a.put(obj("id", h.optString("id"), "latitude", ll[0].trim(), "longitude", ll.length > 1 ? ll[1].trim() : ""));
		}
		return a;
	}

	/** Hunt: the caller opens treasure id standing at latlng; answers type, goodsid and huntid. */
	static Object openHunt(ApiServer api, Req q) throws Exception {
		JSONObject h = api.row("hunt", q.s("id"));
		if (h == null)
			return err("no_hunt", "宝藏不存在");
		if (h.optString("state").equals("opened"))
			return err("opened", "宝藏已被他人开启");
		if (ApiServer.km(q.s("latlng"), h.optString("latlng")) > OPEN_KM)
			return err("far", "离宝藏太远了，再走近一点");
		h.put("state", "opened");
		h.put("huntuserid", q.uid());
		h.put("huntdate", ApiServer.now());
		h.put("isreceived", "false");
		String type = h.optString("type");
		return ok("恭喜您寻获一个" + type + "宝藏", "type", type, "goodsid", h.optString("goodsid"), "huntid", h.optString("id"));
	}

	/** LocationHunt: treasures others found within NEAR_KM, nearest to latlng first, numbered by "row" and paged after toprow. */
	static Object getHuntLocation(ApiServer api, Req q) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject h : api.rows("hunt", "state", "opened"))
			if (!h.optString("huntuserid").equals(q.uid()) && ApiServer.km(q.s("latlng"), h.optString("latlng")) <= NEAR_KM)
				out.add(found(api, h));
		ApiServer.order(out, "location", q.s("latlng"));
		return ApiServer.rowsAfter(out, q.i("toprow"));
	}

	/** MyHunt: the treasures the caller found, latest first, paged below bottomid. */
	static Object getHuntUser(ApiServer api, Req q) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject h : api.rows("hunt", "huntuserid", q.uid()))
			if (q.i("bottomid") == 0 || h.optInt("id") < q.i("bottomid"))
				out.add(found(api, h));
		ApiServer.order(out, "", "");
		return page(out, 0, PAGE);
	}

	/** A found treasure as LocationHunt and MyHunt read it (the finder's name and photo). */
	static JSONObject found(ApiServer api, JSONObject h) throws Exception {
		String[] ll = h.optString("latlng").split(",", -1);
		JSONObject u = api.row("user", h.optString("huntuserid"));
		boolean inTime = System.currentTimeMillis() - ApiServer.time(h.optString("huntdate")) < RECEIVE_DAYS * 86400000L;
		JSONObject o = obj("id", h.optString("id"), "latitude", ll[0].trim(), "longitude", ll.length > 1 ? ll[1].trim() : "",
				"latlng", h.optString("latlng"), "title", h.optString("title"), "pubdate", h.optString("pubdate"),
				"contents", h.optString("contents"), "price", h.optString("price"), "huntdate", h.optString("huntdate"),
				"photo", u == null ? "" : u.optString("photo"), "name", u == null ? "" : u.optString("name"),
				"isreceived", h.optString("isreceived", "false"), "istimereceive", String.valueOf(inTime), "type", h.optString("type"));
		if (h.optString("type").equals("商品")) {
			JSONObject g = api.row("goods", h.optString("goodsid"));
			o.put("goodsid", h.optString("goodsid"));
			o.put("goodstitle", g == null ? "" : g.optString("title"));
			o.put("goodscover", g == null ? "" : g.optString("cover"));
		}
		return o;
	}

	/** The pictures in a goods' contents (img src), else its cover. */
	static List<String> images(JSONObject g) {
		List<String> out = new ArrayList<String>();
		Matcher m = Pattern.compile("<img[^>]*src=['\"]([^'\"]+)['\"]").matcher(g.optString("contents"));
		while (m.find())
			out.add(m.group(1));
		if (out.isEmpty() && !g.optString("cover").equals(""))
			out.add(g.optString("cover"));
		return out;
	}

	/**
	 * The goods' contents as the details WebView shows them (GET ?goodsid=); a tap on the n-th
	 * picture calls ijavascript.gestureImageShow(n).
	 */
	static Object getGoodsHtmlDetails(ApiServer api, Req q) throws Exception {
		JSONObject g = api.row("goods", q.s("goodsid"));
		if (g == null)
			return html("", "商品不存在或者已经下架");
		String html = g.optString("contents");
		if (images(g).size() > 0 && !html.contains("<img"))
			html += "<img src='" + g.optString("cover") + "'/>";
		StringBuffer sb = new StringBuffer();
		Matcher m = Pattern.compile("<img").matcher(html);
		for (int i = 0; m.find(); i++)
			m.appendReplacement(sb, "<img style='max-width:100%' onclick='ijavascript.gestureImageShow(\"" + i + "\")'");
		m.appendTail(sb);
		return html(g.optString("title"), sb.toString());
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	/** Puts sum of a goods in the caller's cart (added to a row already there), within its stock. */
	static Object insertShopcart(ApiServer api, Req q) throws Exception {
		JSONObject g = api.row("goods", q.s("goodsid"));
		if (g == null)
			return err("no_goods", "商品不存在或者已经下架");
		JSONObject row = null;
		for (JSONObject c : api.rows("shopcart", "userid", q.uid()))
			if (c.optString("goodsid").equals(q.s("goodsid")))
				row = c;
		int sum = q.i("sum") + (row == null ? 0 : row.optInt("sum"));
		if (sum > g.optInt("stock"))
			return err("stock", "库存不足，请到购物车查看");
		if (row == null)
			api.insert("shopcart", obj("userid", q.uid(), "goodsid", q.s("goodsid"), "shopid", g.optString("shopid"), "sum", sum,
					"msg", q.s("msg")));
		else
			row.put("sum", sum);
		return ok("已添加到购物车");
	}
}
