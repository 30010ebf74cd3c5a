/*
 * Keeps one TCP connection to the server address held by LoginInfo, plus a background thread that
 * reads it line by line. Each line is parsed as JSON, and its "Result" object goes to the Android
 * Handler registered under its "Method" name. The socket and the instance are static and shared,
 * so getInstance(Map) must connect before the no-argument getInstance or any send method is
 * useful. All three send methods write the same envelope from getJSONData on that socket, and
 * close() stops the reader by clearing the instance.
 */
package com.eltera.socket;

import android.os.Handler;
import android.os.Message;

import com.eltera.weplay.util.EncryptDecrypt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 接收服务器端数据，并分派handler为相对方法
 */
public class SocketClient {
	private static Socket client;
	private static SocketClient instance = null;
	private Thread thread;
	private Map<String, Handler> handlerMap;
	private static int nullCount = 0;
	boolean isLogin = false;
	String socketKey = "CHANGEME";

	private SocketClient(Map<String, Handler> handlerMap) {
		initMap(handlerMap);
		// Must be set before startThread, because the reader thread exits as soon as it sees
		// instance null.
		instance = this;
		startThread();
	}

	/**
	 * Connects and starts the reader only on the first successful call; later calls ignore
	 * handlerMap and return the existing client. A failed connection is swallowed and leaves
	 * instance null, so the caller gets null and a later call tries again.
	 */
	public static SocketClient getInstance(Map<String, Handler> handlerMap) {
		if (instance == null) {
			synchronized (LoginInfo.class) {
				if (instance == null) {
					try {
						LoginInfo loginInfo = LoginInfo.getInstance();
						client = new Socket(loginInfo.getServerIp(),
								loginInfo.getServerPort());
						instance = new SocketClient(handlerMap);
					} catch (UnknownHostException e) {
					} catch (IOException e) {
					}
				}
			}
		}
		return instance;
	}

	public static SocketClient getInstance() {
		synchronized (LoginInfo.class) {
			if (instance != null)
				return instance;
			else
				return null;
		}
	}

	// 初始化handlerMap
	private void initMap(Map<String, Handler> handlerMap) {
		this.handlerMap = handlerMap;
	}

	/**
	 * Closing the socket makes a blocked readLine fail. Clearing instance then makes the reader
	 * thread, on its next pass, clear the stored user name and end.
	 */
	public void close() {
		try {
			client.close();
		} catch (IOException e) {
		}
		instance = null;
	}

	private void startThread() {
		thread = new Thread() {
			public void run() {
				BufferedReader in = null;
				while (true) {
					try {
						while (true) {
							if (client != null && client.isConnected()) {
								if (instance == null) {
									LoginInfo.getInstance().setUserName("");
									return;
								}
								if (in == null) {
									in = new BufferedReader(
											new InputStreamReader(client
													.getInputStream()));
								}
								String data = in.readLine();
								// Each null read sleeps one second. On the pass where the shared
								// count equals 30, the client is closed and the count restarts at
								// 1, so the following pass leaves through the instance check.
								if (data == null) {
									// 连续读到空数据30次后关闭连接
									try {
										if (nullCount == 30) {
											instance.close();
											nullCount = 0;
										}
										nullCount++;
										Thread.sleep(1000);
										continue;
									} catch (Exception e) {
									}
								}
								// Blank lines are skipped. Text that is not JSON, or a registered
								// line missing "Method" or "Result", throws JSONException; the
								// outer loop drops it and reads the next line from the same
								// reader.
								if (!data.equals("")) {
									JSONObject json = new JSONObject(data);
									String methodName = json
											.getString("Method");
									if (!methodName.equals("")
											&& handlerMap
													.containsKey(methodName)) {
										Handler handler = handlerMap
												.get(methodName);
										if (handler != null) {
											JSONObject jsonResult = json
													.getJSONObject("Result");
											Message msg = new Message();
											msg.obj = jsonResult;
											handler.sendMessage(msg);
										}
									}
								}
							} else {
								Thread.sleep(1000);
							}
						}
					} catch (IOException e) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							return;
						}
					} catch (JSONException e) {
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * @Description: 添加handler的方法
	 */
	public void putHandler(String methodnName, Handler handler) {
		removeHandler(methodnName);
		handlerMap.put(methodnName, handler);
	}

	public void removeHandler(String methodnName) {
		if (handlerMap.containsKey(methodnName)) {
			handlerMap.remove(methodnName);
		}
	}

	/*
	 * 用户登录上线
	 */
	public void loginUser(String uid) {
		// Needs a connected client. Only the user id is encrypted with EncryptDES under socketKey.
		// The JSON is written with no line terminator and flushed at once, and IO or JSON errors
		// are only printed.
		try {
			OutputStreamWriter osw = new OutputStreamWriter(
					client.getOutputStream()); // 传输指令
			BufferedWriter writer = new BufferedWriter(osw);
			JSONObject jsonParameter = new JSONObject();
			String userid = EncryptDecrypt.EncryptDES(uid, socketKey);// 加密
			jsonParameter.put("UserId", userid);
			JSONObject json = getJSONData("Login", jsonParameter);
			writer.write(json.toString());
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 心跳包
	 */
	public void sendHeartbeat() {
		try {
			OutputStreamWriter osw = new OutputStreamWriter(
					client.getOutputStream()); // 传输指令
			BufferedWriter writer = new BufferedWriter(osw);
			JSONObject jsonParameter = new JSONObject();
			String value = EncryptDecrypt.EncryptDES(LoginInfo.getInstance()
					.getUserId(), socketKey);// 加密
			jsonParameter.put("UserId", value);
			JSONObject json = getJSONData("Heartbeat", jsonParameter);
			writer.write(json.toString());
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 发送消息
	 */
	public void sendChatMessage(String receiveid, String type, String itemid,
			String message) {
		try {
			OutputStreamWriter osw = new OutputStreamWriter(
					client.getOutputStream()); // 传输指令
			BufferedWriter writer = new BufferedWriter(osw);
			// Joins the lines with <br/>. For "a\nb\n\nc" the parts are a, b, empty, c, giving
			// a<br/>b<br/><br/>c. Empty parts before the first text add nothing, and split drops
			// trailing ones, so leading and trailing blank lines vanish.
			String msg = "";
			for (String str : message.split("\n")) {
				if (!msg.equals("")) {
					msg += "<br/>";
					msg += str;
				} else {
					msg += str;
				}
			}
			JSONObject jsonParameter = new JSONObject();
			jsonParameter.put("UserId", EncryptDecrypt.EncryptDES(
					LoginInfo.getInstance().getUserId(), socketKey));
			jsonParameter.put("ReceiveId", receiveid);
			jsonParameter.put("Type", type);
			jsonParameter.put("ItemId", itemid);
			jsonParameter.put("Message", msg);
			JSONObject json = getJSONData("Chat", jsonParameter);
			writer.write(json.toString());
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 得到json数据的方法
	 */
	private JSONObject getJSONData(String Method, JSONObject paramData) {
		JSONObject json = new JSONObject();
		try {
			json.put("Method", Method);
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			json.put("DateTime", formatter.format(new Date()));
			json.put("ClientType", "Android");
			json.put("Param", paramData);
		} catch (JSONException e) {
			json = null;
		}
		return json;
	}
}
