/*
 * Packages a GroupRequestsCreate result with its api string and listener; running it passes both
 * to onReceiveCompleted on whichever thread executes the Runnable.
 */
package com.oblaza.phoenixdartHK.apis;

	class GroupRequestsCreateCallback implements Runnable {
		private final Webservice.OnApiResponseListener listener;
		private final String api;
		private final GroupRequestsCreate result;

		GroupRequestsCreateCallback(Webservice.OnApiResponseListener listener, String api, GroupRequestsCreate result) {
			this.listener = listener;
			this.api = api;
			this.result = result;
		}

		@Override
		public void run() {
			listener.onReceiveCompleted(api, result);
		}
	}
