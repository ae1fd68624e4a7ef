/*
 * Background thread that POSTs one request string as UTF-8 JSON and delivers the outcome as a
 * single Message to the given handler. On HTTP 200 the message keeps the caller's what and carries
 * the body decoded as UTF-8. Any exception, including a non-200 status, replaces what with 100 and
 * puts an error text in obj.
 */
package com.dallanex.huafubao.plugin.android.a;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 请求线程：把请求文本POST到话付宝服务器，回复交给handler（what为给定值，obj为回复文本）；
 * 失败时what为100，obj为错误信息
 */
public class HttpRequest extends Thread {

	/** 话付宝服务器地址，默认为本机 */
	public static String serverUrl = "http://127.0.0.1:8765/";

	private final Handler handler;
	private final int what;
	private final String request;

	public HttpRequest(Handler handler, int what, String request) {
		this.handler = handler;
		this.what = what;
		this.request = request;
	}

	@Override
	public void run() {
		// Obtained before the try so both the success path and the failure path fill and send the
		// same message.
		Message msg = handler.obtainMessage(what);
		try {
			// serverUrl is static and read here on each run, so changing it affects every request
			// started afterwards, from any caller.
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(request.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Copies the body until the stream reports its end; 1024 bytes is only the chunk size,
			// not a limit.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();
			msg.obj = body.toString("UTF-8");
		} catch (Exception e) {
			// 100 is the failure code whatever what was requested, so a caller that also used 100
			// for success could not tell the two apart.
			msg.what = 100;
			msg.obj = "连接服务器失败：" + e.getMessage();
		}
		msg.sendToTarget();
	}
}
