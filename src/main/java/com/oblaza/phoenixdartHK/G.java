/*
 * A single eagerly built G is shared through getInstance, but nearly all of its state is static,
 * so any screen may read or write it directly. startInitializeForApp has to run first, because the
 * preference helpers and RequestRegID read mContext, which only that method sets. sessionCopy and
 * profileMineCopy update the static field and the saved JSON together, and sessionClear resets
 * both. isLogon depends only on session_key, and isAccountType and isPaidUser each add a further
 * check on top of it.
 */
package com.oblaza.phoenixdartHK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.oblaza.phoenixdartHK.apis.HomeStat;
import com.oblaza.phoenixdartHK.apis.NotificationsCount;
import com.oblaza.phoenixdartHK.apis.ProfileMine;
import com.oblaza.phoenixdartHK.apis.Session;
import com.oblaza.phoenixdartHK.apis._MemberInfo;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.List;

import io.socket.SocketIO;

/**
 * The app's global state: the session and profile, the badge counts, the settings and the flags
 * that the screens share. The session and settings are kept in the default SharedPreferences, so
 * startInitializeForApp can restore them after the process was lost.
 */
public class G {
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String PREFERENCE_GCM = "com.google.android.c2dm";

	private static G instance = new G();

	public static final String APP_VERSION = "1.0.0";
	public static boolean DEBUG_MODE = false;

	private static Context mContext;
	public static Activity mActivity;
	public static Activity mDlgAct;
	public static SocketIO socket;
	public static String login_pswd;
	public static boolean isLogout = false;
	public static String reg_id = "";

	public static Session session = new Session();
	public static ProfileMine profile;
	public static NotificationsCount badge = new NotificationsCount();
	public static HomeStat mHome;
	public static List<_MemberInfo> request;

	// settings
	public static boolean setting_push_noti = true;
	public static boolean setting_preview = true;
	public static boolean setting_sound_noti = true;
	public static boolean setting_vib_noti = true;
	public static boolean setting_start_sound = true;
	public static int shop_search_conditions = 15;
	public static double latitude;
	public static double longitude;

	// flags that the screens share
	public static int selectedMenu;
	public static int isPushNoti;
	public static int now_chaating_channel_id;
	public static int readNoReturnFromChatView;
	public static boolean isUpdatedReturnFromChatView;
	public static boolean isChatViewLive;
	public static boolean isFriendsViewLive;
	public static boolean isJustFriendView;
	public static boolean isJustLogin;
	public static boolean is_need_iap;
	public static boolean isPopupDialogFriendsRecommend;
	public static boolean needRefreshFriendsTab1;
	public static boolean needRefreshFriendsTab2;
	public static boolean needRefreshFriendsTab3;
	public static String editGroupName;
	public static String editGroupIntro;

	public static G getInstance() {
		return instance;
	}

	/**
	 * Restores the saved session, profile and settings, and asks for a push token when none is
	 * saved.
	 */
	public void startInitializeForApp(Context context) {
		// The application context is kept rather than the caller's, so mContext does not hold on
		// to an activity that has already finished.
		mContext = context.getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Gson gson = new Gson();
		// With no saved value, getString returns null and Gson gives back null for null input, so
		// the fallback on the next line creates an empty Session.
		Session saved = gson.fromJson(sp.getString("KEY_SESSION", null), Session.class);
		session = saved != null ? saved : new Session();
		// The key is read from its own preference, which replaces whatever the JSON carried.
		// sessionCopy writes both values, so normally they agree.
		session.session_key = sp.getString("KEY_SESSION_SESSION_KEY", null);
		ProfileMine savedProfile = gson.fromJson(sp.getString("KEY_PROFILE", null), ProfileMine.class);
		// If nothing was saved, profile keeps its current value, which may be null.
		if (savedProfile != null) profile = savedProfile;
		login_pswd = getPreference("PASS_WORD");

		setting_start_sound = sp.getBoolean("SETTING_START_SOUND", true);
		setting_sound_noti = sp.getBoolean("SETTING_SOUND_KEY", true);
		setting_vib_noti = sp.getBoolean("SETTING_VIB_KEY", true);
		shop_search_conditions = sp.getInt("SHOP_SEARCH_CONDITIONS", 15);
		if (profile != null) {
			// These two settings are stored per member. For example, member_id 42 reads
			// "SETTING_PUSH_NOTI_KEY_42". Without a profile they keep their current values.
			setting_push_noti = sp.getBoolean("SETTING_PUSH_NOTI_KEY_" + profile.member_id, true);
			setting_preview = sp.getBoolean("SETTING_PREVIEW_KEY_" + profile.member_id, true);
		}

		// The push token lives in a separate private preferences file. An empty string means none
		// was saved, which starts a new request.
		reg_id = context.getSharedPreferences(PREFERENCE_GCM, Context.MODE_PRIVATE).getString("reg_id", "");
		if (reg_id.length() == 0) RequestRegID();
		L.v("G", "startInitializeForApp logon: " + isLogon());
	}

