/*
 * Shows search result goods using the row building of AdapterGoods. Only a different row layout is
 * passed to its constructor.
 */
package com.eltera.weplay.util;

import android.app.Activity;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 搜索页的商品结果 (Search): the same goods as AdapterGoods, in item_search_goods.
 */
public class AdapterSearchGoods extends AdapterGoods {
	public AdapterSearchGoods(Activity a, ArrayList<HashMap<String, String>> d) {
		super(a, d, R.layout.item_search_goods);
	}
}
