/*
 * Adds a DisplayImage that takes a GestureImageView and a ProgressBar. It forwards both to
 * ImageLoader's display, which shows the bar during the load and hides it afterwards.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.widget.ProgressBar;

import com.polites.android.GestureImageView;

/**
 * 大图浏览的异步加载：加载中显示进度条，完成后隐藏
 */
public class ImageLoaderGestureImageView extends ImageLoader {

	public ImageLoaderGestureImageView(Context context, int requiredSize) {
		super(context, requiredSize);
	}

	public void DisplayImage(String url, GestureImageView imageView, ProgressBar progressBar) {
		display(url, imageView, progressBar);
	}
}
