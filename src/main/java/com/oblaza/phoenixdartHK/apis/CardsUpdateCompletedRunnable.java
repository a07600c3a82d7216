package com.oblaza.phoenixdartHK.apis;

import com.oblaza.phoenixdartHK.utils.L;

/**
 * Forwards a finished CardsUpdate result to a listener. The constructor keeps owner, listener, api
 * and result, and run() first calls L.v with a fixed tag and text, then hands api and result to
 * onReceiveCompleted.
 */
class CardsUpdateCompletedRunnable implements Runnable {

	final WebAccessTask owner;
	
	private final Webservice.OnApiResponseListener listener;private final String api;private final CardsUpdate result;
		
		
		CardsUpdateCompletedRunnable( WebAccessTask owner, Webservice.OnApiResponseListener listener, String s, CardsUpdate obj ) {
			this.owner = owner;
			this.listener = listener;
			this.api = s;
			this.result = obj;
			
		}
			
		@Override
		public void run() {
			
			L.v("DEBUG", "is run.....2");
			listener.onReceiveCompleted(api, result);		
		}
	}
