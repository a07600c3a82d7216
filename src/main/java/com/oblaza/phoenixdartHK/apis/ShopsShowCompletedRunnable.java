/*
 * Holds a _Shop result with its api string and, when run, passes both to the stored listener's
 * onReceiveCompleted without checking them.
 */
package com.oblaza.phoenixdartHK.apis;

class ShopsShowCompletedRunnable implements Runnable {
	ShopsShowCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, _Shop gsonResult) {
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
private final _Shop gsonResult;
}
