/*
 * Draws the set bitmap at the view's top-left corner at its own pixel size, with no scaling. With
 * no bitmap set it draws nothing. setoriginalImage replaces the bitmap and schedules a redraw.
 */
package com.eltera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 显示一张（模糊后的）大图，随View的滚动位置移动
 */
public class ScrollableImageView extends View {

	private Bitmap originalImage;

	public ScrollableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setoriginalImage(Bitmap bmp) {
		originalImage = bmp;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (originalImage != null) {
			canvas.drawBitmap(originalImage, 0, 0, null);
		}
	}
}
