/*
 * Drives the chat activity against the StandInServer: paging, live-socket and HTTP sending,
 * emoticons, photos, positions, game data, invites, conversation deletion and backgrounds.
 * openChat saves a fresh session key, starts the app and builds ChatView from the same intent
 * extras the friends and rooms lists pass. The reading helpers rebuild rows from the adapter,
 * while sendAs and stored act on the server as other members. Most tests first wait for the list
 * to hold the room's existing messages. Tests that depend on the socket also call waitUntilLive
 * before sending. BlockListTest also uses params.
 */
package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.oblaza.phoenixdartHK.map.marker.ChatBalloonOverlayView;
import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.talk.ChoiceBackgroundImage;
import com.oblaza.phoenixdartHK.talk.DetailImageDialog;
import com.oblaza.phoenixdartHK.talk.Emoticon;
import com.oblaza.phoenixdartHK.talk.MemberInviteAdd;
import com.oblaza.phoenixdartHK.talk.SendPositionOnMap;
import com.oblaza.phoenixdartHK.talk.ShowPositionOnMap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The chat screen: messages over the chat socket and HTTP, and what its menus send and open. */
public class ChatTest extends AppTestBase {

	/** Logs the member in from a saved session and opens a room as the friends and rooms lists do. */
	static ChatView openChat(String login, int channel, String name, String type, int groupId) {
		// The key comes from a fresh StandInServer login and is saved with commit, so it is
		// already in the preferences when startApp runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("KEY_SESSION_SESSION_KEY", StandInServer.login(login)).commit();
		startApp();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatView.class);
		intent.putExtra("CHANNEL_ID", channel);
		intent.putExtra("NAME", name);
		intent.putExtra("TYPE", type);
		// Only group rooms carry GROUP_ID; friend rooms pass 0, which is then ignored.
		if (type.equals("group")) intent.putExtra("GROUP_ID", groupId);
		// a phone used by touch: lists keep the position they are set to (Robolectric starts without touch mode)
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// setup runs create, start and resume, so the screen's first loads are already under way
		// when it is returned.
		return Robolectric.buildActivity(ChatView.class, intent).setup().get();
	}

	static ListView list(ChatView chat) {
		return chat.findViewById(R.id.list);
	}

	static int count(ChatView chat) {
		return list(chat).getAdapter().getCount();
	}

	/**
	 * A null convertView makes the adapter inflate a new row, so the view reflects the adapter's
	 * data now rather than a row on screen.
	 */
	static View cell(ChatView chat, int pos) {
		return list(chat).getAdapter().getView(pos, null, list(chat));
	}

	static CharSequence textAt(ChatView chat, int pos) {
		View cell = cell(chat, pos);
		// A row shows layout_me for the member's own lines, so the text is read from
		// txt_message_me or txt_message_you to match.
		boolean mine = cell.findViewById(R.id.layout_me).getVisibility() == View.VISIBLE;
		return ((TextView) cell.findViewById(mine ? R.id.txt_message_me : R.id.txt_message_you)).getText();
	}

	/** The send label ends with "!" once the chat socket is connected. */
	static void waitUntilLive(ChatView chat) {
		waitFor(() -> ((Button) chat.findViewById(R.id.btn_send)).getText().toString().endsWith("!"));
		// The second wait asks the server whether a connection has joined the intent's CHANNEL_ID.
		// Only after that will messages other members send from then on find this screen in the
		// room.
		waitFor(() -> StandInServer.inRoom(chat.getIntent().getIntExtra("CHANNEL_ID", 0)));
	}

	static void type(ChatView chat, String text) {
		((EditText) chat.findViewById(R.id.edit)).setText(text);
		// The click runs the send handler at once, so callers can check the list count straight
		// after this returns.
		chat.findViewById(R.id.btn_send).performClick();
	}

	static Map<String, String> params(String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		// Reads the arguments as key/value pairs: params("a","1","b","2") gives {a=1, b=2}. A
		// repeated key keeps its last value, and an odd count throws at the final key.
		for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		return p;
	}

	/** Another member sends into a room through the stand-in. */
	static void sendAs(String login, int channel, String text) {
		StandInServer.Reply r = StandInServer.api("/messages/create",
				params("session_key", StandInServer.login(login), "channel_id", "" + channel, "type", "message", "text", text));
		// The server's reply body is the failure message, so a rejected send shows why.
		assertEquals(r.body, 200, r.code);
	}

	/** The room's messages as a member sees them on the server. */
	static String stored(String login, int channel) {
		// A limit of 100 covers every room history these tests build. The largest, 3 existing
		// messages plus 22 lines, is 25.
		return StandInServer.api("/messages/list", params("session_key", StandInServer.login(login), "channel_id", "" + channel, "limit", "100")).body;
	}

	static AlertDialog latestDialog() {
		// Returns null when no alert dialog has been shown yet, which is why one wait checks for
		// null first.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Taps the latest dialog's positive button; its handler runs on the main loop. */
	static void answerYes() {
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the button handler's posted work before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row of a list with one header view, tapped as a user does. */
	static void tapRow(ListView list, int position) {
		// The position counts the header view as row 0, so the first data row is position 1.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	static void unblockErin() {
		StandInServer.api("/blocks/restore", params("session_key", StandInServer.login("alice"), "type", "member", "target_id", "5"));
	}

	@Test
	public void openingShowsTheLatestPageAndScrollingToTheTopLoadsOlderMessages() {
		for (int i = 1; i <= 22; i++) sendAs("bob", 101, "Line " + i);

		ChatView chat = openChat("alice", 101, "Bob", "friend", 0);
		waitFor(() -> count(chat) == 20);
		assertEquals("Line 3", textAt(chat, 0).toString());
		assertEquals("Line 22", textAt(chat, 19).toString());

		// Selecting row 0 reaches the top and triggers the next page; the touch mode set in
		// openChat keeps this position.
		list(chat).setSelection(0);
		waitFor(() -> count(chat) == 25);
		assertEquals("Hi Alice!", textAt(chat, 0).toString());
		assertEquals("Line 2", textAt(chat, 4).toString());
		assertEquals("Line 22", textAt(chat, 24).toString());
	}

	@Test
	public void aRoomTheMemberIsNotInIsReportedAndClosed() {
		ChatView chat = openChat("alice", 103, "Bob, Carol", "friend", 0);
		// The membership check answers asynchronously, so the test waits for the dialog to be on
		// screen.
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		assertEquals(chat.getString(R.string.no_talk_user), shadowOf(latestDialog()).getMessage().toString());
		answerYes();
		// The dialog's positive button closes the chat as well as the dialog.
		assertTrue(chat.isFinishing());
	}

	@Test
	public void aMessageSentIntoTheJoinedRoomIsFetchedAndShown() {
		ChatView chat = openChat("alice", 101, "Bob", "friend", 0);
		waitFor(() -> count(chat) == 3);
		waitUntilLive(chat);

		// The message to room 102 must not show here. Settling and asserting 4 again proves no
		// extra line arrived late.
		sendAs("carol", 102, "Other room");
		sendAs("bob", 101, "Ready?");
		waitFor(() -> count(chat) == 4);
		settle();

		assertEquals(4, count(chat));
		assertEquals("Ready?", textAt(chat, 3).toString());
		assertEquals("Bob", ((TextView) cell(chat, 3).findViewById(R.id.txt_sender_name)).getText().toString());
	}

	@Test
	public void aTextGoesOverTheLiveSocketAndItsLineTakesTheStoredId() {
		ChatView chat = openChat("alice", 101, "Bob", "friend", 0);
		waitFor(() -> count(chat) == 3);
		waitUntilLive(chat);

		// A whitespace-only text adds no line, and the field is still cleared.
		type(chat, "   ");
		assertEquals(3, count(chat));
		assertEquals("", ((EditText) chat.findViewById(R.id.edit)).getText().toString());

		type(chat, "  On my way ");
		// The line shows before the server confirms it, and the stored copy has the spaces
		// trimmed.
		assertEquals(4, count(chat));
		waitFor(() -> stored("bob", 101).contains("\"On my way\""));
		settle();
		// the reply is fetched from the last id on: the sent line, holding its id, is not fetched again
		sendAs("bob", 101, "Good");
		waitFor(() -> count(chat) == 5);
		settle();
		assertEquals(5, count(chat));
		// A count of 5 rather than 6 shows the reply fetch did not bring the sent line back a
		// second time.
		assertEquals("On my way", textAt(chat, 3).toString());
		assertEquals("Good", textAt(chat, 4).toString());
	}

	@Test
	public void withTheSocketDroppedATextGoesByHttp() {
		ChatView chat = openChat("alice", 101, "Bob", "friend", 0);
		waitFor(() -> count(chat) == 3);
		waitUntilLive(chat);
		// Settling lets the screen notice the dropped socket, so the next send takes the HTTP
		// path.
		StandInServer.dropChatConnections();
		settle();

		type(chat, "Anyone there?");
		waitFor(() -> stored("bob", 101).contains("Anyone there?"));
		settle();
		assertEquals(4, count(chat));
		// btn_msg_err stays hidden, so the line was not marked as failed.
		assertEquals(View.GONE, cell(chat, 3).findViewById(R.id.btn_msg_err).getVisibility());
		// nothing is left buffered for the socket
		sendAs("bob", 101, "Yes");
		settle();
		// A split with limit -1 keeps trailing empties, so n occurrences give n+1 pieces: exactly
		// one stored copy.
		assertEquals(1, stored("bob", 101).split("Anyone there\\?", -1).length - 1);
	}

	@Test
	public void aTextIntoAGroupDeletedMeanwhileEndsTheChat() {
		ChatView chat = openChat("carol", 202, "Island Arrows", "group", 2);
		waitFor(() -> count(chat) == 1);
		waitUntilLive(chat);
		// Bob deletes group 2 only after Carol's screen is live, so her send meets a group that no
		// longer exists.
		StandInServer.api("/groups/delete", params("session_key", StandInServer.login("bob"), "group_id", "2"));

		type(chat, "Still here?");

		waitFor(chat::isFinishing);
		// The rejected text never reaches the server.
		assertFalse(stored("bob", 202).contains("Still here?"));
	}

	@Test
	public void emoticonButtonsInsertTheirCodesWhichAreDrawnAsImages() {
		sendAs("bob", 101, "(미소) see you (soon)");
		ChatView chat = openChat("alice", 101, "Bob", "friend", 0);
		waitFor(() -> count(chat) == 4);
		// a code of the second language shows the same picture; "(soon)" is no code
		ImageSpan[] received = ((Spanned) textAt(chat, 3)).getSpans(0, textAt(chat, 3).length(), ImageSpan.class);
		// Only the first code became a span, and that span's drawable was made from emoticon_02.
		assertEquals(1, received.length);
		assertEquals(R.drawable.emoticon_02, shadowOf(received[0].getDrawable()).getCreatedFromResId());

		chat.findViewById(R.id.btn_emoticon).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_bg_slide_emoticon).getVisibility());
		EditText edit = chat.findViewById(R.id.edit);
		// The buttons are found by name: i = 7 gives btn_emoticon_07. The field is cleared each
		// time, so only that button's code is compared with Emoticon.mEmoticonTxt[i - 1].
		for (int i = 1; i <= 40; i++) {
			edit.setText("");
			chat.findViewById(chat.getResources().getIdentifier(String.format("btn_emoticon_%02d", i), "id", chat.getPackageName())).performClick();
			assertEquals(Emoticon.mEmoticonTxt[i - 1], edit.getText().toString());
		}
		edit.setText("");
		chat.findViewById(R.id.btn_emoticon_02).performClick();
		chat.findViewById(R.id.btn_emoticon_40).performClick();
		// Clicks append to the field, and the two spans keep the order of the clicks.
		assertEquals("(微笑)(加油)", edit.getText().toString());
		ImageSpan[] spans = edit.getText().getSpans(0, edit.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		assertEquals(R.drawable.emoticon_02, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.emoticon_40, shadowOf(spans[1].getDrawable()).getCreatedFromResId());

		// The codes are sent as text. The new row at position 4 turns them back into two images.
		chat.findViewById(R.id.btn_send).performClick();
		waitFor(() -> stored("bob", 101).contains("(微笑)(加油)"));
		CharSequence shown = textAt(chat, 4);
		assertEquals(2, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
	}

	@Test
	public void aPhotoFromTheAlbumIsUploadedAndOpensFullSizeToBeSaved() throws Exception {
		// A 320x240 PNG written under external DCIM serves as the album picture that the pick
		// result points to.
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/dart.png");
		picture.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "png", picture);
		ChatView chat = openChat("alice", 101, "Bob", "friend", 0);
		waitFor(() -> count(chat) == 3);

		chat.findViewById(R.id.btn_add).performClick();
		// Item 1 of the add menu starts the picker. receiveResult hands back the file Uri as
		// though the user had chosen it.
		shadowOf(latestDialog()).clickOnItem(1);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor(() -> count(chat) == 4);
		assertTrue(stored("bob", 101).contains("\"type\":\"image\""));
		assertEquals(View.VISIBLE, cell(chat, 3).findViewById(R.id.layout_image_me).getVisibility());

		cell(chat, 3).findViewById(R.id.layout_image_me).performClick();
		DetailImageDialog detail = next(DetailImageDialog.class);
		String url = detail.getIntent().getStringExtra("IMAGE_URL");
		// The full-size view loads the uploaded copy from the server's /files/ path, not the local
		// file.
		assertTrue(url, url.startsWith(StandInServer.baseUrl() + "/files/"));
		ImageView shown = detail.findViewById(R.id.img_something);
		// the picture is fetched once the screen has slid up, behind a progress dialog
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shown.getDrawable() instanceof BitmapDrawable);

		detail.findViewById(R.id.right_btn).performClick();
		answerYes();
		// Saving writes one .jpg under Pictures/PhoenixDart. Its bytes match the server's file, so
		// the download is stored unchanged.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhoenixDart").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved[0].toPath()));
		}
		// The media scanner was told of exactly the saved path, and of nothing else.
		assertEquals(Set.of(saved[0].getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
		assertEquals(detail.getString(R.string.talk_saved_file), ShadowToast.getTextOfLatestToast());
		// a second Save only says where the file is
		detail.findViewById(R.id.right_btn).performClick();
		assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith(detail.getString(R.string.talk_already_image_file)));
		// The second Save adds no file.
		assertEquals(1, saved[0].getParentFile().listFiles().length);
	}

	@Test
	public void aConfirmedPositionIsSentAndOpensOnTheMap() {
		ChatView chat = openChat("alice", 101, "Bob", "friend", 0);
		waitFor(() -> count(chat) == 3);
		chat.findViewById(R.id.btn_add).performClick();
		// Item 2 of the add menu opens the map picker, and that started intent then builds
		// SendPositionOnMap.
		shadowOf(latestDialog()).clickOnItem(2);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		SendPositionOnMap map = Robolectric.buildActivity(SendPositionOnMap.class, pick).setup().get();
		AlertDialog menu = latestDialog();
		map.findViewById(R.id.layout_balloon).performClick(); // no address yet: nothing to confirm
		assertSame(menu, latestDialog());
		LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		// getBestProvider with enabledOnly false names a provider even if none is enabled, so
		// simulateLocation has one to report through.
		Location here = new Location(lm.getBestProvider(new Criteria(), false));
		here.setLatitude(22.3193);
		here.setLongitude(114.1694);
		// The address arrives asynchronously after the fix, so the test waits for text starting
		// with "Near".
		shadowOf(lm).simulateLocation(here);
		TextView address = map.findViewById(R.id.txt_address);
		waitFor(() -> address.getText().toString().startsWith("Near"));
		assertEquals("Near Mong Kok Station (Tsuen Wan Line), Kowloon", address.getText().toString());

		map.findViewById(R.id.layout_balloon).performClick();
		answerYes();
		assertTrue(map.isFinishing());
		// The map's result intent is handed back to the chat as the result of its pick request.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		waitFor(() -> stored("bob", 101).contains("Near Mong Kok Station"));
		String sent = stored("bob", 101);
		assertTrue(sent, sent.contains("\"type\":\"position\"") && sent.contains("\"latitude\":22.3193"));
		assertEquals(4, count(chat));

		cell(chat, 3).findViewById(R.id.layout_address_me).performClick();
		ShowPositionOnMap shown = next(ShowPositionOnMap.class);
		shadowOf(Looper.getMainLooper()).idle();
		MapView mapView = shown.findViewById(R.id.mapview);
		// GeoPoint takes microdegrees: 22.3193 × 1e6 = 22319300 and 114.1694 × 1e6 = 114169400.
		assertEquals(new GeoPoint(22319300, 114169400), mapView.getMapCenter());
		View balloon = null;
		// Scans the map's children for the balloon overlay view; if none were found, the next line
		// would fail on null.
		for (int i = 0; i < mapView.getChildCount(); i++) if (mapView.getChildAt(i) instanceof ChatBalloonOverlayView) balloon = mapView.getChildAt(i);
		assertEquals("Near Mong Kok Station (Tsuen Wan Line), Kowloon", ((TextView) balloon.findViewById(R.id.txt_address)).getText().toString());
	}

	@Test
	public void gameDataIsFetchedAndSentAsMessages() {
		ChatView chat = openChat("alice", 101, "Bob", "friend", 0);
		waitFor(() -> count(chat) == 3);

		chat.findViewById(R.id.btn_add).performClick();
		// Item 3 of the add menu opens the game-data choices. Item 0 there sends today's record
		// and item 1 today's awards.
		shadowOf(latestDialog()).clickOnItem(3);
		shadowOf(latestDialog()).clickOnItem(0);
		waitFor(() -> stored("bob", 101).contains("[ALICE] Today's record"));
		chat.findViewById(R.id.btn_add).performClick();
		shadowOf(latestDialog()).clickOnItem(3);
		shadowOf(latestDialog()).clickOnItem(1);
		// The Java "\\n" matches the escaped newline in the stored JSON, while the screen shows a
		// real line break.
		waitFor(() -> stored("bob", 101).contains("[ALICE] Today's awards\\nLOW TON x3"));

		// The room's 3 messages plus the two game-data lines make 5.
		assertEquals(5, count(chat));
		assertTrue(textAt(chat, 3).toString().startsWith("[ALICE] Today's record\nRating 8.52"));
		assertTrue(textAt(chat, 4).toString().startsWith("[ALICE] Today's awards"));
	}

	@Test
	public void invitingFriendsIntoAFriendChatMakesAGroupOfAll() {
		// Erin is unblocked first so she counts among the friends who can be invited.
		unblockErin();
		ChatView chat = openChat("alice", 101, "Bob", "friend", 0);
		waitFor(() -> count(chat) == 3);
		chat.findViewById(R.id.right_btn).performClick();
		shadowOf(latestDialog()).clickOnItem(0);
		MemberInviteAdd invite = Robolectric.buildActivity(MemberInviteAdd.class, shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
		ListView friends = invite.findViewById(R.id.list);
		waitFor(() -> friends.getAdapter().getCount() == 4); // header, Carol, Erin, footer
		assertEquals("Carol", ((TextView) friends.getAdapter().getView(1, null, friends).findViewById(R.id.txt_name)).getText().toString());

		// the search filter is for paid members
		invite.findViewById(R.id.btn_filter).performClick();
		// A member who is not paid gets only the paid-members message, and the filter does not
		// open.
		assertEquals(invite.getString(R.string.home_paid_member_only), shadowOf(latestDialog()).getMessage().toString());
		latestDialog().dismiss();

		// Positions 1 and 2 are Carol and Erin, after the header.
		tapRow(friends, 1);
		tapRow(friends, 2);
		invite.findViewById(R.id.right_btn).performClick();
		assertTrue(invite.isFinishing());
		// The new group is named after all four members. The test waits on Bob's rooms list,
		// because creation finishes after the invite screen has closed.
		waitFor(() -> StandInServer.api("/channels/list", params("session_key", StandInServer.login("bob"))).body.contains("Alice, Bob, Carol, Erin"));
		String groups = StandInServer.api("/groups/list", params("session_key", StandInServer.login("alice"))).body;
		// The group lists all 4 members and an empty introduction.
		assertTrue(groups, groups.contains("\"name\":\"Alice, Bob, Carol, Erin\",\"introduction\":\"\",\"member_count\":4"));
	}

	@Test
	public void aPaidMembersSearchFilterNarrowsTheFriendsToInvite() {
		unblockErin();
		// Making Alice paid lets the filter open instead of showing the paid-members message.
		StandInServer.makePaid("alice");
		ChatView chat = openChat("alice", 102, "Carol", "friend", 0);
		waitFor(() -> count(chat) == 1);
		chat.findViewById(R.id.right_btn).performClick();
		shadowOf(latestDialog()).clickOnItem(0);
		MemberInviteAdd invite = Robolectric.buildActivity(MemberInviteAdd.class, shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
		ListView friends = invite.findViewById(R.id.list);
		waitFor(() -> friends.getAdapter().getCount() == 4); // header, Bob, Erin, footer

		invite.findViewById(R.id.btn_filter).performClick();
		latestDialog().getListView().setSelection(7); // scrolled to, the item shows its check
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(latestDialog()).clickOnItem(7); // class C off: Erin's card is class C
		answerYes();
		// Turning class C off leaves the header, Bob and the footer.
		waitFor(() -> friends.getAdapter().getCount() == 3);
		assertEquals("Bob", ((TextView) friends.getAdapter().getView(1, null, friends).findViewById(R.id.txt_name)).getText().toString());
	}

	@Test
	public void theGroupOwnerInvitesAFriendFromTheGroupChat() {
		unblockErin();
		// Gina becomes a friend without a card, so she shows among the candidates.
		FriendsTest.ginaBecomesAlicesFriend();
		ChatView chat = openChat("alice", 201, "Mong Kok Night Throwers", "group", 1);
		waitFor(() -> count(chat) == 2);
		chat.findViewById(R.id.right_btn).performClick();
		shadowOf(latestDialog()).clickOnItem(0);
		MemberInviteAdd invite = next(MemberInviteAdd.class);
		ListView friends = invite.findViewById(R.id.list);
		// header, Erin, Gina who has no card (the others are members), footer
		waitFor(() -> friends.getAdapter().getCount() == 4);

		tapRow(friends, 1);
		tapRow(friends, 2);
		invite.findViewById(R.id.right_btn).performClick();
		// Each invitee gets a group request naming the group, rather than being added to it at
		// once.
		waitFor(() -> StandInServer.api("/group_requests/list", params("session_key", StandInServer.login("erin"))).body.contains("Mong Kok Night Throwers"));
		assertTrue(StandInServer.api("/group_requests/list", params("session_key", StandInServer.login("gina"))).body.contains("Mong Kok Night Throwers"));
	}

	@Test
	public void deletingTheConversationTakesTheRoomOffTheRoomsList() {
		ChatView chat = openChat("alice", 101, "Bob", "friend", 0);
		waitFor(() -> count(chat) == 3);
		chat.findViewById(R.id.right_btn).performClick();
		// Item 1 of the room menu deletes the conversation once confirmed.
		shadowOf(latestDialog()).clickOnItem(1);
		answerYes();

		waitFor(chat::isFinishing);
		String rooms = StandInServer.api("/channels/list", params("session_key", StandInServer.login("alice"))).body;
		// Only Alice's room 101 leaves her list; room 102 stays, and Bob's copy of the messages is
		// untouched.
		assertFalse(rooms, rooms.contains("\"channel_id\":101"));
		assertTrue(rooms, rooms.contains("\"channel_id\":102"));
		assertTrue(stored("bob", 101).contains("Hi Alice!"));
	}

	@Test
	public void theChosenBackgroundIsSavedAndShownBehindTheChat() {
		ChatView chat = openChat("alice", 101, "Bob", "friend", 0);
		chat.findViewById(R.id.right_btn).performClick();
		shadowOf(latestDialog()).clickOnItem(2);
		Intent choose = shadowOf(chat).getNextStartedActivityForResult().intent;
		ChoiceBackgroundImage choice = Robolectric.buildActivity(ChoiceBackgroundImage.class, choose).setup().get();
		// Background 1 is checked before any choice, matching the default of 1 read from
		// CHAT_BACKGROUND.
		assertEquals(View.VISIBLE, choice.findViewById(R.id.check_1).getVisibility());

		choice.findViewById(R.id.img_5).performClick();
		assertEquals(View.GONE, choice.findViewById(R.id.check_1).getVisibility());
		assertEquals(View.VISIBLE, choice.findViewById(R.id.check_5).getVisibility());
		choice.findViewById(R.id.right_btn).performClick();
		// The chooser's result code and intent are passed back to the chat, and idling lets it
		// apply them.
		shadowOf(chat).receiveResult(choose, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(chat).getInt("CHAT_BACKGROUND", 1));
		ImageView background = chat.findViewById(R.id.img_background);
		// The saved choice 5 is drawn from drawable b05 behind the messages.
		assertEquals(R.drawable.b05, shadowOf(background.getDrawable()).getCreatedFromResId());
	}
}
