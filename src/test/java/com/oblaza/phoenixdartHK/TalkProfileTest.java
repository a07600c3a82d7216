/*
 * Robolectric tests of creating a talk profile (TalkProfileCreateView) and editing one
 * (TalkProfileView), checking both the app's G.profile and what the server returns from
 * /profile/mine. openCreate logs in frank, who has no profile, passes LegalView's terms and waits
 * for the form to prefill. openEdit logs in alice and opens TalkProfileView from member settings.
 * Each save is the right button followed by the positive button of a confirmation dialog. The
 * photo tests answer a picker result and then a CROP result that carries a bitmap.
 */
package com.oblaza.phoenixdartHK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblaza.phoenixdartHK.menu0.FriendsView;
import com.oblaza.phoenixdartHK.menu0.LegalView;
import com.oblaza.phoenixdartHK.menu4.SettingMemberView;
import com.oblaza.phoenixdartHK.menu4.TalkProfileCreateView;
import com.oblaza.phoenixdartHK.menu4.TalkProfileView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The talk profile: created through the terms from the home screen's talk link, and edited from member settings. */
public class TalkProfileTest extends AppTestBase {

	private static Activity currentTab(TabsActivity tabs) {
		return tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the server directly with the session key, bypassing the app, so assertions see what was
	 * actually stored; a non-200 reply fails with the body as its message.
	 */
	private static String mine(String key) {
		StandInServer.Reply r = StandInServer.api("/profile/mine", Collections.singletonMap("session_key", key));
		assertEquals(r.body, 200, r.code);
		return r.body;
	}

	/**
	 * Clicks a button on the latest AlertDialog, then drains the main looper so the click's
	 * handler has run before the test goes on.
	 */
	private static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs frank in (no talk profile), follows the home screen's talk link and agrees to the terms. */
	private static TalkProfileCreateView openCreate() {
		TabsActivity tabs = login("frank", "frank123");
		// A member_id of -1 is the no-profile state that makes the talk link go to the terms
		// screen.
		assertEquals(-1, G.profile.member_id);
		Activity home = currentTab(tabs);
		waitFor(() -> G.mHome != null);
		home.findViewById(R.id.btn_menu_3).performClick();
		LegalView legal = next(LegalView.class);
		WebView web = (WebView) legal.findViewById(R.id.webview);
		// The terms arrive as loaded HTML data rather than a URL, which is why getLastLoadData is
		// checked; it is polled because it is fetched asynchronously.
		waitFor(() -> shadowOf(web).getLastLoadData() != null);
		assertTrue(shadowOf(web).getLastLoadData().data.contains("Talk terms of use"));

		legal.findViewById(R.id.btn_agree).performClick();
		TalkProfileCreateView create = next(TalkProfileCreateView.class);
		// The form is prefilled from the server asynchronously, and the name is the field that
		// signals it is done.
		waitFor(() -> text(create, R.id.edit_name).length() > 0);
		return create;
	}

	@Test
	public void theTalkLinkLeadsThroughTheTermsToACreatedProfileAndTheFriends() {
		TalkProfileCreateView create = openCreate();
		// Read now, while the static field still refers to the terms screen, so that the test can
		// later check it finished too.
		LegalView legal = (LegalView) LegalView.mActivity;
		assertEquals("FRANKIE", text(create, R.id.edit_name));
		assertEquals("Sunday player", text(create, R.id.edit_status));
		assertEquals("1992-03-03", text(create, R.id.txt_birthday));
		assertTrue(create.findViewById(R.id.btn_male).isSelected());

		// a name is needed: a toast, and nothing is asked or sent
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) create.findViewById(R.id.edit_name)).setText("");
		create.findViewById(R.id.right_btn).performClick();
		assertEquals(create.getString(R.string.set_feedback_name_field1), ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

		((EditText) create.findViewById(R.id.edit_name)).setText("Frank T");
		create.findViewById(R.id.btn_female).performClick();
		create.findViewById(R.id.right_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(create::isFinishing);

		assertEquals(6, G.profile.member_id);
		assertEquals("Frank T", G.profile.name);
		assertEquals("f", G.profile.gender);
		assertTrue(legal.isFinishing());
		Intent friends = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FriendsView.class.getName(), friends.getComponent().getClassName());
		String body = mine(G.session.session_key);
		assertTrue(body, body.contains("\"name\":\"Frank T\"") && body.contains("\"gender\":\"f\""));
	}

