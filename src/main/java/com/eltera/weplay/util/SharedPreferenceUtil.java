/*
 * Persists app settings and session values as key/value pairs in one named preferences file. Each
 * property has a setter that writes one key through the shared editor and commits at once, and a
 * getter that reads the same key with a fixed fallback, so a getter called before its setter
 * returns that fallback. Keys are string literals repeated in each pair, so renaming one side
 * alone makes the getter silently return its default.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 通过SharedPreferences读写简单类型的数据，每一项都有对应的set/get方法。
 */
public class SharedPreferenceUtil {
	/**
	 * Getters read only through this handle and never touch the editor, so they see a value only
	 * after a setter has committed it.
	 */
	private SharedPreferences sp;
	/**
	 * The editor is created once and reused by every setter; each setter puts one key and commits
	 * it, so writes from separate calls never batch together.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * 打开（不存在时创建）指定名称的sharedpreferences文件
	 * @param c
	 * @param spname
	 */
	public SharedPreferenceUtil(Context c, String spname) {
		// MODE_PRIVATE is a static constant of Context reached through the instance; instances
		// opened with the same name read and write the same stored values.
		sp = c.getSharedPreferences(spname, c.MODE_PRIVATE);
		editor = sp.edit();
	}
	
	/**
	 * 设置，获取用户ID
	 * @param value
	 */
	public void setUserId(String value) {
		editor.putString("userid", value);
		// commit() writes synchronously on the calling thread, and its boolean result is ignored
		// here and in every other setter.
		editor.commit();
	}

	public String getUserId() {
		// Returns "1000" when no user id has been stored, unlike most other string getters, which
		// fall back to an empty string.
		return sp.getString("userid", "1000");
	}

	/**
	 * 设置，获取当前的经纬度
	 * @param value
	 */
	public void setLatlng(String value) {
		editor.putString("latlng", value);
		editor.commit();
	}

	public String getLatlng() {
		// The fallback keeps the comma-separated pair form, so a caller splitting on the comma
		// gets two parts even before any location is saved.
		return sp.getString("latlng", "0.0,0.0");
	}

	/**
	 * 设置，获取区域编号
	 */
	public String getLoctree() {
		return sp.getString("loctree", "");
	}

	public void setLoctree(String value) {
		editor.putString("loctree", value);
		editor.commit();
	}

	/** 设置，获取ShopId */
	public void setShopId(String value) {
		editor.putString("shopid", value);
		editor.commit();
	}

	public String getShopId() {
		return sp.getString("shopid", "");
	}

	/** 设置，获取UserName */
	public String getUserName() {
		return sp.getString("username", "");
	}

	public void setUserName(String value) {
		editor.putString("username", value);
		editor.commit();
	}

	public String getEmail() {
		return sp.getString("email", "");
	}

	public void setEmail(String value) {
		editor.putString("email", value);
		editor.commit();
	}

	// 设置，获取密码
	public void setPassword(String value) {
		editor.putString("password", value);
		editor.commit();
	}

	public String getPassword() {
		return sp.getString("password", "");
	}

	/** 设置，获取photourl */
	public String getPhotoUrl() {
		return sp.getString("photourl", "");
	}

	public void setPhotoUrl(String value) {
		editor.putString("photourl", value);
		editor.commit();
	}

	// 是否首次标识
	public void setIsFirst(boolean value) {
		editor.putBoolean("isfirst", value);
		editor.commit();
	}

	public boolean getIsFirst() {
		// Defaults to true, so a fresh install reads as a first run until setIsFirst(false) is
		// committed.
		return sp.getBoolean("isfirst", true);
	}
	//退登标识
	public void setIsOutLogin(boolean value) {
		editor.putBoolean("isoutlogin", value);
		editor.commit();
	}
	public boolean getIsOutLogin() {
		// Also defaults to true, so with nothing stored the logged-out flag reads as set.
		return sp.getBoolean("isoutlogin", true);
	}

	// 记住的帐号密码
	public void setRemember(String value) {
		editor.putString("remember", value);
		editor.commit();
	}

	public String getRemember() {
		return sp.getString("remember", "");
	}
	
