/*
 * Splash screen that decides how the app starts. Without a network connection or a stored session
 * key it heads straight for TabsActivity; otherwise it requests /session, then /profile/mine,
 * loads the member's push and preview settings, and either forwards notification extras from the
 * launching intent to TabsActivity or falls back to the normal start. Each API failure shows a
 * toast and also falls back to the normal start. goFirstView checks mIsLaunchTabActivity, so the
 * delayed launch and the sound happen only once per instance.
 */
package com.oblaza.phoenixdartHK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import com.oblaza.phoenixdartHK.apis.ProfileMine;
import com.oblaza.phoenixdartHK.apis.Session;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StartView extends Activity implements Webservice.OnApiResponseListener {
	protected static String TAG = "StartView";
	private Handler goNext = new Handler();
	/**
	 * Set by the first goFirstView call; a start with no network and no session key reaches
	 * goFirstView twice in one onCreate.
	 */
	private boolean mIsLaunchTabActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);

		G.getInstance();
		G.mActivity = this;

		setContentView(R.layout.start_view);

		//DESTROY DIALOG
		G.getInstance();
		L.v("DEBUG", "StartView onCreate G.getInstance().mDlgAct: "+G.mDlgAct);
		
		G.getInstance();
		if(G.mDlgAct != null){
			G.getInstance();
			G.mDlgAct.finish();
			G.getInstance();
			G.mDlgAct = null;
		}
		
		G.getInstance().startInitializeForApp(this);
		// onCreate does not return after this, so the session check below still runs and may call
		// goFirstView again or send a request.
		if (!checkNetwork()) {
			Toast.makeText(this, getString(R.string.init_net_unstable), Toast.LENGTH_LONG).show();
			L.v("DEBUG1", "checkNetwork");
			goFirstView();
		}

		Locale locale = Locale.getDefault();
		Configuration config = new Configuration();
	    config.locale = locale;
	    // Reapplies the device's default locale to the base context's resources.
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		// A null or empty key skips the server check; any other key is checked through /session
		// and handled in onReceiveCompleted or onReceiveFailed.
		if (G.getInstance().session.session_key == null
				|| G.getInstance().session.session_key.length() <= 0) {
			goFirstView();
			
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", G.getInstance().session.session_key);
			Webservice.requestObjectRemoteWeb(this, params, this, "/session", null, null, false);
		} 
	}

	private void goFirstView() {
		if(mIsLaunchTabActivity == false) {
			mIsLaunchTabActivity = true;
			
			// TabsActivity starts after a 500 ms delay with a fade, and this activity finishes so
			// it is not left on the back stack.
			goNext.postDelayed(new Runnable() { 
				@Override
				public void run() {
					Intent myIntent = new Intent(StartView.this, TabsActivity.class);
		    		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(myIntent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					StartView.this.finish();
				}
			}, 500);	

			// The sound starts at once, during the 500 ms delay.
			soundPlay();
		}			
	}

	// ---sound ---
	
	private void soundPlay(){
		// Plays only when the start-sound setting is on and the ringer is in normal mode, so
		// silent and vibrate modes stay quiet.
		if (G.getInstance().setting_start_sound == false) {
			L.e(TAG, "no sound");
		}else {
			AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
	        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
	        	final MediaPlayer mp = MediaPlayer.create(this, R.raw.intro);
				new Thread() { // start thread
					public void run() { 
						try {
							mp.start();
							// 10*500 is 5000 ms, waited out in fifty sleeps of 100 ms, so the
							// sound is cut off about five seconds after it starts; an interrupt
							// ends the wait early.
							int count = 10*500; // total play time in ms
							int step = 100; // ms
							int d = 0;	
							while(d < count) {
								sleep(step);			
								d += step;
							}
						} catch (InterruptedException e) {								
						}
						// stop sound
						if(mp != null) {
							// The player is released on this thread whether the wait ended
							// normally or by interrupt.
							mp.release();
							L.v(TAG, "mp.release()");
						}
					}
				}.start();
	        }
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	// API
	///////////////////////////////////////////////////////////////////////////////////

	private void requestProfileMine() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		Webservice.requestObjectRemoteWeb(this, params, this, "/profile/mine", null, null, false);
	}

	private void requestRegIDChange(String new_reg_id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("new_token", new_reg_id);
		params.put("push_type", "gcm");
		Webservice.requestObjectRemoteWeb(this, params, this, "/tokens/update", null, null, false);
	}

	@Override
	public void onReceiveCompleted(String api, Object o) {
		if (api.equals("/session")) {
			// Only a successful session check leads on to the profile request; the start screen
			// waits for both replies.
			G.getInstance().sessionCopy(this, (Session) o);
			requestProfileMine();
			
		} else if (api.equals("/profile/mine")) {
			G.getInstance().profileMineCopy(this, (ProfileMine) o);
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// Both settings are stored per member id and default to true when never saved.
			G.getInstance().setting_push_noti = sp.getBoolean("SETTING_PUSH_NOTI_KEY_"+G.getInstance().profile.member_id, true);
			G.getInstance().setting_preview = sp.getBoolean("SETTING_PREVIEW_KEY_"+G.getInstance().profile.member_id, true);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String type = "";
				String name = "";
				int channel_id = 0;
				int group_id = 0;
				boolean debug_mode = false;

				// TYPE, NAME, CHANNEL_ID and GROUP_ID match the extras that appDeadException in
				// PushAgentService sets.
				type = extras.getString("TYPE");
				if (getIntent().hasExtra("NAME")) 
					name = extras.getString("NAME");
				if (getIntent().hasExtra("CHANNEL_ID")) 
					channel_id = extras.getInt("CHANNEL_ID");
				if (getIntent().hasExtra("GROUP_ID")) 
					group_id = extras.getInt("GROUP_ID");
				if (getIntent().hasExtra("DEBUG_MODE")) 
					debug_mode = extras.getBoolean("DEBUG_MODE");

				Intent myIntent = new Intent(this, TabsActivity.class);
				myIntent.putExtra("TYPE", type);
				// Message, friend and group types each go straight to TabsActivity with TYPE and
				// finish here; message also passes name, channel and a positive group id. Any
				// other type, or no extras at all, falls through to goFirstView.
				if ("message".equals(type)) {
					myIntent.putExtra("NAME", name);
					myIntent.putExtra("CHANNEL_ID", channel_id);
					if (group_id > 0) {
						myIntent.putExtra("GROUP_ID", group_id);
					}
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(myIntent);
					StartView.this.finish();
					return;

				} else if ("friend".equals(type)) {
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(myIntent);
					StartView.this.finish();
					return;

				} else if ("group".equals(type)) {
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(myIntent);
					StartView.this.finish();
					return;

				}
			} else {
				if (api.equals("/tokens/update")) {
				}
			}
			
			goFirstView();			
		}
	}

	@Override	
	public void onReceiveFailed(String api, int errcode, String msg) {
		L.v("DEBUG1", "onReceiveFailed - startview");
		// Only the log line depends on which API failed; every failure shows the same toast and
		// still opens TabsActivity.
		if (api.equals("/session")) {
			L.e(TAG, "onReceiveFailed API_SESSION, errcode:" + errcode + ", " + msg);
		} else if (api.equals("/profile/mine")) {
			L.e(TAG, "onReceiveFailed API_PROFILE_MINE, errcode:" + errcode + ", " + msg);
		} else if (api.equals("/tokens/update")) {
			L.e(TAG, "onReceiveFailed API_TOKENS_UPDATE, errcode:" + errcode + ", " + msg);
		}

		Toast.makeText(this, getString(R.string.init_cant_connection), Toast.LENGTH_LONG).show();

		goFirstView();
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Network checker

	private boolean checkNetwork() {
		boolean isOnline = false; 
		boolean mobileData = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] ni = cm.getAllNetworkInfo();
			if (ni != null) {
				// The loop stops at the first connected network; mobileData only records whether
				// that one is mobile and is logged, not returned.
				for (int i = 0 ; i < ni.length ; i++) {
					if (ni[i].getState() == NetworkInfo.State.CONNECTED) {
						isOnline = true;

						if (ni[i].getType() == ConnectivityManager.TYPE_MOBILE) {
							mobileData = true;
						}
						break;
					}
				}
			}		
		}
		L.v(TAG, "isOnline= " + isOnline + ", mobileData= " + mobileData);

		return isOnline;
	}
}
