/*
 * Robolectric tests of the talk screen's groups tab (tab index 2), which lists group invitations
 * in one section and the user's groups in another. Each test opens the tab through FriendsTest's
 * helpers and changes server state either through the UI or directly with StandInServer.api. It
 * then waits for the list's row count to reach the expected value before reading rows. Row 0 is a
 * header and the last row a footer, so a list with one invitation and one group has 4 rows. The
 * plus button leads to group creation in GroupEdit, reusing GroupEditTest's invite helper. Pushes
 * are delivered by hand with FriendsTest.deliverPushes.
 */
package com.oblaza.phoenixdartHK;

import static com.oblaza.phoenixdartHK.FriendsTest.badge;
import static com.oblaza.phoenixdartHK.FriendsTest.list;
import static com.oblaza.phoenixdartHK.FriendsTest.openTalk;
import static com.oblaza.phoenixdartHK.FriendsTest.params;
import static com.oblaza.phoenixdartHK.FriendsTest.row;
import static com.oblaza.phoenixdartHK.FriendsTest.showTab;
import static com.oblaza.phoenixdartHK.FriendsTest.started;
import static com.oblaza.phoenixdartHK.FriendsTest.tap;
import static com.oblaza.phoenixdartHK.FriendsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.oblaza.phoenixdartHK.menu0.FriendsView;
import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.talk.GroupEdit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The talk screen's groups tab (FriendsTab2View): my groups and the group invitations. */
public class GroupsTabTest extends AppTestBase {

	/** The tabs' requests still under way come back within this test, not in the next one. */
	@After
	public void letRequestsComeBack() {
		// Drains requests still in flight so their callbacks do not land in the next test.
		settle();
	}

	@Test
	public void theGroupsTabListsTheInvitationsThenMyGroups() {
		FriendsView friends = openTalk("alice", "alice123").get();
		// Index 2 is the groups tab.
		Activity tab = showTab(friends, 2);
		ListView list = list(tab);
		// header, Bob's invitation to Island Arrows, Alice's own group, footer
		waitFor(() -> list.getAdapter().getCount() == 4);

		View invitation = row(list, 1), group = row(list, 2);
		assertEquals("Group invitations (1)", text(invitation, R.id.txt_session_bar));
		assertEquals("Island Arrows", text(invitation, R.id.txt_subject));
		// An invitation row names who sent it; a group row hides that field.
		assertEquals("Bob", text(invitation, R.id.txt_sender_name));
		assertEquals("2 members", text(invitation, R.id.txt_count));
		assertEquals("Groups (1)", text(group, R.id.txt_session_bar));
		assertEquals("Mong Kok Night Throwers", text(group, R.id.txt_subject));
		assertEquals("Alice, Bob, Carol", text(group, R.id.member_names));
		assertEquals(View.GONE, group.findViewById(R.id.txt_sender_name).getVisibility());
		// The static title runs the label and count together, "Groups(1)", while the section bar
		// has a space.
		assertEquals("Groups(1)", FriendsView.mTitle.getText().toString());
		assertEquals(View.VISIBLE, friends.findViewById(R.id.btn_right_plus).getVisibility());

		showTab(friends, 1);
		// The plus button shows only on the groups tab.
		assertEquals(View.GONE, friends.findViewById(R.id.btn_right_plus).getVisibility());
	}

	/** Answers the confirmation that the app shows last. */
	static void confirm(int button) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(button).performClick();
		// The button's handler runs through the main looper, so idling it lets the answer take
		// effect before the caller checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void acceptingAnInvitationJoinsTheGroup() {
		FriendsView friends = openTalk("alice", "alice123").get();
		ListView list = list(showTab(friends, 2));
		// Also waits for the tab badge, which counts pending invitations, so the badge check after
		// the join starts from "1".
		waitFor(() -> list.getAdapter().getCount() == 4 && badge(friends, 2).equals("1"));

