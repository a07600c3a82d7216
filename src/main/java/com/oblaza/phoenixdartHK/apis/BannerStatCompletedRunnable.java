/*
 * Holds a BannerStat array with its api string and, when run, passes both to the listener's
 * onReceiveCompleted as they were given; a null array reaches the listener as null.
 */
package com.oblaza.phoenixdartHK.apis;

class BannerStatCompletedRunnable implements Runnable {
	BannerStatCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, BannerStat[] gsonResult) {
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
private final BannerStat[] gsonResult;
}
