/*
 * Drives the home screen under Robolectric against the local server that Harness starts once for
 * the class. After signing in as demo, it checks four things in turn: the local profile table ends
 * up holding only the signed-in user, the avatar and status load, each tile starts the expected
 * screen, and the friend drawer shows the request count and routes every row. It then checks that
 * a pause and resume read the stored status again. Started intents are consumed in tap order
 * through started(), so every tap must be followed by exactly one read.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	/**
	 * Taps a tile and pops the next Intent Robolectric recorded, returning its class name and its
	 * "url" extra joined by a space. An absent extra prints as "null", which is why the Setting,
	 * Homepage and ProfileUser checks end in " null".
	 */
	private static String started(MainMenu menu, int tile) {
		menu.findViewById(tile).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		return intent.getComponent().getClassName() + " " + intent.getStringExtra("url");
	}

	@Test
	public void homeScreenShowsMyProfileAndOpensEachScreenAndTheDrawer() throws Exception {
		Harness.signIn("demo", "demo123");
		final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		// A leftover row for user 2 is stored before MainMenu starts, so the later size-1 check
		// shows the profile table is replaced rather than appended to.
		db.addAllDataProfileUser(2, "Alice", "Coffee first", "alice.png", "alice.png", "1", "alice"); // signed in here before
		ActivityController<MainMenu> shown = Robolectric.buildActivity(MainMenu.class).setup();
		final MainMenu menu = shown.get();

		// The profile arrives asynchronously, so the test polls until the row for userid 1 exists
		// before reading the table.
		Harness.waitFor("my profile", () -> !db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, " WHERE userid = 1").isEmpty());
		ArrayList<HashMap<String, String>> profile = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
		assertEquals(1, profile.size());
		assertEquals("1", profile.get(0).get("userid"));
		assertEquals("Demo", profile.get(0).get("name"));
		final ImageView avatar = (ImageView) menu.findViewById(R.id.metro_avatar);
		Harness.waitFor("my avatar", () -> avatar.getDrawable() != null);

		// my status, in the status dialog
		menu.findViewById(R.id.metro_mystatus).performClick();
		TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.update_status_update_status_name);
		assertEquals("Hello there", status.getText().toString());

		// Web tiles open UniversalWebview with GeneralTools.pathWebView plus a path. The lobby and
		// myworld paths end in the signed-in user's id, 1.
		String web = UniversalWebview.class.getName() + " " + GeneralTools.pathWebView;
		assertEquals(web + "help", started(menu, R.id.metro_help));
		assertEquals(web + "lobby/1", started(menu, R.id.metro_lobby));
		assertEquals(web + "myworld/1", started(menu, R.id.metro_myworld));
		assertEquals(Setting.class.getName() + " null", started(menu, R.id.metro_setting));
		assertEquals(Homepage.class.getName() + " null", started(menu, R.id.metro_chat));
		assertEquals(ProfileUser.class.getName() + " null", started(menu, R.id.metro_avatar));

		final ListView drawer = (ListView) menu.findViewById(R.id.metro_left_drawer);
		menu.findViewById(R.id.metro_friend).performClick();

		// the friend poller fills the requests badge: carol asks demo
		Harness.waitFor("the requests badge", () -> {
			// Position 1 is the friend-requests row. getView builds a fresh row from the adapter
			// data on every poll, so the badge reflects the current count rather than a row
			// already on screen.
			View row = drawer.getAdapter().getView(1, null, drawer);
			TextView count = (TextView) row.findViewById(R.id.nav_drawer_counter);
			return count.getVisibility() == View.VISIBLE && "1".contentEquals(count.getText());
		});

		String[] expected = { Homepage.class.getName(), Homepage.class.getName(), InviteFriend.class.getName(), BlockList.class.getName() };
		// Rows 0 and 1 both open Homepage on the friends tab, with a "list" extra of 1 - i: 1 for
		// row 0 and 0 for row 1. Rows 2 and 3 open InviteFriend and BlockList with no such extras.
		for (int i = 0; i < 4; i++) {
			shadowOf(drawer).performItemClick(i);
			Intent intent = shadowOf(menu).getNextStartedActivity();
			assertEquals(expected[i], intent.getComponent().getClassName());
			if (i < 2) {
				assertEquals(1 - i, intent.getIntExtra("list", -1));
				assertTrue(intent.getBooleanExtra("tabfriend", false));
			}
		}

		// a resume shows my stored status as HTML, as the first showing did
		db.updateTable(DatabaseHandler.TABLE_PROFILE_USER, DatabaseHandler.STATUS, "Tea &amp; cake", "userid = 1");
		// pause().resume() runs onResume again, which re-reads the status from the table. The
		// stored "&amp;" showing as "&" proves the text goes through HTML rendering.
		shown.pause().resume();
		assertEquals("Tea & cake", status.getText().toString());
	}
}
