/*
 * Tells the listener that the api produced no result: run calls onReceiveCompleted with the api
 * string and a null result, so listeners get null here.
 */
package com.oblaza.phoenixdartHK.apis;

class CardsPrimaryNotFoundRunnable implements Runnable {
	CardsPrimaryNotFoundRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api) {
this.outer = outer;
this.listener = listener;
this.api = api;

	}
	@Override
	public void run() {
listener.onReceiveCompleted(api, null);
}

final WebAccessTask outer;
private final Webservice.OnApiResponseListener listener;
private final String api;
}
