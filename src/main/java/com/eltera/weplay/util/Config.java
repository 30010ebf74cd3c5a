/*
 * App-wide constants: user-facing error texts, database and table names, and key names. loginState
 * names the SharedPreferenceUtil file that BaiduLocation opens.
 */
package com.eltera.weplay.util;

//系统静态全局变量
public class Config 
{
	public static final int PUSH_FLIPPER = 300;
	
	//AES加密密码 
	public static final String aesKey = "YOUR_AES_KEY";
	
	//默认
	public static final String error_net = "网络异常，请稍后再试";
	public static final String error_json = "数据错误，请稍后再试";
	
	//data数据库名称
	public static final String dbName = "judb";
	
	//数据库关联的表
	public static final String loginState = "loginState";
	/**
	 * Table names are plain strings, so changing one makes later queries target a different table
	 * from existing data.
	 */
	public static final String table_index = "user_index";
	public static final String table_channel = "channel";
	public static final String table_category = "category";
	public static final String table_appinfo = "appinfo";
	
	//数据表存储用户列表
	public static final String table_users = "login_user";

	//登录加密
	public static final String KEY_LOGIN_ENCRYPT = "apipword";
	//默认通知铃声key
	public static final String KEY_RING_TONE = "";
}
