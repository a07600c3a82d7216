/*
 * Holds a ProfileMine result and delivers it, with its api string, to the listener's
 * onReceiveCompleted when the Runnable is run.
 */
package com.oblaza.phoenixdartHK.apis;

	class ProfileMineCallback implements Runnable {
		private final Webservice.OnApiResponseListener listener;
		private final String api;
		private final ProfileMine result;

		ProfileMineCallback(Webservice.OnApiResponseListener listener, String api, ProfileMine result) {
			this.listener = listener;
			this.api = api;
			this.result = result;
		}

		@Override
		public void run() {
			listener.onReceiveCompleted(api, result);
		}
	}
