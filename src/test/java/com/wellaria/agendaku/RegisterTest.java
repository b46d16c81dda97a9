/*
 * Drives the registration form under Robolectric. Each field is validated when it loses focus; the
 * username and email are checked against the server asynchronously; the birthdate must be at least
 * 18 years back; and Submit stays off until every field is valid and the terms box is ticked. The
 * helpers type text into a field after focusing it, set the date through the date dialog, and
 * submit and then wait for a new alert other than the progress dialog. Because validation happens
 * on focus loss, the tests often focus another field, typically the name, just to trigger the
 * check of the field typed last.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	/** Types into the field after focusing it, so the previous field loses focus. */
	private static void type(Register reg, int id, String text) {
		EditText et = (EditText) reg.findViewById(id);
		// Focusing first moves focus away from the previous field, which fires that field's
		// validation before this one is edited.
		et.requestFocus();
		et.setText(text);
	}

	/** Touches the birthdate field and sets the dialog's date, days after 18 years back. */
	private static void pickBirthdate(Register reg, int daysLater) {
		View field = reg.findViewById(R.id.register_birthdate);
		// The field opens its date dialog on a touch down event, so a plain click would not show
		// it.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// With daysLater 0 the date is exactly 18 years back and accepted. With 1 it is one day
		// short and shows the birthdate error.
		c.add(Calendar.YEAR, -18);
		c.add(Calendar.DAY_OF_MONTH, daysLater);
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the dialog's date listener and the validation it triggers
		// finish before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fill(Register reg, String name, String user, String email, String pass, String repeat) {
		type(reg, R.id.register_name, name);
		type(reg, R.id.register_username, user);
		type(reg, R.id.register_email, email);
		type(reg, R.id.register_password, pass);
		type(reg, R.id.register_password_verif, repeat);
		// Refocusing the name makes the repeated password lose focus, so it is validated too.
		reg.findViewById(R.id.register_name).requestFocus();
	}

	private static AlertDialog submit(Register reg) throws Exception {
		// The previous alert is recorded so the wait can tell a new answer apart. ProgressDialog
		// is an AlertDialog subclass and must be skipped while the request runs.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		reg.findViewById(R.id.register_button_submit).performClick();
		Harness.waitFor("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void waitForMessage(final TextView tv, final String text) throws Exception {
		Harness.waitFor(text, () -> tv.getText().toString().equals(text));
	}

	@Test
	public void aValidFormRegistersShowsTheMessageAndOpensLogin() throws Exception {
		Register reg = Robolectric.buildActivity(Register.class).setup().get();
		Button submit = (Button) reg.findViewById(R.id.register_button_submit);
		assertFalse(submit.isEnabled());

		fill(reg, "New User", "newbie", "newbie@test", "secret1", "secret1");
		TextView userMsg = (TextView) reg.findViewById(R.id.register_tv_err_username);
		TextView emailMsg = (TextView) reg.findViewById(R.id.register_tv_err_email);
		waitForMessage(userMsg, "Username newbie is available.");
		waitForMessage(emailMsg, "Email newbie@test is available.");
		// An available username or email is shown in dark green; a taken one, in the second test,
		// in orange.
		int green = reg.getResources().getColor(R.color.dark_green);
		assertEquals(green, userMsg.getCurrentTextColor());
		assertEquals(green, emailMsg.getCurrentTextColor());
		pickBirthdate(reg, 0);
		assertEquals(View.INVISIBLE, reg.findViewById(R.id.register_tv_err_birthdate).getVisibility());
		// Every field is valid at this point, yet Submit stays off until the terms box is ticked.
		assertFalse(submit.isEnabled());
		reg.findViewById(R.id.register_check_tnc).performClick();
		assertTrue(submit.isEnabled());

		AlertDialog answer = submit(reg);
		assertEquals("Registration successful. You can sign in as newbie now.", shadowOf(answer).getMessage().toString());
		answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Login.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reg.isFinishing());

		// Signing in through the API shows the account was created on the server, not only
		// reported as created.
		JSONObject login = new JSONObject(APICall.post("user/doLogin", "username", "newbie", "password", "secret1", "app", "true"));
		assertTrue(login.optBoolean("status"));
	}

	@Test
	public void eachFieldIsCheckedOnFocusLossAndARefusalShowsTheServersMessage() throws Exception {
		Register reg = Robolectric.buildActivity(Register.class).setup().get();
		// Validation shows a four-letter name as invalid and a five-letter one as valid. The name
		// is only re-checked on its own focus loss, which comes at the requestFocus further down.
		type(reg, R.id.register_name, "Abcd");
		type(reg, R.id.register_username, "demo");
		type(reg, R.id.register_email, "demo@test");
		// "12345" raises the password error, which the later "secret1" clears.
		type(reg, R.id.register_password, "12345");
		type(reg, R.id.register_password_verif, "secret1");
		assertEquals(View.VISIBLE, reg.findViewById(R.id.register_tv_err_name).getVisibility());
		assertEquals(View.VISIBLE, reg.findViewById(R.id.register_tv_err_password).getVisibility());
		TextView userMsg = (TextView) reg.findViewById(R.id.register_tv_err_username);
		TextView emailMsg = (TextView) reg.findViewById(R.id.register_tv_err_email);
		waitForMessage(userMsg, "Username demo is already taken.");
		waitForMessage(emailMsg, "Email demo@test is already registered.");
		int orange = reg.getResources().getColor(R.color.alert_failed_orange);
		assertEquals(orange, userMsg.getCurrentTextColor());
		assertEquals(orange, emailMsg.getCurrentTextColor());

		// a valid password, then a repeat that differs
		type(reg, R.id.register_password, "secret1");
		type(reg, R.id.register_password_verif, "secret2");
		// Typing into the name moves focus off the repeated password, which then shows the
		// mismatch error.
		type(reg, R.id.register_name, "Abcde");
		assertEquals(View.INVISIBLE, reg.findViewById(R.id.register_tv_err_password).getVisibility());
		assertEquals(View.VISIBLE, reg.findViewById(R.id.register_tv_err_password_verif).getVisibility());

		// one day short of 18 years
		pickBirthdate(reg, 1);
		assertEquals(View.VISIBLE, reg.findViewById(R.id.register_tv_err_birthdate).getVisibility());
		reg.findViewById(R.id.register_username).requestFocus();
		// The name error clears only now, when the name field loses focus, although "Abcde" was
		// typed earlier.
		assertEquals(View.INVISIBLE, reg.findViewById(R.id.register_tv_err_name).getVisibility());
		assertFalse(reg.findViewById(R.id.register_button_submit).isEnabled());

		// the box and typing leave Submit off while a field is invalid
		Button submit = (Button) reg.findViewById(R.id.register_button_submit);
		reg.findViewById(R.id.register_check_tnc).performClick();
		assertFalse(submit.isEnabled());
		type(reg, R.id.register_name, "Abcdef");
		assertFalse(submit.isEnabled());
		// the handler still runs on a click, and the server refuses
		AlertDialog answer = submit(reg);
		assertEquals("The passwords do not match.", shadowOf(answer).getMessage().toString());
		// OK after a refusal keeps the form
		answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(reg.isFinishing());
	}

	@Test
	public void submitGoesOffWhenAValidatedFieldTurnsInvalid() throws Exception {
		Register reg = Robolectric.buildActivity(Register.class).setup().get();
		Button submit = (Button) reg.findViewById(R.id.register_button_submit);
		TextView userMsg = (TextView) reg.findViewById(R.id.register_tv_err_username);
		fill(reg, "New User", "fresh", "fresh@test", "secret1", "secret1");
		waitForMessage((TextView) reg.findViewById(R.id.register_tv_err_email), "Email fresh@test is available.");
		waitForMessage(userMsg, "Username fresh is available.");
		pickBirthdate(reg, 0);
		reg.findViewById(R.id.register_check_tnc).performClick();
		assertTrue(submit.isEnabled());

		// Moving the birthdate one day short turns Submit off, and moving it back turns it on
		// again, without touching other fields.
		pickBirthdate(reg, 1);
		assertFalse(submit.isEnabled());
		pickBirthdate(reg, 0);
		assertTrue(submit.isEnabled());

		type(reg, R.id.register_username, "demo");
		// Typing into the name only serves to move focus off the username, so the server check
		// runs.
		type(reg, R.id.register_name, "New User");
		waitForMessage(userMsg, "Username demo is already taken.");
		assertFalse(submit.isEnabled());
		type(reg, R.id.register_username, "fresh");
		type(reg, R.id.register_name, "New User");
		waitForMessage(userMsg, "Username fresh is available.");
		assertTrue(submit.isEnabled());
		type(reg, R.id.register_password_verif, "secret2");
		type(reg, R.id.register_name, "New User");
		assertFalse(submit.isEnabled());
		type(reg, R.id.register_password_verif, "secret1");
		((EditText) reg.findViewById(R.id.register_password_verif)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(submit.isEnabled());
		// An empty username is invalid, so Submit turns off once the field loses focus.
		type(reg, R.id.register_username, "");
		reg.findViewById(R.id.register_name).requestFocus();
		assertFalse(submit.isEnabled());
	}
}
