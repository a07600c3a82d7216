/*
 * Settings screen for a logged-in member: five checkbox rows, a talk-profile link, a help page and
 * logout. Push notification and message preview are stored on the server. The sound, vibration and
 * start-sound flags are kept only in local preferences and the G singleton. onCreate draws every
 * check image from G. Each onResume shows or hides rows by profile and, for account users,
 * requests /settings, whose answer onReceiveCompleted writes into the preferences, G and the
 * images. The static logout can run from other screens, but the Context it gets must also
 * implement Webservice.OnApiResponseListener.
 */
package com.oblaza.phoenixdartHK.menu4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.oblaza.phoenixdartHK.CustomProgressDialog;
import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.MobileWebNaviView;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.apis.Settings;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.lazyimageloader.ImageLoader;
import com.oblaza.phoenixdartHK.menu0.HomeMemberView;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SettingMemberView extends Activity implements Webservice.OnApiResponseListener, View.OnClickListener {
	protected static String TAG = "SettingMemberView";

	private boolean mIsDuplicateClickLock = false;

	/**
	 * Check images for push, preview, sound notification, vibration and start sound, in that
	 * order, each paired with the mChk flag of the same number.
	 */
	private ImageView mChkCellOption1;
	private ImageView mChkCellOption2;
	private ImageView mChkCellOption3;
	private ImageView mChkCellOption4;
	private ImageView mChkCellOption5;
	/**
	 * Working copies of the five flags. mChk1 and mChk2 are flipped before the server answers and
	 * are then overwritten by the server's values in onReceiveCompleted.
	 */
	private boolean mChk1;
	private boolean mChk2;
	private boolean mChk3;
	private boolean mChk4;
	private boolean mChk5;
	private TextView mTxtFacebook;
	private LinearLayout mLayoutFacebookName;
	private TextView mTxtFacebookName;
	private TextView mTxtTwitter;
	private LinearLayout mLayoutTwitterName;
	private TextView mTxtTwitterName;
	private String mTwitterName;

	private int mIsSelect = 0;

	/**
	 * Default shared preferences; local flags use fixed keys, while push and preview use keys
	 * suffixed with the member id.
	 */
	private SharedPreferences mPrefs;
	private SharedPreferences mPrefsTwitter;
	private SharedPreferences mPrefsFacebook;
	private Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	/**
	 * Progress dialog of the most recent request; both response callbacks dismiss it only if it is
	 * still showing.
	 */
	private CustomProgressDialog mCpd = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m4_member);
		G.getInstance();
		G.mActivity = this;
		L.v("DEBUG1", "[SettingMemberView] onCreate");
		TextView title = (TextView)findViewById(R.id.txt_title);
		title.setText(getString(R.string.set_env_setting));

		LinearLayout btn_talk_profile = (LinearLayout)findViewById(R.id.btn_talk_profile);
		btn_talk_profile.setOnClickListener(this);

		LinearLayout btn_push = (LinearLayout)findViewById(R.id.btn_push);
		btn_push.setOnClickListener(this);

		LinearLayout btn_preview = (LinearLayout)findViewById(R.id.btn_preview);
		btn_preview.setOnClickListener(this);

		LinearLayout btn_sound_noti = (LinearLayout)findViewById(R.id.btn_sound_noti);
		btn_sound_noti.setOnClickListener(this);

		LinearLayout btn_vib_noti = (LinearLayout)findViewById(R.id.btn_vib_noti);
		btn_vib_noti.setOnClickListener(this);

		LinearLayout btn_start_sound = (LinearLayout)findViewById(R.id.btn_start_sound);
		btn_start_sound.setOnClickListener(this);

		LinearLayout btn_help = (LinearLayout)findViewById(R.id.btn_help);
		btn_help.setOnClickListener(this);

		Button logoutButton = (Button) findViewById(R.id.btn_logout);
		logoutButton.setOnClickListener(this);

		mChkCellOption1 = (ImageView)findViewById(R.id.chk_push);
		mChkCellOption2 = (ImageView)findViewById(R.id.chk_preview);
		mChkCellOption3 = (ImageView)findViewById(R.id.chk_sound_noti);
		mChkCellOption4 = (ImageView)findViewById(R.id.chk_vib_noti);
		mChkCellOption5 = (ImageView)findViewById(R.id.chk_start_sound);

		TextView txt_version = (TextView)findViewById(R.id.txt_version);
		txt_version.setText("ver "+G.getInstance().APP_VERSION);

		// Must be assigned before any click or response arrives, since the toggles and
		// onReceiveCompleted all write through mPrefs.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Initial flags come from the G singleton, not from preferences; the /settings request in
		// onResume may then correct push and preview.
		mChk1 = G.getInstance().setting_push_noti;
		mChk2 = G.getInstance().setting_preview;
		mChk3 = G.getInstance().setting_sound_noti;
		mChk4 = G.getInstance().setting_vib_noti;
		mChk5 = G.getInstance().setting_start_sound;

		// Each image is drawn from its flag: btn_check_on when true, btn_check_off when false.
		if (mChk1){
			mChkCellOption1.setImageResource(R.drawable.btn_check_on);
		}else{
			mChkCellOption1.setImageResource(R.drawable.btn_check_off);
		}

		if (mChk2){
			mChkCellOption2.setImageResource(R.drawable.btn_check_on);
		}else{
			mChkCellOption2.setImageResource(R.drawable.btn_check_off);
		}

		if (mChk3){
			mChkCellOption3.setImageResource(R.drawable.btn_check_on);
		}else{
			mChkCellOption3.setImageResource(R.drawable.btn_check_off);
		}

		if (mChk4){
			mChkCellOption4.setImageResource(R.drawable.btn_check_on);
		}else{
			mChkCellOption4.setImageResource(R.drawable.btn_check_off);
		}

		if (mChk5){
			mChkCellOption5.setImageResource(R.drawable.btn_check_on);
		}else{
			mChkCellOption5.setImageResource(R.drawable.btn_check_off);
		}


	}
	
	/**
	 * Sends only the session key; the reply arrives in onReceiveCompleted as "/settings" and is
	 * applied by the same code as an update reply.
	 */
	private void requestSettings(){
		mCpd = CustomProgressDialog.show(this);

		Map<String, String> params;
		params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		
		Webservice.requestObjectRemoteWeb(
								this,
								params,
								this,
								"/settings",
								null,		//no keys
								null,		//no values
								false
						);
		
	}

	/**
	 * Both server-backed flags are sent on every call, so tapping one row also resends the other.
	 * Example: mChk1 true, mChk2 false, tap push, mChk1 becomes false, and the request sends
	 * allow_push_notification "0" and allow_message_preview "0".
	 */
	private void requestSettingsUpdate(){
		mCpd = CustomProgressDialog.show(this);
		mIsSelect = 1;

		Map<String, String> params;
		params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		params.put("allow_push_notification", (mChk1 ? "1" : "0"));
		params.put("allow_message_preview", (mChk2 ? "1" : "0"));

		Webservice.requestObjectRemoteWeb(
								this,
								params,
								this,
								"/settings/update",
								null,		//no keys
								null,		//no values
								false
						);
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){

		case R.id.btn_talk_profile:
			Intent intent_talk = new Intent(this, TalkProfileView.class);
			startActivity(intent_talk);

			break;
		case R.id.btn_start_sound:
			if (mChk5) {
				mChk5 = false;
				mChkCellOption5.setImageResource(R.drawable.btn_check_off);
			}else{
				mChk5 = true;
				mChkCellOption5.setImageResource(R.drawable.btn_check_on);
			}
			// commit() writes synchronously before G is updated, so preferences and G agree once
			// the case ends.
			SharedPreferences.Editor editor = mPrefs.edit();

			editor.putBoolean("SETTING_START_SOUND", mChk5);
			editor.commit();
			G.getInstance().setting_start_sound = mChk5;
			break;
		case R.id.btn_push:
			// The check image is updated once the server answers the update request
			L.v("DEBUG", "mChk1: "+mChk1);
			if (mChk1) {
				mChk1 = false;
				// Neither G nor the image changes here; if the request fails, onReceiveFailed
				// leaves mChk1 flipped and the image unchanged until the next /settings answer.
				requestSettingsUpdate();
			}else{
				mChk1 = true;
				requestSettingsUpdate();
			}

			break;
		case R.id.btn_preview:
			if (mChk2) {
				mChk2 = false;
				requestSettingsUpdate();
			}else{
				mChk2 = true;
				requestSettingsUpdate();
			}
			break;
			
		case R.id.btn_sound_noti:
			if (mChk3) {
				mChk3 = false;
				mChkCellOption3.setImageResource(R.drawable.btn_check_off);
			}else{
				mChk3 = true;
				mChkCellOption3.setImageResource(R.drawable.btn_check_on);
			}
			SharedPreferences.Editor editor3 = mPrefs.edit();

			editor3.putBoolean("SETTING_SOUND_KEY", mChk3);
			editor3.commit();
			G.getInstance().setting_sound_noti = mChk3;
			break;
		case R.id.btn_vib_noti:
			if (mChk4) {
				mChk4 = false;
				mChkCellOption4.setImageResource(R.drawable.btn_check_off);
			}else{
				mChk4 = true;
				mChkCellOption4.setImageResource(R.drawable.btn_check_on);
			}
			SharedPreferences.Editor editor4 = mPrefs.edit();

			editor4.putBoolean("SETTING_VIB_KEY", mChk4);
			editor4.commit();
			G.getInstance().setting_vib_noti = mChk4;
			break;
		case R.id.btn_help:
			// SINGLE_TOP with CLEAR_TOP reuses a help screen already in the task, clearing any
			// activities above it instead of stacking a new one.
			Intent intent = new Intent(this, MobileWebNaviView.class);

			intent.putExtra("TITLE", getString(R.string.set_help));
			intent.putExtra("URL", Webservice.WEB_SETTING_HELP);

			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case R.id.btn_logout:
			{
				// The dialog is built on the activity returned by getParent(), the one that embeds
				// this screen, rather than on this child activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
				builder.setMessage(getString(R.string.home_realy_logout))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Logout starts the login screen first; the logoff sound then plays on its
						// own thread, so the UI is not held for its length.
						logout(SettingMemberView.this);
						
						AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
						
						// The sound plays only in normal ringer mode, so silent and vibrate modes
						// stay quiet.
						if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
					    	final MediaPlayer mp = MediaPlayer.create(SettingMemberView.this, R.raw.logoff);
							// The thread starts playback, then sleeps 3000 ms in 100 ms steps (30
							// sleeps) before releasing the player; an interrupt ends the wait
							// early and still reaches release.
							final int  waitTimeMs = 3000;
							final int waitDtTimeMs = 100;
					    	Thread  volumeThread = new Thread()
							{
					    		@Override
					    		public void run() {
					    			try{
					    				mp.start();
					    				
					    				for(int waitTime = 0; waitTime < waitTimeMs; ){
					    					sleep(waitDtTimeMs);
					    					waitTime = waitTime + waitDtTimeMs;
					    				}
					    			}catch(InterruptedException e){
					    				
					    			}
					    			if(mp != null){
					    				mp.release();
					    				L.v(TAG, "mp.release()");
					    			}
					    		}		
							};			
							volumeThread.start();
						}
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				
				break;
			}
		}
	}
	
	/**
	 * The order matters: requestAuthLogout reads the session key, so it must run before
	 * sessionClear wipes the session. The method then cancels notification 1004, clears the image
	 * cache, resets the account-create flag and opens LoginView, clearing the activities above it.
	 */
	public static void logout(Context context){
		G.isLogout = true;
		G.gcmUnregister(context);
		

		requestAuthLogout(context);
		
		L.v("DEBUG1", "logout");
		G.getInstance().sessionClear(context);
		
		
		NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.cancel(1004);
		
		ImageLoader imageLoader = new ImageLoader(context);
		imageLoader.clearCache();
		
		HomeMemberView.mIsAccountCreateClicked = false;
		
		Intent intent2 = new Intent(context, LoginView.class);
		intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent2);
		
	}
	

	/**
	 * The context is cast to the listener type, so a caller whose Context does not implement
	 * Webservice.OnApiResponseListener gets a ClassCastException. With this activity, the reply
	 * lands in onReceiveCompleted as "/auth/logout".
	 */
	private static void requestAuthLogout(Context context){
		Map<String, String> params;
		params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);

		Webservice.requestObjectRemoteWeb(
								context,
								params,
								(Webservice.OnApiResponseListener)context,
								"/auth/logout",
								null,		//no keys
								null,		//no values
								false
						);

	}
	
	@Override
	public void onReceiveCompleted(String api, Object responseObj) {
		L.v("DEBUG", "onComplete 1:");
		if (mCpd != null && mCpd.isShowing()) {
			mCpd.dismiss();
		}

		if ( api.equals("/auth/logout") ){
			L.v("DEBUG1", "onReceiveCompleted - API_AUTH_LOGOUT");
			L.v("DEBUG", "onComplete 2:");
			G.getInstance().sessionClear(this);
			return ;
		}

		// Both settings paths return a Settings object. For each of the two flags, the code
		// commits the preference, then sets mChk, G and the image. Example: member_id 42 and
		// allow_push_notification false store false under "SETTING_PUSH_NOTI_KEY_42", set mChk1
		// false and show btn_check_off.
		if ( api.equals("/settings") || api.equals("/settings/update")) {
			L.v("DEBUG", "onComplete 3:");
			SharedPreferences.Editor editor;

			Settings autoLoginObj = (Settings) responseObj;

			if (autoLoginObj.allow_push_notification == true) {
				editor = mPrefs.edit();
				editor.putBoolean("SETTING_PUSH_NOTI_KEY_"+G.getInstance().profile.member_id, true);
				editor.commit();
				mChk1 = true;
				G.getInstance().setting_push_noti = true;
				mChkCellOption1.setImageResource(R.drawable.btn_check_on);
			}else{
				editor = mPrefs.edit();
				editor.putBoolean("SETTING_PUSH_NOTI_KEY_"+G.getInstance().profile.member_id, false);
				editor.commit();
				mChk1 = false;
				G.getInstance().setting_push_noti = false;
				mChkCellOption1.setImageResource(R.drawable.btn_check_off);
			}
			
			if (autoLoginObj.allow_message_preview == true) {
				editor = mPrefs.edit();
				editor.putBoolean("SETTING_PREVIEW_KEY_"+G.getInstance().profile.member_id, true);
				editor.commit();				
				mChk2 = true;
				G.getInstance().setting_preview = true;
				mChkCellOption2.setImageResource(R.drawable.btn_check_on);
			}else{
				editor = mPrefs.edit();
				editor.putBoolean("SETTING_PREVIEW_KEY_"+G.getInstance().profile.member_id, false);
				editor.commit();				
				mChk2 = false;
				G.getInstance().setting_preview = false;
				mChkCellOption2.setImageResource(R.drawable.btn_check_off);
			}
		}
		else if (api.equals("/auth/login")) {
			L.v("DEBUG", "onComplete 4:");
			L.v("DEBUG", "onComplete :/auth/login");
		}
	}

	@Override
	public void onReceiveFailed(String api, int error_code, String error_msg) {
		if (mCpd != null && mCpd.isShowing()) {
			mCpd.dismiss();
		}
		L.v("DEBUG1", "error_msg : "+error_msg+" error_code : "+error_code);
		
		L.e(TAG, "onReceiveFailed, errcode:"+ error_code+ ", "+ error_msg);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 7477:
				try {
					mTxtTwitter.setText(getString(R.string.set_twitter_logon));
					mTxtTwitterName.setText(data.getStringExtra("screen_name")); 
					mLayoutTwitterName.setVisibility(View.VISIBLE);						
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 32665:
				mFacebook.authorizeCallback(requestCode, resultCode, data);
				break;

			default:
				break;
			}
		}else{
			if (requestCode == 32665) {
				mFacebook.authorizeCallback(requestCode, resultCode, data);
			}
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.isLongPress()) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TabsActivity.forceSelected(0);

			return true;		
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	
	/**
	 * Only onComplete does work; the error and cancel callbacks just log.
	 */
	public class AuthorizeListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			// The token and expiry are put in the editor, but nothing is committed until the name
			// lookup succeeds. On any exception the token and name are removed and committed, and
			// the labels return to the logged-out text.
			SharedPreferences.Editor editor = mPrefsFacebook.edit();
			editor.putString("facebook_access_token_key", mFacebook.getAccessToken());
			editor.putLong("facebook_access_expires", mFacebook.getAccessExpires());
			try {
				JSONObject facebook = new JSONObject(mFacebook.request("me"));
				String strFacebookName = facebook.getString("name");
				editor.putString("facebook_name", strFacebookName);
				editor.commit();
				mTxtFacebook.setText(getString(R.string.set_facebook_logon));
				mTxtFacebookName.setText(strFacebookName);
				mLayoutFacebookName.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				editor.remove("facebook_access_token_key");
				editor.remove("facebook_name");
				editor.commit();
				mTxtFacebook.setText(getString(R.string.set_facebook_login));
				mLayoutFacebookName.setVisibility(View.GONE);
			}
		}
		@Override
		public void onFacebookError(FacebookError e) {
			L.v(TAG, "Facebook AuthorizeListener onFacebookError");
		}
		@Override
		public void onError(DialogError e) {
			L.v(TAG, "Facebook AuthorizeListener onError");
		}
		@Override
		public void onCancel() {
			L.v(TAG, "Facebook AuthorizeListener onCancel");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		L.e(TAG, "onResume");
		LinearLayout layout_talk = (LinearLayout)findViewById(R.id.layout_talk);
		LinearLayout layout_talk_profile = (LinearLayout)findViewById(R.id.btn_talk_profile);

		LinearLayout layout_push = (LinearLayout)findViewById(R.id.btn_push);
		LinearLayout layout_preview = (LinearLayout)findViewById(R.id.btn_preview);
		LinearLayout layout_sound_noti = (LinearLayout)findViewById(R.id.btn_sound_noti);
		LinearLayout layout_vib_noti = (LinearLayout)findViewById(R.id.btn_vib_noti);

		LinearLayout layout_start_sound = (LinearLayout)findViewById(R.id.btn_start_sound);

		LinearLayout layout_div_1 = (LinearLayout)findViewById(R.id.div_1);
		LinearLayout layout_div_2 = (LinearLayout)findViewById(R.id.div_2);
		LinearLayout layout_div_3 = (LinearLayout)findViewById(R.id.div_3);
		LinearLayout layout_div_4 = (LinearLayout)findViewById(R.id.div_4);

		

		if(G.getInstance().profile != null && G.getInstance().profile.member_id >= 0){
			layout_talk.setVisibility(View.VISIBLE);
			layout_talk_profile.setVisibility(View.VISIBLE);

			layout_push.setVisibility(View.VISIBLE);
			layout_preview.setVisibility(View.VISIBLE);

			layout_sound_noti.setVisibility(View.VISIBLE);
			layout_vib_noti.setVisibility(View.VISIBLE);

			layout_div_1.setVisibility(View.VISIBLE);
			layout_div_2.setVisibility(View.VISIBLE);
			layout_div_3.setVisibility(View.VISIBLE);

			layout_div_4.setVisibility(View.VISIBLE);

			
			
		}else{
			layout_talk.setVisibility(View.VISIBLE);
			layout_talk_profile.setVisibility(View.GONE);

			layout_push.setVisibility(View.GONE);
			layout_preview.setVisibility(View.GONE);

			layout_sound_noti.setVisibility(View.GONE);
			layout_vib_noti.setVisibility(View.GONE);

			layout_div_1.setVisibility(View.GONE);
			layout_div_2.setVisibility(View.GONE);
			layout_div_3.setVisibility(View.GONE);
			layout_div_4.setVisibility(View.GONE);
			
			layout_start_sound.setBackgroundResource(R.drawable.selector_bt_setup_item);
		}
		
		// Account users refetch server settings on every resume, so push and preview are refreshed
		// whenever the screen returns.
		if(G.getInstance().isAccountType()){
			requestSettings();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		L.e(TAG, "onWindowFocusChanged");
		if(hasFocus){
			mIsDuplicateClickLock = false;
		}
	}
	
	@Override
	public void onPause() {		
		super.onPause();
		L.e(TAG, "onPause");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		L.e(TAG, "onDestroy");
	}
}
