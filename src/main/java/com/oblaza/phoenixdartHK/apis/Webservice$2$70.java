package com.oblaza.phoenixdartHK.apis;

/**
 * Delivers a Settings result with its api string. It has the same shape as Webservice$2$71.
 */
class Webservice$2$70 implements Runnable {
	Webservice$2$70(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, Settings gsonResult) {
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
private final Settings gsonResult;
}
