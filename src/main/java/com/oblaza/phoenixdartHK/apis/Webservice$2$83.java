package com.oblaza.phoenixdartHK.apis;

class Webservice$2$83 implements Runnable {
	Webservice$2$83(Webservice$2 outer, Webservice.OnApiResponseListener listener, String api) {
this.outer = outer;
this.listener = listener;
this.api = api;

	}
	@Override
	public void run() {
// Signals completion for api with a null result. Listeners must check for null.
listener.onReceiveCompleted(api, null);
}

final Webservice$2 outer;
private final Webservice.OnApiResponseListener listener;
private final String api;
}
