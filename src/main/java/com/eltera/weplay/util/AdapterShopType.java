/*
 * Lists shop types with the forum category adapter's row building, over the same list of maps,
 * with nothing of its own added.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 店铺类型 (ShopHome): id and name, listed like the forum categories.
 * ShopHome dismisses its popup itself on item click, so the popup is not kept.
 */
public class AdapterShopType extends AdapterForumCategory {
	public AdapterShopType(Activity a, ArrayList<HashMap<String, String>> d, PopupWindow popupWindow) {
		super(a, d);
	}
}
