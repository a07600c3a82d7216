/*
 * Forwards a finished FriendsList result to a listener. The constructor keeps owner, listener, api
 * and result, and run() passes api and result to onReceiveCompleted on whatever thread executes
 * it.
 */
package com.oblaza.phoenixdartHK.apis;

class FriendsListCompletedRunnable implements Runnable {

	final WebAccessTask owner;
	
	private final Webservice.OnApiResponseListener listener;private final String api;private final FriendsList result;
		
		
		FriendsListCompletedRunnable( WebAccessTask owner, Webservice.OnApiResponseListener listener, String s, FriendsList obj ) {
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
