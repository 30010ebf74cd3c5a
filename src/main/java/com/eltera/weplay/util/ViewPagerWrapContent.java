package com.eltera.weplay.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 高度随内容的ViewPager：取页面一排的高度乘以倍数，或直接使用设定的高度
 */
public class ViewPagerWrapContent extends ViewPager {

	private int heightMultiple = 1; // 页面高度的倍数（几排）
	private int fixedHeight = 0; // 设定的高度，0为不设定

	public ViewPagerWrapContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeightMultiple(int multiple) {
		heightMultiple = multiple;
		requestLayout();
	}

	public void setHeight(int height) {
		fixedHeight = height;
		requestLayout();
	}

	/** 清除倍数与高度的设定 */
	public void clearSets() {
		heightMultiple = 1;
		fixedHeight = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); // 先生成页面
		int height = fixedHeight;
		if (height <= 0) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.measure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				if (child.getMeasuredHeight() > height) {
					height = child.getMeasuredHeight();
				}
			}
			height = height * heightMultiple;
		}
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
