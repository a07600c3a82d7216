/*
 * Forwards a finished ProfileCreate result to a listener. The constructor keeps owner, listener,
 * api and result, and run() passes api and result to onReceiveCompleted on whichever thread runs
 * it.
 */
package com.oblaza.phoenixdartHK.apis;

class ProfileCreateCompletedRunnable implements Runnable {

	final WebAccessTask owner;
	
	private final Webservice.OnApiResponseListener listener;private final String api;private final ProfileCreate result;
		
		
		ProfileCreateCompletedRunnable( WebAccessTask owner, Webservice.OnApiResponseListener listener, String s, ProfileCreate obj ) {
			this.owner = owner;
			this.listener = listener;
			this.api = s;
			this.result = obj;
		}
			
		@Override
		public void run() {
			
			listener.onReceiveCompleted(api, result);		
		}
	}
