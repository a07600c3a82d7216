/*
 * Drives push handling from end to end. Server calls made as another member lead the push host to
 * start GCMIntentService, and deliverGcm runs that service by hand and then idles the main looper,
 * because Robolectric only records started services. Tests then read notification 1004, tap it
 * through its PendingIntent, which starts PushAgentService, also run by hand, and check the screen
 * that opened. Other tests change what the app sees (the foreground task list, screen
 * interactivity, the push setting, connectivity) to reach other branches. Each delivery takes the
 * next recorded service, so every push a test causes must be delivered in order before the next
 * one is checked.
 */
package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMHost;
import com.google.gson.JsonParser;
import com.oblaza.phoenixdartHK.apis.Session;
import com.oblaza.phoenixdartHK.menu0.FriendsView;
import com.oblaza.phoenixdartHK.menu4.LoginView;
import com.oblaza.phoenixdartHK.menu4.SettingMemberView;
import com.oblaza.phoenixdartHK.talk.ChatView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Push: the GCM token, notifications of messages and requests, and the screens they open. */
public class PushTest extends AppTestBase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The next service that the app (or the push host) started, asserting its class. */
	private static Intent nextService(Class<?> type) {
		// getNextStartedService removes the intent it returns, so repeated calls walk the started
		// services in order; null means that none is left.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs one intent of the push host in the app's GCMIntentService, as the system would. */
	private static void deliverGcm() {
		Intent intent = nextService(GCMIntentService.class);
		// create runs onCreate. onHandleIntent is called directly because no worker thread runs it
		// here, and the looper is idled so that notifications and activity starts posted by the
		// service happen before the test reads them.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String savedToken() {
		return app().getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).getString("reg_id", null);
	}

	/** Starts the app, lets its registration through, and logs in from the home tab. */
	private static TabsActivity loginWithPush(String id, String password) {
		TabsActivity tabs = startApp();
		// Starting the app starts GCMIntentService with the registration; delivering it saves the
		// token before login, so login can send it.
		deliverGcm();
		return login(tabs, id, password);
	}

	/**
	 * Logs the named member in on the server for a session key, then calls the path with the
	 * remaining arguments taken as key/value pairs. For example, ("channel_id", "101") gives
	 * {session_key, channel_id=101}. An odd count of arguments throws.
	 */
	private static StandInServer.Reply as(String login, String path, String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("session_key", StandInServer.login(login));
		for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		return StandInServer.api(path, p);
	}

	private static Notification notification() {
		// Notification id 1004, or null when none is posted or it has been cancelled.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1004);
	}

	/** Taps the notification: its intent starts PushAgentService, which opens a screen. */
	private static void tap(Notification n) throws Exception {
		n.contentIntent.send();
		Intent intent = nextService(PushAgentService.class);
		Robolectric.buildService(PushAgentService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Notification n) {
		// String.valueOf turns missing text into "null" rather than throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The app's task comes to the front (by default the host runs none of its tasks in front). */
	private static void appInFront() {
		// Replaces the task list with a single task whose base and top activity are both
		// TabsActivity, which the app takes to mean that it is in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app(), TabsActivity.class);
		task.topActivity = task.baseActivity;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private static String lastMessage(ChatView chat) {
		// Only the last message is built, through the adapter. The cell holds both the own and the
		// other side's layouts, and the visible own layout decides which text is read.
		ListView list = chat.findViewById(R.id.list);
		int n = list.getAdapter().getCount();
		if (n == 0) return null;
		View cell = list.getAdapter().getView(n - 1, null, list);
		TextView me = cell.findViewById(R.id.txt_message_me), you = cell.findViewById(R.id.txt_message_you);
		return cell.findViewById(R.id.layout_me).getVisibility() == View.VISIBLE ? me.getText().toString() : you.getText().toString();
	}

	@Test
	public void theAppRegistersOnStartAndLogInSendsTheToken() {
		loginWithPush("alice", "alice123");
		String token = savedToken();
		assertNotNull(token);
		// The token is kept both in preferences and in G, and the server session must hold it as
		// device_token.
		assertEquals(token, G.reg_id);
		String session = StandInServer.api("/session", Map.of("session_key", G.session.session_key)).body;
		assertTrue(session, session.contains("\"device_token\":\"" + token + "\""));

		// a push to that token reaches the app
		as("bob", "/messages/create", "channel_id", "101", "type", "message", "text", "Ready?");
		// This push is only taken from the queue and not handled; finding it proves that the token
		// reaches the app.
		nextService(GCMIntentService.class);

		// with the token saved, the next start asks for none
		startApp();
		// With a token saved, a second start starts no service at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
	@Test
	public void aMessageInTheBackgroundNotifiesAndItsTapOpensTheChat() throws Exception {
		loginWithPush("alice", "alice123");

		as("bob", "/messages/create", "channel_id", "101", "type", "message", "text", "Ready?");
		deliverGcm();
		Notification n = notification();
		assertEquals("Bob : Ready?", text(n));
		assertEquals("New message", String.valueOf(n.tickerText));
		tap(n);
		// Tapping the notification cancels it.
		assertNull(notification());
		ChatView chat = next(ChatView.class);
		assertEquals(101, chat.getIntent().getIntExtra("CHANNEL_ID", 0));
		assertEquals("friend", chat.getIntent().getStringExtra("TYPE"));
		waitFor(() -> "Ready?".equals(lastMessage(chat)));

		// with that chat open in front, the next message shows there and not as a notification
		appInFront();
		ChatTest.waitUntilLive(chat);
		as("bob", "/messages/create", "channel_id", "101", "type", "message", "text", "On my way");
		deliverGcm();
		assertNull(notification());
		waitFor(() -> "On my way".equals(lastMessage(chat)));
	}

	@Test
	public void aGroupMessageAfterTheAppWasGoneOpensTheGroupThroughStartView() throws Exception {
		loginWithPush("alice", "alice123");
		// the process is gone; the saved session and token stay
		G.session = new Session();
		G.profile = null;

		as("carol", "/messages/create", "channel_id", "201", "type", "message", "text", "Tonight?");
		deliverGcm();
		assertEquals("Carol : Tonight?", text(notification()));
		tap(notification());
		StartView start = next(StartView.class);
		assertEquals(1, start.getIntent().getIntExtra("GROUP_ID", 0));
		waitFor(start::isFinishing);
		next(TabsActivity.class);
		ChatView chat = next(ChatView.class);
		assertEquals(201, chat.getIntent().getIntExtra("CHANNEL_ID", 0));
		assertEquals("group", chat.getIntent().getStringExtra("TYPE"));
		assertEquals(1, chat.getIntent().getIntExtra("GROUP_ID", 0));
		waitFor(() -> "Tonight?".equals(lastMessage(chat)));
	}

	@Test
	public void withThePushSettingOffNoMessageNotifies() {
		TabsActivity tabs = loginWithPush("alice", "alice123");
		// Tab 5 is the settings tab; its push button turns G.setting_push_noti off, which the test
		// waits for.
		tabs.getTabWidget().getChildTabViewAt(5).findViewById(R.id.layout_tab).performClick();
		SettingMemberView settings = (SettingMemberView) tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
		settle();
		settings.findViewById(R.id.btn_push).performClick();
		waitFor(() -> !G.setting_push_noti);

		as("bob", "/messages/create", "channel_id", "101", "type", "message", "text", "Ready?");
		// With push off, the server sends nothing, so no service starts, and the setting is stored
		// as false.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(notification());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("SETTING_PUSH_NOTI_KEY_1", true));
	}

	private static String badge(FriendsView friends, int tab) {
		View indicator = friends.getTabWidget().getChildTabViewAt(tab);
		// An empty string stands for a hidden badge; otherwise the count text is returned.
		if (indicator.findViewById(R.id.layout_badge).getVisibility() != View.VISIBLE) return "";
		return ((TextView) indicator.findViewById(R.id.txt_badge_count)).getText().toString();
	}

	@Test
	public void aFriendRequestNotifiesAndItsTapOpensTheRecommendationsTab() throws Exception {
		loginWithPush("alice", "alice123");

		as("frank", "/friend_requests/create", "account_id", "A1001");
		deliverGcm();
		Notification n = notification();
		assertEquals("Friend request", String.valueOf(n.tickerText));
		assertEquals("FRANKIE sent you a friend request.", text(n));
		tap(n);
		FriendsView friends = next(FriendsView.class);
		// Tab 4 is the recommendations tab, where the request raises the badge to 1.
		assertEquals(4, friends.getTabHost().getCurrentTab());
		waitFor(() -> badge(friends, 4).equals("1"));
	}

	/** Bob makes a new group and invites Alice to it. */
	private static void bobInvitesAliceTo(String name) {
		String bob = StandInServer.login("bob");
		String body = StandInServer.api("/groups/create", Map.of("session_key", bob, "name", name, "introduction", "")).body;
		// The new group's id is read from the JSON answer and used to invite the account A1001.
		String group = JsonParser.parseString(body).getAsJsonObject().get("group_id").getAsString();
		StandInServer.api("/group_requests/create", Map.of("session_key", bob, "account_id", "A1001", "group_id", group));
	}

	@Test
	public void aGroupInvitationNotifiesOpensGroupsAndWithFriendsInFrontRaisesItsBadge() throws Exception {
		loginWithPush("alice", "alice123");

		bobInvitesAliceTo("Kowloon Bulls");
		deliverGcm();
		Notification n = notification();
		assertEquals("Group invitation", String.valueOf(n.tickerText));
		assertEquals("Bob invited you to Kowloon Bulls.", text(n));
		tap(n);
		FriendsView friends = next(FriendsView.class);
		assertEquals(2, friends.getTabHost().getCurrentTab());
		settle();
		assertEquals("2", badge(friends, 2));

		// with the friends screen in front: no notification, and the groups badge counts one more
		appInFront();
		// With the friends screen in front, the second invitation posts no notification and raises
		// the groups badge from 2 to 3.
		bobInvitesAliceTo("Sai Kung Arrows");
		deliverGcm();
		assertNull(notification());
		waitFor(() -> badge(friends, 2).equals("3"));
	}

	@Test
	public void withTheScreenOffAMessageOpensTheDialogWhoseOkOpensTheChat() throws Exception {
		loginWithPush("alice", "alice123");
		// With the screen not interactive, a message also starts MessageDialogActivity, kept in
		// G.mDlgAct. Its OK button finishes it, cancels the notification and opens the chat.
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

		as("bob", "/messages/create", "channel_id", "101", "type", "message", "text", "Wake up");
		deliverGcm();
		assertEquals("Bob : Wake up", text(notification()));
		MessageDialogActivity dialog = next(MessageDialogActivity.class);
		assertEquals(dialog, G.mDlgAct);
		dialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(notification());
		ChatView chat = next(ChatView.class);
		assertEquals(101, chat.getIntent().getIntExtra("CHANNEL_ID", 0));
		waitFor(() -> "Wake up".equals(lastMessage(chat)));
	}

	@Test
	public void logOutUnregistersAndTheNextLogInSendsTheNewToken() {
		TabsActivity tabs = loginWithPush("alice", "alice123");
		String old = G.reg_id, key = G.session.session_key;
		tabs.getTabWidget().getChildTabViewAt(5).findViewById(R.id.layout_tab).performClick();
		SettingMemberView settings = (SettingMemberView) tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
		settle(); // the screen has its settings before the user taps log out
		settings.findViewById(R.id.btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After logout is confirmed, the session ends locally and, once the server answers 401,
		// remotely.
		settle();
		LoginView login = next(LoginView.class);
		// the session ends here and on the server
		assertFalse(G.getInstance().isLogon());
		waitFor(() -> StandInServer.api("/session", Map.of("session_key", key)).code == 401);

		// The first delivery is the unregistration: it empties G.reg_id, and the old token can no
		// longer be sent to.
		deliverGcm();
		assertEquals("", G.reg_id);
		assertFalse(GCMHost.send(old, Map.of("msg", "{}")));
		// logged out, it asks for a new token at once
		deliverGcm();
		assertFalse(G.reg_id.isEmpty() || G.reg_id.equals(old));
		assertEquals(G.reg_id, savedToken());

		((EditText) login.findViewById(R.id.edit_id)).setText("carol");
		((EditText) login.findViewById(R.id.edit_passwd)).setText("carol123");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		// A member who logs in afterwards receives pushes through the new token.
		as("bob", "/messages/create", "channel_id", "103", "type", "message", "text", "Hi Carol");
		deliverGcm();
		assertEquals("Bob : Hi Carol", text(notification()));
	}

	/** Hands a payload to the registered C2DMMessageService, as its starter would. */
	private static void c2dm(String payload) {
		// The intent is built here with the payload under KEY_C2DM_MESSAGE and the service is run
		// by hand, the same way deliverGcm runs the GCM service.
		Intent intent = new Intent(app(), C2DMMessageService.class).putExtra("KEY_C2DM_MESSAGE", payload);
		Robolectric.buildService(C2DMMessageService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void c2dmMessageServiceNotifiesLikeTheGcmServiceButNotForTheChatInView() throws Exception {
		loginWithPush("alice", "alice123");
		as("bob", "/messages/create", "channel_id", "101", "type", "message", "text", "Via C2DM");
		// The payload is the msg extra of the GCM intent that the server's push produced, reused
		// unchanged for the C2DM service.
		String payload = nextService(GCMIntentService.class).getStringExtra("msg");

		c2dm(payload);
		Notification n = notification();
		assertEquals("Bob : Via C2DM", text(n));
		assertEquals("New message", String.valueOf(n.tickerText));
		tap(n);
		ChatView chat = next(ChatView.class);
		assertEquals(101, chat.getIntent().getIntExtra("CHANNEL_ID", 0));

		// the same channel again, now in view: no notification
		c2dm(payload);
		assertNull(notification());
	}

	@Test
	public void losingTheConnectionShowsTheUnstableNetworkToast() {
		startApp();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);

		// While a network is still active, the connectivity broadcast shows no toast.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());

		// With no active network, the same broadcast shows the unstable-network toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.init_net_unstable), ShadowToast.getTextOfLatestToast());
	}
}
