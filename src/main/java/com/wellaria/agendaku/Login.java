/*
 * Login screen that restores a saved session and saved credentials, registers the device for GCM
 * push messages, and posts the username and password to user/doLogin. onCreate wires the two
 * fields so the button is enabled only when both hold text, and it signs in automatically when
 * both saved preferences exist. signingIn runs the request in a background task. On success it
 * stores the credentials, session, user id and profile id in APICall statics and in preferences,
 * sends any known GCM registration id, and then replaces itself with MainMenu. The static regid is
 * shared between registerInBackground and the registration sent after login.
 */
package com.wellaria.agendaku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DialogTools;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONObject;

public class Login extends ActionBarActivity {

	private LinearLayout master;
	private EditText etUser, etPass;
	private Button login;
	String un;
	String pw;
	Uri uriIntent;

	// gcm
	GoogleCloudMessaging gcm;
	/**
	 * Set first thing in onCreate, so it points at the newest instance even when that instance
	 * finishes at once.
	 */
	public static Activity loginActivity;
	/**
	 * Shared across instances: it is loaded from preferences or assigned the result of
	 * gcm.register.
	 */
	private static String regid;
	/**
	 * Request code passed with the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 3838;
    /**
     * Preference key for the registration id. The id is written only after the backend accepts it,
     * so an empty value at startup triggers a new registration.
     */
    public static final String PROPERTY_REG_ID = "REG_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.startExceptionHandler();

		loginActivity = this;

