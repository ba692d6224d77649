package com.rendanex.sdk.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs each request on a thread of its own; the listener is called on that thread, so callers
 * post back to the UI thread themselves.
 */
public class HttpAsyncRunner {

	private static final int TIMEOUT_MS = 15000;

	public static void request(final String url, final HttpParameters parameters, final String method,
			final HttpRequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				String response;
				try {
					response = send(url, parameters, method);
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				}
				listener.onComplete(response);
			}
		}).start();
	}

	/**
	 * Returns the answer's body, or null when it has none.
	 */
	private static String send(String url, HttpParameters parameters, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod(method);
			byte[] form = parameters.encode().getBytes("UTF-8");
			if (form.length > 0) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(form);
				out.close();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.size() == 0 ? null : body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
