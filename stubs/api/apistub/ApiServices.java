/*
 * Part of ApiServer, the stand-in for the app's server: service endpoints. A "service" row keeps
 * what insertService posts (userid, latlng, sortid, title, price, name, address, tel, isforever,
 * cover, contents), plus state ("有效服务" or "无效服务", serviceFunc toggles it) and updatedate
 * (serviceFunc's update renews it); sortid is a category id of seed.json (channel > category >
 * sort). A service is listed while it is valid: on shelf, and forever or updated within 7 days.
 * ServicesDetails' complaint goes to ApiForum's insertComplaint.
 */
package apistub;

import static apistub.ApiServer.IMG;
import static apistub.ApiServer.PAGE;
import static apistub.ApiServer.dist;
import static apistub.ApiServer.err;
import static apistub.ApiServer.now;
import static apistub.ApiServer.obj;
import static apistub.ApiServer.ok;
import static apistub.ApiServer.time;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServices {

	static final String VALID = "有效服务", INVALID = "无效服务";

	public static void register(ApiServer api) {
		api.route("getServiceList", ApiServices::getServiceList);
		api.route("getService", ApiServices::getService);
		api.route("getServiceDetails", ApiServices::getServiceDetails);
		api.route("insertService", ApiServices::insertService);
		api.route("getUserService", ApiServices::getUserService);
		api.route("serviceFunc", ApiServices::serviceFunc);
	}

	/**
	 * FragMainService and ServiceSearch: valid services in sort of sorttype channel, category or
	 * sort when given (sorttype search: sort is a word of the title), ordered by index, from
	 * rowcount on; each row carries the total count.
	 */
	static Object getServiceList(ApiServer api, Req q) throws Exception {
		String latlng = q.s("latlng"), sort = q.s("sort"), sorttype = q.s("sorttype");
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : api.table("service")) {
			if (!valid(s))
				continue;
			if (sorttype.equals("search")) {
				if (!s.optString("title").contains(sort))
					continue;
			} else if (!sort.equals("") && !inSort(api, s, sort, sorttype))
				continue;
			out.add(json(api, s, latlng));
		}
		ApiServer.order(out, q.s("index"), latlng);
		for (JSONObject o : out)
			o.put("totalcount", out.size());
		return ApiServer.page(out, q.i("rowcount"), PAGE);
	}

	/**
	 * Services (周边服务): valid services of the category (sortname category) or sort (sortname
	 * sort) when given, nearest first, each numbered by "row"; the next page is the rows after
	 * toprow.
	 */
	static Object getService(ApiServer api, Req q) throws Exception {
		String latlng = q.s("latlng"), sort = q.s("sort"), sortname = q.s("sortname");
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : api.table("service"))
			if (valid(s) && (sort.equals("") || inSort(api, s, sort, sortname))) {
				JSONObject user = api.row("user", s.optString("userid"));
				JSONObject o = json(api, s, latlng);
				o.put("username", user == null ? "" : user.optString("name"));
				o.put("userphoto", user == null ? "" : user.optString("photo"));
				out.add(o);
			}
		ApiServer.order(out, "location", latlng);
		return ApiServer.rowsAfter(out, q.i("toprow"));
	}

	/**
	 * ServicesDetails and ServicesPublish (edit): one service with its contents (as posted, in
	 * EncodeJsonContent's escaping) and the pictures in them.
	 */
	static Object getServiceDetails(ApiServer api, Req q) throws Exception {
		JSONObject s = api.row("service", q.s("serviceid"));
		if (s == null)
			return err("noexist_error", "服务不存在");
		JSONObject user = api.row("user", s.optString("userid"));
		JSONArray images = new JSONArray();
		Matcher m = Pattern.compile("<img src=\\\\?\"([^\"\\\\]+)").matcher(s.optString("contents"));
		while (m.find())
			images.put(obj("url", m.group(1)));
		JSONObject o = json(api, s, q.s("latlng"));
		for (String k : new String[] { "name", "tel", "address", "sortid", "contents" })
			o.put(k, s.optString(k));
		o.put("cover_db", s.optString("cover"));
		o.put("servicestate", s.optString("state"));
		o.put("isextend", "false");
		o.put("images", images.toString().replace("\"", "#1"));
		o.put("username", user == null ? "" : user.optString("name"));
		o.put("userphoto", user == null ? "" : user.optString("photo"));
		o.put("state", "success");
		o.put("statecode", "success");
		o.put("stateinfo", "");
		return new JSONArray().put(o);
	}

	/**
	 * ServicesPublish: item insert makes a service of the caller; item update changes the caller's
	 * service serviceid, its contents added to the old ones when saveold is true.
	 */
	static Object insertService(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		if (api.row("user", uid) == null)
			return err("login_error", "请先登录");
		if (q.s("title").trim().equals(""))
			return err("title_error", "标题不能为空");
		if (api.row("category", q.s("sortid")) == null)
			return err("sort_error", "请选择服务分类");
		JSONObject s;
		if (q.s("item").equals("update")) {
			s = api.row("service", q.s("serviceid"));
			if (s == null || !s.optString("userid").equals(uid))
				return err("noexist_error", "服务不存在");
			String contents = q.s("saveold").equals("true") ? s.optString("contents") + q.s("contents") : q.s("contents");
			s.put("contents", contents);
		} else {
			s = api.insert("service", obj("userid", uid, "state", VALID, "counter", "0", "contents", q.s("contents")));
		}
		for (String k : new String[] { "latlng", "sortid", "title", "price", "name", "address", "tel", "isforever", "cover" })
			s.put(k, q.s(k));
		s.put("updatedate", now());
		return ok(q.s("item").equals("update") ? "服务已更新" : "服务发布成功", "id", s.optString("id"));
	}

	/** MyServices: the caller's services, newest first; the next page is the ids below bottomid. */
	static Object getUserService(ApiServer api, Req q) throws Exception {
		String uid = q.uid(), latlng = q.s("latlng");
		int bottom = q.i("bottomid");
		JSONObject user = api.row("user", uid);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : api.rows("service", "userid", uid)) {
			if (bottom > 0 && s.optInt("id") >= bottom)
				continue;
			JSONObject o = json(api, s, latlng);
			o.put("state", s.optString("state"));
			o.put("nowdate", now());
			o.put("username", user == null ? "" : user.optString("name"));
			o.put("userphoto", user == null ? "" : user.optString("photo"));
			out.add(o);
		}
		ApiServer.order(out, "latest", latlng);
		return ApiServer.page(out, 0, PAGE);
	}

	/** MyServices' actions on the caller's service: ctrltype update (renew), del, state (on/off shelf). */
	static Object serviceFunc(ApiServer api, Req q) throws Exception {
		JSONObject s = api.row("service", q.s("serviceid"));
		if (s == null || !s.optString("userid").equals(q.uid()))
			return err("noexist_error", "服务不存在");
		String ctrl = q.s("ctrltype");
		if (ctrl.equals("update")) {
			s.put("updatedate", now());
			return ok("刷新成功");
		} else if (ctrl.equals("del")) {
			api.delete("service", s.optString("id"));
			return ok("删除成功");
		} else if (ctrl.equals("state")) {
			boolean on = !s.optString("state").equals(VALID);
			s.put("state", on ? VALID : INVALID);
			if (on)
				s.put("updatedate", now());
			return ok(on ? "已上架" : "已下架");
		}
		return err("ctrl_error", "操作错误");
	}

	/** On shelf, and forever or updated (else published) within 7 days. */
	static boolean valid(JSONObject s) {
		if (s.optString("state", VALID).equals(INVALID))
			return false;
		String date = s.optString("updatedate", s.optString("pubdate"));
		return s.optString("isforever").equals("true") || time(now()) - time(date) <= 7 * 24 * 3600 * 1000L;
	}

	/** Whether the service is in channel, category or sort (by sorttype) id. */
	static boolean inSort(ApiServer api, JSONObject s, String id, String sorttype) {
		JSONObject[] tree = tree(api, s.optString("sortid"));
		int level = sorttype.equals("channel") ? 0 : sorttype.equals("category") ? 1 : 2;
		return tree[level] != null && tree[level].optString("id").equals(id);
	}

	/** {channel, category, sort} of a category id (a top category gives itself as sort too). */
	static JSONObject[] tree(ApiServer api, String sortid) {
		JSONObject leaf = api.row("category", sortid), top = leaf;
		if (leaf != null && !leaf.optString("fatherid", "0").equals("0"))
			top = api.row("category", leaf.optString("fatherid"));
		JSONObject channel = top == null ? null : api.row("channel", top.optString("channelid"));
		return new JSONObject[] { channel, top, leaf };
	}

	static String name(JSONObject row) {
		return row == null ? "" : row.optString("name");
	}

	/** An image as the app shows it: an uploaded "/uploads/<name>" becomes its URL here. */
	static String img(String path) {
		return path.equals("") || path.startsWith("http") ? path : IMG + path.substring(path.lastIndexOf('/') + 1);
	}

	/** A service as the lists read it. */
	static JSONObject json(ApiServer api, JSONObject s, String latlng) {
		JSONObject[] t = tree(api, s.optString("sortid"));
		String sorttree = name(t[0]) + ">" + name(t[1]) + (t[2] != t[1] ? ">" + name(t[2]) : "");
		return obj("id", s.optString("id"), "userid", s.optString("userid"), "title", s.optString("title"),
				"cover", img(s.optString("cover")), "pubdate", s.optString("pubdate"), "latlng", s.optString("latlng"),
				"channelname", name(t[0]), "categoryname", name(t[2]), "sorttree", sorttree,
				"distance", dist(latlng, s.optString("latlng")), "isforever", s.optString("isforever"),
				"price", s.optString("price"), "counter", s.optString("counter", "0"),
				"updatedate", s.optString("updatedate", s.optString("pubdate")));
	}
}
