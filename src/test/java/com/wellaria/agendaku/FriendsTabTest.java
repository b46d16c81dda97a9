/*
 * Tests the friends page of Homepage, where group 0 holds friend requests and group 1 holds
 * friends, against a fake server seeded with requests from users 4 and 5. Each action clicks a
 * row's button and answers the confirmation dialog. It then reads the server's message from the
 * alert that follows and checks the adapter, the local request and friend tables, and the server's
 * request list. open and child are also used by ChatsTabTest; open sets shown, which the @After
 * method pauses after every test.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{\"requests\": [{\"from\": 4, \"to\": 1}, {\"from\": 5, \"to\": 1}]}");
	}

	static ActivityController<Homepage> shown;

	/** Pauses the screen, as the next screen would, so its banner view leaves the action bar. */
	@After
	public void pause() {
		shown.pause();
	}

	/** Opens Homepage as MainMenu does and returns the friends list. */
	static ExpandableListView open(Integer list) throws Exception {
		Harness.signIn("demo", "demo123");
		Harness.storeProfileAndFriends(RuntimeEnvironment.getApplication());
		shown = Harness.openHomepage(list);
		return (ExpandableListView) Harness.page(shown.get(), FriendList.class).findViewById(R.id.chatListView);
	}

	static String names(ExpandableListAdapter a, int group) {
		StringBuilder s = new StringBuilder();
		// Request rows and friend rows keep the name in different views; names are joined with
		// spaces and trimmed, for example "Alice Bob".
		for (int i = 0; i < a.getChildrenCount(group); i++) {
			View row = a.getChildView(group, i, false, null, null);
			int id = group == 0 ? R.id.section_list_friend_text_req_name : R.id.section_chat_text_name;
			s.append(((TextView) row.findViewById(id)).getText()).append(' ');
		}
		return s.toString().trim();
	}

	static View child(ExpandableListView elv, int group, String name) {
		ExpandableListAdapter a = elv.getExpandableListAdapter();
		for (int i = 0; i < a.getChildrenCount(group); i++) {
			View row = a.getChildView(group, i, false, null, elv);
			int id = group == 0 ? R.id.section_list_friend_text_req_name : R.id.section_chat_text_name;
			if (name.contentEquals(((TextView) row.findViewById(id)).getText())) {
				return row;
			}
		}
		// A missing row fails the test with the name and group it looked for.
		throw new AssertionError(name + " not in group " + group);
	}

	private static boolean serverHasRequestFrom(int userid) throws Exception {
		// Scans the server's friendRequest array and returns true at the first entry whose userid
		// matches.
		JSONArray requests = new JSONObject(APICall.get("a_FriendList.php")).getJSONArray("friendRequest");
		for (int i = 0; i < requests.length(); i++) {
			if (requests.getJSONObject(i).getInt("userid") == userid) {
				return true;
			}
		}
		return false;
	}

	private static int rows(String table, int userid) {
		// The userid is appended to the WHERE clause, and the result is the number of matching
		// rows.
		return new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllDataProfileWithQuery(table, " WHERE userid = " + userid).size();
	}

	/** Answers the confirmation; on yes, returns the message the server's answer shows. */
	private static String answer(int button) throws Exception {
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// "No" is clicked directly because no server call follows, so there is no message to
		// return.
		if (button == DialogInterface.BUTTON_NEGATIVE) {
			confirm.getButton(button).performClick();
			return null;
		}
		// For "yes", the click runs inside Harness.alertAfter, whose result is the message this
		// helper returns.
		return Harness.alertAfter(() -> confirm.getButton(button).performClick());
	}

	@Test
	public void requestsAndFriendsShowAndApproveMovesARequestToTheFriends() throws Exception {
		final ExpandableListView elv = open(0);
		final ExpandableListAdapter a = elv.getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		assertTrue(elv.isGroupExpanded(0));
		assertTrue(names(a, 0).startsWith("Carol"));
		assertEquals("Alice Bob", names(a, 1));
		TextView header = (TextView) a.getGroupView(0, true, null, elv).findViewById(R.id.groupHeader);
		// The header count must equal the number of request rows.
		assertEquals("Friend requests (" + a.getChildrenCount(0) + ")", header.getText().toString());

		child(elv, 0, "Carol").findViewById(R.id.section_list_friend_btn_req_add).performClick();
		assertEquals("Carol is now your friend.", answer(DialogInterface.BUTTON_POSITIVE));
		assertFalse(names(a, 0).contains("Carol"));
		assertEquals("Alice Bob Carol", names(a, 1));
		// Approval moves user 4 locally from the request table to the friend table and removes the
		// request on the server too.
		assertEquals(0, rows(DatabaseHandler.TABLE_FRIEND_REQ, 4));
		assertEquals(1, rows(DatabaseHandler.TABLE_FRIEND_USER, 4));
		assertFalse(serverHasRequestFrom(4));

		// a friend opens their profile
		child(elv, 1, "Alice").performClick();
		// The profile intent is taken from the application's queue of started activities.
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProfileFriend.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("userid"));
		assertEquals("alice", profile.getStringExtra("username"));
		assertEquals("Alice", profile.getStringExtra("nama"));
		assertEquals("Coffee first", profile.getStringExtra("status"));
	}

	@Test
	public void searchFiltersFriendsByNameAndIgnoreDropsARequestAfterTheConfirmation() throws Exception {
		ExpandableListView elv = open(null);
		ExpandableListAdapter a = elv.getExpandableListAdapter();
		assertTrue(elv.isGroupExpanded(1));
		assertFalse(elv.isGroupExpanded(0));
		TextView search = (TextView) ((View) elv.getParent()).findViewById(R.id.chat_edit_add_friend);
		// "IC" filters friends ignoring case, so only "Alice" matches; the requests group stays
		// unfiltered and still lists Dave.
		search.setText("IC");
		assertEquals("Alice", names(a, 1));
		assertTrue(names(a, 0).contains("Dave"));
		search.setText("");
		assertTrue(names(a, 1).startsWith("Alice Bob"));

		// "no" sends nothing
		child(elv, 0, "Dave").findViewById(R.id.section_list_friend_btn_req_remove).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// After "no" the server still holds the request from user 5.
		assertTrue(serverHasRequestFrom(5));
		child(elv, 0, "Dave").findViewById(R.id.section_list_friend_btn_req_remove).performClick();
		assertEquals("The friend request between you and Dave is removed.", answer(DialogInterface.BUTTON_POSITIVE));
		assertFalse(names(a, 0).contains("Dave"));
		assertEquals(0, rows(DatabaseHandler.TABLE_FRIEND_REQ, 5));
		assertFalse(serverHasRequestFrom(5));
	}

	@Test
	public void aRefusedApproveOrIgnoreShowsTheServersMessageAndKeepsTheRequest() throws Exception {
		ExpandableListView elv = open(0);
		// a request the server no longer has
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addAllDataProfile(DatabaseHandler.TABLE_FRIEND_REQ, 3, "bob", "", "", "Bob", "");
		((TextView) ((View) elv.getParent()).findViewById(R.id.chat_edit_add_friend)).setText("");
		child(elv, 0, "Bob").findViewById(R.id.section_list_friend_btn_req_add).performClick();
		assertEquals("There is no friend request from this user.", answer(DialogInterface.BUTTON_POSITIVE));
		child(elv, 0, "Bob").findViewById(R.id.section_list_friend_btn_req_remove).performClick();
		assertEquals("There is no friend request between you and this user.", answer(DialogInterface.BUTTON_POSITIVE));
		// After both refusals Bob's request row and friend row are both still stored.
		assertEquals(1, rows(DatabaseHandler.TABLE_FRIEND_REQ, 3));
		assertEquals(1, rows(DatabaseHandler.TABLE_FRIEND_USER, 3));
	}
}
