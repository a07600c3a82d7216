// Stand-in for the GCM client's GCMRegistrar, together with GCMHost as the push host. register
// hands out a new random token, keeps it in this stand-in's own prefs file and in GCMHost's table,
// and delivers a REGISTRATION intent to <package>.GCMIntentService; unregister forgets the token
// and delivers the unregistration the same way. Delivery is Context.startService.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.security.SecureRandom;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final SecureRandom RANDOM = new SecureRandom();

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException on a device too old for push (before Android 2.2). */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API level 8 (is " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** The kept token, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Hands out a new token, replacing any kept one, and delivers it to the app's service. */
	public static void register(Context context, String... senderIds) {
		Context app = context.getApplicationContext();
		String old = getRegistrationId(app);
		if (old.length() > 0) GCMHost.forget(old);
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder("APA91");
		for (byte b : bytes) sb.append(String.format("%02x", b));
		String token = sb.toString();
		prefs(app).edit().putString(KEY_REG_ID, token).commit();
		GCMHost.keep(token, app);
		Log.v(TAG, "register " + senderIds.length + " sender(s) -> " + token);
		deliver(app, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, token));
	}

	/** Forgets the kept token and delivers the unregistration (with that token) to the app's service. */
	public static void unregister(Context context) {
		Context app = context.getApplicationContext();
		String old = getRegistrationId(app);
		GCMHost.forget(old);
		prefs(app).edit().remove(KEY_REG_ID).commit();
		Log.v(TAG, "unregister " + old);
		deliver(app, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, old));
	}

	/** Called when the app's activity ends; the registration stays with the host, nothing else is held. */
	public static void onDestroy(Context context) {
		Log.v(TAG, "onDestroy");
	}

	/** Starts the app's GCMIntentService with the intent. */
	static void deliver(Context context, Intent intent) {
		intent.setComponent(serviceOf(context));
		context.startService(intent);
	}

	private static ComponentName serviceOf(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
