/*
 * Runs the sign-up screen: six fields, a sex choice and a terms checkbox feed seven boolean flags,
 * and only checkReadyForSubmit turns Submit on. Each field's flag is set when it loses focus.
 * Username and email are also checked against the server in background tasks, which set their
 * flags again when the answer arrives. The birthdate comes from a date picker opened 18 years
 * back, and check18yo compares yyyymmdd integers to set its flag. Submit posts every field to the
 * register endpoint, reports the server's message, and on success closes this screen and opens
 * Login.
 */
package com.wellaria.agendaku;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DialogTools;
import com.wellaria.agendaku.tools.GeneralTools;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Registration form. Submit starts disabled and is enabled only by checkReadyForSubmit, which
 * needs every validity flag; checkInput and the checkbox listener turn it off while a field is
 * empty or the box unchecked.
 */
public class Register extends ActionBarActivity {
	/**
	 * Id for the managed date dialog that dialogTanggal requests and onCreateDialog builds.
	 */
	private static final int DATE_DIALOG_ID = 2233;
	/**
	 * The activity itself, kept so inner listeners can use it as the Context for the Login intent.
	 */
	private Register reg;
	private int bornYear, bornMonth, bornDay, myYear, myMonth, myDay, intWidthLayout;
	/**
	 * One flag per rule. Each is true only after its field passed its last check, and all seven
	 * must be true to enable Submit.
	 */
	private boolean boolName = false;
	private boolean boolUsername = false;
	private boolean boolEmail = false;
	private boolean boolBirthdate = false;
	private boolean boolPass = false;
	private boolean boolRepass = false;
	private boolean boolAgree = false;
	/**
	 * Result of the last picked birthdate. It stays false until a date has been picked.
	 */
	private boolean is18Yo;
	/**
	 * Sent as "sex" on submit. It keeps this default until a radio button is checked, then takes
	 * that button's label text.
	 */
	private String strSex = "Male";
	/**
	 * Last password that passed the length rule; the confirm field is compared against it.
	 */
	private String strPassword;
	/**
	 * Both are yyyymmdd strings, so check18yo can subtract them as integers.
	 */
	private String dateBorn, dateNow;

