/*
 * Part of ApiServer, the stand-in for the app's server: forum endpoints. A "topic" row keeps what
 * insertTopic posts (userid, latlng, sortid, groupid, title, cover, contents; title and contents
 * as the app encodes them) with type (topic, or activity, which the app cannot create) and state;
 * replies are in "topicreply" (topicid), favourites in "favorite" (fid, type), joined activities
 * in "activityjoin", complaints in "complaint" (Group's follow is ApiAccount's insertAttention).
 * Forum categories ("forumcategory", ids and icons as raw/forumtype) and groups ("group": name,
 * cover, userid of its leader, audit "true" when joining waits for the leader) are seeded; group
 * members are in "groupuser" (groupid, userid, state 已通过 or 等待审核).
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

public class ApiForum {

	/** Where uploaded pictures are shown (TopicPublish writes the same host into contents). */
	static final String IMG = "http://img.app-service.example/";
	static final String CLOSED = "已关闭";

	public static void register(ApiServer api) {
		api.route("getTopicList", ApiForum::getTopicList);
		api.route("getForumCategory", ApiForum::getForumCategory);
		api.route("getTopicDetails", ApiForum::getTopicDetails);
		api.route("getTopicReplyList", ApiForum::getTopicReplyList);
		api.route("insertTopicReply", ApiForum::insertTopicReply);
		api.route("insertFavorite", ApiForum::insertFavorite);
		api.route("insertActivityJoin", ApiForum::insertActivityJoin);
		api.route("insertComplaint", ApiForum::insertComplaint);
		api.route("getForumCategoryAndUserGroup", ApiForum::getForumCategoryAndUserGroup);
		api.route("getTopicDetailsEditor", ApiForum::getTopicDetailsEditor);
		api.route("insertTopic", ApiForum::insertTopic);
		api.route("getUserTopics", ApiForum::getUserTopics);
		api.route("topicFunc", ApiForum::topicFunc);
		api.route("getGroupDetails", ApiForum::getGroupDetails);
		api.route("applyGroupUser", ApiForum::applyGroupUser);
	}

	/**
	 * FragMainForum, Group, TopicSearch and Forum: topics of groupid when given; of forum type
	 * typeid (TopicSearch with type=search: holding the keyword typeid instead), or of the
	 * category whose strname is sort (Forum); ordered by index, from rowcount (or Forum's toprow,
	 * a "row" it was given) on. Each carries its row number and the total count.
	 */
	static Object getTopicList(ApiServer api, Req q) throws Exception {
		String latlng = q.s("latlng"), groupid = q.s("groupid"), typeid = q.s("typeid"), sort = q.s("sort");
		boolean search = q.s("type").equals("search");
		List<JSONObject> cats = sort.equals("") ? null : api.rows("forumcategory", "strname", sort);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject t : api.table("topic")) {
			if (!groupid.equals("") && !groupid.equals(t.optString("groupid")))
				continue;
			if (search ? !(t.optString("title").contains(typeid) || t.optString("contents").contains(typeid))
					: !typeid.equals("") && !typeid.equals(t.optString("sortid")))
				continue;
			if (cats != null && (cats.isEmpty() || !cats.get(0).optString("id").equals(t.optString("sortid"))))
				continue;
			out.add(json(api, t, latlng));
		}
		ApiServer.order(out, q.s("index"), latlng);
		for (int i = 0; i < out.size(); i++)
			out.get(i).put("row", i + 1).put("totalcount", out.size());
		return page(out, q.params.containsKey("toprow") ? q.i("toprow") : q.i("rowcount"), PAGE);
	}

	/** A topic as the lists read it (favorites/favorite, comments/commentcount under both names). */
	static JSONObject json(ApiServer api, JSONObject t, String latlng) {
		String id = t.optString("id"), type = t.optString("type", "topic");
		JSONObject user = api.row("user", t.optString("userid")), group = api.row("group", t.optString("groupid"));
		int favorites = favorites(api, id, type);
		int comments = api.rows("topicreply", "topicid", id).size();
		String summary = decode(t.optString("contents")).replaceAll("<[^>]*>", "").trim();
		return obj("id", id, "groupname", group == null ? "" : group.optString("name"), "title", t.optString("title"),
				"cover", img(t.optString("cover")), "summary", summary.length() > 60 ? summary.substring(0, 60) : summary,
				"pubdate", t.optString("pubdate"), "latlng", t.optString("latlng"), "favorites", favorites, "favorite", favorites,
				"comments", comments, "commentcount", comments, "counter", t.optString("counter", "0"), "type", type,
				"distance", dist(latlng, t.optString("latlng")), "userid", t.optString("userid"),
				"name", user == null ? "" : user.optString("name"), "photo", user == null ? "" : user.optString("photo"),
				"sex", user == null ? "" : user.optString("sex"));
	}

	static int favorites(ApiServer api, String id, String type) {
		int n = 0;
		for (JSONObject f : api.rows("favorite", "fid", id))
			if (f.optString("type").equals(type))
				n++;
		return n;
	}

	/** A stored picture ("/uploads/name" as the upload answered) as a URL. */
	static String img(String stored) {
		if (stored.equals("") || stored.startsWith("http"))
			return stored;
		return IMG + stored.replace("/uploads/", "");
	}

	/** Undoes Common.EncodeJsonContent's escapes (for reading pictures and text out of contents). */
	static String decode(String s) {
		return s.replace("\\\"", "\"").replace("\\'", "'").replace("\\n", "\n").replace("\\\\", "\\");
	}

	/** Forum and TopicPublish: the forum categories, by viewindex. */
	static JSONArray categories(ApiServer api) {
		List<JSONObject> cats = new ArrayList<JSONObject>(api.table("forumcategory"));
		cats.sort((a, b) -> b.optInt("viewindex") - a.optInt("viewindex"));
		JSONArray a = new JSONArray();
		for (JSONObject c : cats)
			a.put(ApiServer.pick(c, "id", "keywords", "viewindex", "name", "icon", "fatherid", "strname"));
		return a;
	}

	static Object getForumCategory(ApiServer api, Req q) throws Exception {
		return categories(api);
	}

	/** TopicPublish: [{category, groups: those the user leads or belongs to}]. */
	static Object getForumCategoryAndUserGroup(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		JSONArray groups = new JSONArray();
		for (JSONObject g : api.table("group"))
			if (member(api, g, uid))
				groups.put(ApiServer.pick(g, "id", "name"));
		return new JSONArray().put(obj("category", categories(api), "groups", groups));
	}

	static JSONObject membership(ApiServer api, String groupid, String uid) {
		for (JSONObject m : api.rows("groupuser", "groupid", groupid))
			if (m.optString("userid").equals(uid))
				return m;
		return null;
	}

	static boolean member(ApiServer api, JSONObject group, String uid) {
		JSONObject m = membership(api, group.optString("id"), uid);
		return group.optString("userid").equals(uid) || m != null && m.optString("state").equals("已通过");
	}

	static JSONObject mine(ApiServer api, String table, String uid, String key, String id) {
		for (JSONObject r : api.rows(table, "userid", uid))
			if (r.optString(key).equals(id))
				return r;
		return null;
	}

	/** Topic: the topic (seen once more), its author and group, the pictures of its contents. */
	static Object getTopicDetails(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		JSONObject t = api.row("topic", q.s("topicid"));
		if (t == null)
			return err("notfound", "话题不存在");
		t.put("counter", t.optInt("counter") + 1);
		String id = t.optString("id"), type = t.optString("type", "topic");
		JSONObject user = api.row("user", t.optString("userid")), group = api.row("group", t.optString("groupid"));
		boolean fav = false;
		for (JSONObject f : api.rows("favorite", "userid", uid))
			fav |= f.optString("fid").equals(id) && f.optString("type").equals(type);
		JSONArray images = new JSONArray();
		Matcher m = Pattern.compile("<img[^>]*src=\"(http[^\"]*)\"").matcher(decode(t.optString("contents")));
		while (m.find())
			images.put(obj("url", m.group(1)));
		return ok("", "id", id, "type", type, "title", t.optString("title"), "pubdate", t.optString("pubdate"),
				"favcount", favorites(api, id, type), "commentcount", api.rows("topicreply", "topicid", id).size(),
				"contents", t.optString("contents"), "isfav", String.valueOf(fav),
				"isjoin", String.valueOf(mine(api, "activityjoin", uid, "topicid", id) != null),
				"username", user == null ? "" : user.optString("name"), "userid", t.optString("userid"),
				"usersex", user == null ? "" : user.optString("sex"), "userphoto", user == null ? "" : user.optString("photo"),
				"groupname", group == null ? "" : group.optString("name"), "groupid", t.optString("groupid"),
				"groupphoto", group == null ? "" : group.optString("cover"), "cover", img(t.optString("cover")),
				"topicstate", t.optString("state"), "images", images.toString().replace("\"", "#1"));
	}

	/** A reply as Topic reads it, newest first. */
	static List<JSONObject> replies(ApiServer api, String topicid) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONObject t = api.row("topic", topicid);
		for (JSONObject r : api.rows("topicreply", "topicid", topicid)) {
			JSONObject user = api.row("user", r.optString("userid"));
			out.add(obj("id", r.optString("id"), "userid", r.optString("userid"), "username", user == null ? "" : user.optString("name"),
					"userphoto", user == null ? "" : user.optString("photo"), "usersex", user == null ? "" : user.optString("sex"),
					"title", t == null ? "" : t.optString("title"), "contents", r.optString("contents"), "pubdate", r.optString("pubdate")));
		}
		ApiServer.order(out, "latest", "");
		return out;
	}

	/** Topic: the replies below bottomid (all when 0), newest first, a page at a time. */
	static Object getTopicReplyList(ApiServer api, Req q) throws Exception {
		int bottom = q.i("bottomid");
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject r : replies(api, q.s("topicid")))
			if (bottom == 0 || r.optInt("id") < bottom)
				out.add(r);
		return page(out, 0, PAGE);
	}

	/** Topic: stores the reply; newlist holds the replies above topid, newest first (JSON text, quotes as "#1"). */
	static Object insertTopicReply(ApiServer api, Req q) throws Exception {
		JSONObject t = api.row("topic", q.s("topicid"));
		if (t == null)
			return err("notfound", "话题不存在");
		if (t.optString("state").equals(CLOSED))
			return err("closed", "话题已关闭");
		if (q.s("contents").trim().equals(""))
			return err("empty", "内容不能为空");
		api.insert("topicreply", obj("userid", q.uid(), "topicid", t.optString("id"), "type", q.s("type"), "contents", q.s("contents")));
		JSONArray list = new JSONArray();
		for (JSONObject r : replies(api, t.optString("id")))
			if (r.optInt("id") > q.i("topid"))
				list.put(r);
		return ok("评论成功", "newlist", list.toString().replace("\"", "#1"));
	}

	/** Topic's 推荐: adds the user's favourite of fid (of type), or takes it back. */
	static Object insertFavorite(ApiServer api, Req q) throws Exception {
		String uid = q.uid(), fid = q.s("fid"), type = q.s("type");
		for (JSONObject f : api.rows("favorite", "userid", uid))
			if (f.optString("fid").equals(fid) && f.optString("type").equals(type)) {
				api.delete("favorite", f.optString("id"));
				return ok("已取消", "statecode", "del_success");
			}
		api.insert("favorite", obj("userid", uid, "fid", fid, "type", type));
		return ok("已收藏", "statecode", "add_success");
	}

	/** Topic: joins an activity, or leaves it. */
	static Object insertActivityJoin(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		JSONObject t = api.row("topic", q.s("topicid"));
		if (t == null || !t.optString("type").equals("activity"))
			return err("notactivity", "活动不存在");
		JSONObject j = mine(api, "activityjoin", uid, "topicid", t.optString("id"));
		if (j != null) {
			api.delete("activityjoin", j.optString("id"));
			return ok("已退出活动", "statecode", "del_success");
		}
		api.insert("activityjoin", obj("userid", uid, "topicid", t.optString("id"), "type", q.s("type")));
		return ok("已参加活动", "statecode", "add_success");
	}

	/** A complaint about complaintid (of type); one per user and thing. */
	static Object insertComplaint(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		for (JSONObject c : api.rows("complaint", "userid", uid))
			if (c.optString("complaintid").equals(q.s("complaintid")) && c.optString("type").equals(q.s("type")))
				return err("exists", "您已经投诉过了");
		api.insert("complaint", obj("userid", uid, "type", q.s("type"), "complaintid", q.s("complaintid"), "title", q.s("title"),
				"complaintsort", q.s("complaintsort"), "contents", q.s("contents")));
		return ok("投诉成功，我们会尽快处理");
	}

	/** TopicPublish editing: the author's topic (cover as shown and as stored in cover_db). */
	static Object getTopicDetailsEditor(ApiServer api, Req q) throws Exception {
		JSONObject t = api.row("topic", q.s("topicid"));
		if (t == null || !t.optString("userid").equals(q.uid()))
			return err("notfound", "话题不存在");
		return ok("", "id", t.optString("id"), "title", decode(t.optString("title")), "cover", img(t.optString("cover")),
				"cover_db", t.optString("cover"), "contents", t.optString("contents"), "sortid", t.optString("sortid"));
	}

	/**
	 * TopicPublish: item=insert stores a topic in a group the user belongs to; item=update changes
	 * the author's topic, its contents added to the old ones when saveold is "true".
	 */
	static Object insertTopic(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		if (api.row("forumcategory", q.s("sortid")) == null)
			return err("sort", "请选择话题分类");
		if (q.s("item").equals("update")) {
			JSONObject t = api.row("topic", q.s("topicid"));
			if (t == null || !t.optString("userid").equals(uid))
				return err("notfound", "话题不存在");
			t.put("title", q.s("title")).put("sortid", q.s("sortid")).put("latlng", q.s("latlng"));
			t.put("contents", q.s("saveold").equals("true") ? t.optString("contents") + q.s("contents") : q.s("contents"));
			if (!q.s("cover").equals(""))
				t.put("cover", q.s("cover"));
			return ok("更新成功");
		}
		JSONObject g = api.row("group", q.s("groupid"));
		if (g == null || !member(api, g, uid))
			return err("group", "您不是小组成员，不能发话题");
		api.insert("topic", obj("userid", uid, "latlng", q.s("latlng"), "sortid", q.s("sortid"), "groupid", q.s("groupid"),
				"title", q.s("title"), "cover", q.s("cover"), "contents", q.s("contents"), "type", "topic", "state", "正常", "counter", 0));
		return ok("发布成功");
	}

	/** MyTopics: the user's topics below bottomid (all when 0), newest first, with the category's name. */
	static Object getUserTopics(ApiServer api, Req q) throws Exception {
		int bottom = q.i("bottomid");
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject t : api.rows("topic", "userid", q.uid()))
			if (bottom == 0 || t.optInt("id") < bottom) {
				JSONObject c = api.row("forumcategory", t.optString("sortid"));
				out.add(obj("id", t.optString("id"), "userid", t.optString("userid"), "cover", img(t.optString("cover")),
						"title", decode(t.optString("title")), "pubdate", t.optString("pubdate"),
						"sort", c == null ? "" : c.optString("name"), "state", t.optString("state")));
			}
		ApiServer.order(out, "latest", "");
		return page(out, 0, PAGE);
	}

	/** MyTopics' 关闭 (ctrltype clo): closes the author's topic to replies. */
	static Object topicFunc(ApiServer api, Req q) throws Exception {
		JSONObject t = api.row("topic", q.s("topicid"));
		if (t == null || !t.optString("userid").equals(q.uid()))
			return err("notfound", "话题不存在");
		if (!q.s("ctrltype").equals("clo"))
			return err("ctrltype", "操作错误");
		t.put("state", CLOSED);
		return ok("话题已关闭");
	}

	/** Group: the group, its counts, the user's standing (组长, 已通过, 等待审核 or 申请加入) and follow. */
	static Object getGroupDetails(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		JSONObject g = api.row("group", q.s("groupid"));
		if (g == null)
			return err("notfound", "小组不存在");
		JSONObject leader = api.row("user", g.optString("userid")), m = membership(api, g.optString("id"), uid);
		int users = 1;
		for (JSONObject u : api.rows("groupuser", "groupid", g.optString("id")))
			if (u.optString("state").equals("已通过"))
				users++;
		String mystate = g.optString("userid").equals(uid) ? "组长" : m == null ? "申请加入" : m.optString("state");
		return ok("", "name", g.optString("name"), "cover", ApiHome.logo(g), "usercount", users,
				"topiccount", api.rows("topic", "groupid", g.optString("id")).size(),
				"username", leader == null ? "" : leader.optString("name"), "userid", g.optString("userid"), "mystate", mystate,
				"attention", String.valueOf(mine(api, "attention", uid, "attentionid", g.optString("id")) != null));
	}

	/** Group: a member leaves; anyone else joins (or waits for the leader where the group audits). */
	static Object applyGroupUser(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		JSONObject g = api.row("group", q.s("groupid"));
		if (g == null)
			return err("notfound", "小组不存在");
		if (g.optString("userid").equals(uid))
			return err("leader", "组长不能退出小组");
		JSONObject m = membership(api, g.optString("id"), uid);
		if (m != null) {
			api.delete("groupuser", m.optString("id"));
			return ok("已退出小组", "statecode", "delete_success");
		}
		boolean audit = g.optString("audit").equals("true");
		api.insert("groupuser", obj("groupid", g.optString("id"), "userid", uid, "applycontents", q.s("applycontents"),
				"state", audit ? "等待审核" : "已通过"));
		return audit ? ok("申请已提交，等待组长审核", "statecode", "wait_success") : ok("已加入小组", "statecode", "apply_success");
	}
}
