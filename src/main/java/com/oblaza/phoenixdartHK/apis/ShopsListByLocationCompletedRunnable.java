/*
 * Wraps a ShopsListByLocation result, its api string and the listener in a Runnable, so the
 * onReceiveCompleted callback can be made later on whichever thread runs it.
 */
package com.oblaza.phoenixdartHK.apis;

class ShopsListByLocationCompletedRunnable implements Runnable {
	ShopsListByLocationCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, ShopsListByLocation gsonResult) {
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
private final ShopsListByLocation gsonResult;
}
