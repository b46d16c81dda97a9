/*
 * Runs the settings screen. Its header is a custom action bar holding the avatar, a status label
 * and a hidden status editor, filled from the first row of the local profile table. Tapping the
 * label swaps in the editor, and the send action posts the new status through setMyStatus, which
 * updates the label and the table when the server answers code 200. About and terms open a web
 * view, and the avatar opens the profile screen. Logout asks for confirmation, posts a logout
 * request, and on success hands off to logoutGcm, which clears stored preferences, finishes other
 * activities and kills the process.
 */
package com.wellaria.agendaku;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.DialogTools;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends AdsBaseActivity {

	DatabaseHandler db;
	private RelativeLayout master;
	ImageView profile;
	TextView tvStatus;
	RelativeLayout rlBtnLayout;
	/**
	 * Width given to the status editor: screen width minus the avatar's declared width, e.g. 720 -
	 * 96 = 624 pixels.
	 */
	int intWidthLayout;
	EditText etEditStatus;
	Intent intent;
	/**
	 * status and avatar are cached from the first profile row in onCreate; urlWebView is set by
	 * the about and terms handlers just before use.
	 */
	String status, avatar, urlWebView;
	ImageLoader il;
	/**
	 * Rows read from the profile table; only index 0 is ever read.
	 */
	ArrayList<HashMap<String, String>>alHmProfileUser = new ArrayList<HashMap<String, String>>();
	/**
	 * Preference key whose stored value logoutGcm passes to APICall.logout.
	 */
	public static final String PROPERTY_REG_ID = "REG_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		master = (RelativeLayout) findViewById(R.id.master_head_setting);
		GeneralTools.setTypeFace(master, getAssets());
		db = new DatabaseHandler(this);
		il = new ImageLoader(Setting.this);

		LayoutInflater inflater = this.getLayoutInflater();
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.custom_action_bar,
				null);
		// The header views live in the inflated action bar layout, not the activity layout, so
		// they are looked up on v.
		profile = (ImageView) v.findViewById(R.id.homepage_avatar);
		tvStatus = (TextView) v.findViewById(R.id.homepage_status);
		etEditStatus = (EditText) v.findViewById(R.id.homepage_edit_status);
		GeneralTools.setTypeFace(v, getAssets());

		// getSizeScreen fills GeneralTools.widthScreen, so it must run before the width reads
		// below.
		GeneralTools.getSizeScreen(this);
		tvStatus.setMinWidth(GeneralTools.widthScreen);
		etEditStatus.setMinWidth(GeneralTools.widthScreen);
		// the avatar is not laid out yet, so its width is read from its layout parameters
		intWidthLayout = GeneralTools.widthScreen - profile.getLayoutParams().width;

		ViewGroup.LayoutParams llLp = etEditStatus.getLayoutParams();
		llLp.width = intWidthLayout;
		etEditStatus.setLayoutParams(llLp);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setDisplayUseLogoEnabled(false);
		ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
		actionBar.setIcon(colorDrawable);
		actionBar.setCustomView(v);
		
		super.expandActionBarCustomView();
		
		if (alHmProfileUser != null)
			if (!alHmProfileUser.isEmpty())
				alHmProfileUser.clear();
		
		// Empty second argument; every row is returned, but only the first is used.
		alHmProfileUser = db.getAllDataProfileWithQuery("user_profile_table", "");
		
		// With no stored row, avatar and status stay null, the header keeps its layout defaults
		// and the avatar click does nothing.
		if (!alHmProfileUser.isEmpty()) {
			avatar = alHmProfileUser.get(0).get("avatar");
			status = alHmProfileUser.get(0).get("status");
			il.DisplayImage(avatar, profile);
			// The label renders the status as HTML, while the hint shows the raw string.
			tvStatus.setText(Html.fromHtml(status));
			etEditStatus.setHint(status);
		}
			
		tvStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvStatus.clearFocus();
				tvStatus.setVisibility(View.GONE);
				etEditStatus.setVisibility(View.VISIBLE);
			}
		});

		// Only the send action is handled; returning false leaves the event unconsumed either way.
		etEditStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					etEditStatus.setVisibility(View.GONE);
					tvStatus.setVisibility(View.VISIBLE);
					GeneralTools.HiddenKeyboard(etEditStatus, Setting.this);
					setMyStatus();
				}
				return false;
			}
		});
		
		profile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!alHmProfileUser.isEmpty()) {
					Intent i = new Intent(getApplication()
							.getApplicationContext(), ProfileUser.class);
					i.putExtra("avatar", avatar);
					i.putExtra("nama", alHmProfileUser.get(0).get("name"));
					// Status is re-read from the table rather than taken from the status field,
					// because setMyStatus updates the table but never that field.
					i.putExtra("status", db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "").get(0).get("status"));
					i.putExtra("username",
							alHmProfileUser.get(0).get("username"));
					i.putExtra("userid", alHmProfileUser.get(0).get("userid"));
					startActivity(i);
				}
			}
		});
		
	}

	public void setting_about(View v) {
		intent = new Intent(this, UniversalWebview.class);
		// The page name is appended to the shared web view base path.
		urlWebView = GeneralTools.pathWebView + "about";
		intent.putExtra("url", urlWebView);
		startActivity(intent);
	}

	public void setting_term(View v) {
		intent = new Intent(this, UniversalWebview.class);
		urlWebView = GeneralTools.pathWebView + "termcondition";
		intent.putExtra("url", urlWebView);
		startActivity(intent);
	}

	/**
	 * The dialog's listener handles both buttons: positive starts the logout request, negative
	 * only dismisses.
	 */
	public void setting_logout(View v) {
		DialogTools.showAlertYesNo(Setting.this, Setting.this,
				R.string.homepage_logout,
				R.string.homepage_msg_alert_logout,
				R.drawable.icon_agendaku,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String urlAPI = "user/logout";
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							AsyncTask<Void, Void, String> mTasklogout = new AsyncTask<Void, Void, String>() {
								ProgressDialog progDialog;

								@Override
								protected void onPreExecute() {
									progDialog = ProgressDialog
											.show(Setting.this,
													getString(R.string.homepage_logout),
													getString(R.string.dialog_signingout),
													true, false);
								}

								@Override
								protected String doInBackground(
										Void... params) {
									// Sends the current user id and session plus an app flag; the
									// raw response string goes to onPostExecute.
									return APICall.post(urlAPI, "userid",
											String.valueOf(APICall.USERID),
											"session", APICall.SESSION,
											"app", "true");
								}

								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									// Dismissed before parsing so the progress dialog closes
									// whatever the outcome.
									if (progDialog.isShowing())
										progDialog.dismiss();
									try {
										JSONObject jo = new JSONObject(
												result);
										if (jo != null) {
											Logger.d("rinaLogout", "setting logout biasa: "+jo);
											// A true status starts the local sign-out; otherwise
											// the server's message is shown, or the try-again text
											// if there is none.
											if (jo.optBoolean("status")) {
												logoutGcm();
											} else {
												DialogTools.showAlertOk(
														Setting.this,
														Setting.this,
														R.string.homepage_logout,
														jo.optString(
																"message",
																getResources()
																		.getString(
																				R.string.dialog_try_again)),
														R.drawable.icon_agendaku,
														null);
											}
										}
									} catch (JSONException e) {
										// An unparsable response gets the generic try-again alert
										// and is logged.
										DialogTools.showAlertOk(
												Setting.this,
												Setting.this,
												R.string.homepage_logout,
												getResources().getString(
														R.string.dialog_try_again),
												R.drawable.icon_agendaku,
												null);
										Logger.e(
												"HALAMAN RUMAH DODI",
												"exception", e);
									}
								}
							};
							// From Honeycomb on, plain execute queues tasks on one serial
							// executor, so the thread pool is used to avoid waiting behind other
							// tasks.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								mTasklogout.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										null, null, null);
							else
								mTasklogout.execute();

							break;
						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
						}
					}
				});
	}

	/**
	 * Delegates to onBackPressed, so an open status editor is closed first instead of leaving.
	 */
	public void setting_home(View v) {
		onBackPressed();
	}

	private void setMyStatus() {
		AsyncTask<Void, Void, String> mTaskSetStatus = new AsyncTask<Void, Void, String>() {
			private ProgressDialog progDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progDialog = ProgressDialog
						.show(Setting.this,
								getString(R.string.profile),
								getString(R.string.dialog_update_status),
								true, false);
			}

			@Override
			protected String doInBackground(Void... params) {
				// The new status is the editor's current text; it is read again on success, so the
				// field must not be cleared before onPostExecute.
				return APICall.post("recent/insert_status_application",
						"userid", String.valueOf(APICall.USERID), "status",
						etEditStatus.getText().toString(), "session",
						APICall.SESSION);
			}

			@Override
			protected void onPostExecute(String result) {
				JSONObject obj = null;
				try {
					// Any parse failure leaves obj null, which the outer else handles.
					obj = new JSONObject(result);
				} catch (Exception e) {

				}
				if (obj != null) {
					// Success here is code 200, not the status flag the logout request checks.
					if (obj.optInt("code", -1) == 200) {
						tvStatus.setText(etEditStatus.getText());
						// The hint takes the new text so the emptied editor still shows the
						// current status next time.
						etEditStatus.setHint(etEditStatus.getText());
						etEditStatus.setVisibility(View.GONE);
						tvStatus.setVisibility(View.VISIBLE);
						// update status di sqlite
						db.updateTable(DatabaseHandler.TABLE_PROFILE_USER,
								DatabaseHandler.STATUS,
								etEditStatus.getText().toString(),
								"userid = " + APICall.USERID);
						etEditStatus.setText("");
					} else {
						String message = obj.optString("message",
								getString(R.string.dialog_try_again));
						if (message.length() > 0)
							DialogTools.showAlertOk(Setting.this,
									Setting.this,
									R.string.homepage_failed_upstat,
									message,
									R.drawable.icon_agendaku,
									null);
					}
				} else {
					// No parsed response shows a yes/no alert with no listener, so either button
					// just closes it.
					DialogTools.showAlertYesNo(Setting.this, Setting.this,
							R.string.login_login_button,
							R.string.dialog_try_again,
							R.drawable.icon_agendaku, null);
				}

				// Dismissed last, after all the result handling.
				if (progDialog.isShowing())
					progDialog.dismiss();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mTaskSetStatus.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
		else
			mTaskSetStatus.execute();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode; only when the editor is hidden does the activity close.
		if (etEditStatus.isShown()) {
			etEditStatus.setVisibility(View.GONE);
			tvStatus.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		// Reloads the first profile row each time the screen comes to the front. Because onResume
		// follows onCreate, the plain text set here replaces the HTML-rendered label.
		ArrayList<HashMap<String, String>> alhmProfile = new ArrayList<HashMap<String, String>>();
		alhmProfile = db.getAllDataProfileWithQuery(
				DatabaseHandler.TABLE_PROFILE_USER, "");
		if (!alhmProfile.isEmpty()) {
			il.DisplayImage(alhmProfile.get(0).get("avatar"), profile);
			tvStatus.setText(alhmProfile.get(0).get("status"));
			etEditStatus.setHint(alhmProfile.get(0).get("status"));
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Ends the session locally on a new thread, off the main thread.
	 */
	private void logoutGcm(){
		final Thread thQ = new Thread(new Runnable() {
			@Override
			public void run() {

				// The value stored under PROPERTY_REG_ID, or an empty string if none, goes to
				// APICall.logout first.
				APICall.logout(GeneralTools.loadPreferences(PROPERTY_REG_ID, "", Setting.this));
				GeneralTools.deletePreferences("unlak", getApplicationContext(), false);
				GeneralTools.deletePreferences("pwlak", getApplicationContext(), false);

				// Shared flag in GeneralTools reset to false.
				GeneralTools.setOLBoolean = false;
				Logger.v("GourikiAyame","logoutGcm");

				// Static references to other open screens; each is finished only when it is set.
				if(MainMenu.mainmenuActivity!=null){
					Logger.v("GourikiAyame","MainMenu.mainmenuActivity!=null");
					MainMenu.mainmenuActivity.finish();
				}
				if(MainMenu.mainmenuActivityPart2!=null){
					Logger.v("GourikiAyame","MainMenu.mainmenuActivityPart2!=null");
					MainMenu.mainmenuActivityPart2.finish();
				}
				if(Login.loginActivity!=null){
					Login.loginActivity.finish();
				}
				// Killing the process last ends the whole app, so nothing after this line would
				// run.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		thQ.start();
	}

}
