/*
 * Sends one GET to mUrl with 30-second connect and read timeouts, reads the whole response body,
 * logs it with the status code, disconnects, and only then tells the Request. Callers start it
 * with start(), so the callback runs on this worker thread, not the UI thread.
 */
package com.oblaza.phoenixdartHK.gcm;

import com.oblaza.phoenixdartHK.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one GET request on its own thread, then calls request.OnComplete on that thread,
 * whether the request went through or not.
 */
public class GCMHttpConnect extends Thread {

	private static final String TAG = "GCMHttpConnect";

	public interface Request {
		public void OnComplete();
	}

	private String mUrl;
	private Request mRequest;

	public GCMHttpConnect(String url, Request request) {
		mUrl = url;
		mRequest = request;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			// Codes of 400 and up carry their body in the error stream, which can be null; the
			// null check below covers that case.
			InputStream is = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (is != null) {
				byte[] buf = new byte[1024];
				int n;
				// read returns -1 at end of stream, which ends the loop.
				while ((n = is.read(buf)) > 0)
					body.write(buf, 0, n);
				is.close();
			}
			L.v(TAG, "response " + code + ": " + body.toString("UTF-8"));
		} catch (Exception e) {
			L.e(TAG, e.toString());
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		if (mRequest != null)
			mRequest.OnComplete();
	}
}
