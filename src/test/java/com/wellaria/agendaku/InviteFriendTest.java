/*
 * Drives the InviteFriend screen against StubServer: it signs in as demo, stores the profile and
 * friends, opens the screen and waits for the pending-request list and its counter. Adding goes
 * through the screen's button handler, and each result is read from the alert that follows;
 * cancelling goes through a row's button. The activity, list and counter live in static fields so
 * that open can set them and the @After pause can reach the same activity.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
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
public class InviteFriendTest {

	@BeforeClass
	public static void server() throws Exception {
		// carol asks demo; demo asks dave
		Harness.start("{\"requests\": [{\"from\": 4, \"to\": 1}, {\"from\": 1, \"to\": 5}]}");
	}

	/**
	 * Reassigned by open in each test; pause relies on it having been set.
	 */
	static ActivityController<InviteFriend> shown;
	static ListView list;
	static TextView counter;

	/** Pauses the screen, as the next screen would, so its banner view leaves the action bar. */
	@After
	public void pause() {
		shown.pause();
	}

	/** Opens InviteFriend from the drawer and waits for my pending requests. */
	private static InviteFriend open() throws Exception {
		Harness.signIn("demo", "demo123");
		Harness.storeProfileAndFriends(RuntimeEnvironment.getApplication());
		shown = Robolectric.buildActivity(InviteFriend.class).setup();
		list = (ListView) shown.get().findViewById(R.id.invite_friendListView);
		counter = (TextView) shown.get().findViewById(R.id.invite_counter_text);
		// The counter shows its number in parentheses only once the requests have loaded.
		Harness.waitFor("the pending requests", () -> counter.getText().toString().contains("("));
		return shown.get();
	}

	private static String add(final InviteFriend invite, String username) throws Exception {
		((EditText) invite.findViewById(R.id.invite_friend_edit_add_friend)).setText(username);
		return Harness.alertAfter(() -> invite.invite_friend_btn_add_friend(invite.findViewById(R.id.invite_friend_edit_add_friend)));
	}

	private static String names() {
		return Harness.names(list, R.id.section_invitefriend_text__search_name);
	}

	@Test
	public void myPendingRequestsShowWithTheirCountAndAddByUsernameSendsARequest() throws Exception {
		// Registers erin through the API first, so there is a username to add that has no request
		// in either direction.
		APICall.post("profile/register", "name", "Erin", "username", "erin", "email", "erin@test", "password", "erin123",
				"passconf", "erin123", "birthdate", "1990-01-01", "sex", "F");
		InviteFriend invite = open();
		// demo's own pending request to dave comes first in the list.
		assertTrue(names().startsWith("Dave"));
		int pending = list.getAdapter().getCount();
		assertEquals("Pending requests (" + pending + ")", counter.getText().toString());

		assertEquals("Friend request sent to Erin.", add(invite, "erin"));
		// The new request joins the end of the list, the counter rises by one and the field is
		// cleared.
		Harness.waitFor("the new request", () -> names().endsWith("Erin"));
		assertEquals("Pending requests (" + (pending + 1) + ")", counter.getText().toString());
		assertEquals("", ((EditText) invite.findViewById(R.id.invite_friend_edit_add_friend)).getText().toString());
	}

	@Test
	public void cancelDropsTheRequestAndAnEmptyFieldOrARefusalAddsNothing() throws Exception {
		InviteFriend invite = open();
		int pending = list.getAdapter().getCount();
		// Taps the cancel button inside Dave's row.
		Harness.row(list, R.id.section_invitefriend_text__search_name, "Dave")
				.findViewById(R.id.section_invitefriend_btn_cancel_friend_req).performClick();
		String fewer = "Pending requests (" + (pending - 1) + ")";
		Harness.waitFor("the list without the request", () -> fewer.contentEquals(counter.getText()));
		assertFalse(names().contains("Dave"));
		// The cancel also reached the server, which no longer lists the request.
		assertFalse(APICall.post("friend/listRequestFriends", "userid", "1").contains("Dave"));

		// With the field empty, the add handler shows no dialog at all.
		android.app.Dialog last = ShadowDialog.getLatestDialog();
		invite.invite_friend_btn_add_friend(invite.findViewById(R.id.invite_friend_edit_add_friend));
		assertTrue(ShadowDialog.getLatestDialog() == last);

		// Because carol has already asked demo, the add is refused and the list keeps its length.
		assertEquals("Carol has already sent you a friend request. Approve it instead.", add(invite, "carol"));
		assertEquals(pending - 1, list.getAdapter().getCount());
	}
}
