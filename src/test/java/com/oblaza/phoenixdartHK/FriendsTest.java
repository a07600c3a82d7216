package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.oblaza.phoenixdartHK.menu0.FriendsTab1View;
import com.oblaza.phoenixdartHK.menu0.FriendsView;

import org.junit.Test;

/** The talk screen's friends tab. */
public class FriendsTest extends AppTestBase {

	/** Logs in and opens the talk screen from the home menu's talk link. */
	static FriendsView openTalk(String id, String password) {
		TabsActivity tabs = login(id, password);
		Activity home = tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
		waitFor(() -> G.getInstance().mHome != null && G.getInstance().mHome.menu != null);
		home.findViewById(R.id.btn_menu_3).performClick();
		FriendsView friends = next(FriendsView.class);
		return friends;
	}

	static Activity tab(FriendsView friends) {
		return friends.getLocalActivityManager().getActivity(friends.getTabHost().getCurrentTabTag());
	}

	@Test
	public void explore() {
		FriendsView friends = openTalk("alice", "alice123");
		FriendsTab1View tab1 = (FriendsTab1View) tab(friends);
		ListView list = tab1.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() > 2);
		System.out.println("TITLE " + FriendsView.mTitle.getText() + " count " + list.getAdapter().getCount());
	}
}
