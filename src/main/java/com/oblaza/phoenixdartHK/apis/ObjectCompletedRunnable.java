/*
 * Untyped version of the completion runnables. It keeps owner, listener, api and an Object result,
 * and run() passes api and result unchanged to onReceiveCompleted on the thread that runs it.
 */
package com.oblaza.phoenixdartHK.apis;

class ObjectCompletedRunnable implements Runnable {


	final WebAccessTask owner;
	
	private final Webservice.OnApiResponseListener listener;
	private final String api;
	private final Object result;
		
		
		ObjectCompletedRunnable( WebAccessTask owner, Webservice.OnApiResponseListener listener, String s, Object obj ) {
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
