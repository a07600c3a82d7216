/*
 * Handles a tap on a push notification on the service's worker thread: it copies the type, name,
 * channel, group and memory-lost extras into fields, cancels the notification, and posts the
 * routing to the main thread. While the app is running and a session key is stored, a message
 * opens ChatView and a friend or group notification opens FriendsView; without a session key
 * TabsActivity opens instead. When the memory-lost flag is set or any step throws,
 * appDeadException restarts through StartView and passes the notification data on.
 */
package com.oblaza.phoenixdartHK;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.oblaza.phoenixdartHK.menu0.FriendsView;
import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.utils.L;

public class PushAgentService extends IntentService {
	protected static String TAG = "PushAgentService";
	protected Handler mHandler;
	/**
	 * These fields keep their values between intents handled by the same service instance; each is
	 * overwritten only when its extra is present.
	 */
	private String mType = "";
	private String mName = "";
	private int mChannelID = 0;
	private int mGroupID = 0;

	private boolean mMemoryLost = false;
	
	public PushAgentService() {
		super(TAG); 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created in onCreate, which runs on the main thread, so posted runnables run there rather
		// than on the onHandleIntent worker thread.
		mHandler = new Handler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		L.v(TAG, "onDestroy(): PushAgentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mType = extras.getString("NOTI_TYPE");
			
			if (intent.hasExtra("NOTI_NAME"))
				mName = extras.getString("NOTI_NAME");
			
			if (intent.hasExtra("NOTI_CHANNEL_ID"))
				mChannelID = extras.getInt("NOTI_CHANNEL_ID");

			if (intent.hasExtra("NOTI_GROUP_ID"))
				mGroupID = extras.getInt("NOTI_GROUP_ID");
			
			if (intent.hasExtra("NOTI_MEMORY_LOST"))
				mMemoryLost = extras.getBoolean("NOTI_MEMORY_LOST");
		}

		// cancel push notification.
		NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The id must match the one the notification was posted with for this cancel to remove it.
		mgr.cancel(1004);

		mHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	try {
		    		if (mMemoryLost == true) {
						appDeadException();
						
		    		} else {
		    			// Anything this call throws, including BadTokenException, is caught below
		    			// and handled as the app not running.
		    			TabsActivity.aliveCheckFromPuchAgentService();
		    			
		    	        L.v(TAG, "app is live");
		    	        
		    	        // logout or last session has expired.
		    	        if (PreferenceManager.getDefaultSharedPreferences(PushAgentService.this).getString("KEY_SESSION_SESSION_KEY", null) == null) {
		    	        	Intent myIntent = new Intent(PushAgentService.this, TabsActivity.class);
		    	        	// NEW_TASK is required to start an activity from a service context;
		    	        	// CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of
		    	        	// stacking a new one.
		    	        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    				startActivity(myIntent);
		    				return;
		    			}

		    	        if ("message".equals(mType)) {
		    	        	Intent myIntent = new Intent(PushAgentService.this, ChatView.class);
		    	        	myIntent.putExtra("NAME", mName);
		    	        	myIntent.putExtra("CHANNEL_ID", mChannelID);
		    	        	
		    	        	// A positive group id marks a group chat; otherwise the chat opens as
		    	        	// a friend chat.
		    	        	if (mGroupID > 0) {
		    	        		myIntent.putExtra("TYPE", "group");
		    	        		myIntent.putExtra("GROUP_ID", mGroupID);
		    	        		
		    	        	}else {
		    	        		myIntent.putExtra("TYPE", "friend");
		    	        	}
		    	        	
		    	        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	        	startActivity(myIntent);
		    	        	
		    	        } else if ("friend".equals(mType)) {
		    	        	
		    	        	// Friend notifications set isPushNoti to 1 and group ones set it to 2,
		    	        	// before both open the same FriendsView.
		    	        	G.getInstance().isPushNoti=1;
		    	        	
		    	        	Intent myIntent = new Intent(PushAgentService.this, FriendsView.class);
		    	        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    				startActivity(myIntent);
		    	        	
		    	        } else if ("group".equals(mType)) {
		    	        	
		    	        	G.getInstance().isPushNoti=2;
		    	        	
		    	        	Intent myIntent = new Intent(PushAgentService.this, FriendsView.class);
		    	        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    				startActivity(myIntent);
		    	        }		    			
		    		}
		    		
		    	} catch (WindowManager.BadTokenException e) {
				    L.v(TAG, "app is dead - BadTokenException");
				    
				    appDeadException();
		    		
		    	} catch (Exception e) {
				    L.v(TAG, "app is dead - Exception");

				    appDeadException();
				}
		    }
		});
	}
	
	/**
	 * Restarts through StartView: with no session key no extras are added; otherwise TYPE is
	 * always passed, plus name, channel and any positive group id for messages, which StartView
	 * reads back once it has loaded the profile.
	 */
	private void appDeadException() {
	    // logout or last session has expired.
	    if (PreferenceManager.getDefaultSharedPreferences(PushAgentService.this).getString("KEY_SESSION_SESSION_KEY", null) == null) {
        	Intent myIntent = new Intent(PushAgentService.this, StartView.class);
        	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(myIntent);
			return;
		}

        Intent myIntent = new Intent(PushAgentService.this, StartView.class);
        myIntent.putExtra("TYPE", mType);
        if ("message".equals(mType)) {
        	myIntent.putExtra("NAME", mName);
        	myIntent.putExtra("CHANNEL_ID", mChannelID);
        	if (mGroupID > 0) {
        		myIntent.putExtra("GROUP_ID", mGroupID);
        	}
        }

        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(myIntent);
	}
}
