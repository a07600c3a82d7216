/*
 * Carries a SubwayStationsSearch result and the api string it answers; running it makes one
 * onReceiveCompleted call on the stored listener, passing those two values unchanged.
 */
package com.oblaza.phoenixdartHK.apis;

class SubwayStationsSearchCompletedRunnable implements Runnable {
	SubwayStationsSearchCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, SubwayStationsSearch gsonResult) {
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
private final SubwayStationsSearch gsonResult;
}
