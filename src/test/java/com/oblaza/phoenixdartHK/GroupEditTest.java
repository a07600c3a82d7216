/*
 * Robolectric tests of the group info screen (GroupEdit), always reached the way a user reaches
 * it: through a group chat opened with ChatTest's helpers against the StandInServer backend.
 * openGroupInfo opens the chat and keeps it in the chat field, picks the group entry from the
 * chat's service menu, and builds GroupEdit from the intent the chat started for a result. Tests
 * drive the screen and then read the server's state through api, which logs a user in first.
 * Reusing the started intents lets each result be handed back to the activity that asked for it.
 */
package com.oblaza.phoenixdartHK;

import static com.oblaza.phoenixdartHK.ChatTest.answerYes;
import static com.oblaza.phoenixdartHK.ChatTest.count;
import static com.oblaza.phoenixdartHK.ChatTest.latestDialog;
import static com.oblaza.phoenixdartHK.ChatTest.openChat;
import static com.oblaza.phoenixdartHK.ChatTest.params;
import static com.oblaza.phoenixdartHK.ChatTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.talk.GroupEdit;
import com.oblaza.phoenixdartHK.talk.MemberInviteAdd;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Group info (GroupEdit): members and invitations, the owner's edits, invitations, deleting, and creating. */
public class GroupEditTest extends AppTestBase {

	/**
	 * Reset by every openGroupInfo call, so after two openings it holds the second chat; the tests
	 * that hand GroupEdit's result back open only one.
	 */
	private ChatView chat;

