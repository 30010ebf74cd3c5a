/*
 * Relies entirely on AdapterForumCategory's rows. The id key is never shown and stays in the
 * caller's list.
 */
package com.eltera.weplay.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 发帖时选择小组 (TopicPublish): id and name, listed like the forum categories.
 */
public class AdapterGroups extends AdapterForumCategory {
	public AdapterGroups(Activity a, ArrayList<HashMap<String, String>> d) {
		super(a, d);
	}
}
