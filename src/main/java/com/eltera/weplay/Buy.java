/*
 * Everything except the settle button's text comes from HuntAddress. The text is changed only
 * after super.onCreate has run, which overrides any label set there.
 */
package com.eltera.weplay;

import android.os.Bundle;

// 购买 (FragShopcart: carts, the selected cart rows as "|id|id", which HuntAddress posts; GoodsDetails,
// HuntDetails: one goods): HuntAddress's screen, its button reading as a purchase.
public class Buy extends HuntAddress {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bt_settle_accounts.setText("确认购买");
	}
}
