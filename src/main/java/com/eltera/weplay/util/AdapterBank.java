/*
 * Adds no behavior of its own; each row is displayed through AdapterForumCategory.getView.
 */
package com.eltera.weplay.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 提现银行、充值方式 (Personal, FragPersonal): name only, listed like the forum categories.
 */
public class AdapterBank extends AdapterForumCategory {
	public AdapterBank(Activity a, ArrayList<HashMap<String, String>> d) {
		super(a, d);
	}
}
