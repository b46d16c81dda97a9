/*
 * Tests the local database helper directly, with a fresh handler for each test and no server. It
 * covers the profile row that is replaced per user, the chat list built from messages joined to
 * friends, counted read-mark updates, batch storage of lobby activities with rollback, and
 * separate databases per signed-in user chosen by a saved preference.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	private DatabaseHandler db;

	@Before
	public void open() {
		db = new DatabaseHandler(RuntimeEnvironment.getApplication());
	}

	@Test
	public void myProfileKeepsOneRowPerUser() {
		db.addAllDataProfileUser(1, "Demo", "Hello", "a.png", "t.png", "1", "demo");
		// A second add for the same user id replaces the first, leaving one row with the newer
		// status.
		db.addAllDataProfileUser(1, "Demo", "New status", "a.png", "t.png", "1", "demo");
		ArrayList<HashMap<String, String>> rows = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
		assertEquals(1, rows.size());
		assertEquals("New status", rows.get(0).get("status"));
		assertEquals("demo", rows.get(0).get("username"));
	}

	@Test
	public void chatListHasTheNewestMessageOfEachFriendsConversation() {
		db.addAllDataProfile(DatabaseHandler.TABLE_FRIEND_USER, 2, "alice", "a.png", "a.png", "Alice", "");
		db.addAllDataProfile(DatabaseHandler.TABLE_FRIEND_USER, 3, "bob", "b.png", "b.png", "Bob", "");
		db.addMessage(2, 1, 10, "hi", "2024-05-01 09:00:00", "1", "0", -1, "-1", "0", "0", "0");
		db.addMessage(1, 2, 11, "hello", "2024-05-01 09:01:00", "1", "0", -1, "-1", "0", "0", "0");
		db.addMessage(3, 1, 12, "gym?", "2024-05-01 10:00:00", "1", "0", -1, "-1", "0", "0", "0");
		// a message with someone who is not a friend has no row
		db.addMessage(9, 1, 13, "spam", "2024-05-01 11:00:00", "1", "0", -1, "-1", "0", "0", "0");

		ArrayList<HashMap<String, String>> chats = db.getFriendChatListFromMessage();
		assertEquals(2, chats.size());
		// The order of the chat rows is not fixed, so Alice's row is picked by userid.
		HashMap<String, String> alice = chats.get(0).get("userid").equals("2") ? chats.get(0) : chats.get(1);
		assertEquals("11", alice.get("id"));
		assertEquals("hello", alice.get("message"));
		assertEquals("Alice", alice.get("name"));

		// The two "?" placeholders are bound in order to the trailing arguments.
		assertEquals(2, db.getAllMessageWithQuery(" WHERE userid_from = ? OR userid_to = ?", "2", "2").size());
		// deleteRow reports whether any row matched, so the same condition gives true once and
		// then false.
		assertTrue(db.deleteRow(DatabaseHandler.TABLE_MESSAGES, "userid_from = 9"));
		assertFalse(db.deleteRow(DatabaseHandler.TABLE_MESSAGES, "userid_from = 9"));
	}

	@Test
	public void readReportsMarkOnlyMyEarlierUnreadMessages() {
		db.addMessage(1, 2, 20, "a", "2024-05-01 09:00:00", "1", "0", -1, "-1", "0", "0", "0");
		db.addMessage(2, 1, 21, "b", "2024-05-01 09:01:00", "1", "0", -1, "-1", "0", "0", "0");
		db.addMessage(1, 2, 22, "c", "2024-05-01 09:02:00", "1", "0", -1, "-1", "0", "0", "0");
		// Only message 20 passes all three conditions: 21 was sent by user 2 and 22 is not below
		// 22; the return value is the count of updated rows, 1.
		int marked = db.updateTableInteger(DatabaseHandler.TABLE_MESSAGES, "hasread", "1", "userid_from = 1 AND hasread = '-1' AND messageid < 22");
		assertEquals(1, marked);
		assertEquals("1", db.getAllMessageWithQuery(" WHERE messageid = 20").get(0).get("hasread"));
		assertEquals("-1", db.getAllMessageWithQuery(" WHERE messageid = 21").get(0).get("hasread"));
	}

	@Test
	public void activitiesAreUpdatedByIdAndOnlyNewOnesCounted() throws Exception {
		JSONObject first = activity("1001", "Coffee");
		assertEquals(1, db.addBatchLobbyActivity(Arrays.asList(first)));
		// 1001 is already stored, so it is updated to "Tea" and not counted; only 1002 is new,
		// giving 1.
		assertEquals(1, db.addBatchLobbyActivity(Arrays.asList(activity("1001", "Tea"), activity("1002", "Gym"))));
		ArrayList<HashMap<String, String>> rows = db.getDataLobi();
		assertEquals(2, rows.size());
		// 1002 comes first and 1001 second, with its title updated.
		assertEquals("1002", rows.get(0).get("id"));
		assertEquals("Tea", rows.get(1).get("title"));
		// an activity without an actor rolls the batch back: none counted, none stored
		assertEquals(0, db.addBatchLobbyActivity(Arrays.asList(activity("1003", "Run"), new JSONObject().put("id", "1004"))));
		// The failed batch left neither 1003 nor 1004 behind, so two rows remain.
		assertEquals(2, db.getDataLobi().size());
	}

	@Test
	public void eachSignedInUserHasTheirOwnDatabase() {
		// A handler opened while "unlak" holds "alice" writes to Alice's database; after switching
		// back to "demo", a new handler sees an empty profile table.
		GeneralTools.savePreferences("unlak", "alice", RuntimeEnvironment.getApplication());
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addAllDataProfileUser(2, "Alice", "", "a.png", "a.png", "1", "alice");
		GeneralTools.savePreferences("unlak", "demo", RuntimeEnvironment.getApplication());
		assertEquals(0, new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "").size());
	}

	/**
	 * Builds the smallest activity that carries an actor object; the second item in the
	 * rolled-back batch lacks exactly that actor.
	 */
	private static JSONObject activity(String id, String title) throws Exception {
		return new JSONObject().put("id", id).put("content", "").put("app", "profile").put("title", title)
				.put("cid", "").put("created", "2024-05-01 07:00:00")
				.put("actor", new JSONObject().put("iduser", "2").put("username", "alice").put("avatar", "a.png")
						.put("thumb", "a.png").put("name", "Alice"));
	}
}
