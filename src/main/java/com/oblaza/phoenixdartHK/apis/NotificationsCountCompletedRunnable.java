/*
 * Packages a NotificationsCount result, its api string and the listener, so the onReceiveCompleted
 * callback can be handed off as a Runnable and made on the thread that runs it.
 */
package com.oblaza.phoenixdartHK.apis;

class NotificationsCountCompletedRunnable implements Runnable {
	NotificationsCountCompletedRunnable(WebAccessTask outer, Webservice.OnApiResponseListener listener, String api, NotificationsCount gsonResult) {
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
private final NotificationsCount gsonResult;
}
