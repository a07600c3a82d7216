/*
 * Delivers a FriendsCheck result: the constructor stores it with the api string and listener, and
 * run hands both values to onReceiveCompleted in one call.
 */
package com.oblaza.phoenixdartHK.apis;

class FriendsCheckCompletedRunnable implements Runnable {
	FriendsCheckCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, FriendsCheck gsonResult) {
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
private final FriendsCheck gsonResult;
}
