/*
 * Works with folders on external storage. A path is resolved under the external storage root only
 * when storage is mounted, and mkdirs also creates any missing parent folders.
 */
package com.eltera.weplay.util;

import android.os.Environment;

import java.io.File;

/**
 * SD卡文件夹辅助方法
 */
public class FileUtil {

	/**
	 * 是否有SD卡(外部存储已挂载)
	 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡上的文件夹是否存在，不存在则创建
	 * @param path 相对SD卡根目录的路径，如 eltera/picture
	 * @return 文件夹存在或创建成功
	 */
	public static boolean isFileExistsOrCreat(String path) {
		if (!hasSDCard())
			return false;
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		if (dir.exists())
			return true;
		return dir.mkdirs();
	}
}
