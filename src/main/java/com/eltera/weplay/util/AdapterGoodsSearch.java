/*
 * Reuses AdapterGoods' binding and loader through its protected constructor and only chooses
 * another row layout. That layout must hold the same seven view ids.
 */
package com.eltera.weplay.util;

import android.app.Activity;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 商品搜索结果 (GoodsSearch): the same goods as AdapterGoods, in item_goods_search.
 */
public class AdapterGoodsSearch extends AdapterGoods {
	public AdapterGoodsSearch(Activity a, ArrayList<HashMap<String, String>> d) {
		super(a, d, R.layout.item_goods_search);
	}
}
