/*
 * Wraps a finished CardsPrimary result so that running it hands the result, tagged with its api
 * string, to the listener's onReceiveCompleted.
 */
package com.oblaza.phoenixdartHK.apis;

	class CardsPrimaryCallback implements Runnable {
		private final Webservice.OnApiResponseListener listener;
		private final String api;
		private final CardsPrimary result;

		CardsPrimaryCallback(Webservice.OnApiResponseListener listener, String api, CardsPrimary result) {
			this.listener = listener;
			this.api = api;
			this.result = result;
		}

		@Override
		public void run() {
			listener.onReceiveCompleted(api, result);
		}
	}