	@Test
	public void aChosenPhotoIsUploadedWithTheNewProfile() {
		TalkProfileCreateView create = openCreate();

		// Item 1 of the photo menu starts a picker for a result. Answering it with a content URI
		// makes the screen start the CROP action, and the bitmap in the crop reply's "data" extra
		// becomes the photo.
		create.findViewById(R.id.btn_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		Intent crop = shadowOf(create).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		shadowOf(create).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		create.findViewById(R.id.right_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(create::isFinishing);

		// After the upload, image_url points into the server's /files/ path, and the server's own
		// record contains the same URL.
		assertTrue(G.profile.image_url, G.profile.image_url.contains("/files/"));
		assertTrue(mine(G.session.session_key).contains(G.profile.image_url));
	}

	private static TalkProfileView openEdit() {
		TabsActivity tabs = login("alice", "alice123");
		tabs.getTabWidget().getChildTabViewAt(5).findViewById(R.id.layout_tab).performClick();
		Activity settings = currentTab(tabs);
		assertTrue(settings instanceof SettingMemberView);
		settings.findViewById(R.id.btn_talk_profile).performClick();
		return next(TalkProfileView.class);
	}

	/**
	 * Alice starts as "Alice", female, with a birthday in month index 4 of 1990 (May, since
	 * DatePicker months count from 0). Saving with nothing changed shows pd_no_change and opens no
	 * dialog. After the edits, both G.profile and the server's record must hold all four new
	 * values, and the screen sets RESULT_OK.
	 */
	@Test
	public void editedNameStatusBirthdayAndGenderAreKeptByTheServerAndShownByG() {
		TalkProfileView edit = openEdit();
		assertEquals("Alice", text(edit, R.id.edit_name));
		assertTrue(edit.findViewById(R.id.btn_female).isSelected());

		// nothing changed: a toast, and nothing is asked or sent
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		edit.findViewById(R.id.right_btn).performClick();
		assertEquals(edit.getString(R.string.pd_no_change), ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

		((EditText) edit.findViewById(R.id.edit_name)).setText("Alice W");
		((EditText) edit.findViewById(R.id.edit_status)).setText("Double in");
		edit.findViewById(R.id.btn_male).performClick();
		edit.findViewById(R.id.layout_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(1990, picker.getDatePicker().getYear());
		assertEquals(4, picker.getDatePicker().getMonth());
		// Year 1991, month 0 and day 2 mean January 2nd, shown as 1991-01-02 because months are
		// 0-based.
		picker.updateDate(1991, 0, 2);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drained so that the date listener has written the text field before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1991-01-02", text(edit, R.id.txt_birthday));

		edit.findViewById(R.id.right_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The update is asynchronous, so the new name in G.profile marks that the reply has been
		// applied.
		waitFor(() -> "Alice W".equals(G.profile.name));

		assertEquals("Double in", G.profile.status);
		assertEquals("1991-01-02", G.profile.birthday);
		assertEquals("m", G.profile.gender);
		String body = mine(G.session.session_key);
		assertTrue(body, body.contains("\"name\":\"Alice W\"") && body.contains("\"birthday\":\"1991-01-02\"")
				&& body.contains("\"status\":\"Double in\"") && body.contains("\"gender\":\"m\""));
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	/**
	 * Item 2 of the photo menu removes the photo: the view falls back to img_solo_medium and the
	 * server already holds an empty image_url before any save. A later update that changes only
	 * the status must keep it empty rather than send the old URL again.
	 */
	@Test
	public void aDeletedPhotoStaysDeletedOnTheNextUpdate() {
		TalkProfileView edit = openEdit();
		// a new photo, uploaded with an update
		edit.findViewById(R.id.btn_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		edit.findViewById(R.id.right_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> G.profile.image_url.contains("/files/"));

		edit.findViewById(R.id.btn_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ImageView photo = (ImageView) edit.findViewById(R.id.img_photo);
		waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() == R.drawable.img_solo_medium);
		assertTrue(mine(G.session.session_key).contains("\"image_url\":\"\""));

		((EditText) edit.findViewById(R.id.edit_status)).setText("Photo off");
		edit.findViewById(R.id.right_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "Photo off".equals(G.profile.status));
		assertEquals("", G.profile.image_url);
		assertTrue(mine(G.session.session_key).contains("\"image_url\":\"\""));
	}
}
