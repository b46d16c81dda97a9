/*
 * Tests the ways to change the signed-in user's status: the dialog behind MainMenu's status tile
 * and the action-bar editor of several AdsBaseActivity screens. Each change must reach the server,
 * read back with getMyProfile for user 1, and the local profile table, read through
 * DatabaseHandler. It must also show in the label and as the editor's hint. An empty field sends
 * nothing, while a blank one reaches the server, whose refusal message is shown.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	private static String storedStatus() {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		// Reads the first row of the profile table, so it relies on that row being the signed-in
		// user's.
		return db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "").get(0).get("status");
	}

	private static String serverStatus() {
		return APICall.getMyProfile(1).optJSONObject("data").optString("status");
	}

	@Test
	public void theHomeScreensStatusDialogSavesMyStatus() throws Exception {
		Harness.signIn("demo", "demo123");
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.metro_mystatus).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		final TextView label = (TextView) dialog.findViewById(R.id.update_status_update_status_name);
		EditText edit = (EditText) dialog.findViewById(R.id.update_status_update_status_edit_text_name);
		View button = dialog.findViewById(R.id.update_status_update_status_img_btn_edit_name);
		// The label is filled in after the dialog opens, so the test waits for it before the first
		// click.
		Harness.waitFor("my status", () -> "Hello there".contentEquals(label.getText()));

		// One button toggles between label and editor: the first click opens the editor and the
		// second saves what was typed.
		button.performClick();
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.setText("Busy today");
		button.performClick();

		Harness.waitFor("the new status", () -> "Busy today".equals(storedStatus()));
		Harness.waitFor("the label", () -> "Busy today".contentEquals(label.getText()));
		assertEquals("Busy today", edit.getHint().toString());
		assertFalse(dialog.isShowing());
		assertEquals("Busy today", serverStatus());
	}

	@Test
	public void aRefusalShowsTheServersMessageAndAnEmptyStatusSendsNothing() throws Exception {
		// MainMenu's pollers from the test above keep running
		Harness.signIn("demo", "demo123");
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.metro_mystatus).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		final TextView label = (TextView) dialog.findViewById(R.id.update_status_update_status_name);
		EditText edit = (EditText) dialog.findViewById(R.id.update_status_update_status_edit_text_name);
		View button = dialog.findViewById(R.id.update_status_update_status_img_btn_edit_name);
		// The starting status is read from the server rather than assumed, since another test in
		// this class may already have changed it.
		final String before = serverStatus();
		Harness.waitFor("my status", () -> before.contentEquals(label.getText()));

		// empty: back to the label, no request
		button.performClick();
		button.performClick();
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals(View.INVISIBLE, edit.getVisibility());
		// The latest dialog is still this one, so no progress or alert dialog opened and no
		// request was made.
		assertSame(dialog, ShadowDialog.getLatestDialog());

		// blank: the server refuses with its message
		button.performClick();
		// The spaces make the field non-empty for the app, but the server trims them and refuses
		// with code 400.
		edit.setText("   ");
		button.performClick();
		// ProgressDialog is itself an AlertDialog, so it is skipped while waiting for the message
		// box.
		Harness.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The status must not be empty.", shadowOf(alert).getMessage().toString());
		assertEquals(before, serverStatus());
		assertEquals(before, storedStatus());
	}

	@Test
	public void everyActionBarEditorSavesMyStatus() throws Exception {
		Harness.signIn("demo", "demo123");
		// Stores a profile row for user 1 locally; storedStatus() reads it back after each save.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addAllDataProfileUser(1, "Demo", "Hello there", "", "", "1", "demo");
		Intent home = new Intent(RuntimeEnvironment.getApplication(), Homepage.class)
				.putExtra("avatar", "").putExtra("thumb", "").putExtra("status", "Hello there");
		Intent web = new Intent(RuntimeEnvironment.getApplication(), UniversalWebview.class).putExtra("url", "about:blank");
		// Homepage gets its avatar, thumb and status extras and UniversalWebview a blank page URL;
		// the other screens are built from a bare intent.
		ActivityController<?>[] screens = { Robolectric.buildActivity(Homepage.class, home), Robolectric.buildActivity(UniversalWebview.class, web),
				Robolectric.buildActivity(Setting.class), Robolectric.buildActivity(InviteFriend.class), Robolectric.buildActivity(BlockList.class) };
		for (ActivityController<?> screen : screens) {
			// The status names the screen, so the previous screen's save cannot satisfy this
			// round's wait.
			final String status = "Status from " + screen.get().getClass().getSimpleName();
			View bar = ((AdsBaseActivity) screen.setup().get()).getSupportActionBar().getCustomView();
			final TextView label = (TextView) bar.findViewById(R.id.homepage_status);
			EditText edit = (EditText) bar.findViewById(R.id.homepage_edit_status);
			label.performClick();
			assertEquals(View.VISIBLE, edit.getVisibility());
			edit.setText(status);
			edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
			Harness.waitFor(status, () -> status.equals(storedStatus()) && status.contentEquals(label.getText()));
			assertEquals(status, edit.getHint().toString());
			assertEquals(status, serverStatus());
			// my profile, from my avatar, shows the new status
			bar.findViewById(R.id.homepage_avatar).performClick();
			// The avatar starts another activity with the status as an extra, which shows the new
			// status is carried on, not the one the screen opened with.
			assertEquals(status, shadowOf(screen.get()).getNextStartedActivity().getStringExtra("status"));
			// Each screen is torn down before the next one is built.
			screen.pause().stop().destroy();
		}
	}
}
