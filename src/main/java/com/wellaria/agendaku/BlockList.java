/*
 * Screen that lists the users the signed-in user has blocked and lets them be unblocked, with the
 * user's avatar and editable status in the action bar. onCreate builds the list adapter and the
 * custom action bar from the stored profile row, then starts getBlocklistUser. The adapter,
 * counter and list are static so that the static methods unblockFriend and getBlocklistUser can
 * update the screen without an instance. A successful unblock removes the row, then fetches the
 * list again without a second progress dialog. Because the class extends AdsBaseActivity, the ad
 * view attaches to the custom action bar built here.
 */
package com.wellaria.agendaku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.DialogTools;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;
import com.wellaria.agendaku.tools.list.BlockedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockList extends AdsBaseActivity {

	static BlockList bl;
	private ImageLoader il;
	private String avatar,status;
	private int intWidthLayout;
	private ImageView profile;
	private EditText etEditStatus;
	private TextView tvStatus;
	private DatabaseHandler db;
	ArrayList<HashMap<String, String>> alHmProfileUser = new ArrayList<HashMap<String,String>>();
	ListView lv;
	static TextView tvCounter;
	Button btnUnblocked;
	/**
	 * Replaced on every onCreate; the static methods update whichever adapter the most recent
	 * screen created.
	 */
	static BlockedListAdapter bla;
	/**
	 * Static and reused: each fetch clears it and refills it before handing it to the adapter.
	 */
	static ArrayList<HashMap<String, String>> alhmBlockedList = new ArrayList<HashMap<String,String>>();

	static Typeface tf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_block_list);

		GeneralTools.setTypeFace((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content).getRootView(), getAssets());

		tf = Typeface.createFromAsset(getAssets(), "fonts/roboto_reguler.ttf");

		db = new DatabaseHandler(this);
		il = new ImageLoader(this);

		bla = new BlockedListAdapter(this, this);
		lv = (ListView) findViewById(R.id.blocklist_listview);
		lv.setAdapter(bla);

		tvCounter = (TextView) findViewById(R.id.blocklist_counter_text);

		// Results arrive on the UI thread only after onCreate returns, so the adapter and counter
		// set above are ready by then.
		getBlocklistUser(this, this, false);

		ViewGroup view = (ViewGroup) this.getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		GeneralTools.setTypeFace((ViewGroup) view.getRootView(), getAssets());
		profile = (ImageView) view.findViewById(R.id.homepage_avatar);
		tvStatus = (TextView) view.findViewById(R.id.homepage_status);
		etEditStatus = (EditText) view.findViewById(R.id.homepage_edit_status);


		GeneralTools.getSizeScreen(this);

		tvStatus.setMinWidth(GeneralTools.widthScreen);
		etEditStatus.setMinWidth(GeneralTools.widthScreen);

		// the avatar is not laid out yet, so its width is read from its layout parameters
		intWidthLayout = GeneralTools.widthScreen - profile.getLayoutParams().width;
		ViewGroup.LayoutParams llLp = etEditStatus.getLayoutParams();
		// The edit field gets the screen width minus the avatar's layout width, e.g. 720 - 96 =
		// 624 px.
		llLp.width = intWidthLayout;
		etEditStatus.setLayoutParams(llLp);

		ActionBar actionBar = getSupportActionBar();
		// Only the home area and the custom view are shown; the transparent icon keeps the home
		// area empty.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
		actionBar.setCustomView(view);

		// Must follow setCustomView, because it resizes the parent that the custom view gets from
		// being set.
		super.expandActionBarCustomView();
		if (alHmProfileUser != null && !alHmProfileUser.isEmpty()) {
			alHmProfileUser.clear();
		}
		// Requires at least one stored profile row, since get(0) below reads the first one.
		alHmProfileUser = db.getAllDataProfileWithQuery("user_profile_table", "");
		avatar = alHmProfileUser.get(0).get("avatar");
		status = alHmProfileUser.get(0).get("status");

		il.DisplayImage(avatar, profile);
		tvStatus.setText(status);
		etEditStatus.setHint(status);

		profile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Status is read again from the database because the editor may have changed it
				// after onCreate.
				if (!alHmProfileUser.isEmpty()) {
					Intent intent = new Intent(getApplication().getApplicationContext(), ProfileUser.class);
					intent.putExtra("avatar", avatar);
					intent.putExtra("nama", alHmProfileUser.get(0).get("name"));
					intent.putExtra("status", db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "").get(0).get("status"));
					intent.putExtra("username", alHmProfileUser.get(0).get("username"));
					intent.putExtra("userid", alHmProfileUser.get(0).get("userid"));
					startActivity(intent);
				}
			}
		});

		// Tapping the status swaps the text for the edit field; the send action below swaps them
		// back.
		tvStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tvStatus.clearFocus();
				tvStatus.setVisibility(View.GONE);
				etEditStatus.setVisibility(View.VISIBLE);
			}
		});

		etEditStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// On send, the editor closes and the keyboard hides before
				// GeneralTools.setMyStatus gets the new text; returning false leaves the default
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					etEditStatus.setVisibility(View.GONE);
					tvStatus.setVisibility(View.VISIBLE);
					GeneralTools.HiddenKeyboard(etEditStatus, BlockList.this);
					GeneralTools.setMyStatus(BlockList.this, BlockList.this, etEditStatus, tvStatus, db);
				}
				return false;
			}
		});

	}

	/**
	 * Static so that list rows can call it with the row's user and position. It shows a progress
	 * dialog, posts the unblock request, and on success removes the row and refreshes the counter.
	 * It then calls getBlocklistUser with afterUnblock true so only one dialog appears.
	 */
	public static void unblockFriend(String userIdOnClick, final String nameOnClick, final Activity act, final Context ctx, final int position) {

		Logger.d("dontBeAffraid", "panggil ke server unblock Friend");

		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			ProgressDialog progDialog;
			JSONObject job = null;



			@Override
			protected void onPreExecute() {
				progDialog = new ProgressDialog(ctx);
				GeneralTools.progressDialog(progDialog, ctx, act, act.getString(R.string.please_wait),
						act.getString(R.string.dialog_unblocking) + " " + nameOnClick + act.getString(R.string.titiktiga));
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {

				return APICall.post("friend/unBlock", "userid", String.valueOf(APICall.USERID), "friendId", userIdOnClick, "session", APICall.SESSION);
			}

			@Override
			protected void onPostExecute(String result) {

				try {
					Logger.d("dontBeAffraid", "unblockFriend: result: " + result);

					job = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only status true counts; a reply that does not parse leaves job null, and either
				// way the dialog is dismissed and the list is left as it was.
				if(job != null && job.optBoolean("status")){
					bla.removeSomeList(position);
					// The counter uses the adapter count after removal, so 3 rows become "(2)"
					// right away, before the new fetch returns.
					tvCounter.setText(act.getResources().getString(R.string.block_list) + " (" + String.valueOf(bla.getCount()) + ")");
					getBlocklistUser(ctx, act, true);
				}
				if (progDialog.isShowing()) {
					progDialog.dismiss();
				}
				super.onPostExecute(result);

			}			

		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
		}
		else {
			asyncTask.execute();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the status editor, and leaves the screen only when the editor is
		// hidden.
		if (etEditStatus.isShown()) {
			etEditStatus.setVisibility(View.GONE);
			tvStatus.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}		
	}

	@Override
	protected void onResume() {

		// Refreshes the avatar from the database before super.onResume attaches the ad view.
		ArrayList<HashMap<String, String>> alhmProfile = new ArrayList<HashMap<String,String>>();
		alhmProfile = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
		if (!alhmProfile.isEmpty()) {
			il.DisplayImage(alhmProfile.get(0).get("avatar"), profile);
		}

		super.onResume();
	}

	/**
	 * Click handler from the layout: it installs the button's touch-feedback listener for later
	 * touches, then acts as back.
	 */
	public void blocklist_home(View v) {
		v.setOnTouchListener(GeneralTools.onTouchListenerChangeButton());
		this.onBackPressed();
	}

	/**
	 * Fetches the blocked list and fills the static list, adapter and counter. With afterUnblock
	 * true no progress dialog is made, because unblockFriend already shows one.
	 */
	public static void getBlocklistUser(final Context ctx, final Activity act, final boolean afterUnblock) {
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			ProgressDialog progDialog;
			JSONObject job = null;



			@Override
			protected void onPreExecute() {

				// progDialog stays null when afterUnblock is true, so the dismissal below checks
				// the same flag.
				if(afterUnblock == false){
					progDialog = new ProgressDialog(ctx);
					GeneralTools.progressDialog(progDialog, ctx, act, R.string.please_wait,
							R.string.dialog_get_blocklist);
				}

				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				return APICall.post("profile/blockedlist", "userid", String.valueOf(APICall.USERID), "session", APICall.SESSION);
			}

			@Override
			protected void onPostExecute(String result) {

				try {
					Logger.d("dontBeAffraid", result);
					job = new JSONObject(result);
				} catch (JSONException e) {
				}

				if (job != null) {
					// Entries come from the "message" object in the order GeneralTools sorts them;
					// each avatar gets the path prefix.
					List<JSONObject> listJson = GeneralTools.listFromJsonSorted(job.optJSONObject("message"));
					// Cleared before the refill so that repeated fetches do not duplicate rows.
					if(!alhmBlockedList.isEmpty()){
						alhmBlockedList.clear();
					}
					if (listJson != null) {

						for (int i = 0; i < listJson.size(); i++) {
							HashMap<String, String> hm = new HashMap<String, String>();
							hm.put("name", listJson.get(i).optString("name"));
							hm.put("userid", listJson.get(i).optString("userid"));
							hm.put("avatar", GeneralTools.pathImageAva + listJson.get(i).optString("thumb"));

							alhmBlockedList.add(hm);	

						}
						Logger.d("dontBeAffraid", "alhmBlockedList: " + alhmBlockedList.toString());

						bla.setDataList(alhmBlockedList);
						tvCounter.setText(act.getResources().getString(R.string.block_list) + " (" + String.valueOf(bla.getCount()) + ")");
					}
					else {
						// With no entries the adapter is not handed the list again, so the counter
						// shows whatever the adapter already holds.
						tvCounter.setText(act.getResources().getString(R.string.block_list) + " (" + String.valueOf(bla.getCount()) + ")");
					}
				} else if (!act.isFinishing()) {
					// a reply that does not parse leaves the list as it was and says so
					DialogTools.showAlertOk(act, ctx, R.string.block_list, act.getString(R.string.dialog_try_again), R.drawable.icon_agendaku, null);
				}

				if(afterUnblock == false){
					if (progDialog.isShowing()) {
						progDialog.dismiss();
					}
				}
				super.onPostExecute(result);
			}			

		};

		// The pool executor lets this fetch run alongside other tasks rather than queue behind
		// them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
		}
		else {
			asyncTask.execute();
		}
	}


}
