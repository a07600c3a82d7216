/*
 * Robolectric tests of app start-up against StandInServer: the tab TabsActivity lands on with no
 * saved session key, a key the server knows and one it does not, plus the version-check dialog and
 * the news badge. saveSessionKey must run before startApp, because start-up reads the key from the
 * default preferences. Tab 4 is the free settings tab shown when logged out and tab 0 is home;
 * after a restore, tab 4 is hidden and tab 5 is shown.
 */
package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;

import com.oblaza.phoenixdartHK.menu0.HomeMemberView;
import com.oblaza.phoenixdartHK.menu4.SettingFreeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The start: StartView restores a saved session and hands on to TabsActivity. */
public class StartTest extends AppTestBase {

	private static Activity currentTab(TabsActivity tabs) {
		return tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
	}

	private static void saveSessionKey(String key) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("KEY_SESSION_SESSION_KEY", key).commit();
	}

	@Test
	public void withNoSavedSessionTheFreeSettingsTabShows() {
		TabsActivity tabs = startApp();

		assertEquals(4, tabs.getTabHost().getCurrentTab());
		assertTrue(currentTab(tabs) instanceof SettingFreeView);
		assertFalse(G.getInstance().isLogon());
	}

	@Test
	public void aSavedSessionIsRestoredFromTheServerAndTheHomeTabShows() {
		// StandInServer.login issues a key the server recognises, so start-up can fetch alice's
		// session and her profile (account A1001).
		saveSessionKey(StandInServer.login("alice"));

		TabsActivity tabs = startApp();

		assertEquals("alice", G.session.login_id);
		assertEquals("A1001", G.profile.account_id);
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		assertTrue(currentTab(tabs) instanceof HomeMemberView);
		assertEquals(View.GONE, tabs.getTabWidget().getChildAt(4).getVisibility());
		assertEquals(View.VISIBLE, tabs.getTabWidget().getChildAt(5).getVisibility());
	}

	@Test
	public void aSessionKeyTheServerDoesNotKnowEndsLoggedOut() {
		// A key the server rejects ends the same way as having no key: logged out, on tab 4.
		saveSessionKey("no-such-key");

		TabsActivity tabs = startApp();

		assertFalse(G.getInstance().isLogon());
		assertEquals(4, tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void anObsoleteVersionGetsADialogThatCannotBeCancelled() {
		// A minimum version above the app's own makes start-up show an AlertDialog that cannot be
		// dismissed; it appears asynchronously, hence the wait.
		StandInServer.setMinimumVersion("2.0.0");

		startApp();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable());
	}

	@Test
	public void aCurrentVersionGetsNoDialog() {
		startApp();
		// settle gives the version check time to answer, so a missing dialog means none was
		// needed, not one that has not appeared yet.
		settle();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * The first start shows the badge and stores the newest id as LAST_NEWS_ID. A second start in
	 * the same test sees the same news, so the stored id is unchanged and the badge stays hidden;
	 * the preferences carry over between the two startApp calls.
	 */
	@Test
	public void theNewsBadgeShowsOnlyForNewsNewerThanTheLastSeen() {
		TabsActivity tabs = startApp();
		View badge = tabs.getTabWidget().getChildAt(2).findViewById(R.id.layout_news_badge);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		int seen = PreferenceManager.getDefaultSharedPreferences(tabs).getInt("LAST_NEWS_ID", 0);
		assertTrue(seen > 0);

		TabsActivity again = startApp();
		View badgeAgain = again.getTabWidget().getChildAt(2).findViewById(R.id.layout_news_badge);
		settle();
		assertEquals(seen, PreferenceManager.getDefaultSharedPreferences(again).getInt("LAST_NEWS_ID", 0));
		assertEquals(View.GONE, badgeAgain.getVisibility());
	}
}
