/*
 * Drives the talk screen's chat rooms tab (showTab 3) and recommendations tab (showTab 4) under
 * Robolectric, using the sign-in, row and tap helpers shared with FriendsTest and GroupsTabTest.
 * Each test opens a tab and waits for the adapter count that its loaded data implies. It then
 * checks row views, the shared FriendsView.mTitle text, started ChatView intents or dialogs.
 * Changes made by other accounts go straight to StandInServer.api, and deliverPushes hands queued
 * pushes to the app so a tab can react without a reload.
 */
package com.oblaza.phoenixdartHK;

import static com.oblaza.phoenixdartHK.FriendsTest.deliverPushes;
import static com.oblaza.phoenixdartHK.FriendsTest.list;
import static com.oblaza.phoenixdartHK.FriendsTest.openTalk;
import static com.oblaza.phoenixdartHK.FriendsTest.params;
import static com.oblaza.phoenixdartHK.FriendsTest.row;
import static com.oblaza.phoenixdartHK.FriendsTest.showTab;
import static com.oblaza.phoenixdartHK.FriendsTest.started;
import static com.oblaza.phoenixdartHK.FriendsTest.tap;
import static com.oblaza.phoenixdartHK.FriendsTest.text;
import static com.oblaza.phoenixdartHK.GroupsTabTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.menu0.FriendsView;
import com.oblaza.phoenixdartHK.talk.ChatView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The talk screen's chat rooms tab (FriendsTab3View) and recommendations tab (FriendsTab4View). */
public class RoomsAndRecommendationsTest extends AppTestBase {

	/** The tabs' requests still under way come back within this test, not in the next one. */
	@After
	public void letRequestsComeBack() {
		settle();
	}

	@Test
	public void theRoomsTabListsGroupRoomsThenOneToOneRoomsWithUnreadCountAndLastMessage() {
		// openTalk signs alice in and get() gives the FriendsView whose tabs the test switches
		// between.
		FriendsView friends = openTalk("alice", "alice123").get();
		ListView list = list(showTab(friends, 3));
		// the group room, Bob's room, Carol's room, footer (Erin is blocked)
		waitFor(() -> list.getAdapter().getCount() == 4);

		// The rows are the group room at 0, Bob's room at 1 and Carol's room at 2, with the footer
		// at 3.
		View group = row(list, 0), bob = row(list, 1), carol = row(list, 2);
		// The title counts rooms, not adapter items: 3 rooms out of 4 items once the footer is
		// left out.
		assertEquals("Chat rooms(3)", FriendsView.mTitle.getText().toString());
		assertEquals("Group chats (1)", text(group, R.id.txt_session_bar));
		assertEquals("Mong Kok Night Throwers", text(group, R.id.txt_subject));
		assertEquals("3 members", text(group, R.id.txt_count));
		assertEquals("Thanks!", text(group, R.id.txt_last_message));
		// The group room has nothing unread, so its badge is hidden. Bob's room has one unread
		// message and, being one-to-one, hides its member count.
		assertEquals(View.GONE, group.findViewById(R.id.layout_badge).getVisibility());
		assertEquals("One-to-one chats (2)", text(bob, R.id.txt_session_bar));
		assertEquals("Sure, Mong Kok at 8", text(bob, R.id.txt_last_message));
		assertEquals(View.VISIBLE, bob.findViewById(R.id.layout_badge).getVisibility());
		assertEquals("1", text(bob, R.id.txt_badge_count));
		assertEquals(View.GONE, bob.findViewById(R.id.layout_count).getVisibility());
		assertEquals("Carol", text(carol, R.id.txt_subject));
		assertEquals(View.GONE, carol.findViewById(R.id.layout_badge).getVisibility());
	}

