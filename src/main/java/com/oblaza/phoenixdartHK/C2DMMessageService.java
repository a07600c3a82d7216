/*
 * Turns incoming push intents into notifications, sounds and in-app callbacks. onHandleIntent
 * reads the JSON payload from the KEY_C2DM_MESSAGE extra and parses it into NotificationsPush. A
 * non-empty type means a friend or group request, and no type means a chat message. Each path can
 * post a tray notification through notifyDisplay and send tab broadcasts. It also posts badge
 * refreshes, listener callbacks, sound and vibration to the Handler created in onCreate. The
 * isMemoryLost flag records that startInitializeForApp had to run, and notifyDisplay forwards it
 * to the notification intents as NOTI_MEMORY_LOST.
 */
package com.oblaza.phoenixdartHK;

import android.app.IntentService;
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
import android.view.WindowManager;

import com.google.gson.Gson;
import com.oblaza.phoenixdartHK.apis.NotificationsPush;
import com.oblaza.phoenixdartHK.menu0.HomeMemberView;
import com.oblaza.phoenixdartHK.utils.L;

public class C2DMMessageService extends IntentService {
	protected static String TAG = "C2DMMessageService";
	/**
	 * Created in onCreate, which runs on the main thread, so the runnables posted here run there
	 * and not on the IntentService worker thread that calls onHandleIntent.
	 */
	protected Handler mHandler;
	/**
	 * Reset only in onCreate, so once set it stays true for every later intent handled by this
	 * service instance.
	 */
	private boolean isMemoryLost;
	public C2DMMessageService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
		isMemoryLost = false;
		L.v(TAG, "onCreate(): C2DMMessageService");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		L.v(TAG, "onDestroy(): C2DMMessageService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// If any of profile, account_id, session or session_key is null, the app is reinitialized
		// and flagged; the intent is still processed afterwards.
		if(G.getInstance().profile == null || G.getInstance().profile.account_id == null || 
				G.getInstance().session == null || G.getInstance().session.session_key == null) {
			G.getInstance().startInitializeForApp(this);
			isMemoryLost = true;
		}
		
		String message = null;
		NotificationsPush parsed = null;
		
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (intent.hasExtra("KEY_C2DM_MESSAGE"))
				message = extras.getString("KEY_C2DM_MESSAGE");
		}
		
