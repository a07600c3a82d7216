package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.menu0.FriendsView;
import com.oblaza.phoenixdartHK.menu4.TalkProfileView;
import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.talk.DetailImageDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/** The talk screen (FriendsView) from the home menu's talk link, its friends tab, badges and push tab choice. */
public class FriendsTest extends AppTestBase {

	/** The tabs' requests still under way come back within this test, not in the next one. */
	@After
	public void letRequestsComeBack() {
		settle();
	}

	/** Logs in, waits for the home menu and taps its talk link (the third entry); the talk screen that opens. */
	static ActivityController<FriendsView> openTalk(String id, String password) {
		TabsActivity tabs = login(id, password);
		Activity home = tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
		waitFor(() -> G.mHome != null && G.mHome.menu != null);
		home.findViewById(R.id.btn_menu_3).performClick();
		ActivityController<FriendsView> talk = Robolectric.buildActivity(FriendsView.class, started(FriendsView.class)).setup();
		// the user sees the tabs' first loads come in before touching anything
		settle();
		return talk;
	}

	/** The intent of the next activity the app started, which must be of the given class. */
	static Intent started(Class<?> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Taps tab i's indicator as a user does, and answers the tab's activity. */
	static Activity showTab(FriendsView friends, int i) {
		friends.getTabWidget().getChildTabViewAt(i).findViewById(R.id.layout_tab).performClick();
		return friends.getLocalActivityManager().getActivity(friends.getTabHost().getCurrentTabTag());
	}

	static ListView list(Activity tab) {
		return (ListView) tab.findViewById(R.id.list);
	}

	/** The row at a list position, as the list draws it. */
	static View row(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void tap(ListView list, int pos) {
		list.performItemClick(row(list, pos), pos, list.getAdapter().getItemId(pos));
	}

	static Map<String, String> params(String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	public void theFriendsTabListsFriendsWithTheirCountAndWhoIsPlaying() {
		FriendsView friends = openTalk("alice", "alice123").get();
		ListView list = list(showTab(friends, 1));
		// header, Bob, Carol, footer (Erin is blocked)
		waitFor(() -> list.getAdapter().getCount() == 4);
		waitFor(() -> row(list, 1).findViewById(R.id.img_playing).getVisibility() == View.VISIBLE);

		assertEquals("Friends(2)", FriendsView.mTitle.getText().toString());
		View bob = row(list, 1), carol = row(list, 2);
		assertEquals("Bob", text(bob, R.id.txt_subject));
		assertEquals("Friends (2)", text(bob, R.id.txt_session_bar));
		assertEquals(View.GONE, carol.findViewById(R.id.layout_session_bar).getVisibility());
		assertEquals("Carol", text(carol, R.id.txt_subject));
		assertEquals(View.GONE, carol.findViewById(R.id.img_playing).getVisibility());
		assertEquals(View.GONE, bob.findViewById(R.id.img_new_mark).getVisibility());
	}

	@Test
	public void theNameSearchFiltersTheFriendsAndCancelRestoresThem() {
		// Carol writes her name in katakana; a hiragana keyword finds it through KanaUtil.
		StandInServer.api("/profile/update", params("session_key", StandInServer.login("carol"), "name", "キャロル"));
		FriendsView friends = openTalk("alice", "alice123").get();
		Activity tab = showTab(friends, 1);
		ListView list = list(tab);
		waitFor(() -> list.getAdapter().getCount() == 4);
		EditText keyword = (EditText) tab.findViewById(R.id.edit_keyword_field);

		keyword.setText("きゃろ");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("キャロル", text(row(list, 1), R.id.txt_subject));
		assertEquals(View.GONE, tab.findViewById(R.id.layout_header_session_content).getVisibility());

		keyword.setText("Bo");
		assertEquals("Bob", text(row(list, 1), R.id.txt_subject));

		keyword.setText("Zed");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.txt_footer_no_data).getVisibility());
		assertEquals("No friends yet.", ((TextView) tab.findViewById(R.id.txt_footer_no_data)).getText().toString());

		tab.findViewById(R.id.bt_search_cancel).performClick();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("", keyword.getText().toString());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.layout_header_session_content).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.bt_search_cancel).getVisibility());
	}

	/** Gina, who has no card, becomes Alice's friend. */
	static void ginaBecomesAlicesFriend() {
		String alice = StandInServer.login("alice");
		StandInServer.api("/friend_requests/create", params("session_key", StandInServer.login("gina"), "account_id", "A1001"));
		String request = StandInServer.api("/recommendations/list", params("session_key", alice)).body.replaceAll(".*\"received_id\":\"(\\d+)\".*", "$1");
		StandInServer.api("/friend_requests/accept", params("session_key", alice, "friend_request_id", request));
	}

	@Test
	public void aFriendsRowThePhotoPopupAndTheHeaderOpenTheirScreens() {
		ginaBecomesAlicesFriend();
		FriendsView friends = openTalk("alice", "alice123").get();
		Activity tab = showTab(friends, 1);
		ListView list = list(tab);
		waitFor(() -> list.getAdapter().getCount() == 5);

		tap(list, 1);
		Intent chat = started(ChatView.class);
		assertEquals(101, chat.getIntExtra("CHANNEL_ID", 0));
		assertEquals("Bob", chat.getStringExtra("NAME"));
		assertEquals("friend", chat.getStringExtra("TYPE"));

		View carol = row(list, 2);
		carol.findViewById(R.id.img_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_profile).performClick();
		Intent card = started(MobileWebSimpleView.class);
		assertEquals(Webservice.WEB_CARD_PROFILE + "RF1003", card.getStringExtra("URL"));
		assertEquals("Carol", card.getStringExtra("TITLE"));
		carol.findViewById(R.id.img_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_photo).performClick();
		assertTrue(started(DetailImageDialog.class).getStringExtra("IMAGE_URL").length() > 0);
		carol.findViewById(R.id.img_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_chat).performClick();
		assertEquals(102, started(ChatView.class).getIntExtra("CHANNEL_ID", 0));

		// Gina has no card page, so her photo only tells so.
		View gina = row(list, 3);
		assertEquals("Gina", text(gina, R.id.txt_subject));
		gina.findViewById(R.id.img_photo).performClick();
		assertEquals("This friend has no card.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// the header row itself opens nothing
		tap(list, 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		tab.findViewById(R.id.layout_header_session_content).performClick();
		started(TalkProfileView.class);
	}

	@Test
	public void theBackButtonReturnsHomeAndTheFirstTabClosesTheTalkScreen() {
		FriendsView friends = openTalk("alice", "alice123").get();

		friends.findViewById(R.id.btn_left_back).performClick();
		assertTrue((started(TabsActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		friends.getTabWidget().getChildTabViewAt(0).findViewById(R.id.layout_tab).performClick();
		assertTrue(friends.isFinishing());
		assertEquals(1, friends.getTabHost().getCurrentTab());
	}

	/** The badge count that tab i's indicator shows, or "" when the badge is hidden. */
	static String badge(FriendsView friends, int i) {
		View indicator = friends.getTabWidget().getChildTabViewAt(i);
		if (indicator.findViewById(R.id.layout_badge).getVisibility() != View.VISIBLE) return "";
		return text(indicator, R.id.txt_badge_count);
	}

	@Test
	public void theNotificationCountsDrawEachTabsBadge() {
		// Dave asks Alice to be friends; Bob's last message in their room is unread; Bob invited her to a group.
		StandInServer.api("/friend_requests/create", params("session_key", StandInServer.login("dave"), "account_id", "A1001"));
		FriendsView friends = openTalk("alice", "alice123").get();
		waitFor(() -> badge(friends, 4).equals("1"));

		assertEquals("", badge(friends, 0));
		assertEquals("", badge(friends, 1));
		assertEquals("1", badge(friends, 2));
		assertEquals("1", badge(friends, 3));

		// Carol writes to Alice; the next count, on a tab change, shows two unread rooms' messages.
		StandInServer.api("/messages/create", params("session_key", StandInServer.login("carol"), "channel_id", "102", "type", "message", "text", "Hi"));
		showTab(friends, 3);
		waitFor(() -> badge(friends, 3).equals("2"));
		assertEquals("1", badge(friends, 4));
	}

	/** Runs the push host's deliveries to GCMIntentService (registration, messages) as the system would. */
	static void deliverPushes() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aMessagePushMakesTheTalkLinkOpenTheRoomsTab() {
		// the device registers with the push host before Alice logs in, so the server knows its token
		startApp();
		deliverPushes();
		login("alice", "alice123");
		StandInServer.api("/messages/create", params("session_key", StandInServer.login("bob"), "channel_id", "101", "type", "message", "text", "Darts?"));
		deliverPushes();
		assertEquals(3, G.isPushNoti);

		TabsActivity tabs = startApp();
		Activity home = tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
		waitFor(() -> G.mHome != null && G.mHome.menu != null);
		home.findViewById(R.id.btn_menu_3).performClick();
		FriendsView friends = Robolectric.buildActivity(FriendsView.class, started(FriendsView.class)).setup().get();
		assertEquals(3, friends.getTabHost().getCurrentTab());

		// the choice is used once: the next time the talk link opens the friends tab
		home.findViewById(R.id.btn_menu_3).performClick();
		assertEquals(1, Robolectric.buildActivity(FriendsView.class, started(FriendsView.class)).setup().get().getTabHost().getCurrentTab());
	}
}
