/*
 * Sends form POST requests through one shared AsyncHttpClient with a 30-second timeout. Alongside
 * each request, a main-thread runnable checks the request every 50 ms. It keeps a strong reference
 * to the response handler until the request has finished.
 */
package com.eltera.weplay.util;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

/**
 * 全局共用一个AsyncHttpClient发送接口请求
 */
public class AsyncHttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static Handler main = new Handler(Looper.getMainLooper());

	static {
		client.setTimeout(30 * 1000);
	}

	public static void post(String url, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		final RequestHandle request = client.post(url, params, responseHandler);
		// async-http只弱引用回调：请求结束、回调消息处理完之前由主线程持有它，免得被回收而丢掉应答
		main.post(new Runnable() {
			AsyncHttpResponseHandler held = responseHandler;
			boolean finished;

			@Override
			public void run() {
				if (!finished) {
					finished = request.isFinished();
					// Once finished, one more pass is posted with no delay. It finds finished set
					// and stops, dropping the handler only after the messages queued ahead of it
					// have run.
					main.postDelayed(this, finished ? 0 : 50);
				}
			}
		});
	}
}
