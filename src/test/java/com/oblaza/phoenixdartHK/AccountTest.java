/*
 * Robolectric tests of the account flows. Each test drives the real activities through
 * AppTestBase's startApp, login and next, clicks their views, and then checks G's globals, the
 * default SharedPreferences and StandInServer's own view of the session. Server answers arrive
 * asynchronously, so checks come after waitFor or settle, which idle the main looper; a check
 * placed before them would see the state from before the reply. Dialogs are read and answered
 * through ShadowAlertDialog. Started activities and services are popped one by one from the
 * application's shadow, so each read consumes the intent it returns.
 */
package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMHost;
import com.google.android.gcm.GCMRegistrar;
import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.menu0.HomeMemberView;
import com.oblaza.phoenixdartHK.menu4.LoginView;
import com.oblaza.phoenixdartHK.menu4.SettingFreeView;
import com.oblaza.phoenixdartHK.menu4.SettingMemberView;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/** The member's account: log in, log out, member settings and free settings (menu4). */
public class AccountTest extends AppTestBase {

	/**
	 * The LocalActivityManager keeps one activity per tab tag, so this returns the activity behind
	 * whichever tab the TabHost shows now.
	 */
	private static Activity currentTab(TabsActivity tabs) {
		return tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
	}

	/**
	 * Clicks the R.id.layout_tab view inside the i-th tab indicator, the view a user touches,
	 * rather than the indicator itself.
	 */
	private static void clickTab(TabsActivity tabs, int i) {
		tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.layout_tab).performClick();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Pops the next started activity from the application's shadow and fails at once when there is
	 * none, so a missing start fails here rather than as a NullPointerException later.
	 */
	private static Intent nextIntent() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		return intent;
	}

	/**
	 * Gives the resource id the ImageView's drawable was created from, so a checkbox's state can
	 * be compared with R.drawable.btn_check_on or btn_check_off.
	 */
	private static int imageOf(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Asks the server directly about a session key; these tests read 200 as a live session and 401
	 * as one that a logout has ended.
	 */
	private static int sessionCode(String key) {
		return StandInServer.api("/session", Collections.singletonMap("session_key", key)).code;
	}

	/**
	 * While logged out, a tap on the home tab starts LoginView, which next then builds and shows.
	 */
	private static LoginView openLogin(TabsActivity tabs) {
		clickTab(tabs, 0);
		return next(LoginView.class);
	}

	/**
	 * Only fills the two fields and taps login; the caller must wait for the result, since the
	 * request answers asynchronously.
	 */
	private static void type(LoginView login, String id, String password) {
		((EditText) login.findViewById(R.id.edit_id)).setText(id);
		((EditText) login.findViewById(R.id.edit_passwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * Clicks the given button of the latest dialog, then idles the main looper so the click's
	 * handlers have run before the test checks anything.
	 */
	private static AlertDialog answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	//==============================================================================================
	// Log in
	//==============================================================================================

	@Test
	public void rightIdAndPasswordLogOnSaveTheSessionAndSwapTheSettingsTab() {
		TabsActivity tabs = login("alice", "alice123");

		assertTrue(G.getInstance().isLogon());
		assertEquals("A1001", G.profile.account_id);
		// The key saved in preferences must equal the one in G, and the server must still accept
		// it.
		assertEquals(G.session.session_key, prefs().getString("KEY_SESSION_SESSION_KEY", null));
		assertEquals(200, sessionCode(G.session.session_key));
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		assertTrue(currentTab(tabs) instanceof HomeMemberView);
		// Once logged in, tab 4 (free settings) is hidden and tab 5 (member settings) is shown.
		assertEquals(View.GONE, tabs.getTabWidget().getChildAt(4).getVisibility());
		assertEquals(View.VISIBLE, tabs.getTabWidget().getChildAt(5).getVisibility());
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldShowsTheServersMessageAndStaysLoggedOut() {
		TabsActivity tabs = startApp();
		LoginView login = openLogin(tabs);

		type(login, "alice", "wrong");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The dialog shows the server's message text exactly as received.
		assertEquals("The login ID or password is incorrect.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(G.getInstance().isLogon());
		assertFalse(login.isFinishing());

		// an empty password goes to the server as it is, and gets the same answer
		ShadowAlertDialog.reset();
		type(login, "alice", "");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("The login ID or password is incorrect.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(G.getInstance().isLogon());
		assertEquals(View.VISIBLE, tabs.getTabWidget().getChildAt(4).getVisibility());
		// A failed login leaves no session key in the preferences.
		assertNull(prefs().getString("KEY_SESSION_SESSION_KEY", null));
	}

	@Test
	public void offlineALogInSaysItCannotConnectAndGoesThroughOnceOnline() {
		LoginView login = openLogin(startApp());
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Turns off the default network in the shadow ConnectivityManager, so the app's
		// connectivity check fails before any request is sent.
		network.setDefaultNetworkActive(false);

		type(login, "alice", "alice123");
		shadowOf(Looper.getMainLooper()).idle();
		// no wait dialog stays over the answer, since no request went out
		AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.init_cant_connection), shadowOf(told).getMessage());
		assertSame(told, ShadowDialog.getLatestDialog());
		answer(DialogInterface.BUTTON_POSITIVE);

		// With the network back, the same fields are sent again; LoginView finishing is the sign
		// that the login went through.
		network.setDefaultNetworkActive(true);
		type(login, "alice", "alice123");
		waitFor(login::isFinishing);
		assertTrue(G.getInstance().isLogon());
	}

	@Test
	public void forgotPasswordAndFreePassOpenTheirWebAddresses() {
		LoginView login = openLogin(startApp());

		login.findViewById(R.id.btn_account).performClick();
		Intent forgot = nextIntent();
		login.findViewById(R.id.btn_free).performClick();
		Intent free = nextIntent();

		assertEquals(Intent.ACTION_VIEW, forgot.getAction());
		// Compared as strings, so each intent's data must be exactly the Webservice constant.
		assertEquals(Webservice.WEB_FROGET_PASSWORD, forgot.getDataString());
		assertEquals(Webservice.WEB_FREE_PASS, free.getDataString());
	}

	@Test
	public void backFromLoginReturnsToTheFreeSettingsTab() {
		TabsActivity tabs = startApp();
		// Tab 3 is showing before login opens, yet going back still lands on tab 4.
		clickTab(tabs, 3);
		LoginView login = openLogin(tabs);

		login.findViewById(R.id.left_btn).performClick();

		assertTrue(login.isFinishing());
		assertEquals(4, tabs.getTabHost().getCurrentTab());
		assertTrue(currentTab(tabs) instanceof SettingFreeView);
	}

	//==============================================================================================
	// Log out
	//==============================================================================================

	/** Checks what a logout leaves behind: no session anywhere, push unregistered, LoginView next. */
	private static void assertLoggedOut(String oldKey, String oldToken) {
		assertFalse(G.getInstance().isLogon());
		assertNull(G.profile);
		assertNull(prefs().getString("KEY_SESSION_SESSION_KEY", null));
		// Once unregistered, GCMRegistrar reports an empty registration id.
		assertEquals("", GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));
		// GCMHost refuses to deliver to the old token, showing that the token was dropped.
		assertFalse(GCMHost.send(oldToken, Collections.<String, String>emptyMap()));
		// The unregistration shows up as a started service whose "unregistered" extra carries the
		// old token.
		Intent unregistration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(oldToken, unregistration.getStringExtra("unregistered"));
		// The server ends the session asynchronously, so this polls until the old key is answered
		// with 401.
		waitFor(() -> sessionCode(oldKey) == 401);
		// Lets the remaining answers arrive before the LoginView intent is read.
		settle();
		assertEquals(LoginView.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void logoutFromHomeIsAskedFirstAndThenEndsTheSessionEverywhere() {
		TabsActivity tabs = login("alice", "alice123");
		String key = G.session.session_key;
		String token = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
		// Drains the services started during login, so the next one that assertLoggedOut reads is
		// the unregistration.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		View logout = currentTab(tabs).findViewById(R.id.btn_logout);

		logout.performClick();
		// Answering no must keep the session; settle gives any stray request time to finish before
		// the key is checked for 200.
		answer(DialogInterface.BUTTON_NEGATIVE);
		settle();
		assertTrue(G.getInstance().isLogon());
		assertEquals(200, sessionCode(key));

		logout.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertLoggedOut(key, token);
	}

	//==============================================================================================
	// Member settings (tab 5)
	//==============================================================================================

	private static Activity memberSettings(TabsActivity tabs) {
		// Tab 5 is the member settings tab; settle lets the screen's settings request come back.
		clickTab(tabs, 5);
		Activity settings = currentTab(tabs);
		assertTrue(settings instanceof SettingMemberView);
		settle();
		return settings;
	}

	@Test
	public void pushAndPreviewComeFromTheServerAndATapIsKeptThere() {
		TabsActivity tabs = login("alice", "alice123");
		// A second login of the same member gives a separate key, used to change and read the
		// settings on the server as another device would.
		String other = StandInServer.login("alice");
		StandInServer.api("/settings/update", Map.of("session_key", other, "allow_push_notification", "1", "allow_message_preview", "0"));
		Activity settings = memberSettings(tabs);
		// Preview is turned off on the server before the screen opens, so chk_preview showing off
		// proves the screen reads its state from the server.
		waitFor(() -> imageOf(settings, R.id.chk_preview) == R.drawable.btn_check_off);
		assertEquals(R.drawable.btn_check_on, imageOf(settings, R.id.chk_push));

		settings.findViewById(R.id.btn_push).performClick();
		waitFor(() -> imageOf(settings, R.id.chk_push) == R.drawable.btn_check_off);

		// The server's JSON must now hold push false while preview stays false, so the tap changed
		// only push.
		String body = StandInServer.api("/settings", Collections.singletonMap("session_key", other)).body;
		assertTrue(body, body.contains("\"allow_push_notification\":false"));
		assertTrue(body, body.contains("\"allow_message_preview\":false"));
		assertFalse(prefs().getBoolean("SETTING_PUSH_NOTI_KEY_1", true));
		assertFalse(G.setting_push_noti);

		// another device turns push back on; reopening the screen shows it
		StandInServer.api("/settings/update", Map.of("session_key", other, "allow_push_notification", "1", "allow_message_preview", "1"));
		clickTab(tabs, 1);
		clickTab(tabs, 5);
		waitFor(() -> imageOf(settings, R.id.chk_push) == R.drawable.btn_check_on);
		assertEquals(R.drawable.btn_check_on, imageOf(settings, R.id.chk_preview));
	}

	@Test
	public void soundVibrationAndStartSoundAreKeptOnTheDeviceAndHelpOpens() {
		Activity settings = memberSettings(login("alice", "alice123"));

		// These three settings are kept in the preferences and in G only, so the checks follow the
		// clicks without any waiting.
		settings.findViewById(R.id.btn_sound_noti).performClick();
		settings.findViewById(R.id.btn_vib_noti).performClick();
		settings.findViewById(R.id.btn_start_sound).performClick();

		assertFalse(prefs().getBoolean("SETTING_SOUND_KEY", true));
		assertFalse(prefs().getBoolean("SETTING_VIB_KEY", true));
		assertFalse(prefs().getBoolean("SETTING_START_SOUND", true));
		assertFalse(G.setting_sound_noti);
		assertEquals(R.drawable.btn_check_off, imageOf(settings, R.id.chk_vib_noti));

		// A second tap turns vibration back on, in both the preferences and G.
		settings.findViewById(R.id.btn_vib_noti).performClick();
		assertTrue(prefs().getBoolean("SETTING_VIB_KEY", false));
		assertTrue(G.setting_vib_noti);

		settings.findViewById(R.id.btn_help).performClick();
		assertHelp(nextIntent());
	}

	private static void assertHelp(Intent intent) {
		assertEquals(MobileWebNaviView.class.getName(), intent.getComponent().getClassName());
		assertEquals(Webservice.WEB_SETTING_HELP, intent.getStringExtra("URL"));
	}

	@Test
	public void startViewPlaysTheIntroOnlyWhenTheStartSoundIsOn() {
		AtomicInteger players = new AtomicInteger();
		// Counts MediaPlayer instances through the shadow's create listener; over two starts the
		// count moves from 0 to 1 only on the start with the sound on.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());

		prefs().edit().putBoolean("SETTING_START_SOUND", false).commit();
		startApp();
		assertEquals(0, players.get());

		prefs().edit().putBoolean("SETTING_START_SOUND", true).commit();
		startApp();
		assertEquals(1, players.get());
	}

	@Test
	public void aMemberWithoutATalkProfileSeesNoTalkRowsInSettings() {
		Activity settings = memberSettings(login("frank", "frank123"));

		// For frank, member_id is -1, and the screen then hides the talk profile and push rows
		// while the start sound row stays visible.
		assertEquals(-1, G.profile.member_id);
		assertEquals(View.GONE, settings.findViewById(R.id.btn_talk_profile).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.btn_push).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_start_sound).getVisibility());
	}

	//==============================================================================================
	// Free settings (tab 4)
	//==============================================================================================

	@Test
	public void freeSettingsKeepTheStartSoundOpenHelpAndLogIn() {
		TabsActivity tabs = startApp();
		// The tab showing right after a logged-out start holds txt_version, which must read "v. "
		// followed by G.APP_VERSION.
		Activity free = currentTab(tabs);
		assertEquals("v. " + G.APP_VERSION, ((TextView) free.findViewById(R.id.txt_version)).getText().toString());

		free.findViewById(R.id.btn_start_sound).performClick();
		assertFalse(prefs().getBoolean("SETTING_START_SOUND", true));
		assertFalse(G.setting_start_sound);
		assertEquals(R.drawable.btn_check_off, imageOf(free, R.id.chk_start_sound));
		free.findViewById(R.id.btn_help).performClick();
		assertHelp(nextIntent());

		// A login begun from free settings also ends on tab 0, with member tab 5 now shown.
		free.findViewById(R.id.btn_login).performClick();
		LoginView login = next(LoginView.class);
		type(login, "bob", "bob123");
		waitFor(login::isFinishing);
		assertEquals("bob", G.session.login_id);
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		assertEquals(View.VISIBLE, tabs.getTabWidget().getChildAt(5).getVisibility());
	}
}
