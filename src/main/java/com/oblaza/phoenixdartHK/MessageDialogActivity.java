/*
 * Shows an OK/Cancel dialog that can wake the screen and appear over the lock screen; OK reads
 * notification extras from the launching intent, cancels notification 1004 and routes the user to
 * TabsActivity, ChatView or StartView. Which screen opens depends on the memory-lost flag, whether
 * a session key is stored, and whether the type is "message". The activity finishes on Cancel,
 * Back, screen-off and onStop, so it never stays in the background. It registers itself in G as
 * mActivity and mDlgAct, and clears mDlgAct in onDestroy.
 */
package com.oblaza.phoenixdartHK;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.utils.L;

public class MessageDialogActivity extends Activity {
	
	protected static String TAG = "MessageDialogActivity";
	
	/**
	 * These keep their defaults unless appLaunch finds the matching extra; mType becomes null if
	 * NOTI_TYPE is missing, which the "message".equals checks tolerate.
	 */
	private String mType = "";
	private String mName = "";
	private int mChannelID = 0;
	private int mGroupID = 0;
	private boolean mMemoryLost = false;
	
	private boolean check = false;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
	 * because unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver(){

		public static final String ScreenOff = "android.intent.action.SCREEN_OFF";
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ScreenOff)) 
			{
				L.v("DEBUG", "ScreenOff intent: "+intent.getAction());
				finish();
			}
		}
	};
	
	private View.OnClickListener mConfirmListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			appLaunch();
			finish();
		}
	};
	
	private View.OnClickListener mCancelListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.v("DEBUG", "MessageDialogActivity onCreate");
		// Must run before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		G.getInstance().mActivity = this;
		G.getInstance().mDlgAct = this;
		
		Window window = getWindow();
		// Set before the content view so the dialog can turn the screen on and show above the
		// keyguard when it is launched.
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_dialog_activity);
		
		Button btn_ok = (Button)findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(mConfirmListener);
		Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(mCancelListener);
		
		IntentFilter infilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, infilter);
	}
	
	/**
	 * Used only by onPause, and only to choose which log line to write.
	 */
	public static boolean isScreenOn(Context mContext) {
		PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		return mPowerManager.isScreenOn();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		L.v("DEBUG", "MessageDialogActivity onResume");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		L.v("DEBUG", "MessageDialogActivity onRestart");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		L.v("DEBUG", "MessageDialogActivity onStart");
		
	}
	
	@Override
	protected void onPause() {
		L.v("DEBUG", "MessageDialogActivity onPause");
		
		
		if (!isScreenOn(this)) {
			L.v("DEBUG", "onPause-true");
		} else {
			L.v("DEBUG", "onPause-false");
		}
		
		super.onPause();
	}
	
	@Override
	protected void onPostResume() {		
		L.v("DEBUG", "onPostResume");
		super.onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		L.v("DEBUG", "MessageDialogActivity onStop");
		// Closing on stop means that once the dialog is hidden, the user cannot come back to it
		// later.
		finish();
		L.v("DEBUG", "MessageDialogActivity onStop");
		
	}

   
	protected void onDestroy() {
		
		unregisterReceiver(receiver);
		G.getInstance().mDlgAct = null;
		super.onDestroy();
		L.v("DEBUG", "MessageDialogActivity onDestroy");
	}
	
	
	/**
	 * Back is handled on key-up and consumed; every other key falls through to the default
	 * handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isReturn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK )
		{
			finish();
			isReturn = true;
		}
		else
		{
			isReturn = super.onKeyUp(keyCode, event);
		}
		return isReturn;
	}
	
	private void appLaunch() {
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras!=null)
		{
			mType = extras.getString("NOTI_TYPE");
			if (i.hasExtra("NOTI_NAME"))
			{
				mName = extras.getString("NOTI_NAME");
			}
			if (i.hasExtra("NOTI_CHANNEL_ID"))
			{
				mChannelID = extras.getInt("NOTI_CHANNEL_ID");
			}
			if (i.hasExtra("NOTI_GROUP_ID"))
			{
				mGroupID = extras.getInt("NOTI_GROUP_ID");
			}
			if (i.hasExtra("NOTI_MEMORY_LOST"))
			{
				mMemoryLost = extras.getBoolean("NOTI_MEMORY_LOST");
			}
		}
		
		NotificationManager manager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The notification is cleared before routing starts, so it is gone even if routing falls
		// back to appDeadException.
		manager.cancel(1004);		
		
	    
		try {
			// When memory was lost, the alive check is skipped and the code goes straight to the
			// StartView fallback.
			if (mMemoryLost)
			{
				appDeadException();
			}
			else
			{
				// Any exception from this call, or from starting the activities below, is caught
				// and sends the user to appDeadException.
				TabsActivity.aliveCheckFromPuchAgentService();
				
				L.v(TAG, "app is live");
			    
			    SharedPreferences appInfo = PreferenceManager.getDefaultSharedPreferences(this);
				String session_key = appInfo.getString("KEY_SESSION_SESSION_KEY", null);
				// With no session key, TabsActivity opens; a "message" type opens the chat; any
				// other type with a key starts nothing, and the dialog just finishes.
				if(session_key == null)
				{
					Intent intent = new Intent(this, TabsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					
				}
				else if ("message".equals(mType))
				{
					Intent intent = new Intent(this, ChatView.class);
					intent.putExtra("NAME", mName);
					intent.putExtra("CHANNEL_ID", mChannelID);
					// Example: a group ID of 7 sends TYPE "group" and GROUP_ID 7; the default 0
					// sends TYPE "friend" with no group ID.
					if (mGroupID>0)
					{
						intent.putExtra("TYPE", "group");
						intent.putExtra("GROUP_ID", mGroupID);
					}
					else
					{
						intent.putExtra("TYPE", "friend");
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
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
	
	/**
	 * Always starts StartView. Without a session key it sends no extras; with one it passes the
	 * raw type and, for messages, the name and channel, plus the group ID only when it is
	 * positive.
	 */
	private void appDeadException() {
		SharedPreferences appInfo = PreferenceManager.getDefaultSharedPreferences(this);
		String session_key = appInfo.getString("KEY_SESSION_SESSION_KEY", null);
		if(session_key == null)
		{
			Intent intent = new Intent(this, StartView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else
		{
			
			Intent intent = new Intent(this, StartView.class);
			intent.putExtra("TYPE", mType);
			if ("message".equals(mType))
			{
				intent.putExtra("NAME", mName);
				intent.putExtra("CHANNEL_ID", mChannelID);
				
				if (mGroupID>0)
				{
					intent.putExtra("GROUP_ID", mGroupID);
				}
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
	}
	
}
