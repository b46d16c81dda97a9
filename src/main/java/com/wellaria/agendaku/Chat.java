/*
 * Shows the user's chat conversations, pending friend requests and friends in one expandable list,
 * and handles adding, ignoring and approving friends. Data comes from the local database through
 * getMyData, which reloads three lists of maps, turns each row into a FriendsItem and hands the
 * three item lists to the shared adapter; it runs when the view is created, on every resume, and
 * after a request is ignored or approved. Server calls run in AsyncTasks that show a
 * non-cancelable progress dialog, post to the API with the stored user id and session, and report
 * the JSON "message" in an alert. Most state is static: the context used for the database and the
 * add-friend dialogs comes only from newInstance, and the static request handlers rely on
 * onCreateView having already created the database handler and adapter.
 */
package com.wellaria.agendaku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.DialogTools;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.expandablelist.ExpandableListFriendAdapter;
import com.wellaria.agendaku.tools.expandablelist.FriendsItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment behind the chat section; its list, adapter and database handler live in static fields
 * so the static handlers below can refresh it.
 */
public class Chat extends Fragment{

	/**
	 * Static so getMyData and the request handlers can reach the view and adapter without an
	 * instance; each onCreateView replaces them, so they point at the most recently created view.
	 */
	static ExpandableListView elv;
	static ExpandableListFriendAdapter elfa;
	/**
	 * Created in onCreateView from the static ctx; getMyData does nothing at all while this is
	 * null.
	 */
	static DatabaseHandler db;
	/**
	 * Set to the fragment instance at the end of each onCreateView setup.
	 */
	public static Chat chatSection;
	ListView lv;
	/**
	 * Filled by getMyData from the database; alFriendsChat and alFriendsList are read by position
	 * in the child click handler, so their order must match the rows the adapter shows.
	 */
	public static ArrayList<HashMap<String, String>> alFriendsList, alHmGetChatMsg, 
													 alFriendsChat, alFriendsReq;
	ImageButton addFriend;
	EditText etSearchFriend;
	static boolean hasLoadData = false;
	ChatMessage cm;
	static String lastMessageId;
	boolean firstFinishGetLastMessageId = false;
	/**
	 * Set only by newInstance and used for the database, the add-friend progress dialog and its
	 * alert.
	 */
	static Context ctx;
	static Activity act;
	static Thread newMessageThread = null;
	/**
	 * Keeps the context and activity in static fields rather than in the fragment's arguments, so
	 * every Chat instance shares the last pair passed here.
	 */
	public static Fragment newInstance(Context contex, Activity activity) {
        Chat f = new Chat();
        ctx=contex;
        act=activity;
        return f;
    }
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d("ALEX CreateView", "onCreateView");
		// Inflates with a null parent, so the layout's root layout parameters are not applied
		// against the container.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_chat, null);
		
		alFriendsList = new ArrayList<HashMap<String,String>>();
		alFriendsChat = new ArrayList<HashMap<String,String>>();
		alFriendsReq = new ArrayList<HashMap<String,String>>();
		alHmGetChatMsg = new ArrayList<HashMap<String,String>>();
		
		// Restores the three lists saved in onSaveInstanceState; getMyData further down reloads
		// all three from the database whenever db is set.
		if (savedInstanceState != null) {
			alFriendsChat = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("friendchat");
			alFriendsList = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("friendlist");
			alFriendsReq = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("friendreq");
		}
        
        elv = (ExpandableListView) root.findViewById(R.id.chatListView);
        elfa = new ExpandableListFriendAdapter(getActivity(), getActivity());
        elv.setAdapter(elfa);
        
        etSearchFriend = (EditText) root.findViewById(R.id.chat_edit_add_friend);
		etSearchFriend.clearFocus();
        addFriend = (ImageButton) root.findViewById(R.id.chat_btn_add_friend);
		
        // Uses the static ctx from newInstance, not getActivity(), so newInstance must have been
        // called before the view is created.
        db=new DatabaseHandler(ctx);
        Logger.d("ALEX CreateView", "ctx: "+ctx);
        
