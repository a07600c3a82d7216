/*
 * Carries a ClubsShow result and the api string it belongs to; running it makes one
 * onReceiveCompleted call on the stored listener with exactly those two values.
 */
package com.oblaza.phoenixdartHK.apis;

class ClubsShowCompletedRunnable implements Runnable {
	ClubsShowCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, ClubsShow gsonResult) {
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
private final ClubsShow gsonResult;
}
