/*
 * Part of ApiServer, the stand-in for the app's server: forum endpoints. A "topic" row keeps what
 * insertTopic posts (userid, latlng, sortid, groupid, title, cover, contents); replies are in
 * "topicreply" (topicid), favourites in "favorite" (fid, type), groups in "group".
 */
package apistub;

import static apistub.ApiServer.PAGE;
import static apistub.ApiServer.dist;
import static apistub.ApiServer.obj;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApiForum {

	public static void register(ApiServer api) {
		api.route("getTopicList", ApiForum::getTopicList);
	}

	/** FragMainForum and Forum: topics of groupid and of forum type typeid when given, ordered by index, from rowcount on. */
	static Object getTopicList(ApiServer api, Req q) throws Exception {
		String latlng = q.s("latlng"), groupid = q.s("groupid"), typeid = q.s("typeid");
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject t : api.table("topic"))
			if ((groupid.equals("") || groupid.equals(t.optString("groupid"))) && (typeid.equals("") || typeid.equals(t.optString("sortid"))))
				out.add(json(api, t, latlng));
		ApiServer.order(out, q.s("index"), latlng);
		return ApiServer.page(out, q.i("rowcount"), PAGE);
	}

	/** A topic as the lists read it (favorites/favorite, comments/commentcount under both names). */
	static JSONObject json(ApiServer api, JSONObject t, String latlng) {
		String id = t.optString("id"), type = t.optString("type", "topic");
		JSONObject user = api.row("user", t.optString("userid")), group = api.row("group", t.optString("groupid"));
		int favorites = 0;
		for (JSONObject f : api.rows("favorite", "fid", id))
			if (f.optString("type").equals(type))
				favorites++;
		int comments = api.rows("topicreply", "topicid", id).size();
		String summary = t.optString("contents").replaceAll("<[^>]*>", "").trim();
		return obj("id", id, "groupname", group == null ? "" : group.optString("name"), "title", t.optString("title"),
				"cover", t.optString("cover"), "summary", summary.length() > 60 ? summary.substring(0, 60) : summary,
				"pubdate", t.optString("pubdate"), "latlng", t.optString("latlng"), "favorites", favorites, "favorite", favorites,
				"comments", comments, "commentcount", comments, "counter", t.optString("counter", "0"), "type", type,
				"distance", dist(latlng, t.optString("latlng")), "userid", t.optString("userid"),
				"name", user == null ? "" : user.optString("name"), "photo", user == null ? "" : user.optString("photo"),
				"sex", user == null ? "" : user.optString("sex"));
	}
}
