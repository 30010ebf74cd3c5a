package com.eltera.weplay.util;

import android.content.Context;

/**
 * 按名称取资源id
 */
public class ResourceUtil {

	/**
	 * drawable资源id，名称不存在时为0
	 */
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
