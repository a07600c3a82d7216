/*
 * Robolectric tests of a logged-in member's home tab and of the card list opened from its second
 * menu button. home saves a server session key into the default shared preferences before starting
 * the app, so the app starts already logged in. It then waits until the menu, banners and, where
 * the member has a primary card, the card figures are drawn. Activities the screens start are read
 * with nextIntent, which takes them from the application's queue one by one, so each click is
 * followed by its own read. Card tests check the UI against the server's card list, sometimes
 * after changing it directly.
 */
package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.apis.Webservice;
import com.oblaza.phoenixdartHK.menu0.CardlistView;
import com.oblaza.phoenixdartHK.menu0.FriendsView;
import com.oblaza.phoenixdartHK.menu0.HomeMemberView;
import com.oblaza.phoenixdartHK.menu0.PlayDataView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The home tab (HomeMemberView) of a logged-on member, and the card list it opens. */
public class HomeTest extends AppTestBase {

	/**
	 * Starts the app with the member's session saved, and waits until the home tab has its menu (the
	 * fourth entry is off for everyone), its banners and, for a member with a card, the card.
	 */
	static HomeMemberView home(String loginId) {
		String key = StandInServer.login(loginId);
		// commit writes synchronously, so the key is stored before startApp reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("KEY_SESSION_SESSION_KEY", key).commit();
		// A 200 from /cards/primary means the member has a card, so the wait also covers the
		// card's rating text.
		boolean hasCard = StandInServer.api("/cards/primary", Collections.singletonMap("session_key", key)).code == 200;
		TabsActivity tabs = startApp();
		// The home screen is the activity behind the tab host's current tab.
		HomeMemberView home = (HomeMemberView) tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
		Gallery banners = (Gallery) home.findViewById(R.id.gallery_banner);
		// The menu-4 background switching to its off image marks the menu as drawn; the banners
		// are ready once the gallery has an adapter.
		waitFor(() -> background(home.findViewById(R.id.btn_menu_4)) == R.drawable.bt_menu04_off && banners.getAdapter() != null
				&& (!hasCard || text(home, R.id.txt_tag_r).length() > 0));
		return home;
	}

	static Intent nextIntent() {
		// Each call removes one started activity from the queue, and returns null when none is
		// left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a dialog's button; the dialog hands the tap on through the main looper. */
	static void tap(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int background(View v) {
		// Reads the resource id the background drawable was created from, so on and off images can
		// be told apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void homeStatDrawsTheMenuButtonsOnOrOffAndTheTalkBadge() {
		HomeMemberView home = home("alice");

		// Entries that are on use selector drawables; an off entry uses its plain _off image.
		assertEquals(R.drawable.selector_bt_home_menu_1, background(home.findViewById(R.id.btn_menu_1)));
		assertEquals(R.drawable.selector_bt_home_menu_3, background(home.findViewById(R.id.btn_menu_3)));
		assertEquals(R.drawable.bt_menu04_off, background(home.findViewById(R.id.btn_menu_4)));
		// alice has an unread message from bob
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_talk_badge).getVisibility());
		assertEquals("alice", text(home, R.id.txt_id));
	}

	@Test
	public void theBannersFillTheGalleryAndATapOpensItsAddress() {
		HomeMemberView home = home("alice");
		Gallery gallery = (Gallery) home.findViewById(R.id.gallery_banner);

		// the gallery wraps around the two banners: position 3 is the second one
		gallery.performItemClick(gallery.getAdapter().getView(3, null, gallery), 3, 3);

		// The banner tap opens the browser on the banner's address.
		Intent browser = nextIntent();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(StandInServer.baseUrl() + "/v2/embed/banner?id=2", browser.getDataString());
	}

	@Test
	public void thePrimaryCardShowsItsRatingPpdMprAndImages() {
		HomeMemberView home = home("alice");
		ImageView classImage = (ImageView) home.findViewById(R.id.img_tag_c);
		// The class image loads separately from the figures, so its drawable is awaited on its
		// own.
		waitFor(() -> classImage.getDrawable() != null);

		assertEquals("8.52", text(home, R.id.txt_tag_r));
		assertEquals("21.35", text(home, R.id.txt_tag_p));
		assertEquals("2.1", text(home, R.id.txt_tag_m));
		assertEquals(View.VISIBLE, classImage.getVisibility());
		// The placeholder hides once the class image is shown.
		assertEquals(View.GONE, home.findViewById(R.id.tmp_tag_c).getVisibility());
	}

