// Stand-in for the old Facebook Android SDK's Facebook class, a sign-in service. This is a plain
// stand-in and the service is not rebuilt: there is no network, no sign-in dialog and no Facebook
// app. It holds the access token and expiry it is given (setAccessToken/setAccessExpires, e.g.
// restored from the app's prefs), reports isSessionValid from them, and answers request() from
// that local state: "me" gives the id that the token stands for, a POST to "me/feed" or
// "me/photos" with something to post gives a new post id, and anything else, or any call without
// a valid session, gives a Graph-style {"error":{...}} body. authorize2 cannot sign anyone in here
// and reports onError.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	private static final String TAG = "Facebook";

	private static int sPostCount = 0;

	private final String mAppId;
	private String mAccessToken = null;
	// milliseconds since the epoch; 0 means the token does not expire
	private long mAccessExpires = 0;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		if (appId == null) throw new IllegalArgumentException("appId is null");
		mAppId = appId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/** No sign-in dialog or app exists in the stand-in, so the listener gets onError. */
	public void authorize2(Activity activity, String[] permissions, DialogListener listener) {
		Log.v(TAG, "authorize2 app " + mAppId + ": no sign-in service here");
		listener.onError(new DialogError("No sign-in service in this stand-in", -1));
	}

	/**
	 * The result of the sign-in activity (request code 32665, the one the real service would
	 * start). A RESULT_OK with "access_token" (and "expires_in" in seconds) is taken as the new
	 * session; anything else leaves the session as it is.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != 32665 || resultCode != Activity.RESULT_OK || data == null) return;
		String token = data.getStringExtra("access_token");
		if (token == null) return;
		mAccessToken = token;
		String expiresIn = data.getStringExtra("expires_in");
		mAccessExpires = expiresIn == null || expiresIn.equals("0") ? 0
				: System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
	}

	public String request(String graphPath) {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) {
		try {
			if (!isSessionValid()) {
				return error("OAuthException", "An active access token must be used");
			}
			String userId = Long.toString(mAccessToken.hashCode() & 0xffffffffL);
			if ("GET".equals(httpMethod) && "me".equals(graphPath)) {
				return new JSONObject().put("id", userId).toString();
			}
			if ("POST".equals(httpMethod) && ("me/feed".equals(graphPath) || "me/photos".equals(graphPath))) {
				boolean hasPhoto = false;
				for (String key : parameters.keySet()) {
					if (parameters.get(key) instanceof byte[]) hasPhoto = true;
				}
				if (graphPath.equals("me/photos") ? !hasPhoto : parameters.getString("message", "").length() == 0) {
					return error("GraphMethodException", "(#100) Nothing to post");
				}
				synchronized (Facebook.class) {
					sPostCount++;
					return new JSONObject().put("id", userId + "_" + sPostCount).toString();
				}
			}
			return error("GraphMethodException", "Unsupported request " + httpMethod + " " + graphPath);
		} catch (JSONException e) {
			throw new FacebookError(e.getMessage());
		}
	}

	private static String error(String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
	}
}
