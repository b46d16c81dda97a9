/*
 * Walks through a real sign-in and prints what the app stored. It types the credentials into Login
 * and taps the button, then waits for the progress dialog to close. A recorded next intent means
 * the sign-in was accepted, and that intent is used to start MainMenu; no intent means it was
 * refused, and the alert text is printed instead. After MainMenu has filled the profile and friend
 * tables, the test prints the user's profile, the friends and the friend requests straight from
 * the local database.
 */
package com.wellaria.agendaku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.wellaria.agendaku.tools.DatabaseHandler;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Starts the app in its host: Login under Robolectric, against the server stand-in at
 * -Dagendaku.server (or one started here with the sample data), signs in with -Dagendaku.user and
 * -Dagendaku.password as a user would, and prints what the screens show. Not part of the test run:
 * mvn -q test -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		// A server is started from the sample data only when no address was given. Its URL is
		// stored in the same property the app reads.
		if (System.getProperty("agendaku.server") == null) {
			StubServer server = StubServer.start(new File("stubs/server/sample-data.json"), 0);
			System.setProperty("agendaku.server", server.url());
		}
		System.out.println("Server: " + System.getProperty("agendaku.server"));

		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		// The first dialog shown at start-up is the Play services dialog, so it is what
		// getLatestDialog returns here.
		System.out.println("Login shown; Play services dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
		((EditText) login.findViewById(R.id.loginEditTextUser)).setText(System.getProperty("agendaku.user", "demo"));
		((EditText) login.findViewById(R.id.loginEditTextPass)).setText(System.getProperty("agendaku.password", "demo123"));
		login.findViewById(R.id.loginButtonLogin).performClick();
		// Clicking sign-in shows a progress dialog. Its closing marks the end of the request,
		// whether the sign-in succeeded or not.
		final Dialog progress = ShadowDialog.getLatestDialog();
		Harness.waitFor("the sign-in", () -> !progress.isShowing());
		Intent next = shadowOf(login).getNextStartedActivity();
		// On a refusal Login starts nothing and shows an alert, so a null intent leads to printing
		// that alert's message and stopping.
		if (next == null) {
			System.out.println("Sign-in refused: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			return;
		}
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
		final DatabaseHandler db = new DatabaseHandler(menu);
		// MainMenu fetches the profile and the friends asynchronously, so the test waits until
		// both tables have rows before reading them.
		Harness.waitFor("the home screen", () -> !db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "").isEmpty()
				&& !db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_USER, "").isEmpty());
		HashMap<String, String> me = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "").get(0);
		System.out.println("MainMenu: " + me.get("name") + " (" + me.get("username") + "), status: " + me.get("status"));
		for (HashMap<String, String> friend : db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_USER, "")) {
			System.out.println("  friend: " + friend.get("name") + " - " + friend.get("status"));
		}
		// Friend requests are read from their own table and print only the sender's name.
		for (HashMap<String, String> request : db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, "")) {
			System.out.println("  friend request from: " + request.get("name"));
		}
	}
}
