/*
 * A GridView that measures itself at the full height of its content, so a scrolling parent shows
 * every row.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 可放在ListView/ScrollView中的GridView：显示全部的行，不自己滚动
 */
public class GridViewCustomer extends GridView {

	public GridViewCustomer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 以最大高度测量，让所有行都展开
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		// The height bound is Integer.MAX_VALUE >> 2, the largest size that fits beside the two
		// mode bits of a MeasureSpec. The grid therefore takes as much height as its rows need.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
