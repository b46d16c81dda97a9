/*
 * Drives the Setting screen's buttons under Robolectric. About and terms must start
 * UniversalWebview with their page URL. Logout must ask first; on yes it clears the saved sign-in,
 * finishes the Login and MainMenu activities held in static fields, ends the server session, drops
 * only this device's push id and kills the process. On no, or when the server refuses a stale
 * session, nothing is signed out. Each test opens its screen through open(), and leave() pauses it
 * afterwards.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.GeneralTools;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@BeforeClass
	public static void server() throws Exception {
		// User 1 starts with two push ids, so the logout test can show that only the one saved in
		// preferences, reg-demo, is removed.
		Harness.start("{\"regIds\": {\"1\": [\"reg-demo\", \"reg-tablet\"]}}");
	}

	/**
	 * Set by open(); leave() reads it after every test, so each test must call open() first.
	 */
	private ActivityController<Setting> screen;

	/** The banner view moves between screens on resume and pause: pause the screen as a user leaving it. */
	@After
	public void leave() {
		screen.pause();
	}

	private Setting open() {
		screen = Robolectric.buildActivity(Setting.class).setup();
		return screen.get();
	}

	private static String pref(String key) {
		// With an empty default, a cleared or never-set key reads as an empty string, which the
		// logout assertions compare against.
		return GeneralTools.loadPreferences(key, "", RuntimeEnvironment.getApplication());
	}

	/** Clicks the screen's n-th button: about, terms, logout, home. */
	private static void click(Setting setting, int n) {
		((ViewGroup) ((ViewGroup) setting.findViewById(R.id.master_head_setting)).getChildAt(0)).getChildAt(n).performClick();
	}

	/** Clicks Logout and answers the question. */
	private static void logout(Setting setting, int answer) {
		click(setting, 2);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(setting.getString(R.string.homepage_msg_alert_logout), shadowOf(ask).getMessage().toString());
		ask.getButton(answer).performClick();
		// Runs the main looper's pending tasks, so work posted by the dialog button has happened
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logoutSignsOutEverywhereAndEndsTheProcess() throws Exception {
		Harness.signIn("demo", "demo123");
		GeneralTools.savePreferences(Setting.PROPERTY_REG_ID, "reg-demo", RuntimeEnvironment.getApplication());
		// Logout reaches Login and MainMenu through these static fields; filling them with built
		// activities lets the test check that both are finishing.
		Login.loginActivity = Robolectric.buildActivity(Login.class).get();
		MainMenu.mainmenuActivity = MainMenu.mainmenuActivityPart2 = Robolectric.buildActivity(MainMenu.class).get();
		Setting setting = open();

		logout(setting, DialogInterface.BUTTON_POSITIVE);
		Harness.waitFor("the process to end", () -> ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("", pref("unlak"));
		assertEquals("", pref("pwlak"));
		assertFalse(GeneralTools.setOLBoolean);
		assertTrue(Login.loginActivity.isFinishing());
		assertTrue(MainMenu.mainmenuActivity.isFinishing());

		// the session has ended and only this device's push id is gone
		JSONObject answer = new JSONObject(APICall.post("recent/insert_status_application", "userid", "1", "status", "x", "session", APICall.SESSION));
		// A fresh API call with the old session shows the server has forgotten it: a session that
		// matches no user's session gets this refusal.
		assertEquals("Your session has ended. Please sign in again.", answer.optString("message"));
		// regIds is private in StubServer, so it is read by reflection from the server the harness
		// holds.
		Field regIds = StubServer.class.getDeclaredField("regIds");
		regIds.setAccessible(true);
		assertEquals(Set.of("reg-tablet"), ((Map<?, ?>) regIds.get(Harness.server)).get(1));
	}

	@Test
	public void logoutAsksFirstAndARefusalShowsTheServersMessage() throws Exception {
		Harness.signIn("demo", "demo123");
		Setting setting = open();
		logout(setting, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(APICall.getMyProfile(1).optBoolean("status"));

		// a session the server no longer knows
		APICall.SESSION = "stale";
		logout(setting, DialogInterface.BUTTON_POSITIVE);
		Harness.waitFor("the refusal", () -> "Your session has ended. Please sign in again."
				.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("demo", pref("unlak"));
	}

	@Test
	public void aboutAndTermsOpenTheirPages() {
		Setting setting = open();
		// Index 0 is about and 1 is terms, matched here to the page names appended to pathWebView.
		for (int i = 0; i < 2; i++) {
			click(setting, i);
			Intent page = shadowOf(setting).getNextStartedActivity();
			assertEquals(UniversalWebview.class.getName(), page.getComponent().getClassName());
			assertEquals(GeneralTools.pathWebView + (i == 0 ? "about" : "termcondition"), page.getStringExtra("url"));
		}
	}
}