		// Empty messages, or any message while isLogon() is false, are dropped without feedback.
		if(message != null && message.length() > 0 && G.getInstance().isLogon()) {
			Gson gson = new Gson();
			// Malformed JSON leaves parsed null, so the intent is ignored.
			try {
				parsed = gson.fromJson(message, NotificationsPush.class);
				L.v(TAG, "parsed=" + message);
			}
			catch(Exception e) {
				parsed = null;
			}
			
			if(parsed != null) {
				// "group_request" sets isPushNoti to 2 and broadcasts friendtab2; any other
				// non-empty type sets 1 and broadcasts friendtab1.
				if(parsed.type != null && parsed.type.length() > 0) {
					// friend or group request
					Intent updBroadcastIntent = null;
					
					if(parsed.type.equals("group_request")) {
						G.getInstance().isPushNoti = 2;
						notifyDisplay(getString(R.string.c2dm_group_invite), parsed.alert, "group", "", 0, 0, StartView.class);
						updBroadcastIntent = new Intent();
						updBroadcastIntent.setAction("com.oblaza.phoenixdartHK.friendtab2");
						sendBroadcast(updBroadcastIntent);
					}
					else {
						G.getInstance().isPushNoti = 1;
						notifyDisplay(getString(R.string.c2dm_friend_invite), parsed.alert, "friend", "", 0, 0, StartView.class);
						updBroadcastIntent = new Intent();
						updBroadcastIntent.setAction("com.oblaza.phoenixdartHK.friendtab1");
						sendBroadcast(updBroadcastIntent);
					}
					
					// Any exception from showBadge is swallowed.
					mHandler.post(new Runnable() {
						public void run() {
							try {
								HomeMemberView.showBadge();
							}
							catch(Exception e) {}							
						}
					});
					
					soundPlay();
					vibrationPlay();
				}
				else {
					// message
					G.getInstance().isPushNoti = 3;					
					// Keeps the tray text non-null.
					if(parsed.alert == null)
						parsed.alert = "";
					// channel_type and sender_id must be non-null here, or equals throws
					// NullPointerException. Group channels report kind 2 and pass parent_id as the
					// group id; other channels report kind 1 with group id 0.
					if(parsed.channel_type.equals("group")) {
						// No tray notification when the channel is already open
						// (now_chaating_channel_id) or the sender is the own account, but
						// notifyMessage below still fires.
						if(G.getInstance().now_chaating_channel_id != parsed.channel_id && 
								!parsed.sender_id.equals(G.getInstance().profile.account_id)) {
							notifyDisplay(getString(R.string.c2dm_message), parsed.alert, "message", parsed.channel_name, parsed.channel_id, parsed.parent_id, StartView.class);
						}
						notifyMessage(2, parsed.channel_id, parsed.message_type);
					}
					else {
						L.d(TAG, "now_chaating_channel_id="+G.getInstance().now_chaating_channel_id);
						L.d(TAG, "channel_id="+parsed.channel_id);
						L.d(TAG, "senderId="+parsed.sender_id);
						L.d(TAG, "account_id="+G.getInstance().profile.account_id);
						
						if(G.getInstance().now_chaating_channel_id != parsed.channel_id && 
								!parsed.sender_id.equals(G.getInstance().profile.account_id)) {
							notifyDisplay(getString(R.string.c2dm_message), parsed.alert, "message", parsed.channel_name, parsed.channel_id, 0, StartView.class);
						}
						notifyMessage(1, parsed.channel_id, parsed.message_type);
					}
										
					// Only when isChatOffOnTab() is true does the friendtab3 broadcast carry the
					// channel id.
					if(G.getInstance().isChatOffOnTab()) {
						Intent updBroadcastIntent = new Intent();
						updBroadcastIntent.putExtra("CHANNEL_ID", parsed.channel_id);
						updBroadcastIntent.setAction("com.oblaza.phoenixdartHK.friendtab3");
						sendBroadcast(updBroadcastIntent);
					}
					
					// Own messages skip the badge, sound and vibration. For others, an open
					// channel returns after the badge refresh, so it stays silent.
					if(!parsed.sender_id.equals(G.getInstance().profile.account_id)) {
						mHandler.post(new Runnable() {
							public void run() {
								try {
									HomeMemberView.showBadge();
								}
								catch(Exception e) {}							
							}
						});
						
						if(G.getInstance().now_chaating_channel_id == parsed.channel_id) {
							L.e("xxxx", "chat!!!");
							return;
						}
						
						soundPlay();
						vibrationPlay();
					}
				}
			}
		}
	}
	
	/**
	 * Everything here depends on setting_push_noti. The fixed id 1004 makes each notification
	 * replace the previous one.
	 */
	private void notifyDisplay(String status_msg, String tray_message, String type, String name, int channel_id, int group_id, Class<?> activityClass) {
		if(G.getInstance().setting_push_noti) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notify = new Notification(R.drawable.ic_noti,
					getString(R.string.app_name), System.currentTimeMillis());
			
			notify.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			notify.flags |= Notification.FLAG_AUTO_CANCEL;
			// Example: the first call returns 1, so number is 0; the second returns 2, so number
			// becomes 2.
			int count = getNotiCount();
			if(count > 1)
				notify.number += count;
			else
				notify.number = 0;
			
			// Tapping starts PushAgentService. With request code 0 and FLAG_UPDATE_CURRENT, one
			// pending intent is reused and its extras are overwritten by the latest push.
			Intent intent = new Intent(this, PushAgentService.class);
			intent.putExtra("NOTI_TYPE", type);
			intent.putExtra("NOTI_NAME", name);
			intent.putExtra("NOTI_CHANNEL_ID", channel_id);
			intent.putExtra("NOTI_GROUP_ID", group_id);
			if(isMemoryLost)
				intent.putExtra("NOTI_MEMORY_LOST", true);
			else
				intent.putExtra("NOTI_MEMORY_LOST", false);
			
			PendingIntent contentIntent = PendingIntent.getService(this,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			notify.setLatestEventInfo(this, getText(R.string.app_name),
					tray_message, contentIntent);
			notify.tickerText = status_msg;
			nm.notify(1004, notify);
			
			//When the Screen is Off
			if(isScreenOn(this) == false && "message".equals(type)) {
				Intent mda = new Intent();
				mda.putExtra("NOTI_TYPE", type);
				mda.putExtra("NOTI_NAME", name);
				mda.putExtra("NOTI_CHANNEL_ID", channel_id);
				mda.putExtra("NOTI_GROUP_ID", group_id);
				
				if(isMemoryLost)
					mda.putExtra("NOTI_MEMORY_LOST", true);
				else
					mda.putExtra("NOTI_MEMORY_LOST", false);
				
				//Send the Message to the MessageDialogActivity
				mda.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mda.putExtra("c2dm_msg", tray_message);
							
				mda.setClass(this, MessageDialogActivity.class);
				startActivity(mda);
			}
		}
	}
	
	/**
	 * Sound also needs RINGER_MODE_NORMAL, so silent and vibrate modes play nothing. If
	 * aliveCheckFromPuchAgentService completes, the bundled raw push sound plays; if it throws,
	 * the default ringtone plays instead.
	 */
	private void soundPlay() {
		if((G.getInstance().setting_sound_noti && G.getInstance().setting_push_noti)) {
			AudioManager audioManager     = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			
			if(audioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) {
				// sound on
				L.d(TAG, "sound !!!"); 
				mHandler.post(new Runnable() {
					public void run() {
						try {
							TabsActivity.aliveCheckFromPuchAgentService(); //This leads to caught an exception
							L.v(TAG, "app is live");
							MediaPlayer mp = MediaPlayer.create(C2DMMessageService.this, R.raw.push);
							mp.start();
						}
						catch(WindowManager.BadTokenException e) {
							L.v(TAG, "app is dead");
							ringtonePlay();
						}
						catch(Exception e) {
							L.v(TAG, "app is dead");
							ringtonePlay();
						}
					}
				});
			}
		}
		else {
			L.e(TAG, "no sound");
		}
	}
	
	/**
	 * Falls back from the notification sound to the ringtone, then the alarm URI; failures are
	 * logged and not rethrown.
	 */
	private void ringtonePlay() {
		try {
			Uri noti_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if(noti_sound == null) {
				noti_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				if (noti_sound == null) {
					noti_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				}
			}
			if (noti_sound != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), noti_sound);
				if (ringtone != null) {
					ringtone.play();
				}
			}
		} catch (Exception e) {
			L.e(TAG, e.toString());
		}
	}
	
	/**
	 * Vibrates for 1000 ms on the main thread when both vibration and push settings are on.
	 */
	private void vibrationPlay() {
		if((G.getInstance().setting_vib_noti && G.getInstance().setting_push_noti)) {
			L.d(TAG, "vibration !!!");
			mHandler.post(new Runnable() {
				public void run() {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(1000);
				}
			});
		} else {
			L.e(TAG, "no vibration");
		}
	}
	
	/**
	 * The counter starts at 1 and grows by one per call, with a synchronous commit; nothing here
	 * resets it.
	 */
	private int getNotiCount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int count = prefs.getInt("NOTI_COUNT", 1);
		
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("NOTI_COUNT", count + 1);
		ed.commit();
		
		return count;
	}
	
	private boolean isScreenOn(Context context) {
		PowerManager powerManager =  (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}
	
	/**
	 * kind is 1 for a non-group channel and 2 for a group channel; media_type carries the push's
	 * message_type.
	 */
	public interface OnNewMessageListener {
		void onNewMessageReceived(int kind, int channel_id, String media_type);
	}
	
	/**
	 * A single static slot: a new listener replaces the old one, and null disables callbacks.
	 */
	private static C2DMMessageService.OnNewMessageListener onNewMessageListener = null;
	/**
	 * Posting delivers the callback on the main thread.
	 */
	private void notifyMessage(final int kind, final int channel_id, final String media_type) {
		mHandler.post(new Runnable() {
		    public void run() {
		      	C2DMMessageService.this.OnNewMessage(kind, channel_id, media_type);
		    }
		});
	}
	
	public static void setOnNewMessageListener(C2DMMessageService.OnNewMessageListener newMessageListener) {
		C2DMMessageService.onNewMessageListener = newMessageListener;
	}
	
	private void OnNewMessage(final int kind, final int channel_id, final String media_type) {
		if (C2DMMessageService.onNewMessageListener != null)
			C2DMMessageService.onNewMessageListener.onNewMessageReceived(kind, channel_id, media_type);
	}
}
