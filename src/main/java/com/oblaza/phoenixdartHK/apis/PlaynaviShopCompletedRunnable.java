/*
 * Holds a PlaynaviShop result with its api string and, when run, passes both to the stored
 * listener's onReceiveCompleted without checking or changing them.
 */
package com.oblaza.phoenixdartHK.apis;

class PlaynaviShopCompletedRunnable implements Runnable {
	PlaynaviShopCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, PlaynaviShop gsonResult) {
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
private final PlaynaviShop gsonResult;
}
