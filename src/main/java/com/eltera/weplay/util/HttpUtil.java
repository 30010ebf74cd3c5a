/*
 * Opens a connection to the app's server and returns the response body stream, which the caller
 * reads and closes. Parameters are URL-encoded as UTF-8 and sent either as a POST form body or
 * appended to a GET query string. Connect and read each wait up to 30 seconds.
 */
package com.eltera.weplay.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 向应用接口请求数据，返回响应的输入流
 */
public class HttpUtil {
	// 接口地址
	private static final String BASE_URL = "http://api.app.example/android/2014-10-10/";

	/**
	 * @param url 接口名(相对BASE_URL)，或完整地址
	 * @param params 参数，可为null
	 * @param method 1为POST表单提交，其他为GET
	 */
	public static InputStream getInputStream(String url, Map<String, String> params, int method)
			throws IOException {
		// Only an http or https prefix marks a full address; anything else, even with a leading
		// slash, is appended to BASE_URL.
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = BASE_URL + url;
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (query.length() > 0)
					query.append("&");
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection conn;
		if (method == 1) {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		} else {
			// Joins with ? or & depending on whether the URL already has a query. For example,
			// list?page=1 plus a=2 becomes list?page=1&a=2.
			if (query.length() > 0)
				url = url + (url.indexOf("?") == -1 ? "?" : "&") + query;
			conn = (HttpURLConnection) new URL(url).openConnection();
		}
		conn.setConnectTimeout(30 * 1000);
		conn.setReadTimeout(30 * 1000);
		// The body is written after the timeouts are set, since getOutputStream opens the
		// connection. An empty or null map still sends an empty body.
		if (method == 1) {
			OutputStream os = conn.getOutputStream();
			os.write(query.toString().getBytes("UTF-8"));
			os.close();
		}
		// An HTTP error status makes getInputStream throw an IOException instead of returning the
		// error body.
		return conn.getInputStream();
	}
}
