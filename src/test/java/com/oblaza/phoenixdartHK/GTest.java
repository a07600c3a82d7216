package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.oblaza.phoenixdartHK.apis.ProfileMine;
import com.oblaza.phoenixdartHK.apis.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** G's session rules: what is copied is saved and restored, and clearing it logs out. */
public class GTest extends AppTestBase {

	@Test
	public void copiedSessionIsRestoredAfterTheProcessIsLostAndClearLogsOut() {
		Context context = RuntimeEnvironment.getApplication();
		Session session = new Session();
		session.session_key = "k1";
		session.type = "account";
		session.login_id = "player1";
		ProfileMine profile = new ProfileMine();
		profile.member_id = 7;
		G.getInstance().sessionCopy(context, session);
		G.getInstance().profileMineCopy(context, profile);

		G.session = new Session();
		G.profile = null;
		G.getInstance().startInitializeForApp(context);

		assertTrue(G.getInstance().isLogon());
		assertEquals("player1", G.session.login_id);
		assertEquals(7, G.profile.member_id);
		assertTrue(G.getInstance().isAccountType());
		assertFalse(G.getInstance().isPaidUser());

		G.getInstance().sessionClear(context);
		assertFalse(G.getInstance().isLogon());
		assertNull(G.profile);
		assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_SESSION_SESSION_KEY", null));
		G.getInstance().startInitializeForApp(context);
		assertFalse(G.getInstance().isLogon());
	}

	@Test
	public void settingsAreRestoredPerMember() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("SETTING_START_SOUND", false)
				.putBoolean("SETTING_PUSH_NOTI_KEY_7", false)
				.putInt("SHOP_SEARCH_CONDITIONS", 9).commit();
		ProfileMine profile = new ProfileMine();
		profile.member_id = 7;
		G.getInstance().profileMineCopy(context, profile);

		G.getInstance().startInitializeForApp(context);

		assertFalse(G.setting_start_sound);
		assertFalse(G.setting_push_noti);
		assertTrue(G.setting_preview);
		assertEquals(9, G.shop_search_conditions);
	}
}
