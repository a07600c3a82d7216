// Stand-in for the GCM push host, in process: a table of registered tokens and the application
// Context of each. GCMRegistrar keeps and forgets tokens here; a server stand-in in the same JVM
// pushes a message with send(token, extras), which starts the app's GCMIntentService with action
// com.google.android.c2dm.intent.RECEIVE and the extras.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GCMHost {
	private static final String TAG = "GCMHost";
	private static final Map<String, Context> sTokens = new ConcurrentHashMap<String, Context>();

	private GCMHost() {
	}

	static void keep(String token, Context appContext) {
		sTokens.put(token, appContext);
	}

	static void forget(String token) {
		if (token != null) sTokens.remove(token);
	}

	/**
	 * Delivers a message to the app that holds the token. False, with nothing delivered, when the
	 * token is not registered (never handed out, or unregistered since).
	 */
	public static boolean send(String token, Map<String, String> extras) {
		Context context = token == null ? null : sTokens.get(token);
		if (context == null) {
			Log.w(TAG, "send: not registered " + token);
			return false;
		}
		Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
		if (extras != null) {
			for (Map.Entry<String, String> e : extras.entrySet()) {
				intent.putExtra(e.getKey(), e.getValue());
			}
		}
		GCMRegistrar.deliver(context, intent);
		return true;
	}
}
