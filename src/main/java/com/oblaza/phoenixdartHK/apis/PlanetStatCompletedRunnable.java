/*
 * Stores a PlanetStat result with its api string and listener; run forwards both to
 * onReceiveCompleted, and nothing reaches the listener until run is called.
 */
package com.oblaza.phoenixdartHK.apis;

class PlanetStatCompletedRunnable implements Runnable {
	PlanetStatCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, PlanetStat gsonResult) {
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
private final PlanetStat gsonResult;
}
