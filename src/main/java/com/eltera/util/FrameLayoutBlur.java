/*
 * FrameLayout that keeps every touch event away from its children.
 */
package com.eltera.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FrameLayoutBlur extends FrameLayout{

	public FrameLayoutBlur(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public FrameLayoutBlur(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public FrameLayoutBlur(Context context) {
		this(context,null);
	}
	
	/**
	 * Returning true for every event, including the down event, sends touches to this layout's own
	 * onTouchEvent, so child views never get them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}
}
