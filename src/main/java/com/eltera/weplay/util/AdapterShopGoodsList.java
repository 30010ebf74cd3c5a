/*
 * Shows a shop's goods using the row building of AdapterGoods. Only a different row layout is
 * passed to its constructor.
 */
package com.eltera.weplay.util;

import android.app.Activity;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 店铺商品 (Shop, ShopSearch): the same goods as AdapterGoods, in item_shop_goods_list.
 */
public class AdapterShopGoodsList extends AdapterGoods {
	public AdapterShopGoodsList(Activity a, ArrayList<HashMap<String, String>> d) {
		super(a, d, R.layout.item_shop_goods_list);
	}
}
