/*
 * Wraps a LegalTalkTos result, its api string and the listener in a Runnable, so the
 * onReceiveCompleted callback can be made later on whichever thread runs it.
 */
package com.oblaza.phoenixdartHK.apis;

class LegalTalkTosCompletedRunnable implements Runnable {
	LegalTalkTosCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, LegalTalkTos gsonResult) {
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
private final LegalTalkTos gsonResult;
}
