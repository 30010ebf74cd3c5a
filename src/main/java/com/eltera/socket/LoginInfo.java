/*
 * Holds the signed-in user and the chat server address in one instance that is created on first
 * use and shared across the app. getInstance is synchronized, so two threads making the first call
 * at once still get a single object. After that, callers read and write the fields through plain
 * getters and setters with no further locking.
 */
package com.eltera.socket;

import java.util.Date;

/*
 * 当前登录用户及聊天服务器地址（单例）
 */
public class LoginInfo {
	/**
	 * Stays null until the first getInstance call creates the object.
	 */
	private static LoginInfo instance = null;
	// "1000" 表示未登录
	private String userId = "1000";
	// 空表示服务器尚未确认登录
	private String userName = "";
	private String userPhoto = "";
	private String serverIp = "";
	/**
	 * Zero until setServerPort is called, because the field has no initializer.
	 */
	private int serverPort;
	// 最后一次收到心跳回复的时间
	private Date lastHeartbeat;

	private LoginInfo() {
	}

	public static synchronized LoginInfo getInstance() {
		if (instance == null)
			instance = new LoginInfo();
		return instance;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setLastHeartbeat(Date lastHeartbeat) {
		this.lastHeartbeat = lastHeartbeat;
	}
}
