/*
 * Tests the blocked-users screen against a fake server that is seeded with block pairs. open()
 * signs in, stores the profile and friends, opens the screen and waits for its counter to fill.
 * The tests then click a row's unblock button and check the list, the counter and the server's own
 * blocked list. The static fields hold the open screen, its list and its counter, so the helpers
 * and the @After pause all work on one activity; call open() before any other helper.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;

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
public class BlockListTest {

	@BeforeClass
	public static void server() throws Exception {
		// demo blocked alice, carol, bob and dave, bob blocked dave
		Harness.start("{\"blocks\": [{\"by\": 1, \"user\": 2}, {\"by\": 1, \"user\": 4}, {\"by\": 1, \"user\": 3}, {\"by\": 1, \"user\": 5},"
				+ " {\"by\": 3, \"user\": 5}]}");
	}

	static ActivityController<BlockList> shown;
	static ListView list;
	static TextView counter;

	/** Pauses the screen, as the next screen would, so its banner view leaves the action bar. */
	@After
	public void pause() {
		shown.pause();
	}

	/** Opens BlockList from the drawer and waits for the blocked users. */
	private static void open() throws Exception {
		Harness.signIn("demo", "demo123");
		Harness.storeProfileAndFriends(RuntimeEnvironment.getApplication());
		shown = Robolectric.buildActivity(BlockList.class).setup();
		list = (ListView) shown.get().findViewById(R.id.blocklist_listview);
		counter = (TextView) shown.get().findViewById(R.id.blocklist_counter_text);
		// The wait ends once the counter shows a count in parentheses, which these tests take as
		// the sign that the list has arrived.
		Harness.waitFor("the blocked users", () -> counter.getText().toString().contains("("));
	}

	private static void unblock(String name) {
		// Finds the row whose name text matches name, then clicks the unblock button inside that
		// row.
		Harness.row(list, R.id.section_unblockedlist_text__search_name, name).findViewById(R.id.section_unblockedlist_btn_unblocked).performClick();
	}

	private static String blockedOnServer() {
		// Asks the server for user 1's blocked list with the signed-in session; the tests only
		// search its raw text for names.
		return APICall.post("profile/blockedlist", "userid", "1", "session", APICall.SESSION);
	}

	@Test
	public void blockedUsersShowWithTheirCountAndUnblockDropsTheRow() throws Exception {
		open();
		String names = Harness.names(list, R.id.section_unblockedlist_text__search_name);
		assertTrue(names, names.startsWith("Alice Carol Bob"));
		// The expected count is read from the adapter, so with four rows the counter must read
		// "Block list (4)".
		int blocked = list.getAdapter().getCount();
		assertEquals("Block list (" + blocked + ")", counter.getText().toString());

		unblock("Carol");
		String fewer = "Block list (" + (blocked - 1) + ")";
		// The unblock answer comes back asynchronously, so the test waits for the count to drop by
		// one, for example from 4 to 3, before it compares rows.
		Harness.waitFor("the row to go", () -> fewer.contentEquals(counter.getText()));
		// Carol sits between other names, so removing " Carol" with its leading space keeps single
		// spacing: "Alice Carol Bob" becomes "Alice Bob".
		assertEquals(names.replace(" Carol", ""), Harness.names(list, R.id.section_unblockedlist_text__search_name));
		assertFalse(blockedOnServer().contains("Carol"));
		assertTrue(blockedOnServer().contains("Bob"));
	}

	@Test
	public void aRefusedUnblockKeepsTheRow() throws Exception {
		open();
		// dave was unblocked elsewhere since the list came
		APICall.post("friend/unBlock", "userid", "1", "friendId", "5", "session", APICall.SESSION);
		// The count is taken after the server-side unblock but before the click, while the screen
		// still lists Dave.
		int blocked = list.getAdapter().getCount();
		unblock("Dave");
		// The click shows a progress dialog; once it closes, the server's refusal has been handled
		// and both the count and the counter must be unchanged.
		final Dialog progress = ShadowDialog.getLatestDialog();
		Harness.waitFor("the answer", () -> !progress.isShowing());
		assertEquals(blocked, list.getAdapter().getCount());
		assertEquals("Block list (" + blocked + ")", counter.getText().toString());
	}
}
