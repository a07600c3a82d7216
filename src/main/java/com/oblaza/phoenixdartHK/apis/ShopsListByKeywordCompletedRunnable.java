/*
 * Carries a ShopsListByKeyword result and the api string it answers; running it makes one
 * onReceiveCompleted call on the stored listener with those two values.
 */
package com.oblaza.phoenixdartHK.apis;

class ShopsListByKeywordCompletedRunnable implements Runnable {
	ShopsListByKeywordCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, ShopsListByKeyword gsonResult) {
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
private final ShopsListByKeyword gsonResult;
}
