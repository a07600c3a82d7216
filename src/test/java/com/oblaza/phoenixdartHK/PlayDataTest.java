/*
 * Drives the play-data screen and the card profile it opens through the running app, asserting
 * what the screens show, which intents they start and what the server holds afterwards. The
 * helpers open the screen from the home tab, wait until its player list and home-shop header have
 * both been filled, and tap list rows through the list's adapter. The profile tests edit fields,
 * confirm with the dialog's positive button, and then read the primary card back from the server
 * to see what was saved. The photo tests feed the album chooser's answer and then the crop
 * screen's answer into the profile before confirming.
 */
package com.oblaza.phoenixdartHK;

import static com.oblaza.phoenixdartHK.HomeTest.nextIntent;
import static com.oblaza.phoenixdartHK.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.menu0.HomeMemberView;
import com.oblaza.phoenixdartHK.menu0.MyProfileView;
import com.oblaza.phoenixdartHK.menu0.PlayDataView;
import com.oblaza.phoenixdartHK.menu0.StatPopupDialog;
import com.oblaza.phoenixdartHK.talk.ChatView;
import com.oblaza.phoenixdartHK.talk.DetailImageDialog;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Play data (PlayDataView) from the home menu, and the card profile (MyProfileView) it opens. */
public class PlayDataTest extends AppTestBase {

	/**
	 * Casts the found view to TextView, so the id must name a TextView in that activity or the
	 * call throws.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Works only while the home screen is the one whose button starts the next activity, because
	 * next takes whichever PlayDataView was started next.
	 */
	private static PlayDataView open(HomeMemberView home) {
		home.findViewById(R.id.btn_menu_1).performClick();
		return next(PlayDataView.class);
	}

	/** Play data of a member, once the card and the home shop's players have come. */
	private static PlayDataView playData(String loginId) {
		return loaded(open(HomeTest.home(loginId)));
	}

