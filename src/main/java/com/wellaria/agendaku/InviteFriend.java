/*
 * Shows the signed-in user's pending friend requests, lets the user send a new request to a typed
 * target or cancel a pending one, and lets the user edit their status from a custom action bar.
 * onCreate fills the action bar from the first row of the local profile table and then starts
 * getPendingRequest. That task posts to friend/listRequestFriends, refills the shared static list,
 * hands it to the adapter and updates the counter label. Sending a request through user/forceAdd
 * or cancelling one through friend/deleteRequests reloads that list without a progress dialog. The
 * static tasks reach the screen's views by casting the Activity they receive, so it must be an
 * InviteFriend.
 */
package com.wellaria.agendaku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.DialogTools;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;
import com.wellaria.agendaku.tools.list.InviteFriendListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriend extends AdsBaseActivity {
	//layout
	private ListView lv;
	/**
	 * The static cancelFriendRequest and getPendingRequest reach these through the screen passed
	 * to them as act, so a closed screen is not kept alive by them.
	 */
	private InviteFriendListAdapter ifla;
	
	private EditText etAddFriend;
	private TextView tvPendingCounter;
	private TextView tvStatus;
	private EditText etEditStatus;
	private ImageView profile;
	
	/**
	 * Rows of the local profile table; onCreate replaces the list with the query result and reads
	 * only its first row.
	 */
	ArrayList<HashMap<String,String>> alHmProfileUser = new ArrayList<HashMap<String,String>>();
	/**
	 * Static, so one list is shared by every instance of the screen and by the static tasks;
	 * getPendingRequest clears and refills it on each successful reply that carries a response
	 * array.
	 */
	private static ArrayList<HashMap<String, String>> alhmInviteFriendList = new ArrayList<HashMap<String,String>>();
	
	//variable global
	private String status;
	private String avatar;
	private DatabaseHandler db;
	private ImageLoader il;
	/**
	 * Screen width less the avatar's layout width, given to the status editor so it fills the
	 * space beside the avatar.
	 */
	private int intWidthLayout;

	RelativeLayout master;
	private ImageButton ibCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend);

		master = (RelativeLayout) findViewById(R.id.master_head_invite_friend);
		GeneralTools.setTypeFace(master, getAssets());
		
		etAddFriend = (EditText) findViewById(R.id.invite_friend_edit_add_friend);
		
		db = new DatabaseHandler(InviteFriend.this);
		il = new ImageLoader(InviteFriend.this);
				
		//FOR LIST
		ifla = new InviteFriendListAdapter(InviteFriend.this, InviteFriend.this);
		lv = (ListView) findViewById(R.id.invite_friendListView);
		
		tvPendingCounter = (TextView) findViewById(R.id.invite_counter_text);
		
		lv.setAdapter(ifla);
		
		
		ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		GeneralTools.setTypeFace(view, getAssets());
		
		profile = (ImageView) view.findViewById(R.id.homepage_avatar);
		tvStatus = (TextView) view.findViewById(R.id.homepage_status);
		etEditStatus = (EditText) view.findViewById(R.id.homepage_edit_status);
		
		// Called before GeneralTools.widthScreen is read below, so the next lines use the width it
		// measures for this screen.
		GeneralTools.getSizeScreen(InviteFriend.this);
		tvStatus.setMinWidth(GeneralTools.widthScreen);
		etEditStatus.setMinWidth(GeneralTools.widthScreen);
		
		// the avatar is not laid out yet, so its width is read from its layout parameters
		intWidthLayout = GeneralTools.widthScreen - profile.getLayoutParams().width;
		
		// The editor gets a fixed width; for example, a 720-pixel screen and a 96-pixel avatar
		// leave 624.
		ViewGroup.LayoutParams llLp = etEditStatus.getLayoutParams();
		llLp.width = intWidthLayout;
		etEditStatus.setLayoutParams(llLp);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM |
				ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
		actionBar.setCustomView(view);
		
		super.expandActionBarCustomView();
		
		if (alHmProfileUser != null && !alHmProfileUser.isEmpty()) {
			alHmProfileUser.clear();
		}
		alHmProfileUser = db.getAllDataProfileWithQuery("user_profile_table", "");
		
		// Only the first row is read, for the avatar and status shown in the action bar.
		avatar = alHmProfileUser.get(0).get("avatar");
		status = alHmProfileUser.get(0).get("status");
		
		il.DisplayImage(avatar, profile);
		tvStatus.setText(status);
		etEditStatus.setHint(status);
		
		profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!alHmProfileUser.isEmpty()) {
					Intent intent = new Intent(getApplication()
							.getApplicationContext(), ProfileUser.class);
					
					intent.putExtra("avatar", avatar);
					intent.putExtra("nama", alHmProfileUser.get(0).get("name"));
					// The status is read again from the database rather than from the row cached
					// in onCreate, so a status stored after the screen opened is passed on.
					intent.putExtra("status", db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "").get(0).get("status"));
					intent.putExtra("username", alHmProfileUser.get(0).get("username"));
					intent.putExtra("userid", alHmProfileUser.get(0).get("userid"));
					
					startActivity(intent);
				}
			}
		});
		
		tvStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the status swaps the label for the editor; the send action or the back
				// key swaps them back.
				tvStatus.clearFocus();
				tvStatus.setVisibility(View.GONE);
				etEditStatus.setVisibility(View.VISIBLE);
			}
		});
		
		etEditStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The status is hidden and saved only on the send action, the editor's
				// imeOptions. Returning false leaves the event unconsumed, so the default editor
				// handling still runs.
				if(actionId == EditorInfo.IME_ACTION_SEND){
					etEditStatus.setVisibility(View.GONE);
					tvStatus.setVisibility(View.VISIBLE);
					
					GeneralTools.HiddenKeyboard(etEditStatus, InviteFriend.this);
					// setMyStatus receives the editor, the label and the database, and runs only
					// after both views have been swapped back.
					GeneralTools.setMyStatus(InviteFriend.this, InviteFriend.this, etEditStatus, tvStatus, db);
				}
				return false;
			}
		});
		
		// false shows a progress dialog while the first list loads.
		getPendingRequest(InviteFriend.this, InviteFriend.this, false);

	}
	
	@Override
	public void onBackPressed() {
		// While the status editor is open, back only closes it and shows the label again; the next
		// back leaves the screen.
		if (etEditStatus.isShown()) {
			etEditStatus.setVisibility(View.GONE);
			tvStatus.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		// Re-reads the profile on each resume so a stored avatar change shows; an empty table
		// leaves the current image.
		ArrayList<HashMap<String, String>> alhmProfile = new ArrayList<HashMap<String,String>>();
		
		alhmProfile = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
		
		if (!alhmProfile.isEmpty()) {
			il.DisplayImage(alhmProfile.get(0).get("avatar"), profile);
		}
		
		super.onResume();
	}
	
	public void invite_friend_home(View v) {
		// The touch listener is attached during the first click, so it only affects later touches
		// on this view.
		v.setOnTouchListener(GeneralTools.onTouchListenerChangeButton());
		
		onBackPressed();
	}
	
	public void invite_friend_btn_add_friend(View v) {
		v.setOnTouchListener(GeneralTools.onTouchListenerChangeButton());
		
		// Nothing is sent while the field is empty.
		if (etAddFriend.getText().length() > 0) {
			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
				private ProgressDialog progDialog;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					progDialog = new ProgressDialog(InviteFriend.this);
					GeneralTools.progressDialog(progDialog, InviteFriend.this, InviteFriend.this,
							R.string.chat_hint_add_friend, R.string.dialog_sending_friend_req);
				}
				
				@Override
				protected String doInBackground(Void... params) {
					// The target is the raw text of the add field; the session and the app flag
					// are sent with the user id.
					return APICall.post("user/forceAdd", 
							"userid" ,String.valueOf(APICall.USERID), 
							"target", etAddFriend.getText().toString(),
							"session" , APICall.SESSION, "app" , "true");
				}

				@Override
				protected void onPostExecute(String result) {
					// The field is cleared whatever the outcome, before the reply is parsed.
					etAddFriend.setText(null);
					
					
					JSONObject obj = null;
					
					try {
						// A reply that does not parse leaves obj null, so no alert is shown and
						// only the progress dialog is closed.
						obj = new JSONObject(result);
					} catch (JSONException e) {
						Logger.e("DEVA NGECHAT KE MIRA TAPI ERROR", "JSONException", e);
					}
					
					if (obj != null) {
						boolean status = obj.optBoolean("status", false);
						
						if (status) {
							
							// A missing message falls back to the try-again string; on success the
							// list is reloaded with afterCancel true, so no second progress dialog
							// opens over the alert.
							String message = obj.optString("message", InviteFriend.this.getResources().getString(R.string.dialog_try_again));
							getPendingRequest(InviteFriend.this, InviteFriend.this, true);
							DialogTools.showAlertOk(InviteFriend.this, InviteFriend.this, 
									R.string.chat_hint_add_friend, message, R.drawable.icon_agendaku, null);
							
						} else {
							
							String message = obj.optString("message", InviteFriend.this.getResources().getString(R.string.dialog_try_again));
							DialogTools.showAlertOk(InviteFriend.this, InviteFriend.this, 
									R.string.chat_hint_add_friend, message, R.drawable.icon_agendaku, null);
						}
					}
					
					
					// progDialog is always created in onPreExecute here, so it can be dismissed
					// without a null check.
					if (progDialog.isShowing()) progDialog.dismiss();
					
					GeneralTools.HiddenKeyboard(etAddFriend, InviteFriend.this);
				}
			};
			
			// From API 11, execute() runs tasks one at a time. The thread pool lets this request
			// run alongside other tasks. The null arguments are ignored by doInBackground.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
						null, null, null);
			} else {
				asyncTask.execute();
			}
		}
	}
	
	/**
	 * Asks the server to delete the pending request for userIdOnClick. When the reply's status is
	 * true, it removes row removedPosition from the adapter and reloads the list without a dialog.
	 * act must be an InviteFriend for the cast, and a failed or unparsable reply leaves the list
	 * unchanged.
	 */
	public static void cancelFriendRequest(final Context ctx, final Activity act, 
			final String userIdOnClick, final int removedPosition) {
		Logger.d("dontBeAffraid", "panggil ke server unblock Friend");
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			ProgressDialog progDialog;
			JSONObject job = null;
			
			@Override
			protected void onPreExecute() {
				progDialog = new ProgressDialog(ctx);
				GeneralTools.progressDialog(progDialog, ctx, act, R.string.please_wait, 
						R.string.dialog_cancel_friend);
				super.onPreExecute();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				return APICall.post("friend/deleteRequests", 
						"userid", String.valueOf(APICall.USERID), 
						"friendId", userIdOnClick, 
						"session", APICall.SESSION);
			}
			@Override
			protected void onPostExecute(String result) {
				try {
					Logger.d("dontBeAffraid","unblockFriend: result: "+result);
					job = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// job stays null when the reply does not parse, and optBoolean without a default
				// gives false when status is missing.
				if (job != null) {
					if (job.optBoolean("status")) {
						((InviteFriend) act).ifla.removeFromPos(removedPosition);
						getPendingRequest(ctx, act, true);
					}
				}
				
				if (progDialog.isShowing()) {
					progDialog.dismiss();
				}
				super.onPostExecute(result);
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
					null, null, null);
		} else {
			asyncTask.execute();
		}
	}
	
	/**
	 * Loads the user's pending requests and shows them in the adapter and the counter. afterCancel
	 * true skips the progress dialog; callers pass true after an add or a cancel, which already
	 * show their own feedback.
	 */
	public static void getPendingRequest(final Context ctx, final Activity act, 
			final boolean afterCancel) {
		
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			ProgressDialog progDialog;
			JSONObject job;
			JSONArray response;
			JSONObject friendsInfo;
			
			@Override
			protected void onPreExecute() {
				// progDialog is created only here, so every later use is guarded by the same
				// afterCancel test.
				if (!afterCancel) {
					progDialog = new ProgressDialog(ctx);
					GeneralTools.progressDialog(progDialog, ctx, act, R.string.please_wait, 
						R.string.dialog_get_pending_req);
				}
				super.onPreExecute();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				return APICall.post("friend/listRequestFriends", 
						"userid", String.valueOf(APICall.USERID));
			}
			@Override
			protected void onPostExecute(String result) {
				Logger.d("TakeEverythingFromTheInside","result: "+result);
				try {
					job = new JSONObject(result);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (job!=null) {
					boolean status = false;
					status = job.optBoolean("status",false);
					
					// Only a true status touches the list or the counter. The counter reads the
					// pending_req string followed by the reply's total in brackets; for example, a
					// total of 3 appends " (3)".
					if (status) {
						response = job.optJSONArray("response");
						
						// Without a response array the old rows stay, though the counter is still
						// updated.
						if (response != null) {
							if (alhmInviteFriendList != null && 
									!alhmInviteFriendList.isEmpty()) {
								alhmInviteFriendList.clear();
							}
							
							for (int i = 0; i < response.length(); i ++) {
								
								// Each element becomes one row. Name, userid and thumb come from
								// its friendsInfo object, status comes from the element itself,
								// and the avatar is the thumb appended to
								// GeneralTools.pathImageAva.
								HashMap <String,String> hm = new HashMap<String, String>();
								
								friendsInfo = response.optJSONObject(i)
										.optJSONObject("friendsInfo");
								
								hm.put("name", friendsInfo.optString("name"));
								hm.put("status", response.optJSONObject(i).optString("status"));
								hm.put("avatar", 
										GeneralTools.pathImageAva + 
												friendsInfo.optString("thumb"));
								hm.put("userid", friendsInfo.optString("userid"));
								
								alhmInviteFriendList.add(hm);
							}
							
							Logger.d("TakeEverythingFromTheInside",": "+String.valueOf(alhmInviteFriendList));
							
							// The adapter is checked for null before use and receives the static
							// shared list.
							if (((InviteFriend) act).ifla != null) {
								((InviteFriend) act).ifla.setData(alhmInviteFriendList);
							}
						}
						
						((InviteFriend) act).tvPendingCounter.setText(act.getResources().getString(R.string.pending_req)+
								" (" + job.optString("total") + ")");
					}
				}
				
				
				super.onPostExecute(result);
				// Mirrors the test in onPreExecute, since no dialog exists when afterCancel is
				// true.
				if (!afterCancel) {
					if (progDialog.isShowing()) progDialog.dismiss();
				}
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
					null, null, null);
		} else {
			asyncTask.execute();
		}
	}
}
