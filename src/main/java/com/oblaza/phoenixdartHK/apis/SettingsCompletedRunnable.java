package com.oblaza.phoenixdartHK.apis;

/**
 * Delivers a Settings result with its api string. It has the same shape as SettingsUpdateCompletedRunnable.
 */
class SettingsCompletedRunnable implements Runnable {
	SettingsCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, Settings gsonResult) {
this.outer = outer;
this.listener = listener;
this.api = api;
this.gsonResult = gsonResult;

	}
	@Override
	public void run() {
listener.onReceiveCompleted(api, gsonResult);
}

final WebAccessTask outer;
private final Webservice.OnApiResponseListener listener;
private final String api;
private final Settings gsonResult;
}
