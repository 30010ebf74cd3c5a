package com.eltera.weplay;

// 购买 (FragShopcart, GoodsDetails, HuntDetails): the same extras and screen as HuntAddress.
public class Buy extends HuntAddress {}
