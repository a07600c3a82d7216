/*
 * Delivers a RecommendationsDestroy result: the constructor stores it with the api string and
 * listener, and run hands both values to the listener's onReceiveCompleted in one call.
 */
package com.oblaza.phoenixdartHK.apis;

class RecommendationsDestroyCompletedRunnable implements Runnable {
	RecommendationsDestroyCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, RecommendationsDestroy gsonResult) {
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
private final RecommendationsDestroy gsonResult;
}
