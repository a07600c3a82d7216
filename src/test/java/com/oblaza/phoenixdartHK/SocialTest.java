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
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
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

import standin.StandInServer;

/** The social screens: SnsPostView, TwitterAuthDialog, and the CustomProgressDialog they show. */
public class SocialTest extends AppTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static TabsActivity loggedIn(String loginId) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("KEY_SESSION_SESSION_KEY", StandInServer.login(loginId)).commit();
		TabsActivity tabs = startApp();
		waitFor(() -> G.mHome != null);
		return tabs;
	}

	private static Activity currentTab(TabsActivity tabs) {
		return tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
	}

	/** Play data, from the home menu. */
	private static PlayDataView playData(String loginId) {
		HomeMemberView home = (HomeMemberView) currentTab(loggedIn(loginId));
		home.findViewById(R.id.btn_menu_1).performClick();
		return next(PlayDataView.class);
	}

	/** SnsPostView, started from its host, play data (whose social entry the code keeps hidden). */
	private static SnsPostView snsPost(PlayDataView data) {
		data.startActivity(new Intent(data, SnsPostView.class));
		return next(SnsPostView.class);
	}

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

	private static void signInFacebook(String token, long expires) {
		app().getSharedPreferences("facebook_reference_name_key", Context.MODE_PRIVATE).edit()
				.putString("facebook_access_token_key", token).putLong("facebook_access_expires", expires)
				.putString("facebook_name", "Alice Cheung").commit();
	}

	@Test
	public void theDataSpinnerFillsTheTextFromTheServer() {
		SnsPostView post = snsPost(playData("alice"));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof CustomProgressDialog);
		assertFalse(shadowOf(progress).isCancelable());
		assertTrue(has(progress.getWindow().getDecorView(), ProgressBar.class));
		TypedArray style = progress.getContext().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
		assertTrue(style.getBoolean(0, false));
		waitFor(() -> text(post).length() > 0);
		assertTrue(text(post), text(post).startsWith("[ALICE] Stats\nClass A / Rank 12"));
		assertTrue(text(post).endsWith(" #dartsjapan\n"));
		assertFalse(progress.isShowing());

		Spinner spinner = post.findViewById(R.id.spinner_data);
		spinner.setSelection(1);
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
		post.findViewById(R.id.right_btn).performClick();
		assertEquals(post.getString(R.string.pd_choice_one_more), ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());
	}

	@Test
	public void offlineNoProgressDialogCoversTheScreenThatNoReplyWouldClear() {
		PlayDataView data = playData("alice");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		int shown = ShadowDialog.getShownDialogs().size();

		SnsPostView post = snsPost(data);
		assertEquals(post.getString(R.string.init_cant_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertEquals("", text(post));
	}

	@Test
	public void withAFacebookSessionThePostGoesThroughTheSignInService() {
		signInFacebook("fb-token-alice", 0);
		SnsPostView post = snsPost(playData("alice"));
		assertEquals(View.VISIBLE, post.findViewById(R.id.layout_facebook).getVisibility());
		assertEquals(View.GONE, post.findViewById(R.id.layout_twitter).getVisibility());
		waitFor(() -> text(post).length() > 0);

		post.findViewById(R.id.right_btn).performClick();
		waitFor(post::isFinishing);
		assertEquals(post.getString(R.string.pd_sended), ShadowToast.getTextOfLatestToast());
	}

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

	@Test
	public void twitterSignInWithNoServiceEndsCancelled() {
		TabsActivity tabs = loggedIn("alice");
		tabs.getTabWidget().getChildTabViewAt(5).findViewById(R.id.layout_tab).performClick();
		SettingMemberView settings = (SettingMemberView) currentTab(tabs);
		settings.startActivityForResult(new Intent(settings, TwitterAuthDialog.class), 7477);
		TwitterAuthDialog dialog = next(TwitterAuthDialog.class);
		settle();

		WebView web = dialog.findViewById(R.id.webViewTwitter);
		assertEquals("&lang=ja", shadowOf(web).getLastLoadedUrl());

		dialog.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertNull(app().getSharedPreferences("twitter_reference_name_key", Context.MODE_PRIVATE).getString("twitter_access_token", null));
	}
}
