/*
 * Shows O2O orders exactly as AdapterOrders does, passing both arguments through unchanged.
 */
package com.eltera.weplay.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * O2O订单 (BrandOrders, BrandOrdersMy): the same order rows as AdapterOrders.
 */
public class AdapterOrdersO2O extends AdapterOrders {
	public AdapterOrdersO2O(Activity a, ArrayList<HashMap<String, String>> d) {
		super(a, d);
	}
}
