/*
 * Receives GCM push callbacks for registration, unregistration and messages, and keeps the app's
 * global state in G in step with them. Registration stores the ID in private preferences and in G.
 * Unregistration clears that state, then either silently logs out a logged-in user or just asks
 * for a new ID. Incoming messages are parsed from the "msg" JSON extra into friend invitations,
 * group invitations or chat messages, each leading to tray notifications, tab broadcasts, badge
 * updates and sound or vibration according to the user's settings. UI work is posted through
 * mHandler, and the static fields isDelRegID, mp and the message listener are shared by every
 * instance in the process.
 */
package com.oblaza.phoenixdartHK;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.gson.Gson;
import com.oblaza.phoenixdartHK.apis.NotificationsPush;
import com.oblaza.phoenixdartHK.apis.ProfileMine;
import com.oblaza.phoenixdartHK.apis.Session;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.gcm.GCMHttpConnect;
import com.oblaza.phoenixdartHK.menu0.HomeMemberView;
import com.oblaza.phoenixdartHK.utils.L;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GCMIntentService extends GCMBaseIntentService implements Webservice.OnApiResponseListener{
	/**
	 * Name of the private SharedPreferences file that holds the stored registration ID under
	 * "reg_id" and the unregistration flag under "isDel".
	 */
	final static String PREFERENCE = "com.google.android.c2dm";

	private static final String TAG = "GCMMESSAGE";
    private static final String WAKELOCK_KEY = "C2DM_LIB";

    /**
     * Set from the stored "isDel" flag in onUnregistered; onRegistered only logs when it is true,
     * and being static it lasts across service instances in the same process.
     */
    public static boolean isDelRegID = false;
    
	/**
	 * Created lazily in wakeLock and reused afterwards, so every instance acquires the same
	 * partial wake lock.
	 */
	private static PowerManager.WakeLock mWakeLock;
	/**
	 * Single static listener set through setOnNewMessageListener; a later call replaces the
	 * earlier one, and null turns the chat callbacks off.
	 */
	private static OnNewMessageListener onNewMessageListener = null;
	
	/**
	 * Reused player for the push sound; soundPlay creates it on first use and starts the same
	 * instance for later pushes.
	 */
	public static MediaPlayer mp;
	
	public Context mContext;
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID"); 
	}
	
	/**
	 * Base token-update URL, already ending in "&" so insertRegistrationID can append the encoded
	 * query parameters straight after it. It is built when the instance is constructed, so it
	 * reads the app version from G at that time.
	 */
	private String url = Webservice.API_HOST + "/tokens/update?device_type=android"
			+ "&client_version=" + G.getInstance().APP_VERSION + "&";
	private GCMHttpConnect httpConnect = null;
	
	/**
	 * Registration ID stored before the latest onRegistered call; insertRegistrationID sends it as
	 * the old_token parameter next to the new one.
	 */
	public String old_reg_id = "";
	
	/**
	 * Completion callback for GCMHttpConnect; the token update result is not acted on here.
	 */
	private GCMHttpConnect.Request httpRequest = new GCMHttpConnect.Request() {
		
		@Override
		public void OnComplete() {
		}
	};
		  
	/**
	 * Called by the GCM base service for each incoming intent; only the RECEIVE action is passed
	 * on to showMessage, which does all parsing and alerting. The context is kept in mContext for
	 * later calls such as requestProfileMine.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		mContext = context;
		Log.v(TAG, "onMessage1");
		L.v("UNREG", "aaaa context : " + context.getClass().getName());
		if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			Log.v(TAG, "onMessage2");
			showMessage(context, intent);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.w(TAG, "onError!! "+errorId);
	}

	/**
	 * Acquires the shared partial wake lock, creating it on the first call; each call acquires it
	 * again.
	 */
	public void wakeLock(Context context) {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
	            WAKELOCK_KEY);
		}
		mWakeLock.acquire();
	}
	
	/**
	 * Stores a new registration ID after GCM registration succeeds. The previous value is read
	 * into old_reg_id first, then the new ID is written to preferences and to G; both branches of
	 * the comparison store the same value, so the ID is written whether or not it changed.
	 */
	@Override
	protected void onRegistered(Context context, String regID) {
		mContext = context;
		L.v("DEBUG1", "GCM 레그아이디 응답완료..: " + regID);
		
		if(!regID.equals("") && regID != null) {
			if(isDelRegID) {
				L.v("DEBUG1", "레그아이디 삭제되어서 다시 로그인 시도..count");
			}
		
		
		// Must be read before setRegisteredPreference overwrites "reg_id", otherwise old_reg_id
		// would equal the new ID.
		old_reg_id = getRegisteredPreference(context);	
		DelteRegisteredPreference(context, regID);
		
			if(!old_reg_id.equals(regID)) {				
				L.v(TAG, "예전 레그 아이디 있고 새로 아이디 발급 받을때1");
				setRegisteredPreference(context, regID);
			}
			else {
				L.v(TAG, "예전 레그 아이디 있고 새로 아이디 발급 받을때2");
				setRegisteredPreference(context, regID);
			}
			
			L.v("DEBUG", "새로 발급받은 레그아이디: " + regID);
		}
	}
	

	
	/**
	 * Writes the ID synchronously with commit and mirrors it into G.reg_id, which requestAuthLogin
	 * later sends as device_token.
	 */
	public void setRegisteredPreference(Context context, String regId) {
		Log.v(TAG, "IN C2DM RECIEVER");
		SharedPreferences prefs = context.getSharedPreferences( PREFERENCE, Context.MODE_PRIVATE);
				
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("reg_id", regId);
		editor.commit();
		
		G.getInstance().reg_id = regId;

		Log.v(TAG, "pref reg_id: " + prefs.getString("reg_id", "null"));
		Log.v(TAG, "IN C2DM RECIEVER");
		
		L.v("DEBUG", "새로 받은 regID 단말에 저장:  "+G.getInstance().reg_id);
	}
	

	/**
	 * Returns the stored ID, or an empty string when none has been saved, so callers can compare
	 * without a null check.
	 */
	public String getRegisteredPreference(Context context) {
		SharedPreferences prefs = context.getSharedPreferences( PREFERENCE, Context.MODE_PRIVATE);
		String reg_id = prefs.getString("reg_id", "");
		return reg_id;
	}
	
	
	/**
	 * Removes the preference entry whose key is the given string and commits at once.
	 */
	public void DelteRegisteredPreference(Context context, String reg_id) {
		SharedPreferences prefs = context.getSharedPreferences( PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(reg_id);
		
		editor.commit();
		
		L.v("DEBUG", prefs.getString(PREFERENCE, "삭제된 키라서 reg_id없다...."));
	}
	
	
	/**
	 * Records whether the registration ID was dropped; onUnregistered sets it to true and reads it
	 * back into isDelRegID.
	 */
	public void DelteRegisteredPreference(Context context, boolean bool) {
		
		SharedPreferences prefs = context.getSharedPreferences( PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isDel", bool);
		
		editor.commit();
	}
	
	
	public boolean IsDelteRegisteredPreference(Context context) {
		SharedPreferences prefs = context.getSharedPreferences( PREFERENCE, Context.MODE_PRIVATE);
	    return prefs.getBoolean("isDel", false);

	}

	
	
	/**
	 * Handles loss of the registration ID. GCM state in G is torn down, the stored flag is set and
	 * the in-memory ID cleared; a logged-in user is then logged out silently through hideLogOut,
	 * while a logged-out user only asks for a new ID. Both paths end in RequestRegID, which can
	 * lead back to onRegistered.
	 */
	@Override
	protected void onUnregistered(Context context, String regID) {

		mContext = context;

		G.getInstance().destroyGCM(mContext);
		
		L.v("DEBUG", "삭제되기전 regID : " + regID);
		
		DelteRegisteredPreference(context, regID);
		
		
		DelteRegisteredPreference(context, true);
		
		
		// Read back right after being written, so isDelRegID is true from here on in this process.
		isDelRegID  = IsDelteRegisteredPreference(context);
		
		L.v("UNREG", "isDelRegID:" + isDelRegID);
		
		G.getInstance().reg_id = "";
		
		if(G.getInstance().isLogon()) {
			L.v("DEBUG", "로그인중인데.. 강제로 레그아이디파괴되어  자동로그인");
			hideLogOut();
		}
		
		else {
			G.getInstance().RequestRegID();
			L.v("DEBUG", "직접 로그아웃해서 다시 레그아이디 받고자 함...");
		}
		
		
	}
	
	
	
	/**
	 * Order matters: the logout request reads the session key from G, so it must be built before
	 * sessionClear wipes the session, and a new registration ID is requested last.
	 */
	public void hideLogOut() {
		L.v("DEBUG1", "gcm 자동로그아웃");
		requestAuthLogout();
		
		G.getInstance().sessionClear(mContext);
		
		G.getInstance().RequestRegID();
	}
	
	/**
	 * Builds the login request for the web service; device_token is only added when G holds a
	 * non-empty registration ID. The response arrives in onReceiveCompleted under "/auth/login".
	 */
	private void requestAuthLogin(String id, String passwd) {
		L.v("DEBUG1", "requestAuthLogin");
		Map<String, String> params = new HashMap<String, String>();
		
		L.v("DEBUG1", "login id : " + id);
		L.v("DEBUG1", "login passwd : ***");
		params.put("login_id", id);
		params.put("password", passwd);
		params.put("push_type", "gcm");
		if(G.getInstance().reg_id != null && G.getInstance().reg_id.length() > 0) {
			params.put("device_token", G.getInstance().reg_id);
			L.v("DEBUG1", "reg_id sent: " + G.getInstance().reg_id);
		} else {
			L.e("DEBUG1", "reg_id lost");
		}
		
		L.v("DEBUG1", "로그인 파람 셋팅 완료 ....requestAuthLogin");
		Webservice.requestObjectRemoteWeb(G.mActivity, params, this, "/auth/login", null, null, false);
		L.v("DEBUG1", "로그인 webservice 종료");
	}
	
	/**
	 * Sends the current session key to "/auth/logout"; the session in G must still be present when
	 * this runs.
	 */
	private void requestAuthLogout() {
		L.v("DEBUG", "requestAuthLogout session_key : ***");
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_key", G.getInstance().session.session_key);
		Webservice.requestObjectRemoteWeb(G.mActivity, params, this, "/auth/logout", null, null, false);
	}
	
	public void showToast() {
		Toast.makeText(this, "RegID", Toast.LENGTH_LONG).show();
	}

	/**
	 * Set when showMessage finds profile or session missing in G and restarts app initialisation;
	 * passed to the notification intent as NOTI_MEMORY_LOST. Once true it stays true for this
	 * instance.
	 */
	private boolean isMemoryLost;
	
	/**
	 * Turns a push intent into notifications, broadcasts and alerts. A non-empty "msg" extra is
	 * parsed as JSON into NotificationsPush only while the user is logged on; a non-empty type
	 * means a friend or group invitation, no type means a chat message. The chosen kind is stored
	 * in G.isPushNoti and drives the sound and vibration switch at the end.
	 */
	private void showMessage(Context context, Intent intent) {
		mContext = context;
		// When G has no profile or session, app initialisation is restarted with this service as
		// the listener and the loss is remembered for the notification.
		if (G.getInstance().profile == null || G.getInstance().profile.account_id == null 
				|| G.getInstance().session == null || G.getInstance().session.session_key == null) {
			G.getInstance().startInitializeForApp(this);
			isMemoryLost = true;
		}
		
		String c2dmMsg = null;
		Bundle extras = intent.getExtras();
		if(extras != null) {
			if(intent.hasExtra("msg")) {
				c2dmMsg = extras.getString("msg");
			}
		}
		
		if (c2dmMsg != null && c2dmMsg.length() > 0 && G.getInstance().isLogon()) {
			Gson gson = new Gson();
			NotificationsPush parsed = null; 
			// Malformed JSON is swallowed and leaves parsed null, so the message is dropped
			// without any notification.
			try {
				parsed = gson.fromJson(c2dmMsg, NotificationsPush.class);
				Log.v(TAG, "parsed="+c2dmMsg);
			} catch(Exception e) {
			}
			
			if (parsed != null) {
				if (parsed.type != null && parsed.type.length() > 0) {
					Log.v(TAG, "onMessage7");
					
					// Group invitation: the tray notification is shown only when the app's task is
					// not in front, while the broadcast to the second friend tab is sent either
					// way.
					if(parsed.type.equals("group_request")) {
						G.getInstance().isPushNoti = GCMIntentService.GROUP_PUSH_NOTI;
						
						if(!runningTaskInforList()) {
							notifyDisplay(getString(R.string.c2dm_group_invite), parsed.alert, "group", "", 0, 0, StartView.class);
						}
						L.v("DEBUG", "그라운드상태: " + runningTaskInforList());
						L.v("DEBUG", "GCM - SHOW MESSAGE 3");
						
						Intent i = new Intent();
	        			i.setAction("com.oblaza.phoenixdartHK.friendtab2");
	        			sendBroadcast(i);
						
					}
					else {
						G.getInstance().isPushNoti = GCMIntentService.FRIEND_PUSH_NOTI;
						
						if(!runningTaskInforList()) {
							notifyDisplay(getString(R.string.c2dm_friend_invite), parsed.alert, "friend", "", 0, 0, StartView.class);
						}
						L.v("DEBUG", "GCM - SHOW MESSAGE 4");

						Intent i = new Intent();
	        			i.setAction("com.oblaza.phoenixdartHK.friendtab1");
	        			sendBroadcast(i);
						
					}
					
					// The badge is updated through mHandler, on the looper of the thread that
					// built this service; any exception from the view is ignored.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {								
								HomeMemberView.showBadge();
							} catch(Exception e) {
								
							}
						}
					});
				} 
				else {
					Log.v(TAG, "onMessage8");
					G.getInstance().isPushNoti = GCMIntentService.MESSAGE_PUSH_NOTI;
					
					// An empty alert replaces null so notifyDisplay always gets text for the tray.
					if (parsed.alert == null) {
						parsed.alert = "";
					}
					// Group chat: in background a notification is always shown; in foreground it
					// is skipped only when G.mDlgAct is null and the screen is on. The group's
					// parent_id goes into the notification as group ID, while one-to-one chats
					// pass 0.
					if (parsed.channel_type.equals("group")) {
						
						L.v("DEBUG", "그라운드상태1(group): " + runningTaskInforList());
						
						if(!runningTaskInforList()) {
							notifyDisplay(getString(R.string.c2dm_message), parsed.alert, "message", parsed.channel_name, parsed.channel_id, parsed.parent_id, StartView.class);
						}
						else {
							if(G.mDlgAct == null && isScreenOn(this)) {
								L.v("DEBUG", "그라운드상태3(group): " + runningTaskInforList());
							}else {								
								notifyDisplay(getString(R.string.c2dm_message), parsed.alert, "message", parsed.channel_name, parsed.channel_id, parsed.parent_id, StartView.class);
							}
						}
						L.v("DEBUG", "그라운드상태2(group): " + runningTaskInforList());
				
						// Listener type 2 marks group chat; type 1 below marks one-to-one chat.
						notifyMessage(2, parsed.channel_id, parsed.message_type);
					} else { // 1:1 채팅
						Log.v(TAG, "now_chaating_channel_id="+G.getInstance().now_chaating_channel_id);
						Log.v(TAG, "channel_id="+parsed.channel_id);
						Log.v(TAG, "senderId="+parsed.sender_id);
						Log.v(TAG, "account_id="+G.getInstance().profile.account_id);
						
						L.v("DEBUG", "그라운드상태1(1:1): " + runningTaskInforList());
						
						if(!runningTaskInforList()) { // background 일때
							notifyDisplay(getString(R.string.c2dm_message), parsed.alert, "message", parsed.channel_name, parsed.channel_id, 0, StartView.class);
							L.v("DEBUG", "GCM - SHOW MESSAGE 2");
						}
						else {
							if(G.mDlgAct == null && isScreenOn(this)) {
								L.v("DEBUG", "그라운드상태3(1:1): " + runningTaskInforList());
							}else {								
								notifyDisplay(getString(R.string.c2dm_message), parsed.alert, "message", parsed.channel_name, parsed.channel_id, 0, StartView.class);
							}
						}
						L.v("DEBUG", "그라운드상태2(1:1): " + runningTaskInforList());
	
						
						notifyMessage(1, parsed.channel_id, parsed.message_type);
					}
					
					// Tells the third friend tab which channel received a message, only while
					// G.isChatOffOnTab() is true.
					if(G.getInstance().isChatOffOnTab()) {
						Intent i = new Intent();
						i.putExtra("CHANNEL_ID", parsed.channel_id);
						i.setAction("com.oblaza.phoenixdartHK.friendtab3");
						sendBroadcast(i);
					}
					
					// Messages sent by the current user return here, so they get no badge update
					// and no sound or vibration; the notification and listener call above have
					// already run.
					if(parsed.sender_id.equals(G.getInstance().profile.account_id)) {
						L.v("DEBUG", "자신에게 온 메시지");
						
						return;
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {								
								
								HomeMemberView.showBadge();
								
							} catch(Exception e) {
								
							}
						}
					});
					
				}
				
				// Friend invites alert only in background, group invites always alert, and chat
				// messages alert unless the app is in front with the screen on and no dialog
				// activity open.
				switch(G.getInstance().isPushNoti) {		//공지사항이나 채팅, 그룹초대 type에 따라 소리 또는 진동이 달라지므로..!
					case FRIEND_PUSH_NOTI:
						if(!runningTaskInforList()) {							
							soundPlay();
							vibrationPlay();
						}
						break;
						
					case GROUP_PUSH_NOTI:						
						soundPlay();
						vibrationPlay();
						
						break;
						
					case MESSAGE_PUSH_NOTI:

						if (runningTaskInforList()) // 포그라운드
						{
							L.v("DEBUG", "FOREGROUND - message");
							
							if(G.mDlgAct == null && isScreenOn(mContext)) {
									
							} else {
								soundPlay();
								vibrationPlay();
							}
						} else // 백그라운드
						{
							L.v("DEBUG", "BACKGROUND - message");
							soundPlay();
							vibrationPlay();
						}
						break;	
				}											
			}
		}
	}

	
	/**
	 * Posts the tray notification when push notifications are enabled for the current member.
	 * Every call uses id 1004, so a new notification replaces the previous one. Tapping it starts
	 * PushAgentService with the type, name, channel and group extras. For chat messages while the
	 * screen is off, it also wakes the screen briefly and opens MessageDialogActivity.
	 */
	private void notifyDisplay(String status_msg, String tray_message, String type, String name, int channel_id, int group_id, Class<?> activityClass) 
	{
		L.v("DEBUG", "KEY_SETTING_PUSH_NOTI:" + G.getInstance().getPreferenceBoolean("SETTING_PUSH_NOTI_KEY_" + G.getInstance().profile.member_id));
		boolean availablePush = G.getInstance().getPreferenceBoolean("SETTING_PUSH_NOTI_KEY_" + G.getInstance().profile.member_id);
		if (availablePush) {
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notify = new Notification();
		notify.icon = R.drawable.ic_noti;
		notify.when = System.currentTimeMillis();
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		notify.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		// getNotiCount returns the stored count and increments it; e.g. a stored 3 gives number 3
		// and stores 4, while the first call returns 1 and leaves number at 0.
		int count = getNotiCount();
		if (count > 1) {
			notify.number += count;
		} else {
			notify.number = 0;
		}
		
		Intent intent = new Intent(this, PushAgentService.class);
		intent.putExtra("NOTI_TYPE", type);	
		intent.putExtra("NOTI_NAME", name);	
		intent.putExtra("NOTI_CHANNEL_ID", channel_id);	
		intent.putExtra("NOTI_GROUP_ID", group_id);
		
		if(isMemoryLost) {
			intent.putExtra("NOTI_MEMORY_LOST", true);
		} else {
			intent.putExtra("NOTI_MEMORY_LOST", false);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent and overwrites
		// its extras, so the tray opens the latest message.
		PendingIntent contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notify.setLatestEventInfo(this, getText(R.string.app_name), tray_message, contentIntent);
		notify.tickerText = status_msg; // 상태바에 표시되는 데이터
		
		nm.notify(1004, notify);
		
		L.v("DEBUG", "isScreen : " + isScreenOn(this) + ", type: " + type);
		
		// Only chat messages pop up the dialog activity, and only while the screen is off.
		if(!isScreenOn(this) && "message".equals(type)) {
			
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The dim wake lock is held just around startActivity and released right after it.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "FXMANIA");

			wl.acquire();
			
			Intent mda = new Intent();
			mda.setClass(this, MessageDialogActivity.class);
			
			mda.putExtra("NOTI_TYPE", type);	
			mda.putExtra("NOTI_NAME", name);	
			mda.putExtra("NOTI_CHANNEL_ID", channel_id);	
			mda.putExtra("NOTI_GROUP_ID", group_id);
			
			if(isMemoryLost) {
				intent.putExtra("NOTI_MEMORY_LOST", true);
			} else {
				intent.putExtra("NOTI_MEMORY_LOST", false);
			}
			
			// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
			// SINGLE_TOP reuses an existing dialog instance.
			mda.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			mda.putExtra("c2dm_msg", tray_message );
			L.v("DEBUG", "i: " + i++);
			startActivity(mda);
			wl.release();
		}
		else {
			L.v("DEBUG", "G.getInstance().mDlgAct: " + G.mDlgAct);
		}
		}
		
	}
	
	/**
	 * Plays the bundled push sound only when sound, push and the per-member push setting are all
	 * on and the ringer is in normal mode. Playback runs on mHandler; if creating or starting the
	 * player throws, the system default notification sound is played instead.
	 */
	private void soundPlay() {
		boolean availablePush = G.getInstance().getPreferenceBoolean("SETTING_PUSH_NOTI_KEY_" + G.getInstance().profile.member_id);
		if (G.getInstance().setting_sound_noti == true &&
				G.getInstance().setting_push_noti == true &&
				availablePush == true) {
			
			
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) { // 소리모드 때는...
				Log.v(TAG, "sound !!!");
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Log.v(TAG, "app is live");
							// The player is created once and kept in the static field, so later
							// pushes restart the same sound.
							if(mp == null) mp = MediaPlayer.create(GCMIntentService.this, R.raw.push);
							mp.start();
						}
						catch(Exception e) {
							Log.v(TAG, "app is dead");
							
							ringtonePlay();
						}
					}
				});
					
			}
				
		} else {
			Log.v(TAG, "no sound");
			return;
		}
	}
	
	/**
	 * Falls back from the default notification sound to the ringtone and then the alarm sound,
	 * playing the first one that exists; errors are only logged.
	 */
	private void ringtonePlay(){
		try {
			Uri noti_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (noti_sound == null) {
			     noti_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE); 
			     if (noti_sound == null) {
			          noti_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM); 
			     }
			}    

			if (noti_sound != null) {
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), noti_sound);
			    if (r != null) r.play();
			}
		} catch (Exception e) {
			L.v("DEBUG", "exception");
			Log.v(TAG, e.toString());
		}
	}
	
	
	/**
	 * Vibrates for one second when vibration, push and the per-member push setting are all on; the
	 * vibrate call is posted to mHandler.
	 */
	private void vibrationPlay() {
		boolean availablePush = G.getInstance().getPreferenceBoolean("SETTING_PUSH_NOTI_KEY_" + G.getInstance().profile.member_id);
		if (G.getInstance().setting_vib_noti == true &&
				G.getInstance().setting_push_noti == true &&
				availablePush == true) {
			Log.v(TAG, "vibration !!!");
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					long milliseconds = 1000; // ex) how long you want to vibrate (in ms, in this case 1 * 1000 = 1 sec)
					v.vibrate(milliseconds);
				}
			});
				
		} else {
			Log.v(TAG, "no vibration");
			return;
		}
	}
	
	
	/**
	 * Read-and-increment counter in the default shared preferences, starting at 1 when absent; it
	 * only grows here.
	 */
	private int getNotiCount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int count = prefs.getInt("NOTI_COUNT", 1);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("NOTI_COUNT", count + 1);
		
		editor.commit();
		
		return count;
	}
	
	
	/**
	 * Used to decide whether a chat alert is needed while the app is in front.
	 */
	private boolean isScreenOn(Context context) {
	    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    return powerManager.isScreenOn();
	}
	
	/**
	 * Implemented by chat screens that want to hear about new messages; type is 1 for one-to-one
	 * and 2 for group.
	 */
	public interface OnNewMessageListener {
		public void onNewMessageReceived(int type, int channel_id, String media_type);
	}
	
	/**
	 * Bound to the looper of the thread that constructs the service, so posted work runs there
	 * rather than on the intent worker thread.
	 */
	protected Handler mHandler = new Handler();
	
	/**
	 * Defers the listener callback to mHandler so the listener is not called on the intent worker
	 * thread.
	 */
	private void notifyMessage(final int type, final int channel_id, final String media_type) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				OnNewMessage(type, channel_id, media_type);
			}
		});
	}

	public static void setOnNewMessageListener(OnNewMessageListener listener) { 
		onNewMessageListener = listener;
	}
	
	/**
	 * Reads the static listener when the posted work runs, so a listener set or cleared after
	 * posting decides who is called.
	 */
	private void OnNewMessage(int type, int channel_id, String media_type) {
		if (onNewMessageListener != null) {
			onNewMessageListener.onNewMessageReceived(type, channel_id, media_type);
		}
	}
	
	/**
	 * Sends the session key, new and old tokens and push type to the token update endpoint through
	 * GCMHttpConnect. Needs a live session in G; the request is started with start() and its
	 * result only reaches httpRequest.OnComplete.
	 */
	public void insertRegistrationID(String id)
	{						
		Bundle bun = new Bundle();		
		
		bun.putString("session_key", G.getInstance().session.session_key);

		bun.putString("new_token", id);
		bun.putString("old_token", old_reg_id);
		
		bun.putString("push_type", "gcm");
		
		
		Log.v(TAG, "url 주소 : " + url);
		L.v(TAG, "<insertRegistrationID> G.getInstance().session.session_key: ***");
		L.v(TAG, "<insertRegistratdionID> old_reg_id: " + old_reg_id);
		
		httpConnect = new GCMHttpConnect(url+encodeUrl(bun), httpRequest);
		httpConnect.start();
	}
	
	/**
	 * Builds a query string from every Bundle key as key=value joined by "&", each side
	 * URL-encoded; e.g. keys a and b with values 1 and "x y" give "a=1&b=x+y". A null bundle gives
	 * an empty string, and values are read with getString.
	 */
	public static String encodeUrl(Bundle parameters)
	{
		if (parameters == null)
		{
			return "";
		}
	
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet())
		{
			if (first) first = false;
			else
				sb.append("&");
			sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(parameters.getString(key)));
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Continues the silent login chain: a login response copies the session into G and then asks
	 * for the profile; the profile response fills G and sets isJustLogin. Other API names are
	 * ignored.
	 */
	@Override
	public void onReceiveCompleted(String api, Object result) {
		L.v("DEBUG1", "gcm 로그인 응답은 완료");
		
		if(api.equals("/auth/login")) {
			L.v("DEBUG1", "(Session)o session key: ***");
			G.getInstance().sessionCopy(GCMIntentService.this, (Session)result);
			L.v("DEBUG1", "gcm 자동로그인 완료");
			requestProfileMine();
		} else if(api.equals("/profile/mine")) {
			L.v("DEBUG1", "GCM 프로필응답 완료");
			
			G.getInstance().profileMineCopy(GCMIntentService.this, (ProfileMine)result);
			G.getInstance().isJustLogin = true;
		}
	}
	
	/**
	 * Must run after sessionCopy, since it reads the new session key from G.
	 */
	private void requestProfileMine() {
		L.v("DEBUG1", "GCM 프로필 요청");
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("session_key", G.getInstance().session.session_key);
		
		Webservice.requestObjectRemoteWeb(mContext, params, this, "/profile/mine", null, null, false);
	}

	/**
	 * Failures are only logged; neither request is retried.
	 */
	@Override
	public void onReceiveFailed(String api, int errcode, String msg) {
		L.v("DEBUG1", "GCM 요청 실패");
		
		L.v("DEBUG1", "api : " + api + ", errcode : " + errcode + ", msg : " + msg);
	}
	
	/**
	 * Returns true when the top running task's base activity belongs to this app's package, which
	 * the callers treat as the app being in front. Only one task is requested, so a background
	 * task of the app does not count.
	 */
	private boolean runningTaskInforList()
	{
		boolean bresult = false;
		
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		Iterator<ActivityManager.RunningTaskInfo> itor = taskInfo.iterator();
		
		
		while(itor.hasNext())
		{
			ActivityManager.RunningTaskInfo infor = itor.next();
			if(infor.baseActivity.getPackageName().equals("com.oblaza.phoenixdartHK"))
			{
				bresult = true;
				break;
			}
		}
		return bresult;
	}
	
	/**
	 * Values stored in G.isPushNoti by showMessage and switched on afterwards to choose the alert.
	 */
	private final static int FRIEND_PUSH_NOTI = 1;
	private final static int GROUP_PUSH_NOTI = 2;
	private final static int MESSAGE_PUSH_NOTI = 3;
	/**
	 * Counter used only in the debug log before the dialog activity starts.
	 */
	int i = 0;
	
}