	/**
	 * The adapter count includes a header and a footer row, so a count above 2 means at least one
	 * player row has arrived. The home-name check covers the separate answer that fills the shop
	 * header. A home shop with no other players never passes this wait, so that case waits on the
	 * no-data footer instead.
	 */
	private static PlayDataView loaded(PlayDataView data) {
		ListView list = (ListView) data.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() > 2 && text(data, R.id.txt_home_name).length() > 0);
		settle(); // the rest of the screen's first answers, before the user taps on
		return data;
	}

	/** The player rows, between the header and the footer. */
	private static int rows(PlayDataView data) {
		// Subtracts the header and footer rows; for example, an adapter count of 4 gives 2 player
		// rows.
		return ((ListView) data.findViewById(R.id.list)).getAdapter().getCount() - 2;
	}

	/**
	 * Builds the row view from the adapter rather than from the list's children, because no layout
	 * pass may have placed any children yet. performItemClick then fires the list's item listener
	 * with that view. The view is returned so that buttons inside it can be tapped. Position 0 is
	 * the header, so position 1 is the first player.
	 */
	private static View row(PlayDataView data, int position) {
		ListView list = (ListView) data.findViewById(R.id.list);
		View v = list.getAdapter().getView(position, null, list);
		list.performItemClick(v, position, list.getAdapter().getItemId(position));
		return v;
	}

	/**
	 * The key of the session that the app holds after login; the expected web-page URLs end with
	 * it.
	 */
	private static String sessionKey() {
		return G.session.session_key;
	}

	@Test
	public void theCardStatsComeFromThePrimaryCard() {
		// The expected strings are the primary card's values as the screen formats them.
		PlayDataView data = playData("alice");

		assertEquals("ALICE", text(data, R.id.txt_name));
		assertEquals("8.52", text(data, R.id.txt_rating));
		assertEquals("21.35", text(data, R.id.txt_ppd));
		assertEquals("2.1", text(data, R.id.txt_mpr));
		assertEquals("0.12", text(data, R.id.txt_rating_difference));
		assertTrue(text(data, R.id.txt_style).contains("12"));
	}

	@Test
	public void theThreeTabsListTheShopClubAndFriendPlayers() {
		PlayDataView data = playData("alice");
		// shop 1: bob and dave play there (alice herself is left out)
		assertEquals(2, rows(data));
		assertEquals("Bullseye Bar Mong Kok", text(data, R.id.txt_home_name));
		assertEquals("Happy hour 6-8pm", text(data, R.id.txt_slide));

		data.findViewById(R.id.btn_tab_club).performClick();
		// the players and the club's name come in two answers
		waitFor(() -> rows(data) > 0 && text(data, R.id.txt_home_name).equals("Kowloon Flights"));
		assertEquals("Club night every Thursday", text(data, R.id.txt_slide));
		assertEquals(2, rows(data));

		data.findViewById(R.id.btn_tab_friend).performClick();
		// The friend tab empties the list before its answer comes, so zero rows is seen first, and
		// only then the wait.
		assertEquals(0, rows(data));
		// bob and carol; erin is blocked
		waitFor(() -> rows(data) > 0);
		assertEquals(2, rows(data));
		assertEquals(View.GONE, data.findViewById(R.id.layout_home_name).getVisibility());
	}

	@Test
	public void aHomeShopWithNoOtherPlayersShowsTheNoPlayersFooter() {
		// Waits on the no-data footer and the shop name rather than calling loaded, whose row wait
		// would never end for a home shop without other players.
		PlayDataView data = open(HomeTest.home("carol"));
		TextView noData = (TextView) data.findViewById(R.id.footer_no_data);
		waitFor(() -> noData.getVisibility() == View.VISIBLE && text(data, R.id.txt_home_name).length() > 0);

		assertEquals(data.getString(R.string.pd_no_players1), noData.getText().toString());
		assertEquals(0, rows(data));
		assertEquals("Percival Darts Causeway Bay", text(data, R.id.txt_home_name));

		// her club has frank
		data.findViewById(R.id.btn_tab_club).performClick();
		waitFor(() -> rows(data) > 0);
		assertEquals(1, rows(data));
		// Once the club rows have come, the loading footer must be hidden again.
		assertEquals(View.GONE, data.findViewById(R.id.footer_loading).getVisibility());
	}

	@Test
	public void aShopRowOpensTheCardPageAndATalkFriendsStatusOpensTheChatPrompt() {
		PlayDataView data = playData("alice");

		// Row 1 is the first player; its click starts the web page with the card profile URL,
		// built from the card id.
		View bob = row(data, 1);
		Intent page = nextIntent();
		assertEquals(MobileWebSimpleView.class.getName(), page.getComponent().getClassName());
		assertEquals("BOB", page.getStringExtra("TITLE"));
		assertEquals(Webservice.WEB_CARD_PROFILE + "RF1002", page.getStringExtra("URL"));

		// The status area inside the returned row view has its own listener, which shows a prompt
		// whose positive button starts the chat on that friend's channel.
		bob.findViewById(R.id.layout_status).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().contains("BOB"));
		tap(prompt, DialogInterface.BUTTON_POSITIVE);
		Intent chat = nextIntent();
		assertEquals(ChatView.class.getName(), chat.getComponent().getClassName());
		assertEquals(101, chat.getIntExtra("CHANNEL_ID", 0));
		assertEquals("Bob", chat.getStringExtra("NAME"));
	}

	@Test
	public void aFriendRowOpensAPromptForChatCardPageAndPhoto() {
		PlayDataView data = playData("alice");
		data.findViewById(R.id.btn_tab_friend).performClick();
		waitFor(() -> rows(data) > 0);

		// Friend rows open a custom Dialog rather than an AlertDialog, so ShadowDialog is read.
		// The row is clicked again before each button because every click makes a new prompt.
		row(data, 2);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("CAROL", ((TextView) prompt.findViewById(R.id.txt_name)).getText().toString());
		prompt.findViewById(R.id.btn_chat).performClick();
		// The chat button dismisses the prompt before it starts the chat.
		assertFalse(prompt.isShowing());
		assertEquals(102, nextIntent().getIntExtra("CHANNEL_ID", 0));

		row(data, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_profile).performClick();
		assertEquals(Webservice.WEB_CARD_PROFILE + "RF1003", nextIntent().getStringExtra("URL"));

		row(data, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_photo).performClick();
		Intent photo = nextIntent();
		assertEquals(DetailImageDialog.class.getName(), photo.getComponent().getClassName());
		assertEquals("BOB", photo.getStringExtra("NAME"));
	}

	@Test
	public void theStatButtonsOpenTheGraphPopupAndTheWebPages() {
		PlayDataView data = playData("alice");

		// Rating opens the in-app graph popup, whose WebView loads the graph URL of the card. MPR
		// instead starts an intent carrying STYLE 3.
		data.findViewById(R.id.btn_rating).performClick();
		StatPopupDialog graph = next(StatPopupDialog.class);
		assertEquals("RATING", text(graph, R.id.txt_title));
		assertEquals(Webservice.WEB_GRAPH_RATING + "RF1001", shadowOf((WebView) graph.findViewById(R.id.webview)).getLastLoadedUrl());
		data.findViewById(R.id.btn_mpr).performClick();
		Intent mpr = nextIntent();
		assertEquals(3, mpr.getIntExtra("STYLE", 0));
		assertEquals(Webservice.WEB_GRAPH_MPR + "RF1001", mpr.getStringExtra("URL"));

		data.findViewById(R.id.btn_style).performClick();
		// These pages take the session key in their URL; class and title also add an account_id
		// parameter.
		assertEquals(Webservice.WEB_STYLE + sessionKey(), nextIntent().getStringExtra("URL"));
		data.findViewById(R.id.btn_class).performClick();
		assertEquals(Webservice.WEB_CLASS + sessionKey() + "&account_id=A1001", nextIntent().getStringExtra("URL"));
		data.findViewById(R.id.btn_rank).performClick();
		assertEquals(Webservice.WEB_RANK + sessionKey(), nextIntent().getStringExtra("URL"));
		data.findViewById(R.id.btn_title).performClick();
		assertEquals(Webservice.WEB_TITLE + sessionKey() + "&account_id=alice", nextIntent().getStringExtra("URL"));
		data.findViewById(R.id.btn_homeshop).performClick();
		assertEquals(Webservice.WEB_MY_SHOP_DETAIL + sessionKey(), nextIntent().getStringExtra("URL"));
	}

	@Test
	public void theGraphPopupClosesOnATapOnlyOnceItsPageHasLoaded() {
		PlayDataView data = playData("alice");
		data.findViewById(R.id.btn_ppd).performClick();
		StatPopupDialog graph = next(StatPopupDialog.class);
		WebView page = (WebView) graph.findViewById(R.id.webview);
		assertEquals("01GAME (PPD)", text(graph, R.id.txt_title));

		// A tap on the frame is ignored until the page has loaded. The WebView under test loads
		// nothing, so the test calls the client's onPageFinished itself.
		graph.findViewById(R.id.img_frame).performClick();
		assertFalse(graph.isFinishing());
		shadowOf(page).getWebViewClient().onPageFinished(page, Webservice.WEB_GRAPH_PPD + "RF1001");
		graph.findViewById(R.id.img_frame).performClick();
		assertTrue(graph.isFinishing());
	}

	//==============================================================================================
	// The card profile
	//==============================================================================================

	private static MyProfileView profile(PlayDataView data) {
		data.findViewById(R.id.btn_avatar).performClick();
		return next(MyProfileView.class);
	}

	private static String primaryCard() {
		// Asks the server directly with the current session key, so the saved card is checked
		// independently of what any screen shows.
		return StandInServer.api("/cards/primary", Collections.singletonMap("session_key", sessionKey())).body;
	}

	@Test
	public void aNewNicknameIntroductionAndClosedProfileAreSavedAndShownInPlayData() {
		PlayDataView data = playData("alice");
		MyProfileView profile = profile(data);
		assertEquals("ALICE", ((EditText) profile.findViewById(R.id.edit_nickname)).getText().toString());

		((EditText) profile.findViewById(R.id.edit_nickname)).setText("ACE");
		((EditText) profile.findViewById(R.id.edit_introduce)).setText("Bulls only");
		// btn_close marks the profile as closed; btn_ok shows a confirm dialog, and its positive
		// button sends the changes.
		profile.findViewById(R.id.btn_close).performClick();
		profile.findViewById(R.id.btn_ok).performClick();
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(profile::isFinishing);

		ShadowActivity result = shadowOf(profile);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertTrue(primaryCard().contains("\"name\":\"ACE\""));
		assertTrue(primaryCard().contains("\"profile\":\"Bulls only\""));
		assertTrue(primaryCard().contains("\"is_profile_open\":false"));
		// The caller is not handed the result by itself, so the test passes the profile's result
		// to the play-data screen, which must show the new name at once.
		shadowOf(data).receiveResult(profile.getIntent(), result.getResultCode(), result.getResultIntent());
		assertEquals("ACE", text(data, R.id.txt_name));
		// and again once the card has been fetched anew
		settle();
		assertEquals("ACE", text(data, R.id.txt_name));
	}

	@Test
	public void anEmptyNicknameOrNoChangeSendsNothing() {
		MyProfileView profile = profile(playData("alice"));

		// With nothing edited, OK only toasts pd_no_change; with an empty nickname it toasts
		// pd_nickname_must. Neither case opens a confirm dialog, which the null latest alert
		// dialog proves.
		profile.findViewById(R.id.btn_ok).performClick();
		assertEquals(profile.getString(R.string.pd_no_change), ShadowToast.getTextOfLatestToast());
		((EditText) profile.findViewById(R.id.edit_nickname)).setText("");
		profile.findViewById(R.id.btn_ok).performClick();
		assertEquals(profile.getString(R.string.pd_nickname_must), ShadowToast.getTextOfLatestToast());

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(profile.isFinishing());
	}

	@Test
	public void anIllegalCharacterIsRefusedWithTheServersReason() {
		MyProfileView profile = profile(playData("alice"));

		((EditText) profile.findViewById(R.id.edit_nickname)).setText("<b>ACE</b>");
		profile.findViewById(R.id.btn_ok).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		tap(confirm, DialogInterface.BUTTON_POSITIVE);
		// Waits for a dialog other than the confirm one; that dialog carries the refusal, and the
		// card on the server keeps its old name.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);

		assertEquals(profile.getString(R.string.err_msg_illegal_character),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(profile.isFinishing());
		assertTrue(primaryCard().contains("\"name\":\"ALICE\""));
		// the refusal is told once, with no second answer after it
		requestsDone();
		assertNull(ShadowToast.getLatestToast());
	}

	/** Picks a photo from the album and crops it, as the picker and crop screens answer. */
	private static void pickPhoto(MyProfileView profile) {
		profile.findViewById(R.id.btn_photo).performClick();
		// Item 1 of the photo source list is the album, which is started as a chooser.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult album = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, album.intent.getAction());
		// Answering the album with a content URI makes the profile start the crop screen with that
		// URI as its data.
		shadowOf(profile).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals("content://media/external/images/media/7", crop.intent.getDataString());
		Bitmap cropped = Bitmap.createBitmap(212, 160, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff336699);
		// The crop screen's answer carries a 212 by 160 bitmap of one colour in the "data" extra,
		// which the profile then holds for upload.
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
	}

	@Test
	public void aNewPhotoIsUploadedAndThenTheCardUpdated() {
		// the photo host takes the password in its query, where an '&' in it must be encoded
		TabsActivity tabs = login("dave", "dave&123");
		// G.mHome is set once the home screen exists; play data is then opened from whichever tab
		// is current.
		waitFor(() -> G.mHome != null);
		MyProfileView profile = profile(loaded(open((HomeMemberView) tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag()))));
		String before = primaryCard();

		pickPhoto(profile);
		profile.findViewById(R.id.btn_ok).performClick();
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(profile::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		// Before the save the card holds no /files/ path; after a successful upload and card
		// update it holds one.
		assertFalse(before.contains("/files/"));
		assertTrue(primaryCard().contains("/files/"));
	}

	@Test
	public void aRefusedUploadShowsTheServersAnswerAndUpdatesNothing() {
		// a restored session has no saved password, so the photo host refuses it
		MyProfileView profile = profile(playData("alice"));

		pickPhoto(profile);
		profile.findViewById(R.id.btn_ok).performClick();
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getLatestToast() != null);

		// The toast text is the server's refusal. The profile stays open and the card keeps no
		// uploaded file.
		assertEquals("The ID or password is incorrect.", ShadowToast.getTextOfLatestToast());
		assertFalse(profile.isFinishing());
		assertFalse(primaryCard().contains("/files/"));
	}
}
