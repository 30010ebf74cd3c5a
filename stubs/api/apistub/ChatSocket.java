/*
 * Stands in for the app's chat server (part of ApiServer, the stand-in for the app's server).
 * It speaks what com.eltera.socket.SocketClient and com.eltera.util.ServiceDialog speak:
 * - the client writes JSON objects back to back, with no line ends:
 *   {"Method":"Login"|"Heartbeat"|"Chat","DateTime":..,"ClientType":"Android","Param":{"UserId":<DES of the
 *   user id, key "CHANGEME">, and for Chat "ReceiveId","Type","ItemId","Message"}}
 * - the server answers one JSON object a line: {"Method":"Msg","Result":{"ResultType":"Login"|"Heartbeat"|
 *   "Chat"|"Update", ...}}, the fields ServiceDialog reads for each.
 * A Chat (from a socket client, or from an endpoint through chat()) is stored in the "chat" table
 * and sent to the sender's and the receiver's connections.
 */
package apistub;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class ChatSocket {
	/** SocketClient's socketKey. */
	static final String KEY = "CHANGEME";

	final ApiServer api;
	final ServerSocket server;
	final List<Conn> conns = new ArrayList<Conn>();

	public ChatSocket(ApiServer api, int port) throws Exception {
		this.api = api;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "chat-accept");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** One client connection. Lines go out from their own thread, one at a time. */
	class Conn extends Thread {
		final Socket s;
		final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();
		String user = "";

		Conn(Socket s) {
			this.s = s;
			setDaemon(true);
		}

		public void run() {
			try {
				Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				while (true) {
					w.write(out.take() + "\n");
					w.flush();
					// SocketClient makes a new BufferedReader for every line it reads, so a second
					// line arriving with the first would be lost in the dropped buffer.
					Thread.sleep(300);
				}
			} catch (Exception e) {
			}
		}

		void send(JSONObject result) {
			out.add(ApiServer.obj("Method", "Msg", "Result", result).toString());
		}
	}

	void accept() {
		while (true) {
			try {
				final Conn c = new Conn(server.accept());
				c.start();
				new Thread(() -> read(c)).start();
			} catch (Exception e) {
				return;
			}
		}
	}

	/** Splits the stream into JSON objects by counting braces outside strings. */
	void read(Conn c) {
		try (Reader in = new InputStreamReader(c.s.getInputStream(), StandardCharsets.UTF_8)) {
			StringBuilder sb = new StringBuilder();
			int depth = 0, ch;
			boolean str = false, esc = false;
			while ((ch = in.read()) != -1) {
				if (depth == 0 && ch != '{')
					continue;
				sb.append((char) ch);
				if (str) {
					if (esc)
						esc = false;
					else if (ch == '\\')
						esc = true;
					else if (ch == '"')
						str = false;
				} else if (ch == '"') {
					str = true;
				} else if (ch == '{') {
					depth++;
				} else if (ch == '}' && --depth == 0) {
					command(c, new JSONObject(sb.toString()));
					sb.setLength(0);
				}
			}
		} catch (Exception e) {
			System.out.println("SOCKET closed " + e);
		} finally {
			synchronized (api) {
				conns.remove(c);
			}
			c.interrupt();
			try {
				c.s.close();
			} catch (Exception e) {
			}
		}
	}

	void command(Conn c, JSONObject cmd) throws Exception {
		String method = cmd.optString("Method");
		JSONObject p = cmd.optJSONObject("Param");
		if (p == null)
			p = new JSONObject();
		String uid = ApiServer.des(p.optString("UserId"), KEY);
		System.out.println("SOCKET " + method + " " + uid);
		synchronized (api) {
			if (method.equals("Login")) {
				JSONObject u = api.row("user", uid);
				if (u == null) {
					c.send(ApiServer.obj("ResultType", "Login", "State", "Fail"));
					return;
				}
				c.user = uid;
				if (!conns.contains(c))
					conns.add(c);
				c.send(ApiServer.obj("ResultType", "Login", "State", "Success", "UserName", u.optString("name"),
						"UserPhoto", u.optString("photo")));
				JSONObject up = ApiHome.latestUpdate(api);
				if (up != null)
					c.send(ApiServer.obj("ResultType", "Update", "title", up.optString("title"), "update", up.optString("update"),
							"name", up.optString("name"), "url", up.optString("url"), "version", up.optString("version")));
			} else if (method.equals("Heartbeat")) {
				c.send(ApiServer.obj("ResultType", "Heartbeat"));
			} else if (method.equals("Chat")) {
				chat(uid, p.optString("ReceiveId"), p.optString("Type"), p.optString("ItemId"), p.optString("Message"));
			}
		}
	}

	/**
	 * Stores a message from one user to another (type "chat", or "order" with the order id as itemid)
	 * and sends it to both users' connections. Null when the sender is unknown.
	 */
	public JSONObject chat(String from, String to, String type, String itemid, String message) throws Exception {
		synchronized (api) {
			JSONObject u = api.row("user", from);
			if (u == null)
				return null;
			JSONObject row = api.insert("chat", ApiServer.obj("userid", from, "receiveid", to, "type", type, "itemid", itemid,
					"title", u.optString("name"), "contents", message, "msgtype", "user", "isread", "false"));
			JSONObject r = ApiServer.obj("ResultType", "Chat", "id", row.optString("id"), "name", u.optString("name"),
					"userid", from, "receiveid", to, "photo", u.optString("photo"), "title", row.optString("title"),
					"contents", message, "pubdate", row.optString("pubdate"), "type", type, "itemid", itemid,
					"msgtype", "user");
			for (Conn c : conns)
				if (c.user.equals(from) || c.user.equals(to))
					c.send(r);
			return row;
		}
	}
}
