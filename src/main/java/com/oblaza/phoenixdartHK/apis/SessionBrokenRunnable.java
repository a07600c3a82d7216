/*
 * Reacts to a broken session for every api except /session: it calls
 * TabsActivity.changeLogonStatus and forceSelected(4), then starts LoginView with BRANCH set to
 * SESSION_BROKEN unless last_menu_selected was already 4.
 */
package com.oblaza.phoenixdartHK.apis;

import android.content.Context;
import android.content.Intent;

import com.oblaza.phoenixdartHK.TabsActivity;
import com.oblaza.phoenixdartHK.menu4.LoginView;

class SessionBrokenRunnable implements Runnable {
	SessionBrokenRunnable(WebAccessTask outer, String api, int last_menu_selected, Context context) {
this.outer = outer;
this.api = api;
this.last_menu_selected = last_menu_selected;
this.context = context;

	}
	@Override
	public void run() {
// When the /session call itself reports the break, run does nothing at all.
if (!api.equals("/session")) {
												TabsActivity.changeLogonStatus();
												TabsActivity.forceSelected(4);
												// With last_menu_selected equal to 4,
												// forceSelected(4) is the only step after the status
												// change, so no LoginView is started.
												if (last_menu_selected != 4) {
													Intent intent = new Intent(context, LoginView.class);
													intent.putExtra("BRANCH", "SESSION_BROKEN");
													context.startActivity(intent);
												}
}
}

final WebAccessTask outer;
private final String api;
private final int last_menu_selected;
private final Context context;
}