		// finish when this activity is brought to the front of an existing task.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// Finishing here skips all setup below, so the views, un and pw stay unset for this
			// instance.
			finish();
		} else {

			if (getIntent().getData() != null) {
				uriIntent = getIntent().getData();
				Logger.d("uriintent", "onCreate: "+ uriIntent.toString());
			}

			// gcm
			if (checkPlayServices()) {
				gcm = GoogleCloudMessaging.getInstance(this);
				regid = GeneralTools.loadPreferences(PROPERTY_REG_ID, "", this);
				Logger.sysout("regId Andi: "+regid);
				// An empty saved id means the device either never registered or the backend never
				// confirmed the id.
				if (regid.length() == 0) {
					Logger.i("GCM", "Registration not found.");
					registerInBackground();
				}
			} else {
				Logger.i("GCM", "No valid Google Play Services APK found.");
			}

			// Session
			try {
				// Restores the previous session token into APICall before any request; an empty
				// value leaves APICall.SESSION as it was.
				String savedSession = GeneralTools.loadPreferences("user_session","", this);
				if (savedSession.length() > 0) {
					APICall.SESSION = savedSession;
				}
			} catch (Exception e) {
				Logger.e("ANDI MAU MASUK", "exception", e);
			}
			
			setContentView(R.layout.activity_login);
			master = (LinearLayout) findViewById(R.id.master_head_login);
			// =================================================Metode setTypeFace
			GeneralTools.setTypeFace(master, getAssets());
			// =============================================Custom Action bar
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setLogo(R.drawable.logo);
			// The bar is configured and then hidden, so the logo does not appear on this screen.
			actionBar.hide();
			// =================================================Metode utama login
			TextView tvUserErr = (TextView) findViewById(R.id.login_tv_err_user);
			TextView tvPassErr = (TextView) findViewById(R.id.login_tv_err_pass);
			etUser = (EditText) findViewById(R.id.loginEditTextUser);
			// Each field carries its error label as its tag, which the shared focus listener reads
			// back.
			etUser.setTag(tvUserErr);
			etPass = (EditText) findViewById(R.id.loginEditTextPass);
			etPass.setTag(tvPassErr);
			login = (Button) findViewById(R.id.loginButtonLogin);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			GeneralTools.density = metrics.densityDpi;

			// Metode pengecekan otomatis login pada shared preference
			un = GeneralTools.loadPreferences("unlak", "",getApplicationContext());
			
			pw = GeneralTools.loadPreferences("pwlak", "",getApplicationContext());
			// Both saved values must be non-empty for an automatic login. The fields are filled
			// first because signingIn reads the fields, not un and pw.
			if (un.length() > 0 && pw.length() > 0) {
				etUser.setText(un);
				etPass.setText(pw);
				// The TextWatcher is attached further down, so these setText calls do not change
				// the button's enabled state.
				signingIn();
			}

			View.OnFocusChangeListener ofc = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText et = (EditText) v;
					TextView tvErr = (TextView) v.getTag();
					// Shows the label only when a field loses focus while it is empty. For
					// example, leaving an empty username shows its label, and focusing the field
					// again hides it.
					if (et.getText().length() == 0 && hasFocus == false) {
						tvErr.setVisibility(View.VISIBLE);
					} else {
						tvErr.setVisibility(View.INVISIBLE);
					}
				}
			};
			etUser.setOnFocusChangeListener(ofc);
			etPass.setOnFocusChangeListener(ofc);

			TextWatcher tw = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count){
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable arg0) {
					// Runs after every edit to either field; both fields must hold text for the
					// button to be enabled.
					if (etPass.getText().length() > 0 && etUser.getText().length() > 0) {
						login.setEnabled(true);
					} else {
						login.setEnabled(false);
					}
				}
			};

			etUser.addTextChangedListener(tw);
			etPass.addTextChangedListener(tw);

			etPass.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Only key-down is handled, so one Enter press does not start two logins.
					// Returning false lets the field still process the key.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							if (etPass.getText().length() > 0	&& etUser.getText().length() > 0) {
								GeneralTools.HiddenKeyboard(etPass, Login.this);
								GeneralTools.HiddenKeyboard(etUser, Login.this);
								signingIn();
							}
						}
					}
					return false;
				}
			});
		}
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. For recoverable errors it also shows
	 * the resolution dialog. On any failure onCreate skips GCM setup.
	 */
	private boolean checkPlayServices() {
		Logger.i("GCM", "checkPlayService.");
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		Logger.i("GCM", "checkPlayService resultcode: "+resultCode);
		Logger.i("GCM", "checkPlayService ConnectionResult.SUCCESS: "+ConnectionResult.SUCCESS);
		if (resultCode != ConnectionResult.SUCCESS) {
			Logger.i("GCM", "checkPlayService - resultCode != ConnectionResult.SUCCESS.");
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Logger.i("GCM", "checkPlayService - resultCode != ConnectionResult.SUCCESS - " +
						"GooglePlayServicesUtil.isUserRecoverableError(resultCode).");
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Logger.i("GCM", "This device doesn't have Google Play Services.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets a registration id off the UI thread. The id is sent to the backend only if a user id is
	 * already known, and it is saved to preferences only if the backend accepts it. The resulting
	 * message is only logged.
	 */
	private void registerInBackground() {
		AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>() {
			@Override
			protected String doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					regid = gcm.register(GcmIntentService.GCM_SENDER_ID);
					msg = "Device registered, registration ID=" + regid;


					// buat sendRegistrationIdToBackend
					if(APICall.USERID != -1){
						if (APICall.sendRegistrationIdToBackend(regid)) {
							GeneralTools.savePreferences(PROPERTY_REG_ID, regid, Login.this);
						}
					}
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
			@Override
			protected void onPostExecute(String msg) {
				Logger.d("GCM", "registerInBackground "+ msg);
			}
		};
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread-pool executor
		// is chosen explicitly to avoid waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
		} else {
			task.execute(null, null, null);
		}
	}

	/**
	 * The null checks cover an instance whose onCreate finished early and never looked up the
	 * views.
	 */
	public void loginButtonLogin(View v) {

		if (etUser != null) {
			GeneralTools.HiddenKeyboard(etUser, Login.this);
		}
		if (etPass != null) {
			GeneralTools.HiddenKeyboard(etPass, Login.this);
		}
		signingIn();
	}

	// ////////////////////////////METOD SIGNING IN
	private void signingIn() {
		// Posts the current field text to user/doLogin behind a progress dialog. A true status
		// stores the session and moves on to MainMenu. A false status clears the saved credentials
		// and shows the server message or a default. A response that is not JSON shows a retry
		// alert and re-enables the button.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			private ProgressDialog progDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				runOnUiThread(new Runnable() {
					String judul;
					String isi;

					@Override
					public void run() {
						// The title depends on whether saved credentials were loaded: an automatic
						// login shows a loading message, and a manual login shows a signing
						// message.
						if (progDialog == null) {
							if (un.length() > 0 && pw.length() > 0) {
								judul = getString(R.string.dialog_now_loading);
								isi = getString(R.string.dialog_please_wait);
							} else {
								judul = getString(R.string.login_login_button);
								isi = getString(R.string.dialog_signing);
							}

							progDialog = new ProgressDialog(Login.this);
							GeneralTools.progressDialog(progDialog, Login.this,Login.this, judul, isi);
						}
					}
				});
			}

			@Override
			protected String doInBackground(Void... params) {
				return APICall.post("user/doLogin", "username", etUser.getText().toString(),"password", etPass.getText().toString(),"app","true");
			}

			@Override
			protected void onPostExecute(String result) {
				JSONObject obj = null;
				try {
					obj = new JSONObject(result);
				} catch (Exception e) {
					Logger.e("ANDI LOGIN ERROR J-SON", e.toString());
				}

				if (obj != null) {

					// Success is judged by the boolean status field; a missing field counts as
					// failure.
					boolean status = obj.optBoolean("status", false);
					if (status) {
						// Saving these lets onCreate log in automatically on the next launch.
						GeneralTools.savePreferences("unlak", etUser.getText().toString(),getApplicationContext());
						GeneralTools.savePreferences("pwlak", etPass.getText().toString(),getApplicationContext());

						APICall.USERID = obj.optInt("userid");
						APICall.SESSION = obj.optString("session");
						Logger.d("ANDI SESI BERAPA?", "session length: " + APICall.SESSION.length());
						
						APICall.PROFILEID = obj.optInt("profileid");

						
						// GCM register.
						try {
							// After every successful login, any known id is sent again. Exceptions
							// here are logged and do not interrupt the rest of the login.
							if (regid.length() > 0) {
								AsyncTask<Void, Void, Boolean> taskRegis = new AsyncTask<Void, Void, Boolean>() {
									@Override
									protected Boolean doInBackground(
											Void... params) {
										return APICall
												.sendRegistrationIdToBackend(regid);
									}

									@Override
									protected void onPostExecute(
											Boolean result) {
										if (result) {
											GeneralTools
													.savePreferences(
															PROPERTY_REG_ID,
															regid,
															Login.this);
										}
									}
								};
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									taskRegis.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR, null,
											null, null);
								} else {
									taskRegis.execute(null, null, null);
								}
							}
						} catch (Exception e) {
							Logger.e("ANDI MAU MASUK", "exception", e);
						}
						
						// Saved so that onCreate can restore APICall.SESSION on the next start.
						GeneralTools.savePreferences("user_session",obj.optString("session"), Login.this);
						GeneralTools.savePreferences("user_id",String.valueOf(APICall.USERID), Login.this);

						// Clears only the field; the password stays in the pwlak preference.
						etPass.setText(null);
						
						//validator check//
						GeneralTools.setOLBoolean = true;
						GeneralTools.username = etUser.getText().toString();

						Intent intent = new Intent(Login.this, MainMenu.class);
						// finish runs before startActivity so Login leaves the back stack, and
						// MainMenu is still started from this context.
						finish();
						startActivity(intent);

					} else {
						// ganti shared preference
						GeneralTools.deletePreferences("unlak",getApplicationContext(), false);
						GeneralTools.deletePreferences("pwlak",getApplicationContext(), false);
						String message = obj.optString("message",getResources().getString(R.string.dialog_try_again));
						DialogTools.showAlertOk(Login.this, Login.this,R.string.login_login_button, message,R.drawable.icon_agendaku, null);
					}
				} else {
					// Reached when the result could not be parsed as JSON, including a null
					// result; gagalOnline re-enables the button if both fields still hold text.
					DialogTools.showAlertOk(Login.this, Login.this,R.string.login_login_button,getResources().getString(R.string.dialog_try_again),R.drawable.icon_agendaku, null);
					gagalOnline();
				}
				// Dismissed on every outcome, after any navigation has started.
				if (progDialog != null && progDialog.isShowing()) {
					progDialog.dismiss();
				}
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
		} else {
			task.execute();
		}
	}

	public void loginButtonReg(View v) {
		Intent intent = new Intent(Login.this, Register.class);
		startActivity(intent);
	}

	public void loginTextForgotPass(View v) {

		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-portal.example/index.php/login/reset"));
		startActivity(browse);
	}

	/**
	 * Only ever enables the button, and only when both fields are non-empty.
	 */
	public void gagalOnline() {
		if (etPass.getText().toString().length() > 0
				&& etUser.getText().toString().length() > 0) {
			login.setEnabled(true);
		}
	}

	/**
	 * Only logs incoming data URIs; unlike onCreate, it does not store them in uriIntent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent.getData() != null) {
			Logger.d("uriintent", "onNewIntent: " + intent.getData().toString());
		}
		super.onNewIntent(intent);
	}
}
