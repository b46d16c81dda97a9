/*
 * Tests the Login screen against StubServer with unchanged data. Sign-in runs on a background
 * thread, so each test waits on the main looper until Login starts an activity or clears the saved
 * credentials. Preferences under unlak, pwlak, user_id and user_session link the screen to
 * APICall: saved credentials sign in by themselves, and a refusal clears them. The remaining tests
 * drive field focus errors and the forgot-password and register links directly.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.GeneralTools;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@BeforeClass
	public static void server() throws Exception {
		// An empty override keeps DATA as it is.
		Harness.start("{}");
	}

	private static String pref(String key) {
		return GeneralTools.loadPreferences(key, "", RuntimeEnvironment.getApplication());
	}

	/**
	 * Peeking waits without taking the intent; the final call then takes it, so a later check sees
	 * the queue empty.
	 */
	private static Intent waitForStart(final Login login) throws Exception {
		Harness.waitFor("a started activity", () -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void signInSavesTheSessionAndOpensMainMenu() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// no Play services on this host: the library's own dialog shows
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Button button = (Button) login.findViewById(R.id.loginButtonLogin);
		((EditText) login.findViewById(R.id.loginEditTextUser)).setText("demo");
		((EditText) login.findViewById(R.id.loginEditTextPass)).setText("demo123");
		assertTrue(button.isEnabled());
		button.performClick();

		// user_id "1" is demo's id in DATA, and the saved session is the one APICall now holds.
		assertEquals(MainMenu.class.getName(), waitForStart(login).getComponent().getClassName());
		assertEquals("demo", pref("unlak"));
		assertEquals("demo123", pref("pwlak"));
		assertEquals("1", pref("user_id"));
		assertEquals(APICall.SESSION, pref("user_session"));
		assertTrue(APICall.SESSION.length() > 0);
		assertTrue(login.isFinishing());
	}

	@Test
	public void savedCredentialsSignInByThemselves() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Saved credentials alone make Login sign in without any typing; user 2 is alice.
		GeneralTools.savePreferences("unlak", "alice", app);
		GeneralTools.savePreferences("pwlak", "alice123", app);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(MainMenu.class.getName(), waitForStart(login).getComponent().getClassName());
		assertEquals(2, APICall.USERID);
	}

	@Test
	public void refusedLoginShowsTheServersMessageAndForgetsTheCredentials() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		GeneralTools.savePreferences("unlak", "demo", app);
		GeneralTools.savePreferences("pwlak", "wrong", app);
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		// A refusal clears both saved credentials, shows the server's message and starts no
		// activity.
		Harness.waitFor("the refusal", () -> pref("unlak").isEmpty());
		assertEquals("", pref("pwlak"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Wrong username or password.", shadowOf(dialog).getMessage().toString());
		assertTrue(shadowOf(login).peekNextStartedActivity() == null);
	}

	@Test
	public void anEmptyFieldShowsItsErrorAndKeepsLoginDisabled() {
		GeneralTools.savePreferences("user_session", "saved-session", RuntimeEnvironment.getApplication());
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// the saved session is taken back, though no credentials are saved
		assertEquals("saved-session", APICall.SESSION);
		EditText user = (EditText) login.findViewById(R.id.loginEditTextUser);
		EditText pass = (EditText) login.findViewById(R.id.loginEditTextPass);
		TextView userErr = (TextView) login.findViewById(R.id.login_tv_err_user);
		TextView passErr = (TextView) login.findViewById(R.id.login_tv_err_pass);
		Button button = (Button) login.findViewById(R.id.loginButtonLogin);

		// Leaving the empty user field shows its error; going back to it shows the password
		// field's error.
		user.requestFocus();
		pass.requestFocus();
		assertEquals(View.VISIBLE, userErr.getVisibility());
		user.requestFocus();
		assertEquals(View.VISIBLE, passErr.getVisibility());
		// The button stays disabled until both fields have text.
		pass.setText("secret");
		assertFalse(button.isEnabled());
		user.setText("demo");
		assertTrue(button.isEnabled());
		pass.requestFocus();
		// Leaving the now-filled user field hides its error, as INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, userErr.getVisibility());
	}

	@Test
	public void forgotPasswordOpensTheBrowserAndRegisterOpensRegister() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Called with a null view; it opens an https page with ACTION_VIEW.
		login.loginTextForgotPass(null);
		Intent browse = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https", browse.getData().getScheme());
		login.loginButtonReg(null);
		assertEquals(Register.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