	public void sessionCopy(Context context, Session s) {
		if (s == null) return;
		session = s;
		// commit writes synchronously, so the saved session is on disk before this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("KEY_SESSION", new Gson().toJson(s))
			.putString("KEY_SESSION_SESSION_KEY", s.session_key)
			.commit();
	}

	public void profileMineCopy(Context context, ProfileMine p) {
		if (p == null) return;
		profile = p;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("KEY_PROFILE", new Gson().toJson(p)).commit();
	}

	/** Logs out: forgets the session, the profile and the badges, here and in the preferences. */
	public void sessionClear(Context context) {
		// Fresh objects are set instead of null, so isLogon returns false and code that reads
		// badge fields still finds an object. login_pswd and the settings are left unchanged.
		session = new Session();
		profile = null;
		badge = new NotificationsCount();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.remove("KEY_SESSION").remove("KEY_SESSION_SESSION_KEY").remove("KEY_PROFILE")
			.commit();
	}

	public boolean isLogon() {
		// An empty session_key counts as logged out, the same as a null one.
		return session != null && session.session_key != null && session.session_key.length() > 0;
	}

	public void notificationsCountCopy(NotificationsCount n) {
		if (n == null) return;
		// The fields are copied into the existing badge object rather than replacing it, so
		// anything holding a reference to G.badge sees the new counts.
		badge.all = n.all;
		badge.channels = n.channels;
		badge.recommendations = n.recommendations;
		badge.friends = n.friends;
		badge.groups = n.groups;
	}

	/** A member who logged in with an account, not with a card only. */
	public boolean isAccountType() {
		return isLogon() && "account".equals(session.type);
	}

	public boolean isPaidUser() {
		return isAccountType() && "paid".equals(session.mem_type);
	}

	/** The friend tabs are showing and no chat room is open over them. */
	public boolean isChatOffOnTab() {
		return isFriendsViewLive && !isChatViewLive;
	}

	public String getPreference(String key) {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "");
	}

	public void setPreference(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(key, value).commit();
	}

	public boolean getPreferenceBoolean(String key) {
		// An absent key reads as true, which matches the true defaults of the setting fields.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, true);
	}

	/** Asks the push host for a token; GCMIntentService.onRegistered receives it. */
	public void RequestRegID() {
		GCMRegistrar.checkDevice(mContext);
		String regId = GCMRegistrar.getRegistrationId(mContext);
		// When the registrar already holds a token, reg_id takes it at once. Otherwise reg_id
		// stays empty until the token is delivered.
		if (regId.length() == 0) GCMRegistrar.register(mContext, SENDER_ID);
		else reg_id = regId;
	}

	public void destroyGCM(Context context) {
		GCMRegistrar.onDestroy(context);
	}

	public static void gcmUnregister(Context context) {
		GCMRegistrar.unregister(context);
	}
}