	/** Opens the group chat and, from its service menu, the group info, as the chat does. */
	private GroupEdit openGroupInfo(String login, int channel, String name, int groupId, boolean owner) {
		chat = openChat(login, channel, name, "group", groupId);
		// The menu is tapped only once count(chat) is above zero, so the chat has finished its
		// first load.
		waitFor(() -> count(chat) > 0);
		chat.findViewById(R.id.right_btn).performClick();
		// The menu's entry order depends on the role: the group info is item 1 for the owner and
		// item 0 for a plain member.
		shadowOf(latestDialog()).clickOnItem(owner ? 1 : 0);
		// The activity is built from the very intent the chat started, so edit.getIntent() later
		// matches that request when the result is handed back to the chat.
		GroupEdit edit = Robolectric.buildActivity(GroupEdit.class, shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
		// More than two rows means at least one member row has arrived besides the header and
		// footer.
		waitFor(() -> rows(edit).getAdapter().getCount() > 2);
		return edit;
	}

	private static ListView rows(Activity screen) {
		return screen.findViewById(R.id.list);
	}

	/** Name and section bar of a row of the member list (position 0 is the header). */
	private static String row(GroupEdit edit, int position) {
		// A fresh cell is built each time (convertView null), so no recycled view leaks an earlier
		// row's text.
		View cell = rows(edit).getAdapter().getView(position, null, rows(edit));
		TextView bar = cell.findViewById(R.id.txt_session_bar);
		// The section title and a space are prefixed only when the bar is visible, giving
		// "Members(2) Bob" for the first member and plain "Carol" for the next.
		String section = cell.findViewById(R.id.layout_session_bar).getVisibility() == View.VISIBLE ? bar.getText() + " " : "";
		return section + ((TextView) cell.findViewById(R.id.txt_subject)).getText();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void setText(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Prepends the session pair, e.g. api("bob", "/groups/show", "group_id", "1") sends
	 * session_key=<bob's key>, group_id=1, and returns only the response body.
	 */
	private static String api(String login, String path, String... kv) {
		String[] all = new String[kv.length + 2];
		all[0] = "session_key";
		all[1] = StandInServer.login(login);
		System.arraycopy(kv, 0, all, 2, kv.length);
		return StandInServer.api(path, params(all)).body;
	}

	/** Friends picked in MemberInviteAdd, opened for a result by the group info screen. */
	static void inviteFrom(GroupEdit edit, int button, int... positions) {
		edit.findViewById(button).performClick();
		Intent invite = shadowOf(edit).getNextStartedActivityForResult().intent;
		MemberInviteAdd add = Robolectric.buildActivity(MemberInviteAdd.class, invite).setup().get();
		// Waits for more than positions.length + 1 rows, so with the header at 0 every position to
		// be tapped exists before tapRow runs.
		waitFor(() -> rows(add).getAdapter().getCount() > positions.length + 1);
		for (int p : positions) tapRow(rows(add), p);
		// The right button closes the picker with the ticked friends as its result.
		add.findViewById(R.id.right_btn).performClick();
		// Handing the result back with the same intent is what lets GroupEdit match it to its
		// invite request.
		shadowOf(edit).receiveResult(invite, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	@Test
	public void groupInfoListsMembersThenInvitationsAndOnlyTheOwnerMayEdit() {
		GroupEdit edit = openGroupInfo("bob", 202, "Island Arrows", 2, true);

		// Invitations are listed after the members, each section opened by its bar.
		assertEquals(5, rows(edit).getAdapter().getCount()); // header, Bob, Carol, Alice, footer
		assertEquals("Members(2) Bob", row(edit, 1));
		assertEquals("Carol", row(edit, 2));
		assertEquals("Inviting (1) Alice", row(edit, 3));
		assertEquals("Island Arrows", text(edit, R.id.edit_group_name));
		assertEquals("Weekend league team", text(edit, R.id.edit_group_intro));
		assertTrue(edit.findViewById(R.id.edit_group_name).isEnabled());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_invite).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_delete).getVisibility());

		// The second opening replaces chat; as a plain member Carol takes menu item 0.
		GroupEdit asMember = openGroupInfo("carol", 202, "Island Arrows", 2, false);
		assertFalse(asMember.findViewById(R.id.edit_group_name).isEnabled());
		assertEquals(View.GONE, asMember.findViewById(R.id.right_btn).getVisibility());
		assertEquals(View.GONE, asMember.findViewById(R.id.btn_delete).getVisibility());
		assertEquals(View.VISIBLE, asMember.findViewById(R.id.btn_talk_only).getVisibility());
	}

	@Test
	public void theOwnerSavesNameIntroductionAndPhotoAndTheChatTakesTheNewName() {
		GroupEdit edit = openGroupInfo("alice", 201, "Mong Kok Night Throwers", 1, true);
		// An empty name must stop the save with a toast and keep the screen open.
		setText(edit, R.id.edit_group_name, "");
		edit.findViewById(R.id.right_btn).performClick();
		assertEquals(edit.getString(R.string.talk_make_group_title), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// a picture from the album goes to the crop screen, which hands back the cropped bitmap
		edit.findViewById(R.id.btn_group_photo).performClick();
		// Item 1 of the photo dialog is the album pick that the crop step follows.
		shadowOf(latestDialog()).clickOnItem(1);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		Uri picture = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "DCIM/team.jpg"));
		// Returning the picked file's Uri makes the screen start a crop of that same Uri, checked
		// below.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture, crop.getData());
		// The crop hands back a 300x300 bitmap in the "data" extra, which the save uploads.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));

		setText(edit, R.id.edit_group_name, "MK Night Throwers");
		setText(edit, R.id.edit_group_intro, "Fridays now");
		// The counter tracks the name: "MK Night Throwers" is 17 characters against a limit of 20.
		assertEquals("17/20", text(edit, R.id.txt_name_counter));
		edit.findViewById(R.id.right_btn).performClick();
		waitFor(edit::isFinishing);

		String group = api("bob", "/groups/show", "group_id", "1");
		// Read as Bob, another member, so the edit is checked on the server rather than on Alice's
		// screen; the body is the failure message.
		assertTrue(group, group.contains("\"name\":\"MK Night Throwers\",\"introduction\":\"Fridays now\""));
		// A server /files/ address shows the cropped bitmap was uploaded as the group image.
		assertTrue(group, group.contains("\"image_url\":\"" + StandInServer.baseUrl() + "/files/"));
		// The chat takes the new name from GroupEdit's result intent.
		shadowOf(chat).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("MK Night Throwers", text(chat, R.id.txt_title));
	}

	@Test
	public void theOwnerInvitesFriendsWhoGetTheInvitationOnSaving() {
		// Lifts one of Alice's member blocks before the screen opens, so the invite list is built
		// after it.
		StandInServer.api("/blocks/restore", params("session_key", StandInServer.login("alice"), "type", "member", "target_id", "5"));
		GroupEdit edit = openGroupInfo("alice", 201, "Mong Kok Night Throwers", 1, true);

		inviteFrom(edit, R.id.btn_invite, 1);
		// The invite adds a "Requests" section, one row longer, at the top, so the members section
		// moves down to row 2.
		waitFor(() -> rows(edit).getAdapter().getCount() == 6);
		assertEquals("Requests (1) Erin", row(edit, 1));
		assertEquals("Members(3) Alice", row(edit, 2));
		// Saving sends the pending invitations.
		edit.findViewById(R.id.right_btn).performClick();

		// the invitation goes out after the save, which keeps the group's name and introduction
		waitFor(() -> api("erin", "/group_requests/list").contains("\"name\":\"Mong Kok Night Throwers\""));
		// The save that sends invitations still carries the existing introduction, so it is not
		// wiped.
		assertTrue(api("bob", "/groups/show", "group_id", "1").contains("\"introduction\":\"Thursday nights at Bullseye Bar\""));
		assertTrue(edit.isFinishing());
	}

	@Test
	public void deletingTheGroupClosesItsChat() {
		GroupEdit edit = openGroupInfo("alice", 201, "Mong Kok Night Throwers", 1, true);
		edit.findViewById(R.id.btn_delete).performClick();
		// Confirms the delete question.
		answerYes();
		waitFor(edit::isFinishing);

		// The chat receives the delete result and closes itself.
		shadowOf(chat).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertTrue(chat.isFinishing());
		// The group stays in Bob's list, marked deleted rather than removed.
		assertTrue(api("bob", "/groups/list").contains("\"group_id\":1,\"channel_id\":201,\"name\":\"Mong Kok Night Throwers\""));
		assertTrue(api("bob", "/groups/list").contains("\"deleted\":true"));
	}
}
