/*
 * Checks that the block list activity is declared, that a member's blocked people appear as rows,
 * and that releasing or deleting a row takes it off the list and changes the server's friends
 * list. Alice blocks target 3 through the StandInServer, and her session key is stored in the
 * default preferences before startApp and before the activity is built. The helpers build each row
 * afresh from the adapter, either to read its name or to click one of its buttons. friendsOfAlice
 * then reads the friends list back from the server to see what each tap did.
 */
package com.oblaza.phoenixdartHK;

import static com.oblaza.phoenixdartHK.ChatTest.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.talk.BlockListFriend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The block list (BlockListFriend): nothing in the app opens it, so its host does, by its Intent. */
public class BlockListTest extends AppTestBase {

	/**
	 * Passing a null convertView makes the adapter inflate a new row, so the name read is whatever
	 * the adapter holds at the moment of the call.
	 */
	private static String name(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_name)).getText().toString();
	}

	private static void tap(ListView list, int position, int button) {
		list.getAdapter().getView(position, null, list).findViewById(button).performClick();
	}

	/**
	 * Logs Alice in again on each call and returns only the raw JSON body, which the test searches
	 * as text.
	 */
	private static String friendsOfAlice() {
		return StandInServer.api("/friends/list", params("session_key", StandInServer.login("alice"))).body;
	}

	@Test
	public void blockedMembersAreListedAndUnblockingOrDeletingTakesTheirRowOff() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// getActivityInfo throws NameNotFoundException when the manifest does not declare the
		// activity, which is why the test method declares Exception.
		assertEquals(BlockListFriend.class.getName(), app.getPackageManager().getActivityInfo(new ComponentName(app, BlockListFriend.class), 0).name);
		String alice = StandInServer.login("alice");
		StandInServer.api("/blocks/create", params("session_key", alice, "type", "member", "target_id", "3"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_SESSION_SESSION_KEY", alice).commit();
		startApp();

		BlockListFriend blocks = Robolectric.buildActivity(BlockListFriend.class, new Intent(app, BlockListFriend.class)).setup().get();
		ListView list = blocks.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 3); // Erin, Carol, footer
		assertEquals("Erin", name(list, 0));
		assertEquals("Carol", name(list, 1));

		tap(list, 0, R.id.btn_release);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Carol", name(list, 0));
		// Releasing a block puts Erin back among Alice's friends, while her row leaves the block
		// list.
		assertTrue(friendsOfAlice().contains("\"name\":\"Erin\""));

		tap(list, 0, R.id.btn_delete);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// With a count of 1 only the footer is left, and it now shows the no-data message.
		assertEquals(View.VISIBLE, blocks.findViewById(R.id.footer_no_data).getVisibility());
		assertEquals(blocks.getString(R.string.talk_no_block_friends), ((TextView) blocks.findViewById(R.id.footer_no_data)).getText().toString());
		// Deleting removes Carol from the friends list, and Bob, who was never blocked, stays in
		// it.
		assertFalse(friendsOfAlice().contains("\"name\":\"Carol\""));
		assertTrue(friendsOfAlice().contains("\"name\":\"Bob\""));
	}
}
