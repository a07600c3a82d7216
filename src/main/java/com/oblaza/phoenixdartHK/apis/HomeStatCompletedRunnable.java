/*
 * Stores a HomeStat result with its api string and listener; run forwards both to
 * onReceiveCompleted, and nothing reaches the listener until run is called.
 */
package com.oblaza.phoenixdartHK.apis;

class HomeStatCompletedRunnable implements Runnable {
	HomeStatCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, HomeStat gsonResult) {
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
private final HomeStat gsonResult;
}