	//	最后一次弹升级对话框的时间
	public String getLastShowUpdateTime() {
		// The fallback uses the same "yyyy-MM-dd HH:mm:ss" layout that UpdateManager writes
		// through the setter below, so callers can parse the stored value and the fallback the
		// same way.
		return sp.getString("updatetime", "2014-05-01 00:00:00");
	}

	public void setLastShowUpdateTime(String value) {
		editor.putString("updatetime", value);
		editor.commit();
	}
	//注册帐号，密码
	public String getRegEmail() {
		return sp.getString("regemail", "");
	}

	public void setRegEmail(String value) {
		editor.putString("regemail", value);
		editor.commit();
	}

	public String getRegPassword() {
		return sp.getString("regpassword", "");
	}

	public void setRegPassword(String value) {
		editor.putString("regpassword", value);
		editor.commit();
	}
	//	注册用户名
	public String getRegName() {
		return sp.getString("regname", "");
	}

	public void setRegName(String value) {
		editor.putString("regname", value);
		editor.commit();
	}
	//	注册手机号 phone，重复密码 repass
	public String getRegPhone() {
		return sp.getString("regphone", "");
	}

	public void setRegPhone(String value) {
		editor.putString("regphone", value);
		editor.commit();
	}
	public String getRegRepass() {
		return sp.getString("regrepass", "");
	}

	public void setRegRepass(String value) {
		editor.putString("regrepass", value);
		editor.commit();
	}

	// 读最后一个更新商品的json网络请求标识--初始0
	public int getInitCategoryJsonId() {
		// Reads 0 until a request id has been saved.
		return sp.getInt("jsonid", 0);
	}

	public void setInitCategoryJsonId(int value) {
		editor.putInt("jsonid", value);
		editor.commit();
	}

	// 商家类型
	public String getShopType() {
		return sp.getString("shoptype", "");
	}

	public void setShopType(String value) {
		editor.putString("shoptype",value);
		editor.commit();
	}
	// 商家分类
	public String getShopSort() {
		return sp.getString("shopsort","");
	}

	public void setShopSort(String value) {
		editor.putString("shopsort",value);
		editor.commit();
	}
	// 商家最新分类
	public String getLatestSort() {
		return sp.getString("latestsort","");
	}
	
	public void setLatestSort(String value) {
		editor.putString("latestsort",value);
		editor.commit();
	}
	// 最后读取的邀请码  marketer
	public String getMarketer() {
		return sp.getString("marketer","");
	}
	
	public void setMarketer(String value) {
		editor.putString("marketer",value);
		editor.commit();
	}

	// 代理提成等级
	public String getAgentLevel() {
		return sp.getString("agent", "");
	}

	public void setAgentLevel(String value) {
		editor.putString("agent", value);
		editor.commit();
	}

	// 代理提成 agentlimit(提成最高限额)
	public String getAgentLimit() {
		return sp.getString("agentlimit", "");
	}

	public void setAgentLimit(String value) {
		editor.putString("agentlimit", value);
		editor.commit();
	}

	// 品类级别
	public int getCategoryLevel() {
		// Reads 0 until a level has been saved.
		return sp.getInt("category", 0);
	}

	public void setCategoryLevel(int value) {
		editor.putInt("category", value);
		editor.commit();
	}

	// 版本号
	public int getVersionCode() {
		// Reads 0 until a version code has been saved.
		return sp.getInt("version", 0);
	}

	public void setVersionCode(int value) {
		editor.putInt("version", value);
		editor.commit();
	}
	
	// 长连接IP
	public String getSocketServerIp() {
		// Returns the built-in address until setSocketServerIp stores another one.
		return sp.getString("socketip", "203.0.113.10");
	}

	public void setSocketServerIp(String value) {
		editor.putString("socketip", value);
		editor.commit();
	}
	
	// 长连接端口
	public int getSocketServerPort() {
		// Returns the built-in port until one is saved; the matching setter is named
		// setSocketServePort.
		return sp.getInt("socketport", 1234);
	}

	public void setSocketServePort(int value) {
		// The port is stored with putInt, so it must always be read with getInt; SharedPreferences
		// throws ClassCastException if the key is read as another type.
		editor.putInt("socketport", value);
		editor.commit();
	}
}