		tap(list, 1);
		// Tapping an invitation opens a dialog with agree and block buttons; agree then asks for
		// confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_group_agree).performClick();
		assertEquals("「Island Arrows」Join this group?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm(DialogInterface.BUTTON_POSITIVE);

		// Still 4 rows after joining: the invitation row is gone and a second group row took its
		// place, with the invitation section removed.
		waitFor(() -> list.getAdapter().getCount() == 4 && text(row(list, 1), R.id.txt_subject).equals("Mong Kok Night Throwers"));
		assertEquals("Groups (2)", text(row(list, 1), R.id.txt_session_bar));
		assertEquals("Island Arrows", text(row(list, 2), R.id.txt_subject));
		// Island Arrows grows from 2 to 3 members with Alice.
		assertEquals("3 members", text(row(list, 2), R.id.txt_count));
		// The badge is cleared to an empty string once no invitations remain.
		waitFor(() -> badge(friends, 2).equals(""));
		// Bob's group now has Alice
		assertTrue(StandInServer.api("/groups/show", params("session_key", StandInServer.login("bob"), "group_id", "2")).body.contains("\"A1001\""));
	}

	@Test
	public void anInvitationCanBeDeniedOrBlockedAndANoLeavesIt() {
		// Bob makes a second group and invites Alice to it too.
		String bob = StandInServer.login("bob");
		String created = StandInServer.api("/groups/create", params("session_key", bob, "name", "Tuesday Cricket")).body;
		// The greedy leading .* keeps the last "group_id" number in the body; if none is found,
		// replaceAll returns the body unchanged.
		String groupId = created.replaceAll(".*\"group_id\":(\\d+).*", "$1");
		StandInServer.api("/group_requests/create", params("session_key", bob, "group_id", groupId, "account_id", "A1001"));
		FriendsView friends = openTalk("alice", "alice123").get();
		ListView list = list(showTab(friends, 2));
		// 5 rows: header, two invitations, Alice's group, footer.
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("Group invitations (2)", text(row(list, 1), R.id.txt_session_bar));
		assertEquals("Tuesday Cricket", text(row(list, 2), R.id.txt_subject));

		// a long press asks to deny; "no" keeps the invitation
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		// Settling before the count check shows that a "no" sends nothing that later removes the
		// row.
		settle();
		assertEquals(5, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		confirm(DialogInterface.BUTTON_POSITIVE);
		// Denying drops one row, leaving the Tuesday Cricket invitation first.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("Tuesday Cricket", text(row(list, 1), R.id.txt_subject));

		tap(list, 1);
		// Blocking also goes through a confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_group_block).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		// 3 rows: only Alice's own group remains between header and footer.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Mong Kok Night Throwers", text(row(list, 1), R.id.txt_subject));
		// the blocked group is in Alice's blocked groups, and Bob can't invite her to it again
		String alice = StandInServer.login("alice");
		assertTrue(StandInServer.api("/blocks/list", params("session_key", alice, "type", "group")).body.contains("Tuesday Cricket"));
		// A new invitation to the blocked group is made, yet Alice's request list stays empty.
		StandInServer.api("/group_requests/create", params("session_key", bob, "group_id", groupId, "account_id", "A1001"));
		assertEquals("{\"group_request_list\":[]}", StandInServer.api("/group_requests/list", params("session_key", alice)).body);
	}

	@Test
	public void aGroupOpensItsGroupChatUnlessItWasDeleted() {
		// Bob deletes Island Arrows before Carol opens the tab, so it is listed as deleted.
		StandInServer.api("/groups/delete", params("session_key", StandInServer.login("bob"), "group_id", "2"));
		FriendsView friends = openTalk("carol", "carol123").get();
		ListView list = list(showTab(friends, 2));
		// 4 rows for Carol: header, her two groups, footer, with no invitations.
		waitFor(() -> list.getAdapter().getCount() == 4);

		tap(list, 1);
		// A live group opens the group chat with its type, channel, id and name as extras.
		Intent chat = started(ChatView.class);
		assertEquals("group", chat.getStringExtra("TYPE"));
		assertEquals(201, chat.getIntExtra("CHANNEL_ID", 0));
		assertEquals(1, chat.getIntExtra("GROUP_ID", 0));
		assertEquals("Mong Kok Night Throwers", chat.getStringExtra("NAME"));

		View deleted = row(list, 2);
		assertEquals("Island Arrows", text(deleted, R.id.txt_subject));
		assertEquals(View.VISIBLE, deleted.findViewById(R.id.layout_deleted_group).getVisibility());
		tap(list, 2);
		assertEquals("Island Arrows", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A deleted group shows only an alert titled with its name and starts no activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void thePlusButtonCreatesAGroupWithItsInvitationsThatThenShowsInTheList() {
		// The controller is kept so the talk screen can be paused and resumed around the creation.
		ActivityController<FriendsView> talk = openTalk("alice", "alice123");
		ListView list = list(showTab(talk.get(), 2));
		waitFor(() -> list.getAdapter().getCount() == 4);

		talk.get().findViewById(R.id.btn_right_plus).performClick();
		Intent intent = started(GroupEdit.class);
		// The plus button starts GroupEdit in create mode.
		assertEquals("CREATE", intent.getStringExtra("OPERATION"));
		// Pausing the talk screen while GroupEdit is in front lets the later resume drive the list
		// reload.
		talk.pause();
		ActivityController<GroupEdit> edit = Robolectric.buildActivity(GroupEdit.class, intent).setup();
		// no name: the screen asks for one and sends nothing
		edit.get().findViewById(R.id.right_btn).performClick();
		assertEquals("Please enter a group name.", ShadowToast.getTextOfLatestToast());
		((EditText) edit.get().findViewById(R.id.edit_group_name)).setText("Sunday Doubles");
		// In create mode the invite comes from btn_invite_only; rows 1 and 2 of the picker are Bob
		// and Carol.
		GroupEditTest.inviteFrom(edit.get(), R.id.btn_invite_only, 1, 2); // Bob and Carol
		// Lets the result from the picker be processed before saving.
		shadowOf(Looper.getMainLooper()).idle();
		edit.get().findViewById(R.id.right_btn).performClick();
		waitFor(() -> edit.get().isFinishing());
		// Waits for Carol's invitation, since the invitations go out after the group is created;
		// Bob's is then only checked.
		waitFor(() -> StandInServer.api("/group_requests/list", params("session_key", StandInServer.login("carol"))).body.contains("Sunday Doubles"));
		assertTrue(StandInServer.api("/group_requests/list", params("session_key", StandInServer.login("bob"))).body.contains("Sunday Doubles"));

		talk.resume();
		// 5 rows after resuming: header, Bob's invitation, two groups, footer, so the groups
		// section starts at row 2.
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("Groups (2)", text(row(list, 2), R.id.txt_session_bar));
		assertEquals("Mong Kok Night Throwers", text(row(list, 2), R.id.txt_subject));
		assertEquals("Sunday Doubles", text(row(list, 3), R.id.txt_subject));
		// The new group counts only its creator; the invitees have not joined.
		assertEquals("1 members", text(row(list, 3), R.id.txt_count));
		assertEquals("Groups(2)", FriendsView.mTitle.getText().toString());
	}

	@Test
	public void aGroupInvitationsPushRefreshesTheGroupsTab() {
		// the device registers with the push host before Alice logs in
		startApp();
		FriendsTest.deliverPushes();
		FriendsView friends = openTalk("alice", "alice123").get();
		ListView list = list(showTab(friends, 2));
		waitFor(() -> list.getAdapter().getCount() == 4);

		// Carol, in Alice's group, makes her own and invites Alice
		String carol = StandInServer.login("carol");
		String groupId = StandInServer.api("/groups/create", params("session_key", carol, "name", "Causeway Cricket")).body.replaceAll(".*\"group_id\":(\\d+).*", "$1");
		StandInServer.api("/group_requests/create", params("session_key", carol, "group_id", groupId, "account_id", "A1001"));
		// The push for Carol's invitation must refresh the open tab without any tap.
		FriendsTest.deliverPushes();

		// One more invitation row, listed after Bob's.
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("Group invitations (2)", text(row(list, 1), R.id.txt_session_bar));
		assertEquals("Causeway Cricket", text(row(list, 2), R.id.txt_subject));
		assertEquals("Carol", text(row(list, 2), R.id.txt_sender_name));
		// The badge counts both invitations.
		waitFor(() -> badge(friends, 2).equals("2"));
	}
}