        cm = new ChatMessage();
		
		// Must run after elfa and db are assigned above, since getMyData reads db and feeds elfa.
		getMyData();
		chatSection = this;
        elv.setGroupIndicator(null);
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				Intent intent = null;
				// Group 0 reads from alFriendsChat and group 2 from alFriendsList, the first and
				// last lists given to setupFriends; any other group, including the request group
				// 1, opens nothing here.
				switch (groupPosition) {
				case 0:
					intent = new Intent(getActivity().getApplicationContext(), 
										ChatMessage.class);
					intent.putExtra("friend_user_id", 
							alFriendsChat.get(childPosition).get("userid"));
					intent.putExtra("friend_name", 
							alFriendsChat.get(childPosition).get("name"));
					intent.putExtra("friend_thumb", 
							alFriendsChat.get(childPosition).get("thumb"));
					intent.putExtra("friend_status", 
							alFriendsChat.get(childPosition).get("status"));
					intent.putExtra("friend_avatar", 
							alFriendsChat.get(childPosition).get("avatar"));
					intent.putExtra("friend_username", 
							alFriendsChat.get(childPosition).get("username"));
					
					startActivity(intent);
					break;

				case 2:
					Intent intentList = new Intent(getActivity().getApplicationContext(), 
										ChatMessage.class);
					intentList.putExtra("friend_user_id", 
							alFriendsList.get(childPosition).get("userid"));
					intentList.putExtra("friend_name", 
							alFriendsList.get(childPosition).get("name"));
					intentList.putExtra("friend_thumb", 
							alFriendsList.get(childPosition).get("thumb"));
					intentList.putExtra("friend_status", 
							alFriendsList.get(childPosition).get("status"));
					intentList.putExtra("friend_avatar", 
							alFriendsList.get(childPosition).get("avatar"));
					intentList.putExtra("friend_username",
							alFriendsList.get(childPosition).get("username"));
					
					startActivity(intentList);
					break;

				default:
					break;
				}
				// Returning false leaves the click unconsumed, so the list's default handling
				// still runs.
				return false;
			}
		});
        
        addFriend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty search field sends nothing.
				if (etSearchFriend.getText().length()>0) {
					AsyncTask<Void, Void, String> asyncTask =
							new AsyncTask<Void, Void, String>() {

								private ProgressDialog progDialog;

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									// Indeterminate and not cancelable, so the user cannot close
									// it; onPostExecute dismisses it once the server has answered.
									progDialog = ProgressDialog.show(ctx,
																	 ctx.getString(R.string.chat_hint_add_friend),
																	 ctx.getString(R.string.dialog_sending_friend_req),
																	 true,
																	 false);


								}

								@Override
								protected String doInBackground(Void... params) {
									// The typed text is read on the background thread and sent
									// unchanged as the target, together with the logged-in user id
									// and session.
									return APICall.post("user/forceAdd",
														"userid", String.valueOf(APICall.USERID),
														"target", etSearchFriend.getText().toString(),
														"session", APICall.SESSION,
														"app", "true");
								}

								@Override
								protected void onPostExecute(String result) {
									// The field is cleared before parsing, whatever the outcome of
									// the request.
									etSearchFriend.setText(null);
									JSONObject obj = null;
									try {
										obj = new JSONObject(result);
									} catch (JSONException e) {
										Logger.e("ALEX NGECHAT KE MIKA TAPI ERROR", "JSONException", e);
									}
									
									String message = "";
									
									// When the response does not parse as JSON, only the exception
									// is logged: no alert is shown, and the progress dialog is
									// still dismissed below.
									if (obj!=null) {
										final boolean status = obj.optBoolean("status", 
																		  	   Boolean.FALSE);
										
										// Both branches show the same alert; the server's
										// "message" is used when present, otherwise the
										// dialog_try_again string.
										if (status) {
											message = obj.optString(
													   				"message", 
														   			ctx.getResources().
														   				getString(
														   				R.string.dialog_try_again));
											
											DialogTools.showAlertOk(act, 
																   	ctx, 
																   	R.string.chat_hint_add_friend, 
																	message, 
																	R.drawable.icon_agendaku, 
																	null);
										}else {
											message = obj.optString(
													   				"message", 
														   			ctx.getResources().
														   				getString(
														   				R.string.dialog_try_again));
											
											DialogTools.showAlertOk(act, 
																   	ctx, 
																   	R.string.chat_hint_add_friend, 
																	message, 
																	R.drawable.icon_agendaku, 
																	null);
										}
									}else {
										//nothing to do on error parsing the json from the API call
									}
									
									if (progDialog.isShowing()) {
										progDialog.dismiss();
									}

									// Hides the keyboard after the dialog is closed, on success
									// and failure alike.
									GeneralTools.HiddenKeyboard(etSearchFriend, ctx);
							
								}
					};
					
					// From Honeycomb on, plain execute runs tasks one at a time on a serial
					// executor; the thread pool lets this request run alongside other tasks. The
					// three nulls only fill the unused Void varargs.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
													,(Void)null
													,(Void)null
													,(Void)null);
					else
						asyncTask.execute();
				}
				
			}
		});
        
        
		
		return root;
	}

	/**
	 * Rebuilds all three lists from the database and pushes them into the adapter; it needs elfa
	 * to be set whenever db is, and it runs on the calling thread, here the UI thread.
	 */
	static void getMyData(){
		if (db!=null) {
			if (alFriendsList!=null) {
				if (!alFriendsList.isEmpty()) {
					alFriendsList.clear();
				}
			}else {
				alFriendsList = new ArrayList<HashMap<String,String>>();
			}
			
			// Distinct friend rows ordered by name ignoring case; the reassignment replaces the
			// list object, so the clear above only empties the previous list instance.
			alFriendsList = db.getAllDataProfileWithQueryDistinct(DatabaseHandler.TABLE_FRIEND_USER, " ORDER BY name COLLATE NOCASE ASC");		 								   
			Logger.d("chatgetMyData", "username: "+GeneralTools.username);
			Logger.d("chatgetMyData", "alFriendsList.size(): "+alFriendsList.size());
			Logger.v("chatVsDbHandler", "chat - getMyData alFriendsList.size(): "+alFriendsList.size());
			Logger.v("chatVsDbHandler", "chat - getMyData alFriendsList: "+alFriendsList);
			Logger.d("chatgetMyData", "alFriendsList: "+alFriendsList);

			ArrayList<FriendsItem> alFiFriendList = new ArrayList<FriendsItem>();
			if (alFiFriendList!=null) {
				if (!alFiFriendList.isEmpty()) {
					alFiFriendList.clear();
				}
			}
			
			// Friend rows supply "datetime" and "type" directly, unlike the chat and request rows
			// below.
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
			
			if (alFriendsChat!=null) {
				if (!alFriendsChat.isEmpty()) {
					alFriendsChat.clear();
				}
			}
			//get chat list from the message table
			alFriendsChat = db.getFriendChatListFromMessage();
			Logger.d("chatgetMyData", "alFriendsChat.size(): "+alFriendsChat.size());
			Logger.d("chatgetMyData", "alFriendsChat: "+alFriendsChat);
			
			ArrayList<FriendsItem> alFiFriendChat = new ArrayList<FriendsItem>();
			if (alFiFriendChat!=null) {
				if (!alFiFriendChat.isEmpty()) {
					alFiFriendChat.clear();
				}
			}
			
			// Chat rows take their type and date from "message_type" and "message_date". Each
			// row's "id" is looked up as a messageid in the message table to find who sent the
			// last message, and the first match is used, so every chat row needs at least one
			// matching message or get(0) throws IndexOutOfBoundsException. The lookup is repeated
			// for the log line, so each row costs two queries.
			for (int i = 0; i < alFriendsChat.size(); i++) {
				FriendsItem fiFriendChatList = new FriendsItem();
				fiFriendChatList.setUserId(alFriendsChat.get(i).get("userid"));
				fiFriendChatList.setUsername(alFriendsChat.get(i).get("username"));
				fiFriendChatList.setAvatar(alFriendsChat.get(i).get("avatar"));
				fiFriendChatList.setThumb(alFriendsChat.get(i).get("thumb"));
				fiFriendChatList.setName(alFriendsChat.get(i).get("name"));
				fiFriendChatList.setStatus(alFriendsChat.get(i).get("status"));
				fiFriendChatList.setMessage(alFriendsChat.get(i).get("message"));
				fiFriendChatList.setType(alFriendsChat.get(i).get("message_type"));
				fiFriendChatList.setDatetime(alFriendsChat.get(i).get("message_date"));
				fiFriendChatList.setHasRead(alFriendsChat.get(i).get("hasread"));
				
				// sender of the last message, used for the sent-message icon
				fiFriendChatList.setUserIdFrom(db.getAllMessageWithQuery(" WHERE messageid =" + DatabaseUtils.sqlEscapeString(String.valueOf(alFriendsChat.get(i).get("id")))).get(0).get("userid_from"));
				alFiFriendChat.add(fiFriendChatList);

				Logger.d("NORA", "DBNORA: " + db.getAllMessageWithQuery(" WHERE messageid =" + DatabaseUtils.sqlEscapeString(String.valueOf(alFriendsChat.get(i).get("id")))).get(0).get("userid_from"));
			}
			
			
			if (alFriendsReq!=null) {
				if (!alFriendsReq.isEmpty()) {
					alFriendsReq.clear();
				}
			}
			// Request rows are ordered by name ignoring case but, unlike the friend query, not
			// made distinct.
			alFriendsReq = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, " ORDER BY name COLLATE NOCASE ASC");
			Logger.d("chatgetMyData", "alFriendsReq.size(): "+alFriendsReq.size());
			Logger.d("chatgetMyData", "alFriendsReq: "+alFriendsReq);
			
			ArrayList<FriendsItem> alFiFriendReq = new ArrayList<FriendsItem>();
			if (alFiFriendReq!=null) {
				if (!alFiFriendReq.isEmpty()) {
					alFiFriendReq.clear();
				}
			}
			
			// Request rows also read "message_date" and "message_type" for their date and type.
			for (int i = 0; i < alFriendsReq.size(); i++) {
				FriendsItem fiFriendReqList = new FriendsItem();
				fiFriendReqList.setAvatar(alFriendsReq.get(i).get("avatar"));
				fiFriendReqList.setDatetime(alFriendsReq.get(i).get("message_date"));
				fiFriendReqList.setName(alFriendsReq.get(i).get("name"));
				fiFriendReqList.setStatus(alFriendsReq.get(i).get("status"));
				fiFriendReqList.setThumb(alFriendsReq.get(i).get("thumb"));
				fiFriendReqList.setType(alFriendsReq.get(i).get("message_type"));
				fiFriendReqList.setUserId(alFriendsReq.get(i).get("userid"));
				fiFriendReqList.setUsername(alFriendsReq.get(i).get("username"));
				
				alFiFriendReq.add(fiFriendReqList);
			}
			
			// Argument order is chats, requests, friends; this is the only place in the file where
			// the adapter receives data.
			elfa.setupFriends(alFiFriendChat, alFiFriendReq, alFiFriendList);
		}
		
		
	}
	
	/**
	 * Asks for confirmation, then tells the server to drop the request from friendId; the passed
	 * context and activity are used for the dialogs, while the static db is used for the local
	 * delete.
	 */
	public static void methodIgnoreFriendReq(final String friendId, final Context context, final Activity activity){
		Logger.d("MIKA IGNORE FRIEND REQ", "friendId: "+friendId);
		
		DialogTools.showAlertYesNo(activity, 
								   context, 
								   R.string.chat_hint_Ignore_friend, 
								   R.string.dialog_sure_to_ignore, 
								   R.drawable.icon_agendaku, 
								   new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					
					// Runs only on the positive button; the confirmation dialog is dismissed
					// before the progress dialog opens.
					AsyncTask<Void, Void, String> asyncTask =
							new AsyncTask<Void, Void, String>() {

								private ProgressDialog progDialog;

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									progDialog = ProgressDialog.show(
															context,
															context.getString(R.string.chat_hint_Ignore_friend),
															context.getString(R.string.dialog_ignore_friend_req),
															true, 
															false);
				
								}

								@Override
								protected String doInBackground(Void... params) {
									// Sends friendId under the key "friendId", while approve sends
									// it as "target".
									return APICall.post("friend/deleteRequests",
														"userid", String.valueOf(APICall.USERID),
														"friendId", friendId,
														"session", APICall.SESSION);
								}

								@Override
								protected void onPostExecute(String result) {
									JSONObject obj = null;
									try {
										obj = new JSONObject(result);
									} catch (JSONException e) {
										Logger.e("ALEX NGECHAT KE MIKA TAPI ERROR", "JSONException", e);
									}
									
									String message = "";
									
									if (obj!=null) {
										final boolean status = obj.optBoolean("status", 
																		  	   Boolean.FALSE);
										
										// On success the local request row is removed before
										// getMyData runs, so the refreshed list no longer shows it
										// by the time the alert appears.
										if (status) {
											message = obj.optString(
													   				"message", 
														   			context.
														   				getString(
														   				R.string.dialog_try_again));
											
											// sqlEscapeString wraps the value in single quotes and
											// doubles any inside, so friendId 42 gives the
											// condition USERID = '42'.
											db.deleteRow(DatabaseHandler.TABLE_FRIEND_REQ, DatabaseHandler.USERID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(friendId)));
											
											getMyData();
											
											DialogTools.showAlertOk(activity, 
																   	context, 
																   	R.string.chat_hint_Ignore_friend, 
																	message, 
																	R.drawable.icon_agendaku, 
																	null);
										}else {
											message = obj.optString(
													   				"message", 
														   			context.
														   				getString(
														   				R.string.dialog_try_again));
											
											DialogTools.showAlertOk(activity, 
																   	context, 
																   	R.string.chat_hint_Ignore_friend, 
																	message, 
																	R.drawable.icon_agendaku, 
																	null);
										}
									}else {
										// A response that does not parse falls back to the generic
										// retry message, as on approve.
										message = context.
													getString(
													R.string.dialog_try_again);
										
										DialogTools.showAlertOk(activity, 
											   					context, 
											   					R.string.chat_hint_Ignore_friend, 
															   	message, 
															   	R.drawable.icon_agendaku, 
															   	null);
									}
									
									// Dismissed after the alert has been shown, on every path.
									if (progDialog.isShowing()) {
										progDialog.dismiss();
									}
								}
					};
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
													,(Void)null
													,(Void)null
													,(Void)null);
					else
						asyncTask.execute();
					
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;

				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Asks for confirmation, then approves the request from friendId on the server and, on
	 * success, moves the matching request row into the friend table and refreshes the list.
	 */
	public static void methodApproveFriendReq(final String friendId, final Context context, final Activity activity){
		DialogTools.showAlertYesNo(activity, 
								   context, 
								   R.string.chat_hint_Approve_friend, 
								   R.string.dialog_sure_to_approve, 
								   R.drawable.icon_agendaku, 
								   new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					AsyncTask<Void, Void, String> asyncTask =
							new AsyncTask<Void, Void, String>() {

								private ProgressDialog progDialog;

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									progDialog = ProgressDialog.show(
															context,
															context.
																getString(
																R.string.chat_hint_Approve_friend),
															context.getString(
																R.string.dialog_approve_friend_req),
															true, 
															false);
				
								}

								@Override
								protected String doInBackground(Void... params) {
									// The same user id and session as the other calls; friendId is
									// sent as "target".
									return APICall.post("friend/approvefriend",
														"userid", String.valueOf(APICall.USERID),
														"target", friendId,
														"session", APICall.SESSION);
								}

								@Override
								protected void onPostExecute(String result) {
									JSONObject obj = null;
									try {
										obj = new JSONObject(result);
									} catch (JSONException e) {
										Logger.e("ALEX NGECHAT KE MIKA TAPI ERROR", "exception", e);
									}
									
									String message = "";
									
									if (obj!=null) {
										final boolean status = obj.optBoolean("status", 
																		  	   Boolean.FALSE);
										
										if (status) {
											message = obj.optString(
													   				"message", 
														   			context.
														   				getString(
														   				R.string.dialog_try_again));
											
											String query = " WHERE "+DatabaseHandler.USERID+" = "+DatabaseUtils.sqlEscapeString(String.valueOf(friendId));
											ArrayList<HashMap<String, String>> alFriendReqToFriend = new ArrayList<HashMap<String,String>>();
											// Reads the matching request rows before the delete
											// below; swapping the two steps would leave nothing to
											// copy.
											alFriendReqToFriend = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, query);
											
											// move the approved request into the friend table
											for (int i = 0; i < alFriendReqToFriend.size(); i++) {
												// Integer.valueOf throws NumberFormatException when
												// a stored userid is not numeric; the other fields
												// are copied exactly as stored.
												db.addAllDataProfile(DatabaseHandler.TABLE_FRIEND_USER, 
																	 Integer.valueOf(alFriendReqToFriend.get(i).get("userid")), 
																	 alFriendReqToFriend.get(i).get("username"), 
																	 alFriendReqToFriend.get(i).get("avatar"), 
																	 alFriendReqToFriend.get(i).get("thumb"), 
																	 alFriendReqToFriend.get(i).get("name"), 
																	 alFriendReqToFriend.get(i).get("status"));
											}
											
											// Deletes every request row for this user id, after
											// all of them have been copied.
											db.deleteRow(DatabaseHandler.TABLE_FRIEND_REQ, DatabaseHandler.USERID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(friendId)));
											
											// Refreshes after both the copy and the delete, so the
											// person appears among the friends and no longer among
											// the requests.
											getMyData();
											
											DialogTools.showAlertOk(activity, 
																   	context, 
																   	R.string.chat_hint_Approve_friend, 
																	message, 
																	R.drawable.icon_agendaku, 
																	null);
										}else {
											message = obj.optString(
													   				"message", 
														   			context.
														   				getString(
														   				R.string.dialog_try_again));
											
											DialogTools.showAlertOk(activity, 
																   	context, 
																   	R.string.chat_hint_Approve_friend, 
																	message, 
																	R.drawable.icon_agendaku, 
																	null);
										}
									}else {
										// A response that does not parse falls back to the generic
										// retry message.
										message = context.
													getString(
													R.string.dialog_try_again);
										
										DialogTools.showAlertOk(activity, 
											   					context, 
											   					R.string.chat_hint_Approve_friend, 
															   	message, 
															   	R.drawable.icon_agendaku, 
															   	null);
										
									}
			
									
									if (progDialog.isShowing()) {
										progDialog.dismiss();
									}
									// Runs after every response, whether approved, refused by the
									// server or unparsable.
									Lobi.loadRecentActivity();
									Lobi.createLobiList(Lobi.data);
								}
					};
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
													,(Void)null
													,(Void)null
													,(Void)null);
					else
						asyncTask.execute();
					
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;

				default:
					break;
				}
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.d("SatoMika", "Chat onResume");
		etSearchFriend.clearFocus();
		
		//update ExpandableListFriendAdapter data
		getMyData();
		if (elv!=null) {
			// Redraws the list after the adapter has received new data.
			elv.invalidate();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("friendchat", alFriendsChat);
		outState.putSerializable("friendlist", alFriendsList);
		outState.putSerializable("friendreq", alFriendsReq);
	}

}
