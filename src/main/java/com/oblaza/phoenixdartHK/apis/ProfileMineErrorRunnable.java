/*
 * Passes the ProfileMine object and its api string to onReceiveCompleted when run, the same
 * callback the completed runnables use; no separate error callback is made here.
 */
package com.oblaza.phoenixdartHK.apis;

class ProfileMineErrorRunnable implements Runnable {
	ProfileMineErrorRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, ProfileMine gsonResult) {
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
private final ProfileMine gsonResult;
}
