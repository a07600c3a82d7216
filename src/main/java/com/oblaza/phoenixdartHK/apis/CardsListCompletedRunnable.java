/*
 * Packages a CardsList result, its api string and the listener, so the onReceiveCompleted callback
 * can be handed off as a Runnable and made on whichever thread runs it.
 */
package com.oblaza.phoenixdartHK.apis;

class CardsListCompletedRunnable implements Runnable {
	CardsListCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, CardsList gsonResult) {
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
private final CardsList gsonResult;
}
