/*
 * Shows another user's profile from values passed in the launching intent, loads that user's
 * special page into a web view, and lets the viewer remove the friend. onCreate fills the views
 * and the custom action bar, and a tap on the avatar opens it in a borderless dialog.
 * profileFriendBtnRemoveFriend opens a confirmation dialog whose checkbox sets blockUser and whose
 * remove button posts the deletion in an AsyncTask. On success it clears that user's friend,
 * message and lobby rows locally, refreshes FriendList and finishes with RESULT_OK. A static
 * reference to the live activity is held from onCreate until onDestroy.
 */
package com.wellaria.agendaku;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFriend extends AdsBaseActivity {
	/**
	 * Static handle to the running instance, assigned in onCreate and set back to null in
	 * onDestroy.
	 */
	public static ProfileFriend profileFriendActivity;
	/**
	 * Id of the profile last opened, parsed from the "userid" extra; onDestroy does not reset it,
	 * so it keeps the last value.
	 */
	public static int profileFriendUserId;
	
	/**
	 * Sent as the block parameter of the delete request; the checkbox listener sets it to 1 when
	 * checked and 0 when unchecked.
	 */
	int blockUser = 0;
	Dialog dialog;
	WebView wvSp;
	ProgressBar pbLoadSp;
	RelativeLayout rlLoadSp;
	ImageLoader ilAvatar;
	ImageView ivProfile;
	TextView tvUsername, tvStatus, tvNameActionBar, tvSp, tvLoadSp;
	Button btnRemoveFriend, btnRemove, btnCancel;
	/**
	 * Lobby rows for this user, read once here and again after a successful delete so both states
	 * can be logged.
	 */
	ArrayList<HashMap<String, String>> test = new ArrayList<HashMap<String,String>>(); 	//Buat TESTTTT!!!!!!!!!

	private String strImage, strName, strStatus, strUsername, strUserId;
	private ImageView imgProfile;
	private DatabaseHandler dbHandler;
	private Intent intentGet;
	private FrameLayout master;
	private CheckBox cbIgnore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.startExceptionHandler();
		setContentView(R.layout.activity_profile_friend);
		master = (FrameLayout)findViewById(R.id.master_head_profile_friend);
		GeneralTools.setTypeFace(master, getAssets());
		
		profileFriendActivity = ProfileFriend.this;
		ivProfile = (ImageView)findViewById(R.id.profile_friend_image);
		tvUsername = (TextView)findViewById(R.id.profile_friend_username_value);
		tvStatus = (TextView)findViewById(R.id.profile_friend_status_value);
		btnRemoveFriend = (Button)findViewById(R.id.profile_friend_btn_remove_friend);
		ilAvatar = new ImageLoader(ProfileFriend.this);
		dbHandler = new DatabaseHandler(ProfileFriend.this);

		intentGet = getIntent();
		strImage = intentGet.getStringExtra("avatar");
		strName = intentGet.getStringExtra("nama");
		strStatus = intentGet.getStringExtra("status");
		strUsername = intentGet.getStringExtra("username");
		strUserId = intentGet.getStringExtra("userid");
		
		// parseInt throws NumberFormatException when the extra is missing or not a decimal
		// integer, so the activity needs a numeric "userid".
		profileFriendUserId = Integer.parseInt(strUserId);
		
		Logger.d("ANDI RINA PROFILE TEMENNYA", "strUserId: " +strUserId);

		// For user id 419 the remove-friend button is hidden, so the remove dialog cannot be
		// opened from this screen.
		if(Integer.valueOf(strUserId) == 419){
			btnRemoveFriend.setVisibility(View.GONE);
		}

		ilAvatar.DisplayImage(strImage, ivProfile);
		tvUsername.setText(strUsername);
		// The status is rendered as HTML, so markup in it shows as formatting rather than raw
		// tags.
		tvStatus.setText(Html.fromHtml(strStatus));

		//WebView
		tvSp = (TextView)findViewById(R.id.profile_friend_special_page_tv);
		wvSp = (WebView)findViewById(R.id.profile_friend_special_page_webview);
		tvLoadSp = (TextView)findViewById(R.id.profile_friend_special_page_percent_progress_text);
		rlLoadSp = (RelativeLayout)findViewById(R.id.profile_friend_special_page_layout_loading);
		pbLoadSp = (ProgressBar)findViewById(R.id.profile_friend_special_page_progress_bar);

		// The page address is the shared web path plus "special_page/" plus the id, e.g. id 57
		// gives pathWebView + "special_page/57"; the text, bar and layout passed along display
		// load progress.
		GeneralTools.webViewSetting(wvSp, GeneralTools.pathWebView + "special_page/" + strUserId, tvLoadSp, pbLoadSp, rlLoadSp, ProfileFriend.this);

		test = dbHandler.getDataLobiQuery(" WHERE lobi_iduser = " + strUserId);				//Buat TESTTTT!!!!!!!!!
		Logger.v("ANDIRINA", "SEBELUM DELETE: DATA LOBI LIST USERID" +test);

		final ActionBar actionBar = getSupportActionBar();
		// Disable the default and enable the custom
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// Set your custom layout
		actionBar.setCustomView(R.layout.custom_action_bar_profile_friend);
		// This local shadows the master field and holds the action bar's custom layout, so its
		// text gets the same typeface as the content.
		LinearLayout master = (LinearLayout)actionBar.getCustomView().findViewById(R.id.master_head_custom_ab_profile_friend);
		
		GeneralTools.setTypeFace(master, getAssets());
		
		super.expandActionBarCustomView();

		tvNameActionBar = (TextView)actionBar.getCustomView().findViewById(R.id.profile_friend_custom_action_bar_name);
		tvNameActionBar.setText(strName);

		ivProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap inflates a fresh layout and dialog and overwrites the dialog field, so
				// the field refers to whichever dialog opened last.
				ViewGroup viewProfile = (ViewGroup) getLayoutInflater().inflate(R.layout.view_image_profile, null);
				GeneralTools.setTypeFace(viewProfile, getAssets());
				dialog = new Dialog(ProfileFriend.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(viewProfile);
				imgProfile = (ImageView) dialog.findViewById(R.id.view_image_profile);
				ilAvatar.DisplayImage(strImage, imgProfile);
				viewProfile.invalidate();
				dialog.show();
				// The transparent window background leaves only the inflated layout visible around
				// the enlarged avatar.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			}
		});

		GeneralTools.getSpecialPageName(strUserId, tvSp, ProfileFriend.this);
	}

	/**
	 * Builds the confirmation dialog, titled with the profile string, a space, the friend's name
	 * and "?". It ignores back presses and outside taps, so it closes only through its buttons.
	 */
	public void profileFriendBtnRemoveFriend(View v){
		ViewGroup removeDialog = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_remove_friend, null);
		GeneralTools.setTypeFace(removeDialog, getAssets());

		TextView tvTitleDialog = (TextView)removeDialog.findViewById(R.id.dialog_remove_friend_title);
		tvTitleDialog.setText(getString(R.string.profile_remove_friend_dialog_title) + " " + strName + "?");

		dialog = new Dialog(ProfileFriend.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(removeDialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		btnCancel = (Button)dialog.findViewById(R.id.dialog_remove_friend_cancel_btn);
		btnRemove = (Button)dialog.findViewById(R.id.dialog_remove_friend_remove_btn);
		cbIgnore = (CheckBox)dialog.findViewById(R.id.dialog_remove_friend_ignore_cb);

		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Logger.d("ANDI MENCET TOMBOL RINA DI CANCEL", "TEPAT!!!");
				dialog.cancel();
			}
		});

		btnRemove.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Logger.d("ANDI MENCET TOMBOL RINA DI REMOVE", "TEPAT!!!");

				AsyncTask<Void, Void, String> removeFriendAsync = new AsyncTask<Void, Void, String>() {
					private ProgressDialog progDialog;

					@Override
					protected void onPreExecute() {
						// The confirmation dialog goes away first; the progress dialog is
						// indeterminate and not cancelable, so the user waits until onPostExecute.
						dialog.dismiss();
						progDialog = ProgressDialog.show(ProfileFriend.this,
								getString(R.string.profile_delete_friend), 
								getString(R.string.profile_delete_friend_value),
								true, false);
					}

					@Override
					protected String doInBackground(Void... params) {

						// Runs off the main thread and posts the signed-in user's id and session
						// together with the friend's id and the block flag; the response body is
						// handed to onPostExecute.
						return APICall.post("friend/deleteFriend", "userid", 
								String.valueOf(APICall.USERID), "friendId", strUserId, "session", APICall.SESSION,
								"block", String.valueOf(blockUser));
					}

					@Override
					protected void onPostExecute(String result) {
						Logger.d("ANDIRINA PROFILE TEMAN", "btnRemove postExecute");
						Logger.d("ANDIRINA PROFILE TEMAN", "result: " +result);
						try {
							// Local cleanup runs only when the response JSON has code 200; any
							// other code, or a body that fails to parse, leaves the tables as they
							// were, yet the screen still closes with RESULT_OK below.
							JSONObject job = new JSONObject(result);
							Logger.d("ANDIRINA PROFILE TEMAN", "job: " +job);

							if (job.optInt("code") == 200) {
								// Removes the friend entry, every message sent to or from that
								// user, and that user's lobby rows.
								dbHandler.deleteRow(DatabaseHandler.TABLE_FRIEND_USER, 
										" userid = " + strUserId);
								dbHandler.deleteRow(DatabaseHandler.TABLE_MESSAGES,
										" userid_from = " +strUserId+ " OR userid_to = " +strUserId);
								dbHandler.deleteRow(DatabaseHandler.TABLE_LOBILIST,
										"lobi_iduser = " + strUserId);

								test.clear();
								test = dbHandler.getDataLobiQuery(" WHERE lobi_iduser = " +strUserId);
								Logger.v("ANDIRINA", "SETELAH DELETE: DATA LOBI LIST USERID: " +test);	

								// The removed id is kept in a static field of GeneralTools after
								// the local rows are gone.
								GeneralTools.deletedFriendUserId = Integer.valueOf(strUserId);
							}
						} catch (JSONException e) {
							Logger.e("ANDIRINA ERROR", "JSONEx", e);
						}

						if (progDialog.isShowing()) {
							progDialog.dismiss();
						}

						// FriendList reloads its data before this screen finishes.
						FriendList.getMyData();
						
						setResult(RESULT_OK);
						finish();
					}
				};

				// Run on the thread pool executor where available
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// The three nulls fill the unused Void varargs parameter.
					removeFriendAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							null, null, null);
				} else {
					removeFriendAsync.execute(null, null, null);
				}
			}
		});

		// Checking the box before pressing remove makes the request carry block=1; unchecking
		// returns it to 0.
		cbIgnore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					Logger.d("ANDI NGECEK RINA", "UDAH DI CEK!!!");
					blockUser = 1;
					Logger.d("ANDI BLOCK RINA", "blockUser: " +blockUser);
				} else {
					Logger.d("ANDI NGECEK RINA", "BELOM DI CEK!!!");
					blockUser = 0;
					Logger.d("ANDI GAK BLOCK RINA", "blockUser: " +blockUser);
				}
			}
		});
		removeDialog.invalidate();
		dialog.show();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	protected void onDestroy() {
		profileFriendActivity = null;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any child activity that returns RESULT_OK also closes this profile, whatever the request
		// code.
		if(resultCode == RESULT_OK)
			finish();
	}

}
