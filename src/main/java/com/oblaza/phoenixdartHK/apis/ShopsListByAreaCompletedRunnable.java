/*
 * Delivers a ShopsListByArea result, but the first argument of onReceiveCompleted is the params
 * map's "sort" value instead of an api string; a missing key gives null, and a non-String value
 * throws ClassCastException.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.Map;

class ShopsListByAreaCompletedRunnable implements Runnable {
	ShopsListByAreaCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, Map params, ShopsListByArea gsonResult) {
this.outer = outer;
this.listener = listener;
this.params = params;
this.gsonResult = gsonResult;

	}
	@Override
	public void run() {
listener.onReceiveCompleted((String) params.get("sort"), gsonResult);
}

final WebAccessTask outer;
private final Webservice.OnApiResponseListener listener;
private final Map params;
private final ShopsListByArea gsonResult;
}
