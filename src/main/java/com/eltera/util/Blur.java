/*
 * Returns a blurred ARGB_8888 copy of the given bitmap and leaves the input untouched. The pixels
 * are read into an array and blurred along rows into a scratch array. They are then blurred along
 * columns back into the first array and written to the copy. The context argument is never read.
 */
package com.eltera.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 快速模糊：横向、纵向各做一次半径为radius的均值模糊，返回新的图片
 */
public class Blur {

	/**
	 * A radius below 1 returns the unblurred copy.
	 */
	public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// The row pass uses step 1 within a row, with rows w apart. The column pass swaps the two,
		// so len becomes h and each of the w columns starts at offsets 0 to w-1.
		boxBlur(pix, tmp, w, h, 1, w, radius); // 横向
		boxBlur(tmp, pix, h, w, w, 1, radius); // 纵向
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * 对每一行（行首相隔lineStep）沿step方向做均值模糊，len为行长，lines为行数
	 */
	private static void boxBlur(int[] in, int[] out, int len, int lines,
			int step, int lineStep, int r) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			// These are running per-channel sums over a window of 2r+1 pixels. Each output pixel
			// is the sum divided by the window size. The window then slides by adding the pixel
			// entering at i+r+1 and dropping the one leaving at i-r.
			int a = 0, red = 0, g = 0, b = 0;
			// 初始窗口 [-r, r]，越界处取边缘像素
			for (int i = -r; i <= r; i++) {
				int p = in[base + clamp(i, len) * step];
				a += p >>> 24;
				red += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			// Example: r = 2 gives div = 5. A row whose red values start 0, 0, 100 begins with the
			// clamped window 0, 0, 0, 0, 100, so the first output red is 20.
			int div = 2 * r + 1;
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((a / div) << 24) | ((red / div) << 16)
						| ((g / div) << 8) | (b / div);
				int pIn = in[base + clamp(i + r + 1, len) * step];
				int pOut = in[base + clamp(i - r, len) * step];
				a += (pIn >>> 24) - (pOut >>> 24);
				red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	/**
	 * Clamping to the row ends makes the window repeat edge pixels instead of reading outside the
	 * row.
	 */
	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
