/*
 * A map view that stops its scrolling parent from taking touches while the user drags the map.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;

/**
 * 放在可滚动的布局中的地图：拖动地图时不让父布局拦截触摸
 */
public class MapViewBaidu extends MapView {

	public MapViewBaidu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (getParent() != null) {
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			// Set on every event: true while the gesture is in progress, and false on up or cancel
			// so the parent can intercept again on the next gesture.
			getParent().requestDisallowInterceptTouchEvent(
					action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}
}
