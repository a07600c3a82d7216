/*
 * Forwards a finished CardsDestroy result to a listener. The constructor keeps the owner task,
 * listener, api string and result, and run() passes api and result to onReceiveCompleted on
 * whichever thread runs it.
 */
package com.oblaza.phoenixdartHK.apis;

class CardsDestroyCompletedRunnable implements Runnable {

	final WebAccessTask owner;
	
	private final Webservice.OnApiResponseListener listener;private final String api;private final CardsDestroy result;
		
		
		CardsDestroyCompletedRunnable( WebAccessTask owner, Webservice.OnApiResponseListener listener, String s, CardsDestroy obj ) {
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
