/*
 * Opens a friend's profile the way a user reaches it: sign in, fill the local profile, friend,
 * message and activity tables, open the friends tab of Homepage and tap the friend's row. The
 * first test removes user 2 with the block box ticked. It checks that every local row for that
 * user disappears, that other friends stay, and that the server now lists user 2 as blocked and no
 * longer as a friend. The second test checks that Cancel changes nothing, and that a removal the
 * server refuses still closes the screen but keeps the local rows. The static fields are set by
 * open() and read by rowsOf() and the @After method.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileFriendTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	static ActivityController<ProfileFriend> shown;
	static ExpandableListView friends;
	static DatabaseHandler db;

	/** Pauses the screen, as the next screen would, so its banner view leaves the action bar. */
	@After
	public void pause() {
		shown.pause();
	}

	/** Signs in with the local tables filled (Dave as a friend too), opens the friends tab and taps the friend of that name. */
	private static ProfileFriend open(String name, boolean daveToo) throws Exception {
		Harness.signIn("demo", "demo123");
		Context app = RuntimeEnvironment.getApplication();
		Harness.storeProfileAndFriends(app);
		db = new DatabaseHandler(app);
		if (daveToo) {
			// User 5 exists only in the local table and is not a friend on the server, which is
			// what makes the removal in the second test fail.
			db.addAllDataProfile(DatabaseHandler.TABLE_FRIEND_USER, 5, "dave", "", "", "Dave", "Hi");
		}
		// messages as the message poller stores them
		db.addMessage(2, 1, 1, "Hi Demo", "2024-05-01 09:00:00", "1", "0", 1, "", "", "", "");
		db.addMessage(3, 1, 4, "Gym tomorrow?", "2024-05-02 18:00:00", "0", "0", 0, "", "", "", "");
		db.addMessage(5, 1, 5, "Hey", "2024-05-03 18:00:00", "0", "0", 0, "", "", "", "");
		// The lobby page is opened so its activities are fetched into the local table, giving
		// every friend a lobi row for rowsOf to count.
		ActivityController<Homepage> home = Harness.openHomepage(1);
		friends = (ExpandableListView) Harness.page(home.get(), FriendList.class).findViewById(R.id.chatListView);
		Harness.page(home.get(), Lobi.class);
		Harness.waitFor("the activities", () -> db.getDataLobi().size() == 2);
		// Group 1 of the expandable list holds the friends. Tapping a child records a
		// ProfileFriend intent, and Homepage is paused before that screen is built, as navigation
		// would do.
		FriendsTabTest.child(friends, 1, name).performClick();
		home.pause();
		shown = Robolectric.buildActivity(ProfileFriend.class, shadowOf(home.get()).getNextStartedActivity()).setup();
		return shown.get();
	}

	/**
	 * Counts a user's local footprint as friend rows, plus messages in either direction, plus lobi
	 * rows. For user 2 that is 1 + 1 + 1 = 3.
	 */
	private static int rowsOf(int userid) {
		return db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_USER, " WHERE userid = " + userid).size()
				+ db.getAllMessageWithQuery(" WHERE userid_from = " + userid + " OR userid_to = " + userid).size()
				+ db.getDataLobiQuery(" WHERE lobi_iduser = " + userid).size();
	}

	private static Dialog removeDialog(ProfileFriend profile) {
		profile.findViewById(R.id.profile_friend_btn_remove_friend).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aFriendsProfileShowsAndRemovingWithTheBlockBoxDropsTheirLocalRows() throws Exception {
		final ProfileFriend profile = open("Alice", false);
		assertEquals("alice", ((TextView) profile.findViewById(R.id.profile_friend_username_value)).getText().toString());
		assertEquals("Coffee first", ((TextView) profile.findViewById(R.id.profile_friend_status_value)).getText().toString());
		TextView name = (TextView) profile.getSupportActionBar().getCustomView().findViewById(R.id.profile_friend_custom_action_bar_name);
		assertEquals("Alice", name.getText().toString());
		final TextView page = (TextView) profile.findViewById(R.id.profile_friend_special_page_tv);
		Harness.waitFor("the special page name", () -> "Recipes".contentEquals(page.getText()));
		assertEquals(GeneralTools.pathWebView + "special_page/2",
				shadowOf((android.webkit.WebView) profile.findViewById(R.id.profile_friend_special_page_webview)).getLastLoadedUrl());
		// User 2 has one friend row, one message and one activity, so rowsOf returns 3.
		assertEquals(3, rowsOf(2));

		Dialog dialog = removeDialog(profile);
		((CheckBox) dialog.findViewById(R.id.dialog_remove_friend_ignore_cb)).performClick();
		dialog.findViewById(R.id.dialog_remove_friend_remove_btn).performClick();
		// The profile finishes only after the server answers, so finishing marks the end of the
		// removal round trip.
		Harness.waitFor("the removal", () -> profile.isFinishing());
		assertEquals(0, rowsOf(2));
		// User 3 was not removed, so all three of their rows remain.
		assertEquals(3, rowsOf(3));
		assertEquals("Bob", FriendsTabTest.names(friends.getExpandableListAdapter(), 1));
		// The server's own block list and friend list confirm the removal and the block were sent,
		// not only applied locally.
		JSONObject blocked = new JSONObject(APICall.post("profile/blockedlist", "userid", "1", "session", APICall.SESSION));
		assertTrue(blocked.toString(), blocked.getJSONObject("message").toString().contains("\"Alice\""));
		assertFalse(APICall.get("a_FriendList.php").contains("\"alice\""));
	}

	@Test
	public void cancelSendsNothingAndARefusedRemovalKeepsTheLocalRows() throws Exception {
		// dave is in the local table but not a friend on the server
		final ProfileFriend profile = open("Dave", true);
		Dialog dialog = removeDialog(profile);
		dialog.findViewById(R.id.dialog_remove_friend_cancel_btn).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(profile.isFinishing());

		removeDialog(profile).findViewById(R.id.dialog_remove_friend_remove_btn).performClick();
		Harness.waitFor("the refusal", () -> profile.isFinishing());
		// User 5 has a friend row and one message but no lobi row, giving 2. Both survive even
		// though the screen closed.
		assertEquals(2, rowsOf(5));
	}
}