	@Test
	public void aRoomOpensItsChatWithItsExtras() {
		FriendsView friends = openTalk("alice", "alice123").get();
		ListView list = list(showTab(friends, 3));
		waitFor(() -> list.getAdapter().getCount() == 4);

		// Position 0 is the group room, so its intent carries the group extras.
		tap(list, 0);
		Intent group = started(ChatView.class);
		assertEquals("group", group.getStringExtra("TYPE"));
		// The default of 0 makes a missing extra fail the check, because the expected ids are not
		// 0.
		assertEquals(201, group.getIntExtra("CHANNEL_ID", 0));
		assertEquals(1, group.getIntExtra("GROUP_ID", 0));
		assertEquals("Alice, Bob, Carol", group.getStringExtra("MEMBERS"));
		assertEquals("Mong Kok Night Throwers", group.getStringExtra("NAME"));

		tap(list, 2);
		Intent carol = started(ChatView.class);
		assertEquals("friend", carol.getStringExtra("TYPE"));
		assertEquals(102, carol.getIntExtra("CHANNEL_ID", 0));
		assertEquals("Carol", carol.getStringExtra("NAME"));
		// A one-to-one room's intent carries no GROUP_ID at all.
		assertFalse(carol.hasExtra("GROUP_ID"));
	}

	@Test
	public void aMessagePushRefreshesJustItsRoom() {
		// The app is started and earlier pushes are delivered before the list loads, so the push
		// delivered later is the one from Carol's message.
		startApp();
		deliverPushes();
		FriendsView friends = openTalk("alice", "alice123").get();
		ListView list = list(showTab(friends, 3));
		waitFor(() -> list.getAdapter().getCount() == 4);

		// Carol posts through the server API into channel 102, the channel id that Carol's room
		// opens with.
		StandInServer.api("/messages/create", params("session_key", StandInServer.login("carol"), "channel_id", "102", "type", "message", "text", "Cricket tonight?"));
		deliverPushes();

		waitFor(() -> text(row(list, 2), R.id.txt_last_message).equals("Cricket tonight?"));
		// the room is updated where it is, not moved by a reload
		assertEquals("Carol", text(row(list, 2), R.id.txt_subject));
		// Carol's room showed no badge before, so this push raised its unread count from 0 to 1.
		assertEquals("1", text(row(list, 2), R.id.txt_badge_count));
		// Bob is still at row 1, so the push updated one row in place rather than reordering the
		// list.
		assertEquals("Bob", text(row(list, 1), R.id.txt_subject));
	}

	@Test
	public void leavingARoomTakesItOffTheList() {
		FriendsView friends = openTalk("alice", "alice123").get();
		ListView list = list(showTab(friends, 3));
		waitFor(() -> list.getAdapter().getCount() == 4);

		// a long press asks first; "no" keeps the room
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 2);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		// settle lets any request that the answer might have started run to the end before the
		// count is checked.
		settle();
		assertEquals(4, list.getAdapter().getCount());

