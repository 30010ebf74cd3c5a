package com.eltera.weplay.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 本地SQLite数据库辅助方法
 */
public class SqlHelper {

	/**
	 * 判断表是否存在
	 * @param db
	 * @param tableName 表名
	 */
	public static boolean isTableExist(SQLiteDatabase db, String tableName) {
		boolean result = false;
		Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?",
				new String[] { tableName.trim() });
		if (cursor.moveToNext()) {
			result = cursor.getInt(0) > 0;
		}
		cursor.close();
		return result;
	}
}
