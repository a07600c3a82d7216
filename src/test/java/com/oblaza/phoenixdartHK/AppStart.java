package com.oblaza.phoenixdartHK;

import android.app.Activity;

import org.junit.Test;

/**
 * The start command (see README): opens StartView with the stand-in server running, lets the app go
 * on to TabsActivity, and prints which screen and tab are showing. -Dlogin=ID:PASSWORD first logs
 * that member in, so the start goes through the saved session.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() {
		String login = System.getProperty("login");
		if (login != null) {
			String[] idPassword = login.split(":", 2);
			login(idPassword[0], idPassword[1]);
			G.session = new com.oblaza.phoenixdartHK.apis.Session();
			G.profile = null;
		}
		TabsActivity tabs = startApp();
		Activity tab = tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
		System.out.println("Showing: " + tabs.getClass().getSimpleName() + ", tab " + tabs.getTabHost().getCurrentTab()
				+ " (" + tab.getClass().getSimpleName() + "), logged " + (G.getInstance().isLogon() ? "in as " + G.session.login_id : "out"));
	}
}
