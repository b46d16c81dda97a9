/*
 * Checks the friend search on the SearchFriend screen's action bar. After signing in as demo, it
 * types a name, fires the keyboard's search action and waits until that search's progress dialog
 * is gone. It then asserts that the field is cleared for a user who is found and kept for one who
 * is not.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchFriendTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	/** Searches for the name and waits for the answer. */
	private static void search(EditText field, String name) throws Exception {
		field.setText(name);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The dialog is taken right after the action, so the wait is on this search's progress
		// dialog and not on one left from an earlier search.
		final Dialog progress = ShadowDialog.getLatestDialog();
		Harness.waitFor("the answer", () -> !progress.isShowing());
	}

	@Test
	public void aFoundUserClearsTheFieldAndAnUnknownOneKeepsIt() throws Exception {
		Harness.signIn("demo", "demo123");
		SearchFriend screen = Robolectric.buildActivity(SearchFriend.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchFriend.class)).setup().get();
		EditText field = (EditText) screen.getSupportActionBar().getCustomView().findViewById(R.id.search_edit_text);
		search(field, "alice");
		assertEquals("", field.getText().toString());
		search(field, "nobody");
		assertEquals("nobody", field.getText().toString());
	}
}
