/*
 * A ScrollView that lets a drag pull the content up to 80 dp past either end, then relies on
 * ScrollView to spring back. Over-scroll that is not touch-driven, such as a fling, keeps the
 * limit the platform passes in.
 */
package com.eltera.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可越过顶部/底部拉动、松手后回弹的ScrollView
 */
public class OverScrollView extends ScrollView {

	private int maxOverScrollY;

	public OverScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Example: a density of 2.0 gives 160 pixels.
		maxOverScrollY = (int) (80 * context.getResources().getDisplayMetrics().density);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// 拉动时允许越界，松手后由ScrollView回弹
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX,
				isTouchEvent ? this.maxOverScrollY : maxOverScrollY, isTouchEvent);
	}
}
