/*
 * Delivers a NewsList result: the constructor stores it with the api string and listener, and run
 * hands both values to onReceiveCompleted in one call.
 */
package com.oblaza.phoenixdartHK.apis;

class NewsListCompletedRunnable implements Runnable {
	NewsListCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, NewsList gsonResult) {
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
private final NewsList gsonResult;
}