	@Test
	public void theMenuLinksOpenPlayDataCardListTalkAndTheBrowser() {
		HomeMemberView home = home("alice");

		home.findViewById(R.id.btn_menu_1).performClick();
		// Each click is read right away, so every intent is matched to its own button.
		assertEquals(PlayDataView.class.getName(), nextIntent().getComponent().getClassName());
		home.findViewById(R.id.btn_menu_2).performClick();
		assertEquals(CardlistView.class.getName(), nextIntent().getComponent().getClassName());
		home.findViewById(R.id.btn_menu_3).performClick();
		assertEquals(FriendsView.class.getName(), nextIntent().getComponent().getClassName());
		home.findViewById(R.id.btn_menu_4).performClick();
		Intent browser = nextIntent();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Menu 4 looks off yet still opens its ranking page in the browser.
		assertEquals(StandInServer.baseUrl() + "/v2/embed/ranking", browser.getDataString());
	}

	@Test
	public void aWebLinkWithoutAnAddressIsAbsorbed() {
		HomeMemberView home = home("alice");

		// the seventh entry is "phoenixdart://web" with no url=
		home.findViewById(R.id.btn_menu_7).performClick();

		// Nothing is started and the home screen stays open.
		assertNull(nextIntent());
		assertFalse(home.isFinishing());
	}

	@Test
	public void paidEntriesLeadAnUnpaidMemberToTheRegisterPage() {
		HomeMemberView home = home("alice");

		home.findViewById(R.id.btn_menu_5).performClick();
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		// An unpaid member gets a gate dialog first, and nothing starts until it is answered.
		assertEquals(home.getString(R.string.home_paid_member_only), shadowOf(gate).getMessage().toString());
		assertNull(nextIntent());
		tap(gate, DialogInterface.BUTTON_POSITIVE);

		// Answering yes sets the in-app purchase flag and opens the register page with the session
		// key appended.
		assertTrue(G.is_need_iap);
		assertEquals(Webservice.MWEB_REGISTER + G.session.session_key, nextIntent().getDataString());
	}

	@Test
	public void aPaidMemberGetsThePaidPageItself() {
		// Made paid on the server before home() logs in.
		StandInServer.makePaid("alice");
		HomeMemberView home = home("alice");

		home.findViewById(R.id.btn_menu_5).performClick();

		// No gate dialog is shown; the paid page opens directly.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(StandInServer.baseUrl() + "/v2/embed/planet", nextIntent().getDataString());
	}

	//==============================================================================================
	// The card list
	//==============================================================================================

	private static CardlistView cardList(String loginId) {
		home(loginId).findViewById(R.id.btn_menu_2).performClick();
		// next is used to build the card list from the started intent.
		CardlistView cards = next(CardlistView.class);
		// The main card layout turning visible marks the list as loaded.
		waitFor(() -> cards.findViewById(R.id.layout_main_card_reg).getVisibility() == View.VISIBLE);
		return cards;
	}

	@Test
	public void theCardListFillsTheMainSubAndLeagueSlots() {
		CardlistView cards = cardList("alice");

		assertEquals("ALICE", text(cards, R.id.txt_main_card_top));
		assertEquals("PHX-0001-1001", text(cards, R.id.txt_main_card_bottom));
		assertEquals("ALICE-B", text(cards, R.id.txt_card_top_1));
		assertEquals("ALICE-C", text(cards, R.id.txt_card_top_2));
		// Alice has two sub cards: slot 2 is filled, so its empty view is hidden, and slot 3 shows
		// its empty view.
		assertEquals(View.GONE, cards.findViewById(R.id.layout_sub_card_cell_empty_2).getVisibility());
		assertEquals(View.VISIBLE, cards.findViewById(R.id.layout_sub_card_cell_empty_3).getVisibility());
		assertEquals("ALICE-L", text(cards, R.id.txt_card_top_league));
		assertEquals(View.GONE, cards.findViewById(R.id.layout_league_card_empty).getVisibility());
	}

