/*
 * Hands an AreaList result and the api string it answers to a Webservice.OnApiResponseListener:
 * the constructor only stores them, and run makes the single onReceiveCompleted call with both.
 */
package com.oblaza.phoenixdartHK.apis;

class AreaListCompletedRunnable implements Runnable {
	AreaListCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, AreaList gsonResult) {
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
private final AreaList gsonResult;
}
