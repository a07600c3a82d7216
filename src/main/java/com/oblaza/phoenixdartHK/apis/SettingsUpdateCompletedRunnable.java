/*
 * Passes a Settings result and its api string to onReceiveCompleted when run;
 * SettingsCompletedRunnable delivers the same Settings type, so the api argument is what tells the
 * two apart.
 */
package com.oblaza.phoenixdartHK.apis;

class SettingsUpdateCompletedRunnable implements Runnable {
	SettingsUpdateCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, Settings gsonResult) {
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