	private TextView tvErrName, tvErrUsername, tvErrEmail, tvErrBirthdate, tvErrPassword, tvErrRepassword, tvTnC;
	private EditText etname, etusername, etemail, etpassword, etrepassword, etbirthdate;
	private LinearLayout master, llRoot;
	private CheckBox cbTnC;
	private Button submit;
	private RadioGroup rgSex;
	private RadioButton rbSex;
	private ProgressBar pbUsername, pbEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		master = (LinearLayout) findViewById(R.id.master_head_register);
		GeneralTools.setTypeFace(master, getAssets());
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(null);
		actionBar.setLogo(R.drawable.logo);
		actionBar.hide();
		reg = this;
		llRoot = (LinearLayout) findViewById(R.id.register_layout_form);
		submit = (Button) findViewById(R.id.register_button_submit);
		// Disabled until every flag is true, so an untouched form can't be sent.
		submit.setEnabled(false);
		tvTnC = (TextView) findViewById(R.id.register_text_tnc);
		etname = (EditText) findViewById(R.id.register_name);
		etusername = (EditText) findViewById(R.id.register_username);
		etemail = (EditText) findViewById(R.id.register_email);
		etpassword = (EditText) findViewById(R.id.register_password);
		etrepassword = (EditText) findViewById(R.id.register_password_verif);
		etbirthdate = (EditText) findViewById(R.id.register_birthdate);
		tvErrName = (TextView) findViewById(R.id.register_tv_err_name);
		tvErrUsername = (TextView) findViewById(R.id.register_tv_err_username);
		tvErrEmail = (TextView) findViewById(R.id.register_tv_err_email);
		tvErrBirthdate = (TextView) findViewById(R.id.register_tv_err_birthdate);
		tvErrPassword = (TextView) findViewById(R.id.register_tv_err_password);
		tvErrRepassword = (TextView) findViewById(R.id.register_tv_err_password_verif);
		rgSex = (RadioGroup) findViewById(R.id.register_rg_sex);
		cbTnC = (CheckBox) findViewById(R.id.register_check_tnc);
		pbUsername = (ProgressBar) findViewById(R.id.register_username_progress);
		pbEmail = (ProgressBar) findViewById(R.id.register_email_progress);
		setWidth();
		setTextTnC(tvTnC);
		// The codes 1–6 select the validation branch in checkError's focus listener, one per
		// field.
		checkError(etname, tvErrName, 1);
		checkError(etusername, tvErrUsername, 2);
		checkError(etemail, tvErrEmail, 3);
		checkError(etpassword, tvErrPassword, 4);
		checkError(etrepassword, tvErrRepassword, 5);
		checkError(etbirthdate, tvErrBirthdate, 6);
		rgSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				rbSex = (RadioButton) findViewById(checkedId);
				strSex = rbSex.getText().toString();
			}
		});
		etbirthdate.setOnTouchListener(new View.OnTouchListener() {

			// Opens the picker on any touch of the birthdate field. Returning false lets the field
			// handle the touch as usual.
			public boolean onTouch(View v, MotionEvent event) {
				dialogTanggal();
				return false;
			}
		});
		cbTnC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checking the box sets the flag and re-checks readiness. The emptiness test below
				// then disables Submit again if any field is still blank.
				if (((CheckBox) v).isChecked()) {
					boolAgree = true;
					checkReadyForSubmit(submit);
				} else {
					boolAgree = false;
				}
				if (etname.getText().length() > 0 && etusername.getText().length() > 0 && etemail.getText().length() > 0 && etpassword.getText().length() > 0 && etrepassword.getText().length() > 0
						&& etbirthdate.getText().length() > 0 && cbTnC.isChecked()) {
					checkReadyForSubmit(submit);
				} else {
					submit.setEnabled(false);
				}
			}
		});

		etbirthdate.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_UNSPECIFIED:
						dialogTanggal();
						// dialogTanggal only opens the picker, so is18Yo here still holds the
						// result of the last date picked, or false before any.
						if (!is18Yo) {
							tvErrBirthdate.setVisibility(View.VISIBLE);
							boolBirthdate = false;
						} else {
							tvErrBirthdate.setVisibility(View.INVISIBLE);
							boolBirthdate = true;
							checkReadyForSubmit(submit);
						}
					default:
						break;
				}
				return false;
			}
		});
		checkInput();
	}

	/**
	 * Attaches one focus listener whose branch is chosen by codeError. Gaining focus hides the
	 * error text, and losing focus validates the field and updates its flag. Every branch then
	 * calls checkReadyForSubmit.
	 */
	private void checkError(EditText et, TextView tv, int codeError) {
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				switch (codeError) {
					case 1: // Name
						if (hasFocus) {
							tv.setVisibility(View.INVISIBLE);
						} else if (et.getText().toString().length() < 5) {
							tv.setVisibility(View.VISIBLE);
							boolName = false;
						} else {
							tv.setVisibility(View.INVISIBLE);
							boolName = true;
						}
						checkReadyForSubmit(submit);
						break;
					case 2: // Username
						if (hasFocus) {
							tv.setVisibility(View.INVISIBLE);
						} else if (et.getText().toString().length() < 1) {
							tv.setText(R.string.register_thisfield);
							tv.setVisibility(View.VISIBLE);
							boolUsername = false;
						} else {
							// Availability is checked on the server. The flag is set after
							// checkReadyForSubmit below has already run, so the answer checks again.
							AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

								@Override
								protected String doInBackground(Void... params) {
									return APICall.post("user/checkUsernameExist", "username", etusername.getText().toString());
								}

								@Override
								protected void onPostExecute(String result) {
									// A response that is not JSON leaves obj null. The flag then
									// keeps its earlier value and only the spinner is hidden.
									JSONObject obj = null;
									try {
										obj = new JSONObject(result);
									} catch (Exception e) {
									}
									if (obj != null) {
										boolean exist = false;
										try {
											// A missing or non-boolean "exist" counts as false, so
											// the name is treated as available.
											exist = obj.getBoolean("exist");
										} catch (Exception e) {
										}
										if (!exist) {
											tvErrUsername.setText(obj.optString("message"));
											// The same TextView shows both outcomes, so its colour
											// is set each time to tell a free name (green) from a
											// taken one (orange).
											tvErrUsername.setTextColor(getResources().getColor(R.color.dark_green));
											tvErrUsername.setVisibility(View.VISIBLE);
											boolUsername = true;
										} else {
											tvErrUsername.setText(obj.optString("message"));
											tvErrUsername.setTextColor(getResources().getColor(R.color.alert_failed_orange));
											tvErrUsername.setVisibility(View.VISIBLE);
											boolUsername = false;
										}
										checkReadyForSubmit(submit);
									}
									if (pbUsername.isShown()) {
										pbUsername.setVisibility(View.GONE);
									}
								}

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									pbUsername.setVisibility(View.VISIBLE);
								}
							};
							// From Honeycomb on, tasks are run on the thread pool so the username
							// and email checks don't queue behind each other.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
							} else {
								asyncTask.execute();
							}
						}
						checkReadyForSubmit(submit);
						break;
					case 3: // Email
						if (hasFocus) {
							tv.setVisibility(View.INVISIBLE);
						} else if (et.getText().toString().length() < 1) {
							tv.setText(R.string.register_email_error);
							tv.setVisibility(View.VISIBLE);
							boolEmail = false;
						} else if (et.getText().toString().length() < 1) {
							tv.setText(R.string.register_email_error);
							tv.setVisibility(View.VISIBLE);
						} else {
							AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

								@Override
								protected String doInBackground(Void... params) {
									// Reads the field when the task runs, so the address sent is
									// the one typed at that moment.
									return APICall.post("user/checkEmailExist", "email", et.getText().toString());
								}

								@Override
								protected void onPostExecute(String result) {
									JSONObject obj = null;
									try {
										obj = new JSONObject(result);
									} catch (Exception e) {
									}
									if (obj != null) {
										boolean exist = false;
										try {
											exist = obj.getBoolean("exist");
										} catch (Exception e) {
										}
										if (!exist) {
											tv.setText(obj.optString("message"));
											tv.setTextColor(getResources().getColor(R.color.dark_green));
											tv.setVisibility(View.VISIBLE);
											boolEmail = true;
										} else {
											tv.setText(obj.optString("message"));
											tv.setTextColor(getResources().getColor(R.color.alert_failed_orange));
											tv.setVisibility(View.VISIBLE);
											boolEmail = false;
										}
										checkReadyForSubmit(submit);
									}
									if (pbEmail.isShown()) {
										pbEmail.setVisibility(View.GONE);
									}
								}

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									pbEmail.setVisibility(View.VISIBLE);
								}
							};
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
							} else {
								asyncTask.execute();
							}
						}
						checkReadyForSubmit(submit);
						break;
					case 4: // Password
						if (hasFocus) {
							tv.setVisibility(View.INVISIBLE);
						} else if (et.getText().toString().length() < 6) {
							tv.setVisibility(View.VISIBLE);
							boolPass = false;
						} else {
							tv.setVisibility(View.INVISIBLE);
							strPassword = et.getText().toString();
							boolPass = true;
							// The confirm flag is recomputed from the new password, so changing
							// the password after confirming un-confirms a mismatch.
							boolRepass = etrepassword.getText().toString().equals(strPassword);
						}
						checkReadyForSubmit(submit);
						break;
					case 5: // Repassword
						if (hasFocus) {
							tv.setVisibility(View.INVISIBLE);
							// Each time the confirm field gains focus, a new listener replaces the
							// old one, so pressing Done checks the match without leaving the
							// field.
							et.setOnEditorActionListener(new EditText.OnEditorActionListener() {

								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									switch (actionId) {
										case EditorInfo.IME_ACTION_DONE:
											if (!et.getText().toString().equals(strPassword)) {
												tv.setVisibility(View.VISIBLE);
												boolRepass = false;
											} else {
												tv.setVisibility(View.INVISIBLE);
												boolRepass = true;
											}
											checkReadyForSubmit(submit);
										default:
											break;
									}
									return false;
								}
							});

						} else if (!et.getText().toString().equals(strPassword)) {
							tv.setVisibility(View.VISIBLE);
							boolRepass = false;
						} else {
							tv.setVisibility(View.INVISIBLE);
							boolRepass = true;
						}
						checkReadyForSubmit(submit);
						break;
					case 6: // Birthdate
						if (hasFocus) {
							tv.setVisibility(View.INVISIBLE);
						} else if (!is18Yo) {
							tv.setVisibility(View.VISIBLE);
							boolBirthdate = false;
						} else {
							tv.setVisibility(View.INVISIBLE);
							boolBirthdate = true;
						}
						checkReadyForSubmit(submit);
						break;
					default:
						break;
				}
			}
		});
	}

	private void checkReadyForSubmit(Button btn) {
		// Enables Submit only when all seven flags are true; any false flag disables it.
		if (boolName && boolUsername && boolEmail && boolBirthdate && boolPass && boolRepass && boolAgree) {
			submit.setEnabled(true);
		} else {
			submit.setEnabled(false);
		}
	}

	private void setWidth() {
		GeneralTools.getSizeScreen(this);
		// The form is 75% of the screen width; for example, 1080 px gives 810 px.
		intWidthLayout = GeneralTools.widthScreen * 75 / 100;
		ViewGroup.LayoutParams llLp = llRoot.getLayoutParams();
		llLp.width = intWidthLayout;
		llRoot.setLayoutParams(llLp);
	}

	private void setTextTnC(TextView tv) {
		// Html.fromHtml turns the anchor into a link span, and LinkMovementMethod below makes that
		// span respond to taps.
		tv.setText(Html.fromHtml(getString(R.string.register_agree) + " " + "<font color = #587100><a href = \"http://www.planner.example/index.php/help/term_condition\">" + getString(R.string.register_term) + "</a></font>"));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void dialogTanggal() {
		final Calendar c = Calendar.getInstance();
		// The picker opens on today's month and day 18 years back, the latest date that passes
		// check18yo.
		myYear = c.get(Calendar.YEAR) - 18;
		myMonth = c.get(Calendar.MONTH);
		myDay = c.get(Calendar.DAY_OF_MONTH);
		String setMonth, setDay;

		// Calendar months are 0-based, so 1 is added before padding. Month and day are padded to
		// two digits so that dateNow is always 8 digits.
		if ((myMonth + 1) < 10) {
			setMonth = "0" + String.valueOf(myMonth + 1);
		} else {
			setMonth = String.valueOf(myMonth + 1);
		}
		if (myDay < 10) {
			setDay = "0" + String.valueOf(myDay);
		} else {
			setDay = String.valueOf(myDay);
		}
		// Adding the 18 back gives today's date as yyyymmdd.
		dateNow = String.valueOf(myYear + 18) + setMonth + setDay;
		showDialog(DATE_DIALOG_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerDialog dpd;
		switch (id) {
			case DATE_DIALOG_ID:
				// The dialog is shown here, before its buttons are read, because getButton returns
				// them only after show. The cancel button is then hidden, so closing the picker
				// goes through its set button.
				dpd = new DatePickerDialog(this, datePickerListener, myYear, myMonth, myDay);
				dpd.show();
				Button cancelButton = dpd.getButton(DialogInterface.BUTTON_NEGATIVE);
				cancelButton.setVisibility(View.GONE);
				dpd.setTitle(R.string.register_judul_tanggallahir);
				break;
			default:
				dpd = null;
				break;
		}
		return dpd;
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			bornYear = selectedYear;
			bornMonth = selectedMonth;
			bornDay = selectedDay;
			String setMonth, setDay;
			if ((bornMonth + 1) < 10) {
				setMonth = "0" + String.valueOf(bornMonth + 1);
			} else {
				setMonth = String.valueOf(bornMonth + 1);
			}

			if (bornDay < 10) {
				setDay = "0" + String.valueOf(bornDay);
			} else {
				setDay = String.valueOf(bornDay);
			}
			// Padded to match dateNow's yyyymmdd form; the field itself shows the dashed
			// yyyy-mm-dd form, and that text is what gets submitted.
			dateBorn = String.valueOf(bornYear) + setMonth + setDay;
			etbirthdate.setText(bornYear + "-" + setMonth + "-" + setDay);
			is18Yo = check18yo(dateNow, dateBorn);
		}
	};

	private boolean check18yo(String dateNow, String dateBirth) {
		boolean is18;
		// Each year adds 10000 to the difference, and month and day add less. With a birthday one
		// day after today's month-day, 18 years back, the difference is 180000 − 1 = 179999, which
		// fails. On the birthday itself it is exactly 180000, which passes.
		int calc = (Integer.valueOf(dateNow) - Integer.valueOf(dateBirth));
		if (calc >= 180000) {
			is18 = true;
			// The flag follows each picked date, so a later underage date turns Submit off again.
			boolBirthdate = true;
			tvErrBirthdate.setVisibility(View.INVISIBLE);
			checkReadyForSubmit(submit);
		} else {
			is18 = false;
			boolBirthdate = false;
			tvErrBirthdate.setVisibility(View.VISIBLE);
			checkReadyForSubmit(submit);
		}
		return is18;
	}

	/**
	 * Takes a View, as a click handler does. Posts every field plus strSex, with the confirm field
	 * sent as "passconf" and the birthdate as typed in yyyy-mm-dd form.
	 */
	public void register_button_submit(View v) {
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			private ProgressDialog progDialog;
			private String message;
			private boolean registered;

			@Override
			protected String doInBackground(Void... params) {
				return APICall.post("profile/register", "name", etname.getText().toString(), "username", etusername.getText().toString(), "email", etemail.getText().toString(), "password",
						etpassword.getText().toString(), "passconf", etrepassword.getText().toString(), "birthdate", etbirthdate.getText().toString(), "sex", strSex);
			}

			@Override
			protected void onPostExecute(String result) {
				JSONObject obj = null;
				try {
					obj = new JSONObject(result);
				} catch (Exception e) {
				}
				if (obj != null) {
					// A missing "message" falls back to the try-again text, and a missing "status"
					// counts as not registered.
					message = obj.optString("message", getResources().getString(R.string.dialog_try_again));
					registered = obj.optBoolean("status", false);
				} else {
					DialogTools.showAlertYesNo(Register.this, Register.this, R.string.title_activity_register, R.string.dialog_try_again, R.drawable.icon_agendaku, null);
				}
				// The progress dialog can only be closed here, since it is created non-cancelable.
				// A response that is not JSON has its retry alert above and gets no second one.
				if (progDialog.isShowing()) {
					progDialog.dismiss();
					if (obj != null) {
						DialogTools.showAlertOk(Register.this, Register.this, R.string.title_activity_register, message, R.drawable.icon_agendaku, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// After a successful registration, confirming closes this screen and
								// opens Login; after a refusal the form stays as typed.
								if (registered) {
									onBackPressed();
									Intent intent = new Intent(reg, Login.class);
									startActivity(intent);
								}
							}
						});
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The last two arguments make the progress indeterminate and non-cancelable.
				progDialog = ProgressDialog.show(Register.this, getString(R.string.title_activity_register), getString(R.string.dialog_registering), true, false);

			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
		} else {
			asyncTask.execute();
		}

	}

	private void checkInput() {
		// One watcher is shared by the fields below; after any edit it disables Submit unless all
		// are non-empty and the box is checked.
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// When every field is non-empty and the box is checked, the validity flags decide.
				if (etname.getText().length() > 0 && etusername.getText().length() > 0 && etemail.getText().length() > 0 && etpassword.getText().length() > 0 && etrepassword.getText().length() > 0
						&& etbirthdate.getText().length() > 0 && cbTnC.isChecked()) {
					checkReadyForSubmit(submit);
				} else {
					submit.setEnabled(false);
				}
			}
		};
		etname.addTextChangedListener(watcher);
		etusername.addTextChangedListener(watcher);
		etemail.addTextChangedListener(watcher);
		etpassword.addTextChangedListener(watcher);
		etrepassword.addTextChangedListener(watcher);
		cbTnC.addTextChangedListener(watcher);
	}

	/**
	 * Closes this screen the same way as the Back key.
	 */
	public void onBackPressedFromDialog() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Back only finishes this activity, so the previous one on the stack is shown again.
		finish();
	}
}
