/*
 * Robolectric tests that drive the social-posting screen and the Twitter sign-in against
 * StandInServer, checking their dialogs, toasts, row visibility and finishing state. loggedIn
 * stores a server-issued session key before startApp so that start-up restores a logged-in
 * session. playData opens play data from the home tab, and snsPost starts SnsPostView on top of
 * it. A Facebook session is faked by writing the token, expiry and name into the facebook
 * preferences file before the screen opens. The Twitter sign-in is reached from the settings tab,
 * and one test runs it under a ProxySelector that refuses network lookups made on the main looper.
 */
package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.oblaza.phoenixdartHK.menu0.HomeMemberView;
import com.oblaza.phoenixdartHK.menu0.PlayDataView;
import com.oblaza.phoenixdartHK.menu0.SnsPostView;
import com.oblaza.phoenixdartHK.menu4.SettingMemberView;
import com.oblaza.phoenixdartHK.menu4.TwitterAuthDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

import standin.StandInServer;

/** The social screens: SnsPostView, TwitterAuthDialog, and the CustomProgressDialog they show. */
public class SocialTest extends AppTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The key has to be in the default preferences before startApp, because start-up restores the
	 * session from there (StartTest covers this); G.mHome becoming non-null is the sign that the
	 * home tab is up.
	 */
	private static TabsActivity loggedIn(String loginId) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("KEY_SESSION_SESSION_KEY", StandInServer.login(loginId)).commit();
		TabsActivity tabs = startApp();
		waitFor(() -> G.mHome != null);
		return tabs;
	}

	/**
	 * The tab host's local activity manager maps the current tab tag to the child activity;
	 * callers cast the result, so the wrong tab being current fails with a ClassCastException.
	 */
	private static Activity currentTab(TabsActivity tabs) {
		return tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
	}

	/** Play data, from the home menu. */
	private static PlayDataView playData(String loginId) {
		// The first home menu button leads to play data, and next must then return that newly
		// started screen.
		HomeMemberView home = (HomeMemberView) currentTab(loggedIn(loginId));
		home.findViewById(R.id.btn_menu_1).performClick();
		return next(PlayDataView.class);
	}

	/** SnsPostView, started from its host, play data (whose social entry the code keeps hidden). */
	private static SnsPostView snsPost(PlayDataView data) {
		// Using the play-data screen as the starting context puts SnsPostView on top of its usual
		// host.
		data.startActivity(new Intent(data, SnsPostView.class));
		return next(SnsPostView.class);
	}

	/**
	 * Depth-first walk that stops at the first view of the given type, the root included; from a
	 * decor view it tells whether the window contains such a view at all.
	 */
	private static boolean has(View v, Class<?> type) {
		if (type.isInstance(v)) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), type)) return true;
		}
		return false;
	}

	private static String text(SnsPostView post) {
		return ((EditText) post.findViewById(R.id.edit_write)).getText().toString();
	}

	/**
	 * The two Facebook tests show the expiry rule: 0 leaves the session usable, while a time in
	 * the past, in milliseconds, makes the post fail.
	 */
	private static void signInFacebook(String token, long expires) {
		app().getSharedPreferences("facebook_reference_name_key", Context.MODE_PRIVATE).edit()
				.putString("facebook_access_token_key", token).putLong("facebook_access_expires", expires)
				.putString("facebook_name", "Alice Cheung").commit();
	}

	/**
	 * Opening the screen shows a CustomProgressDialog that cannot be cancelled; it is gone once
	 * the server's text fills the box. Each spinner choice asks for confirmation first, and the
	 * positive button reloads the text for that choice (1 is today's record, 2 is today's awards).
	 */
	@Test
	public void theDataSpinnerFillsTheTextFromTheServer() {
		SnsPostView post = snsPost(playData("alice"));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof CustomProgressDialog);
		assertFalse(shadowOf(progress).isCancelable());
		assertTrue(has(progress.getWindow().getDecorView(), ProgressBar.class));
		// windowIsTranslucent is read from the dialog's own themed context, so this checks the
		// theme the dialog was built with; the default of false makes a missing attribute fail the
		// test.
		TypedArray style = progress.getContext().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
		assertTrue(style.getBoolean(0, false));
		// The text arrives asynchronously, so a non-empty box is what separates the loaded state
		// from the initial empty one.
		waitFor(() -> text(post).length() > 0);
		// The current text is also the failure message, so a mismatch prints the whole generated
		// post.
		assertTrue(text(post), text(post).startsWith("[ALICE] Stats\nClass A / Rank 12"));
		assertTrue(text(post).endsWith(" #dartsjapan\n"));
		assertFalse(progress.isShowing());

		Spinner spinner = post.findViewById(R.id.spinner_data);
		spinner.setSelection(1);
		// The confirmation AlertDialog is looked up only after settle; clicking its positive
		// button is what starts the reload.
		settle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(post).startsWith("[ALICE] Today's record"));

		spinner.setSelection(2);
		settle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(post).startsWith("[ALICE] Today's awards\nLOW TON x3"));

		// no service signed in: both rows hidden, and posting asks for one
		assertEquals(View.GONE, post.findViewById(R.id.layout_facebook).getVisibility());
		assertEquals(View.GONE, post.findViewById(R.id.layout_twitter).getVisibility());
		// With both rows hidden, posting shows pd_choice_one_more and leaves the screen open
		// instead of sending.
		post.findViewById(R.id.right_btn).performClick();
		assertEquals(post.getString(R.string.pd_choice_one_more), ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());
	}

	/**
	 * With the default network inactive, SnsPostView only shows init_cant_connection and opens no
	 * dialog, so no progress dialog waits for a reply that never comes. The count is taken after
	 * play data has loaded, so earlier dialogs are excluded.
	 */
	@Test
	public void offlineNoProgressDialogCoversTheScreenThatNoReplyWouldClear() {
		PlayDataView data = playData("alice");
		// Switched off only after playData, so the home and play-data screens still load online.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		int shown = ShadowDialog.getShownDialogs().size();

		SnsPostView post = snsPost(data);
		assertEquals(post.getString(R.string.init_cant_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertEquals("", text(post));
	}

	/**
	 * An expiry of 0 counts as signed in: the Facebook row shows, Twitter stays hidden, and
	 * posting finishes the screen with pd_sended.
	 */
	@Test
	public void withAFacebookSessionThePostGoesThroughTheSignInService() {
		signInFacebook("fb-token-alice", 0);
		SnsPostView post = snsPost(playData("alice"));
		assertEquals(View.VISIBLE, post.findViewById(R.id.layout_facebook).getVisibility());
		assertEquals(View.GONE, post.findViewById(R.id.layout_twitter).getVisibility());
		// Posting before the text arrives would hit the empty-text check instead of the service.
		waitFor(() -> text(post).length() > 0);

		post.findViewById(R.id.right_btn).performClick();
		waitFor(post::isFinishing);
		assertEquals(post.getString(R.string.pd_sended), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Two refusals in turn: an empty box gives pd_no_sending_data and the screen stays open; with
	 * text, the expired session lets the post run but it fails, the screen finishes and
	 * pd_fail_facebook is shown.
	 */
	@Test
	public void anExpiredFacebookSessionOrEmptyTextIsNotPosted() {
		signInFacebook("fb-token-alice", System.currentTimeMillis() - 60000);
		SnsPostView post = snsPost(playData("alice"));
		waitFor(() -> text(post).length() > 0);

		((EditText) post.findViewById(R.id.edit_write)).setText("");
		post.findViewById(R.id.right_btn).performClick();
		assertEquals(post.getString(R.string.pd_no_sending_data), ShadowToast.getTextOfLatestToast());

		((EditText) post.findViewById(R.id.edit_write)).setText("180!");
		post.findViewById(R.id.right_btn).performClick();
		waitFor(post::isFinishing);
		assertEquals(post.getString(R.string.pd_fail_facebook), ShadowToast.getTextOfLatestToast());
	}

	/** Runs a step as Android would: the host lets a network call on the main thread through, Android refuses it. */
	private static void refusingNetworkOnTheMainThread(Runnable step) {
		ProxySelector host = ProxySelector.getDefault();
		// java.net URL connections ask the default ProxySelector before connecting, so throwing
		// from select makes any HTTP request made on the main looper fail the way Android would
		// fail it; other threads fall through to the host's selector.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.myLooper() == Looper.getMainLooper()) throw new NetworkOnMainThreadException();
				return host.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				host.connectFailed(uri, address, e);
			}
		});
		try {
			step.run();
		} finally {
			// Restoring the selector in finally keeps a failed assertion from leaking the wrapper
			// into later tests.
			ProxySelector.setDefault(host);
		}
	}

	/** The Twitter sign-in, opened from the settings tab, once it shows the stand-in's authorization page. */
	private static TwitterAuthDialog twitterSignIn(TabsActivity tabs) {
		// Tab 5 is the member settings tab, which StartTest shows becoming visible after a
		// restored session.
		tabs.getTabWidget().getChildTabViewAt(5).findViewById(R.id.layout_tab).performClick();
		SettingMemberView settings = (SettingMemberView) currentTab(tabs);
		settings.startActivityForResult(new Intent(settings, TwitterAuthDialog.class), 7477);
		TwitterAuthDialog dialog = next(TwitterAuthDialog.class);
		WebView web = dialog.findViewById(R.id.webViewTwitter);
		// The authorization page loads only after a request token has been fetched, so the URL is
		// polled; it must carry a token of word characters and lang=ja.
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().matches(Pattern.quote(StandInServer.baseUrl() + "/oauth/authorizationURL?oauth_token=") + "\\w+&lang=ja"));
		return dialog;
	}

	private static SharedPreferences twitterPreferences() {
		return app().getSharedPreferences("twitter_reference_name_key", Context.MODE_PRIVATE);
	}

	@Test
	public void aGrantedTwitterSignInStoresTheTokenAndGivesBackTheName() {
		TabsActivity tabs = loggedIn("alice");
		refusingNetworkOnTheMainThread(() -> {
			TwitterAuthDialog dialog = twitterSignIn(tabs);
			WebView web = dialog.findViewById(R.id.webViewTwitter);
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "oauth://phoenixdart?oauth_token=t1&oauth_verifier=v1"));
			waitFor(dialog::isFinishing);

			assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
			assertEquals("standin", shadowOf(dialog).getResultIntent().getStringExtra("screen_name"));
			assertEquals("standin", twitterPreferences().getString("twitter_name", null));
			assertTrue(twitterPreferences().getString("twitter_access_token", "").matches("\\w{16}"));
		});
	}

	@Test
	public void backEndsTheTwitterSignInCancelledWithNothingStored() {
		TwitterAuthDialog dialog = twitterSignIn(loggedIn("alice"));
		// onKeyUp is called directly with a back key-up event; this alone must finish the dialog
		// with RESULT_CANCELED and leave no access token stored.
		dialog.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertNull(twitterPreferences().getString("twitter_access_token", null));
	}
}
