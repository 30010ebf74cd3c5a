/*
 * Part of ApiServer, the stand-in for the app's server: message and chat endpoints. Chat lines
 * are the "chat" rows that ChatSocket stores (userid, receiveid, type chat or order, itemid,
 * title, contents, msgtype, isread). FragMessageUsers reads ApiAccount's getAttentionList, Chat's
 * complaint is ApiForum's insertComplaint.
 */
package apistub;

import static apistub.ApiServer.obj;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiMessages {

	public static void register(ApiServer api) {
		api.route("getMessageList", ApiMessages::getMessageList);
		api.route("getChatList", ApiMessages::getChatList);
		api.route("getChatRefresh", ApiMessages::getChatRefresh);
	}

	/**
	 * Message and FragMessageList: the caller's conversations, latest first. A chat conversation
	 * is the other user (id, title his name, photo); an order one is the order (id the itemid).
	 * noreader counts the lines to the caller not read yet.
	 */
	static Object getMessageList(ApiServer api, Req q) throws Exception {
		String uid = q.uid();
		Map<String, JSONObject> convs = new LinkedHashMap<String, JSONObject>();
		List<JSONObject> lines = new ArrayList<JSONObject>(api.table("chat"));
		ApiServer.order(lines, "", "");
		for (JSONObject c : lines) {
			boolean mine = c.optString("userid").equals(uid);
			if (!mine && !c.optString("receiveid").equals(uid))
				continue;
			boolean order = c.optString("type").equals("order");
			String id = order ? c.optString("itemid") : c.optString(mine ? "receiveid" : "userid");
			JSONObject m = convs.get(c.optString("type") + id);
			if (m == null) {
				JSONObject u = api.row("user", order ? c.optString("userid") : id);
				m = obj("id", id, "title", order ? c.optString("title") : u == null ? "" : u.optString("name"),
						"photo", u == null ? "" : u.optString("photo"), "type", c.optString("type"), "latestmsg", c.optString("contents"),
						"latestdate", c.optString("pubdate"), "noreader", 0);
				convs.put(c.optString("type") + id, m);
			}
			if (!mine && c.optString("isread").equals("false"))
				m.put("noreader", m.getInt("noreader") + 1);
		}
		return new JSONArray(convs.values());
	}

	/**
	 * Chat (type chat, with the user "receive") and OrdersDetails (type order, orderid): the
	 * conversation's lines, oldest first, the caller's unread ones now read.
	 */
	static Object getChatList(ApiServer api, Req q) throws Exception {
		return lines(api, q, 0);
	}

	/** As getChatList, only the lines after topid. */
	static Object getChatRefresh(ApiServer api, Req q) throws Exception {
		return lines(api, q, q.i("topid"));
	}

	static JSONArray lines(ApiServer api, Req q, int topid) throws Exception {
		String uid = q.uid(), other = q.s("receive");
		boolean order = q.s("type").equals("order");
		JSONArray a = new JSONArray();
		for (JSONObject c : api.table("chat")) {
			String from = c.optString("userid"), to = c.optString("receiveid");
			boolean in = order ? c.optString("type").equals("order") && c.optString("itemid").equals(q.s("orderid"))
					&& (from.equals(uid) || to.equals(uid))
					: c.optString("type").equals("chat") && (from.equals(uid) && to.equals(other) || from.equals(other) && to.equals(uid));
			if (!in || c.optInt("id") <= topid)
				continue;
			if (to.equals(uid))
				c.put("isread", "true");
			JSONObject u = api.row("user", from);
			a.put(obj("id", c.optString("id"), "name", u == null ? "" : u.optString("name"), "userid", from,
					"photo", u == null ? "" : u.optString("photo"), "title", c.optString("title"), "contents", c.optString("contents"),
					"pubdate", c.optString("pubdate"), "type", c.optString("type"), "msgtype", c.optString("msgtype", "user")));
		}
		return a;
	}
}
