/*
 * Loads images like ImageLoader, but redraws each one at the display width with rounded corners of
 * the set radius.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 圆角图片异步加载：图片缩放到显示宽度后切成圆角
 */
public class ImageLoaderCorner extends ImageLoader {
	// 圆角半径(像素)，为宽度一半时是圆形
	private int corner = 0;

	public ImageLoaderCorner(Context context, int requiredSize) {
		super(context, requiredSize);
	}

	/**
	 * 设置圆角半径
	 */
	public void setCorner(int corner) {
		this.corner = corner;
	}

	@Override
	protected String cacheKey(String url) {
		// Adds the radius to the key so different radii never share a cached bitmap; for example,
		// x#200#10.
		return super.cacheKey(url) + "#" + corner;
	}

	@Override
	protected Bitmap processBitmap(Bitmap bitmap) {
		int width = requiredSize > 0 ? requiredSize : bitmap.getWidth();
		// Height keeps the aspect ratio and is at least 1. For example, 250x500 with requiredSize
		// 200 gives 200x400.
		int height = Math.max(1, width * bitmap.getHeight() / bitmap.getWidth());
		return ImageHelper.createRoundCornerImage(bitmap, width, height, corner);
	}
}
