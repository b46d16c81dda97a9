/*
 * Shows the user's friends and pending friend requests in an expandable list built from the local
 * database, with a search box that filters friends by name. onCreateView builds the view and
 * adapter, then getMyDataFromSearch either filters the in-memory friend rows or, when the search
 * text is empty, calls getMyData to reload both tables and pass FriendsItem lists to the adapter.
 * The static approve and ignore methods ask for confirmation, post to the server in an AsyncTask,
 * and on success change the request and friend tables before calling getMyData again. The lists,
 * adapter, list view and database handle are static fields shared by every instance, and these
 * methods use them as onCreateView left them.
 */
package com.wellaria.agendaku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.DialogTools;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.expandablelist.ExpandableListFriendListAdapter;
import com.wellaria.agendaku.tools.expandablelist.FriendsItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendList extends Fragment {
	/**
	 * Rows read from the friend table and the friend request table, each row a map from column
	 * name to value; getMyDataFromSearch filters alFriendsList and onSaveInstanceState saves both
	 * lists.
	 */
	public static ArrayList<HashMap<String, String>> alFriendsList, alFriendsReq,
			alHmGetChatMsg;
	static boolean hasLoadData = false;
	/**
	 * Set only by newInstance and used in onCreateView to open the DatabaseHandler, so newInstance
	 * has to run before the view is created.
	 */
	static Context ctx;
	static Thread friendRequestThread = null;
	static ExpandableListFriendListAdapter elfa;
	static ExpandableListView elv;
	static String lastMessageId;
	static Thread newMessageThread = null;
	public static AutoCompleteTextView actvSearchFriend;
	public static FriendList chatSection;
	static DatabaseHandler db;
	ListView lv;

	boolean firstFinishGetLastMessageId = false;
	ChatMessage cm;

	/**
	 * The context goes into a static field rather than the fragment's arguments, so a later call
	 * replaces it for every instance.
	 */
	public static Fragment newInstance(Context contex) {
		FriendList f = new FriendList();
		ctx = contex;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d("DEVA CreateView", "onCreateView");
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_friend_list, null);
		GeneralTools.setTypeFace(root, getActivity().getAssets());
		// Clears the shared search text so the first load below shows every friend, not a filter
		// left over from an earlier view.
		GeneralTools.search ="";
		alFriendsList = new ArrayList<HashMap<String, String>>();
		alFriendsReq = new ArrayList<HashMap<String, String>>();
		alHmGetChatMsg = new ArrayList<HashMap<String, String>>();
		// Lists restored here are replaced a few lines later, because the empty search makes
		// getMyDataFromSearch call getMyData, which reloads both lists from the database.
		if (savedInstanceState != null) {
			alFriendsList = (ArrayList<HashMap<String, String>>) savedInstanceState
					.getSerializable("friendlist");
			alFriendsReq = (ArrayList<HashMap<String, String>>) savedInstanceState
					.getSerializable("friendreq");
		}
		Intent intent = getActivity().getIntent();
		elv = (ExpandableListView) root.findViewById(R.id.chatListView);
		elfa = new ExpandableListFriendListAdapter(getActivity(),
				getActivity());
		elv.setAdapter(elfa);
		
		actvSearchFriend =(AutoCompleteTextView) root.findViewById(R.id.chat_edit_add_friend);
		actvSearchFriend.clearFocus();
		// Each edit stores the whole box text as the search and rebuilds the list; deleting the
		// text down to empty reloads the full lists from the database.
		actvSearchFriend.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				GeneralTools.search = s.toString();
				getMyDataFromSearch();
			}
		});

		// The handler has to exist before getMyDataFromSearch runs below, since getMyData does
		// nothing while db is null.
		db = new DatabaseHandler(ctx);
		Logger.d("DEVA CreateView", "ctx: " + ctx);
		cm = new ChatMessage();
		getMyDataFromSearch();
		chatSection = this;
		// Opens the group whose index the launching intent passes as "list", or group 1 when no
		// such extra is present.
		elv.expandGroup(intent.getIntExtra("list", 1));
		elv.setGroupIndicator(null);

		return root;
	}

	/**
	 * Reloads friends with a distinct query and requests with a plain query, both sorted by name
	 * ignoring case, turns each row into a FriendsItem and gives the adapter the requests first
	 * and the friends second. Request rows fill the date and type from the message_date and
	 * message_type columns, while friend rows use datetime and type. Nothing happens while db is
	 * null.
	 */
	static void getMyData() {
		if (db != null) {
			if (alFriendsList != null) {
				if (!alFriendsList.isEmpty())
					alFriendsList.clear();
			} else {
				alFriendsList = new ArrayList<HashMap<String, String>>();
			}
			// Whatever the list held is replaced by the query result, so the clearing above does
			// not change the outcome.
			alFriendsList = db
					.getAllDataProfileWithQueryDistinct(DatabaseHandler.TABLE_FRIEND_USER,
							" ORDER BY name COLLATE NOCASE ASC");
			Logger.d("chatgetMyData", "username: " + GeneralTools.username);
			Logger.d("chatgetMyData",
					"alFriendsList.size(): " + alFriendsList.size());

			Logger.v("chatVsDbHandler",
					"chat - getMyData alFriendsList.size(): "
							+ alFriendsList.size());
			Logger.v("chatVsDbHandler", "chat - getMyData alFriendsList: "
					+ alFriendsList);

			Logger.d("chatgetMyData", "alFriendsList: " + alFriendsList);
			ArrayList<FriendsItem> alFiFriendList = new ArrayList<FriendsItem>();
			if (alFiFriendList != null)
				if (!alFiFriendList.isEmpty())
					alFiFriendList.clear();
			for (int i = 0; i < alFriendsList.size(); i++) {
				FriendsItem fiFriendList = new FriendsItem();
				fiFriendList.setAvatar(alFriendsList.get(i).get("avatar"));
				fiFriendList.setDatetime(alFriendsList.get(i).get("datetime"));
				fiFriendList.setName(alFriendsList.get(i).get("name"));
				fiFriendList.setStatus(alFriendsList.get(i).get("status"));
				fiFriendList.setThumb(alFriendsList.get(i).get("thumb"));
				fiFriendList.setType(alFriendsList.get(i).get("type"));
				fiFriendList.setUserId(alFriendsList.get(i).get("userid"));
				fiFriendList.setUsername(alFriendsList.get(i).get("username"));
				alFiFriendList.add(fiFriendList);
			}
			if (alFriendsReq != null) {
				if (!alFriendsReq.isEmpty()) {
					alFriendsReq.clear();
				}
			}
			alFriendsReq = db
					.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ,
							" ORDER BY name COLLATE NOCASE ASC");
			Logger.d("chatgetMyData",
					"alFriendsReq.size(): " + alFriendsReq.size());
			Logger.d("chatgetMyData", "alFriendsReq: " + alFriendsReq);
			ArrayList<FriendsItem> alFiFriendReq = new ArrayList<FriendsItem>();
			if (alFiFriendReq != null) {
				if (!alFiFriendReq.isEmpty())
					alFiFriendReq.clear();
			}
			for (int i = 0; i < alFriendsReq.size(); i++) {
				FriendsItem fiFriendReqList = new FriendsItem();
				fiFriendReqList.setAvatar(alFriendsReq.get(i).get("avatar"));
				fiFriendReqList.setDatetime(alFriendsReq.get(i)
						.get("message_date"));
				fiFriendReqList.setName(alFriendsReq.get(i).get("name"));
				fiFriendReqList.setStatus(alFriendsReq.get(i).get("status"));
				fiFriendReqList.setThumb(alFriendsReq.get(i).get("thumb"));
				fiFriendReqList.setType(alFriendsReq.get(i).get("message_type"));
				fiFriendReqList.setUserId(alFriendsReq.get(i).get("userid"));
				fiFriendReqList
						.setUsername(alFriendsReq.get(i).get("username"));
				alFiFriendReq.add(fiFriendReqList);
			}

			// elfa must already be built by onCreateView, since it is used here without a null
			// check.
			elfa.setupFriends(alFiFriendReq, alFiFriendList);

		}
	}
	
	/**
	 * With a non-empty search, keeps the friend rows whose name contains the search text ignoring
	 * case and shows them beside the unfiltered request list, all without touching the database.
	 * With an empty search, it defers to getMyData. Each friend row needs a non-null "name", or
	 * toLowerCase throws.
	 */
	static void getMyDataFromSearch() {
		
		Logger.d("ItsEasierToRun", "search "+GeneralTools.search);
		Logger.d("ItsEasierToRun", "search.length(): "+GeneralTools.search.length());
		if (GeneralTools.search.length()>0) {
			ArrayList<HashMap<String, String>> 	alFriendListSearch = new ArrayList<HashMap<String, String>>();
			Logger.d("ItsEasierToRun", "search.length()>0");
			int j=0;
			

			ArrayList<FriendsItem> alFiFriendList = new ArrayList<FriendsItem>();
			if (alFriendsList != null){
				Logger.d("ItsEasierToRun", "alFriendsList != null");
				if (!alFriendsList.isEmpty()){
					Logger.d("ItsEasierToRun", "!alFriendsList.isEmpty()");
				for (int i = 0; i<alFriendsList.size();i++){
					Logger.d("ItsEasierToRun", "for(int i = 0; i<alFriendsList.size();i++)");
					// Lower-casing both sides makes the match case-insensitive: a search of "an"
					// keeps "Diana" and "ANDI" but not "Budi".
					if (alFriendsList.get(i).get("name").toLowerCase().contains(GeneralTools.search.toLowerCase())) {
						Logger.d("ItsEasierToRun", "alFriendsList.get(i).get(name).toLowerCase().contains(search)");
						// j always equals the current size of alFriendListSearch, so each match is
						// appended and the original name order is kept.
						alFriendListSearch.add(j, alFriendsList.get(i));
						Logger.d("ItsEasierToRun","alFriendListSearch: "+alFriendListSearch.toString());
						Logger.d("ItsEasierToRun","j: "+j);
						j++;
					}
				}
					Logger.d("ItsEasierToRun", "out For alFriendListSearch: "+alFriendListSearch.toString());

					// The else belongs to the inner if; alFiFriendList was just created and is
					// empty, so the else branch runs and builds one FriendsItem per match. When
					// alFriendsList is null or empty, the friend group gets an empty list.
					if (alFiFriendList != null)
					if (!alFiFriendList.isEmpty())
						alFiFriendList.clear();
					else{
						for (int i = 0; i < alFriendListSearch.size(); i++) {
							FriendsItem fiFriendList = new FriendsItem();
								fiFriendList.setAvatar(alFriendListSearch.get(i).get("avatar"));
								fiFriendList.setDatetime(alFriendListSearch.get(i).get("datetime"));
								fiFriendList.setName(alFriendListSearch.get(i).get("name"));
								fiFriendList.setStatus(alFriendListSearch.get(i).get("status"));
								fiFriendList.setThumb(alFriendListSearch.get(i).get("thumb"));
								fiFriendList.setType(alFriendListSearch.get(i).get("type"));
								fiFriendList.setUserId(alFriendListSearch.get(i).get("userid"));
								fiFriendList.setUsername(alFriendListSearch.get(i).get("username"));
								alFiFriendList.add(fiFriendList);
						}
					}		
				}
			}
			
			// Friend requests are copied in full here; the search text does not filter them.
			ArrayList<FriendsItem> alFiFriendReq = new ArrayList<FriendsItem>();
			if (alFriendsReq != null){
				if (!alFriendsReq.isEmpty()){
					if (alFiFriendReq != null)
						if (!alFiFriendReq.isEmpty())
							alFiFriendReq.clear();
					for (int i = 0; i < alFriendsReq.size(); i++) {
						FriendsItem fiFriendReqList = new FriendsItem();
						fiFriendReqList.setAvatar(alFriendsReq.get(i).get("avatar"));
						fiFriendReqList.setDatetime(alFriendsReq.get(i)
									.get("message_date"));
						fiFriendReqList.setName(alFriendsReq.get(i).get("name"));
						fiFriendReqList.setStatus(alFriendsReq.get(i).get("status"));
						fiFriendReqList.setThumb(alFriendsReq.get(i).get("thumb"));
						fiFriendReqList.setType(alFriendsReq.get(i).get("message_type"));
						fiFriendReqList.setUserId(alFriendsReq.get(i).get("userid"));
						fiFriendReqList
									.setUsername(alFriendsReq.get(i).get("username"));
						alFiFriendReq.add(fiFriendReqList);
					}
				}
			}
			

			elfa.setupFriends(alFiFriendReq, alFiFriendList);
			
		} else {
			getMyData();
		}
	}

	/**
	 * After the user confirms, posts the ignore request for friendId with the stored user id and
	 * session and shows the server's reply in an alert. Only on a true "status" does it delete the
	 * local request row and reload the lists. The negative button just closes the dialog.
	 */
	public static void methodIgnoreFriendReq(final String friendId,
			final Context context, final Activity activity) {
		Logger.d("HARUKA IGNORE FRIEND REQ", "friendId: " + friendId);
		DialogTools.showAlertYesNo(activity, context, R.string.chat_hint_Ignore_friend,
				R.string.dialog_sure_to_ignore,
				R.drawable.icon_agendaku,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							dialog.dismiss();
							AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
								private ProgressDialog progDialog;

								@Override
								protected void onPreExecute() {

									super.onPreExecute();
									// Start Progress Dialog (Message)
									progDialog = ProgressDialog
											.show(context,
													context.getString(R.string.chat_hint_Ignore_friend),
													context.getString(R.string.dialog_ignore_friend_req),
													true, false);
								}

								@Override
								protected String doInBackground(Void... params) {

									// Runs on a worker thread; the raw response string is parsed
									// afterwards on the UI thread in onPostExecute.
									return APICall.post("friend/deleteRequests", "userid", String.valueOf(APICall.USERID), "friendId", friendId, "session", APICall.SESSION);
								}

								@Override
								protected void onPostExecute(String result) {

									JSONObject obj = null;
									try {
										obj = new JSONObject(result);
									} catch (JSONException e) {
										Logger.e(
												"DEVA NGECHAT KE HARUKA TAPI ERROR",
												"JSONException", e);
									}
									// If the response does not parse, obj stays null and a try-again
									// dialog shows, as on approve.
									if (obj != null) {
										boolean status = obj.optBoolean(
												"status", false);
										// A missing or false "status" counts as failure; either
										// way the alert shows the server's "message", or the
										// try-again text when that key is absent.
										if (status) {
											String message = obj
													.optString(
															"message",
															context.getString(R.string.dialog_try_again));
											// Removes only the request rows for this friend id;
											// userIdClause turns the id into a numeric condition.
											db.deleteRow(
													DatabaseHandler.TABLE_FRIEND_REQ,
													userIdClause(friendId));
											// Rebuilds both lists from the database without the
											// search filter, whatever text the search box still
											// holds.
											getMyData();
											DialogTools
													.showAlertOk(
															activity,
															context,
															R.string.chat_hint_Ignore_friend,
															message,
															R.drawable.icon_agendaku,
															null);
										} else {
											String message = obj
													.optString(
															"message",
															context.getString(R.string.dialog_try_again));
											DialogTools
													.showAlertOk(
															activity,
															context,
															R.string.chat_hint_Ignore_friend,
															message,
															R.drawable.icon_agendaku,
															null);
										}
									} else {
										String message = context
												.getString(R.string.dialog_try_again);
										DialogTools
												.showAlertOk(
														activity,
														context,
														R.string.chat_hint_Ignore_friend,
														message,
														R.drawable.icon_agendaku,
														null);
									}
									// Runs on every path, after the result alert has been shown.
									if (progDialog.isShowing())
										progDialog.dismiss();
								}

							};
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								// May execute in parallel
								asyncTask.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, null,
										null, null);
							} else {
								// Always execute in serial
								asyncTask.execute();
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * Works like methodIgnoreFriendReq but posts to the approve endpoint with the id as "target".
	 * On success it copies this friend's request rows into the friend table, deletes them from the
	 * request table and reloads the lists.
	 */
	public static void methodApproveFriendReq(final String friendId,
			final Context context, final Activity activity) {
		DialogTools.showAlertYesNo(activity, context, R.string.chat_hint_Approve_friend,
				R.string.dialog_sure_to_approve,
				R.drawable.icon_agendaku,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							dialog.dismiss();
							AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
								private ProgressDialog progDialog;

								@Override
								protected void onPreExecute() {

									super.onPreExecute();
									// Start Progress Dialog (Message)
									progDialog = ProgressDialog
											.show(context,
													context.getString(R.string.chat_hint_Approve_friend),
													context.getString(R.string.dialog_approve_friend_req),
													true, false);
								}

								@Override
								protected String doInBackground(Void... params) {

									return APICall.post("friend/approvefriend", "userid", String.valueOf(APICall.USERID), "target", friendId, "session", APICall.SESSION);
								}

								@Override
								protected void onPostExecute(String result) {

									JSONObject obj = null;
									boolean status = false;
									try {
										obj = new JSONObject(result);
									} catch (JSONException e) {
										Logger.e(
												"DEVA NGECHAT KE HARUKA TAPI ERROR",
												"exception", e);
									}
									if (obj!=null) {

										status = obj.optBoolean("status",
												false);
										if (status) {
											String message = obj
													.optString(
															"message",
															context.getString(R.string.dialog_try_again));
											// The same numeric userid condition as in the delete
											// below, prefixed with WHERE because
											// getAllDataProfileWithQuery takes the whole query
											// tail.
											String query = " WHERE "
													+ userIdClause(friendId);
											ArrayList<HashMap<String, String>> alFriendReqToFriend = new ArrayList<HashMap<String, String>>();
											alFriendReqToFriend = db
													.getAllDataProfileWithQuery(
															DatabaseHandler.TABLE_FRIEND_REQ,
															query);
											// Move the approved request rows into the friend table
											for (int i = 0; i < alFriendReqToFriend
													.size(); i++) {
												// Integer.valueOf throws NumberFormatException if a
												// row's userid is null or not a number within int
												// range; only userid, username, avatar, thumb, name
												// and status are carried over.
												db.addAllDataProfile(
														DatabaseHandler.TABLE_FRIEND_USER,
														Integer.valueOf(alFriendReqToFriend
																.get(i).get(
																		"userid")),
														alFriendReqToFriend
																.get(i).get(
																		"username"),
														alFriendReqToFriend
																.get(i).get(
																		"avatar"),
														alFriendReqToFriend
																.get(i).get(
																		"thumb"),
														alFriendReqToFriend
																.get(i).get(
																		"name"),
														alFriendReqToFriend
																.get(i).get(
																		"status"));
											}
											// Runs only after the copy loop, since the request
											// rows are the source of the new friend rows; deleting
											// first would leave nothing to copy.
											db.deleteRow(
													DatabaseHandler.TABLE_FRIEND_REQ,
													userIdClause(friendId));
											getMyData();
											DialogTools
													.showAlertOk(
															activity,
															context,
															R.string.chat_hint_Approve_friend,
															message,
															R.drawable.icon_agendaku,
															null);
										} else {
											String message = obj
													.optString(
															"message",
															context.getString(R.string.dialog_try_again));
											DialogTools
													.showAlertOk(
															activity,
															context,
															R.string.chat_hint_Approve_friend,
															message,
															R.drawable.icon_agendaku,
															null);
										}
									} else {
										String message = context
												.getString(R.string.dialog_try_again);
										DialogTools
												.showAlertOk(
														activity,
														context,
														R.string.chat_hint_Approve_friend,
														message,
														R.drawable.icon_agendaku,
														null);
									}
									if (progDialog.isShowing())
										progDialog.dismiss();
								}

							};
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								// May execute in parallel
								asyncTask.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, null,
										null, null);
							} else {
								// Always execute in serial
								asyncTask.execute();
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * Parsing with Long.parseLong puts only digits and an optional minus sign into the condition,
	 * for example "42" becomes the userid column name followed by " = 42"; an id that is not a
	 * number throws NumberFormatException.
	 */
	private static String userIdClause(String friendId) {
		return DatabaseHandler.USERID + " = " + Long.parseLong(friendId);
	}

	/**
	 * Each return to the fragment clears the search value and shows the full, freshly loaded
	 * lists; actvSearchFriend is used without a check, so onCreateView must have run first.
	 */
	@Override
	public void onResume() {

		super.onResume();
		GeneralTools.search="";
		Logger.d("NakagawaHaruka", "Chat onResume");
		actvSearchFriend.clearFocus();
		getMyData();
		if (elv != null)
			elv.invalidate();
	}

	/**
	 * Saves both row lists under the keys that onCreateView reads back; ArrayList and HashMap are
	 * Serializable, so they fit into the Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("friendlist", alFriendsList);
		outState.putSerializable("friendreq", alFriendsReq);
	}
}
