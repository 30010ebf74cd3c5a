/*
 * Bitmap helpers that return new bitmaps: scaling to exact dimensions, and masking to a rounded
 * rectangle.
 */
package com.eltera.weplay.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片处理：缩放、圆角
 */
public class ImageHelper {

	/**
	 * 缩放图片到指定宽高
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		Matrix matrix = new Matrix();
		// The x and y factors are separate, so aspect ratio is not kept: a 200x100 image zoomed to
		// 100x100 scales x by 0.5 and y by 1.
		matrix.postScale((float) newWidth / width, (float) newHeight / height);
		return Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
	}

	/**
	 * 生成圆角图片
	 * @param bitmap 原图，画满 width x height
	 * @param width
	 * @param height
	 * @param radius 圆角半径，大于宽高一半时为圆形
	 */
	public static Bitmap createRoundCornerImage(Bitmap bitmap, int width, int height, int radius) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rectF = new RectF(0, 0, width, height);
		// The radius is capped at half the shorter side. For 100x60 with radius 50, r is 30, which
		// makes the short ends fully round.
		float r = Math.min(radius, Math.min(width, height) / 2f);
		// Clears to transparent so the area outside the rounded shape stays see-through.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, r, r, paint);
		// SRC_IN draws the source only where the shape already has pixels, so the image takes the
		// rounded outline. This is why the shape must be drawn first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The whole source is stretched into width x height, so a source with another aspect ratio
		// is distorted.
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
		return output;
	}
}