	@Test
	public void eachSlotOpensItsWebPage() {
		CardlistView cards = cardList("alice");
		// The detail and league pages take the session key as a trailing query parameter; the add
		// and change pages take it directly after their base address.
		String sk = "&session_key=" + G.session.session_key;

		cards.findViewById(R.id.layout_main_card_reg).performClick();
		// Card pages are opened with their address in the "URL" extra, built as base + card id +
		// session key.
		assertEquals(Webservice.WEB_CARD_DETAIL + "RF1001" + sk, nextIntent().getStringExtra("URL"));
		cards.findViewById(R.id.layout_sub_card_cell_reg_2).performClick();
		Intent sub = nextIntent();
		// Card pages open in MobileWebNaviView.
		assertEquals(MobileWebNaviView.class.getName(), sub.getComponent().getClassName());
		assertEquals(Webservice.WEB_CARD_DETAIL + "RF1012" + sk, sub.getStringExtra("URL"));
		cards.findViewById(R.id.layout_league_card_reg).performClick();
		assertEquals(Webservice.WEB_CARD_LEAGUE + "RF1021" + sk, nextIntent().getStringExtra("URL"));
		cards.findViewById(R.id.right_btn).performClick();
		assertEquals(Webservice.WEB_CARD_CHANGE + G.session.session_key, nextIntent().getStringExtra("URL"));
	}

	@Test
	public void anEmptySlotOpensTheAddPage() {
		CardlistView cards = cardList("bob");
		// Bob has no first sub card, so its empty view shows.
		assertEquals(View.VISIBLE, cards.findViewById(R.id.layout_sub_card_cell_empty_1).getVisibility());

		cards.findViewById(R.id.btn_sub_card_empty_1).performClick();

		Intent add = nextIntent();
		// The add page is opened with the title "CARD ADDITION".
		assertEquals("CARD ADDITION", add.getStringExtra("TITLE"));
		assertEquals(Webservice.WEB_CARD_ADD + G.session.session_key, add.getStringExtra("URL"));
	}

	@Test
	public void aDeletedCardIsGoneFromTheNextList() {
		CardlistView cards = cardList("alice");

		cards.findViewById(R.id.btn_sub_card_reg_1).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the card's number.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("PHX-0001-1011"));
		tap(confirm, DialogInterface.BUTTON_POSITIVE);
		// Waits for the deletion toast and then for the reloaded list.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		waitFor(() -> cards.findViewById(R.id.layout_main_card_reg).getVisibility() == View.VISIBLE);

		assertEquals(cards.getString(R.string.cl_deleted_card), ShadowToast.getTextOfLatestToast());
		// After deleting sub card 1, the former slot-2 card moves up to slot 1 and slot 2 turns
		// empty.
		assertEquals("ALICE-C", text(cards, R.id.txt_card_top_1));
		assertEquals(View.VISIBLE, cards.findViewById(R.id.layout_sub_card_cell_empty_2).getVisibility());
		assertFalse(StandInServer.api("/cards/list", Collections.singletonMap("session_key", G.session.session_key)).body.contains("RF1011"));
	}

	@Test
	public void theUpdateMenuShowsWhatTheServerNowHolds() {
		CardlistView cards = cardList("alice");
		Map<String, String> p = new HashMap<String, String>();
		p.put("session_key", G.session.session_key);
		p.put("rfid", "RF1011");
		// The card is removed on the server behind the screen's back, so only a reload can show
		// it.
		StandInServer.api("/cards/destroy", p);

		RoboMenu menu = new RoboMenu(cards);
		cards.onCreateOptionsMenu(menu);
		// The menu is built with RoboMenu so the update item can be selected directly.
		cards.onOptionsItemSelected(menu.findItem(R.id.update));
		waitFor(() -> cards.findViewById(R.id.layout_main_card_reg).getVisibility() == View.VISIBLE);

		assertEquals("ALICE-C", text(cards, R.id.txt_card_top_1));
		assertEquals(View.VISIBLE, cards.findViewById(R.id.layout_sub_card_cell_empty_2).getVisibility());
	}

	@Test
	public void aDeleteThatIsNotConfirmedKeepsTheCard() {
		CardlistView cards = cardList("alice");

		cards.findViewById(R.id.btn_sub_card_reg_2).performClick();
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Settling shows that a "no" sends nothing that later removes the card.
		settle();

		assertEquals("ALICE-C", text(cards, R.id.txt_card_top_2));
		// The server still holds the card.
		assertTrue(StandInServer.api("/cards/list", Collections.singletonMap("session_key", G.session.session_key)).body.contains("RF1012"));
	}
}
