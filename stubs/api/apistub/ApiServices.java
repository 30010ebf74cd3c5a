/*
 * Part of ApiServer, the stand-in for the app's server: service endpoints. A "service" row keeps
 * what insertService posts (userid, latlng, sortid, title, price, name, address, tel, isforever,
 * cover, contents); sortid is a category id of seed.json (channel > category > sort).
 */
package apistub;

import static apistub.ApiServer.PAGE;
import static apistub.ApiServer.dist;
import static apistub.ApiServer.now;
import static apistub.ApiServer.obj;
import static apistub.ApiServer.time;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApiServices {

	public static void register(ApiServer api) {
		api.route("getServiceList", ApiServices::getServiceList);
	}

	/**
	 * FragMainService: services still valid (forever, or published within 7 days), in sort of
	 * sorttype channel, category or sort when given, ordered by index, from rowcount on.
	 */
	static Object getServiceList(ApiServer api, Req q) throws Exception {
		String latlng = q.s("latlng"), sort = q.s("sort"), sorttype = q.s("sorttype");
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : api.table("service")) {
			if (!s.optString("isforever").equals("true") && time(now()) - time(s.optString("pubdate")) > 7 * 24 * 3600 * 1000L)
				continue;
			JSONObject[] tree = tree(api, s.optString("sortid"));
			int level = sorttype.equals("channel") ? 0 : sorttype.equals("category") ? 1 : 2;
			if (!sort.equals("") && (tree[level] == null || !tree[level].optString("id").equals(sort)))
				continue;
			out.add(json(api, s, latlng));
		}
		ApiServer.order(out, q.s("index"), latlng);
		return ApiServer.page(out, q.i("rowcount"), PAGE);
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

	/** A service as the lists read it. */
	static JSONObject json(ApiServer api, JSONObject s, String latlng) {
		JSONObject[] t = tree(api, s.optString("sortid"));
		String sorttree = name(t[0]) + ">" + name(t[1]) + (t[2] != t[1] ? ">" + name(t[2]) : "");
		return obj("id", s.optString("id"), "userid", s.optString("userid"), "title", s.optString("title"),
				"cover", s.optString("cover"), "pubdate", s.optString("pubdate"), "latlng", s.optString("latlng"),
				"channelname", name(t[0]), "categoryname", name(t[2]), "sorttree", sorttree,
				"distance", dist(latlng, s.optString("latlng")), "isforever", s.optString("isforever"),
				"price", s.optString("price"), "counter", s.optString("counter", "0"));
	}
}
