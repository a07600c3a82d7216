/*
 * Carries a LegalPrivacy result and the api string it answers; running it makes one
 * onReceiveCompleted call on the stored listener with those two values.
 */
package com.oblaza.phoenixdartHK.apis;

class LegalPrivacyCompletedRunnable implements Runnable {
	LegalPrivacyCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, LegalPrivacy gsonResult) {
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
private final LegalPrivacy gsonResult;
}
