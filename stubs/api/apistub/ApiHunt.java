/*
 * Part of ApiServer, the stand-in for the app's server: hunt endpoints. A "hunt" row is a
 * treasure placed at latlng ("lat,lng"); state "opened" once found.
 */
package apistub;

import static apistub.ApiServer.obj;

import apistub.ApiServer.Req;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiHunt {

	public static void register(ApiServer api) {
		api.route("getHuntList", ApiHunt::getHuntList);
	}

	/**
	 * MainKaqi and AdapterIndexSystem hand the answer to Hunt, which drops the first object (a
	 * flat header) and reads id, latitude, longitude of the rest: the unopened treasures, nearest first.
	 */
	static Object getHuntList(ApiServer api, Req q) throws Exception {
		List<JSONObject> hunts = new ArrayList<JSONObject>();
		for (JSONObject h : api.table("hunt"))
			if (!h.optString("state").equals("opened"))
				hunts.add(h);
		ApiServer.order(hunts, "location", q.s("latlng"));
		JSONArray a = new JSONArray().put(obj("state", "success", "statecode", "success", "stateinfo", "", "count", hunts.size()));
		for (JSONObject h : hunts) {
			String[] ll = h.optString("latlng").split(",", -1);
			a.put(obj("id", h.optString("id"), "latitude", ll[0].trim(), "longitude", ll.length > 1 ? ll[1].trim() : ""));
		}
		return a;
	}
}
