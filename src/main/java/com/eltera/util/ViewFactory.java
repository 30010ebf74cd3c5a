/*
 * Inflates item_focus_image and starts Universal Image Loader loading the url into it. The view is
 * returned before the image arrives. The layout's root must be an ImageView, or the cast fails.
 */
package com.eltera.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.eltera.weplay.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 生成焦点广告位的图片
 */
public class ViewFactory {

	public static ImageView getImageView(Context context, String url) {
		ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(
				R.layout.item_focus_image, null);
		ImageLoader.getInstance().displayImage(url, imageView);
		return imageView;
	}
}