		// in edit mode each room has a delete button
		friends.findViewById(R.id.btn_right_edit).performClick();
		View carol = row(list, 2);
		assertEquals(View.VISIBLE, carol.findViewById(R.id.btn_delete).getVisibility());
		carol.findViewById(R.id.btn_delete).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);

		// The count goes from 4 to 3: the group room, Bob's room and the footer remain.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Bob", text(row(list, 1), R.id.txt_subject));
		assertEquals("Chat rooms(2)", FriendsView.mTitle.getText().toString());
		// The server's own channel list for alice no longer holds channel 102, so leaving was sent
		// to the server and was not only removed from the view.
		assertFalse(StandInServer.api("/channels/list", params("session_key", StandInServer.login("alice"))).body.contains("\"channel_id\":102"));
	}

	@Test
	public void aDeletedGroupsRoomIsLeftWhenTapped() {
		// Bob deletes group 2 before Carol opens the tab, so Carol's list still shows its room.
		StandInServer.api("/groups/delete", params("session_key", StandInServer.login("bob"), "group_id", "2"));
		FriendsView friends = openTalk("carol", "carol123").get();
		ListView list = list(showTab(friends, 3));
		// the two group rooms, Alice's room, footer
		waitFor(() -> list.getAdapter().getCount() == 4);
		// The order of the two group rooms is not fixed, so the deleted group's row is found by
		// its subject.
		int deleted = text(row(list, 0), R.id.txt_subject).equals("Island Arrows") ? 0 : 1;

		tap(list, deleted);
		// Tapping the deleted group's room shows an alert titled with the group's name and starts
		// no chat.
		assertEquals("Island Arrows", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Mong Kok Night Throwers", text(row(list, 0), R.id.txt_subject));
		// The section bar recounts to one group chat once the deleted room is gone.
		assertEquals("Group chats (1)", text(row(list, 0), R.id.txt_session_bar));
	}

	@Test
	public void aFriendRequestShowsAsSentAndOnceAcceptedEachSeesTheOther() {
		FriendsView friends = openTalk("alice", "alice123").get();
		ListView list = list(showTab(friends, 4));
		// The list holds Dave's row and the footer.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View dave = row(list, 0);
		assertEquals("Dave", text(dave, R.id.txt_subject));
		assertEquals("Recommended(1)", FriendsView.mTitle.getText().toString());
		assertEquals(View.VISIBLE, dave.findViewById(R.id.layout_btn_1).getVisibility());

		dave.findViewById(R.id.layout_btn_1).performClick();
		// The row stays in place but its first button hides once the request is sent, so the wait
		// checks both conditions.
		waitFor(() -> list.getAdapter().getCount() == 2 && row(list, 0).findViewById(R.id.layout_btn_1).getVisibility() == View.GONE);
		assertEquals("Waiting", text(row(list, 0), R.id.txt_btn_2));
		// a sent request only shows itself when tapped; nothing is sent again
		tap(list, 0);
		assertEquals("Dave", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_name)).getText().toString());

		// Dave accepts on his side
		String daveKey = StandInServer.login("dave");
		// The pattern spans the whole body, so replaceAll leaves only the captured digits of
		// received_id. The greedy leading .* picks the last such field if there are several.
		String request = StandInServer.api("/recommendations/list", params("session_key", daveKey)).body.replaceAll(".*\"received_id\":\"(\\d+)\".*", "$1");
		assertTrue(StandInServer.api("/friend_requests/accept", params("session_key", daveKey, "friend_request_id", request)).body.contains("true"));
		// A1001 is Alice's account id, the same one Gina sends her request to further down.
		assertTrue(StandInServer.api("/friends/list", params("session_key", daveKey)).body.contains("\"A1001\""));

		ListView friendsList = list(showTab(friends, 1));
		// Once the request is accepted the friends tab grows to 5 items, with Dave at row 3 marked
		// as new.
		waitFor(() -> friendsList.getAdapter().getCount() == 5);
		View newFriend = row(friendsList, 3);
		assertEquals("Dave", text(newFriend, R.id.txt_subject));
		assertEquals(View.VISIBLE, newFriend.findViewById(R.id.img_new_mark).getVisibility());
		assertEquals("Friends(3)", FriendsView.mTitle.getText().toString());

		// nothing is left to recommend
		View noData = showTab(friends, 4).findViewById(R.id.txt_footer_no_data);
		waitFor(() -> noData.getVisibility() == View.VISIBLE);
		// The same ListView now holds only its footer.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void removingARecommendationTakesItOffTheList() {
		// Gina asks Alice to be friends too
		StandInServer.api("/friend_requests/create", params("session_key", StandInServer.login("gina"), "account_id", "A1001"));
		FriendsView friends = openTalk("alice", "alice123").get();
		ListView list = list(showTab(friends, 4));
		// The list holds Dave, Gina and the footer.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Gina", text(row(list, 1), R.id.txt_subject));
		// A request received from Gina shows an info line instead of a send button.
		assertEquals("Waiting for acceptance.", text(row(list, 1), R.id.txt_info));

		// a long press asks first; "no" keeps Dave
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		settle();
		assertEquals(3, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		confirm(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Gina", text(row(list, 0), R.id.txt_subject));

		// Gina's request is refused with its row's second button
		View noData = friends.getCurrentActivity().findViewById(R.id.txt_footer_no_data);
		// The second button on a received request's row refuses it.
		row(list, 0).findViewById(R.id.layout_btn_2).performClick();
		waitFor(() -> noData.getVisibility() == View.VISIBLE);
		assertEquals(1, list.getAdapter().getCount());
		// The server's recommendation list for alice is checked as exact JSON, so it must be empty
		// and not merely without Dave or Gina.
		assertEquals("{\"recommendation_list\":[]}", StandInServer.api("/recommendations/list", params("session_key", StandInServer.login("alice"))).body);
	}
}
