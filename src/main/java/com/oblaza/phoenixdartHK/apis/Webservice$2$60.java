package com.oblaza.phoenixdartHK.apis;

/**
 * Delivers a SubwayAreasList result. A null result reaches the listener as is, because nothing
 * checks it.
 */
class Webservice$2$60 implements Runnable {
	Webservice$2$60(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, SubwayAreasList gsonResult) {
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
private final SubwayAreasList gsonResult;
}
