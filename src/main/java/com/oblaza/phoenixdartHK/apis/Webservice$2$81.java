package com.oblaza.phoenixdartHK.apis;

/**
 * Delivers a ProfileMine result to the listener, with the api string fixed at construction.
 */
class Webservice$2$81 implements Runnable {
	Webservice$2$81(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, ProfileMine gsonResult) {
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
private final ProfileMine gsonResult;
}
