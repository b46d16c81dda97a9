/*
 * Shows the user's recent chat conversations as a list built from the local message database, and
 * can keep that database in step with the server. getMyData reads one row per conversation, adds
 * the sender of its message, and hands the rows to the adapter; the click listener opens
 * ChatMessage for the tapped row. A polling thread built in checkNewMessage repeatedly fetches new
 * messages and read reports and stores them. It then posts getMyData and the open chat screen's
 * refresh to the UI thread. Almost all state is static, so newInstance must run before
 * onCreateView, and getMyData needs db and rcla to be set.
 */
package com.wellaria.agendaku;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.list.RecentlyChatListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentlyChatList extends Fragment {
	/**
	 * Set only by newInstance and shared by every instance; act posts the final refresh of each
	 * poll to the UI thread.
	 */
	static Activity act;
	static Context ctx;
	/**
	 * Conversation rows in the same order as the adapter's data, so a list position indexes both;
	 * the click listener reads friend details from here.
	 */
	public static ArrayList<HashMap<String, String>> alFriendsChat;
	/**
	 * Static so the static getMyData and the polling thread can reach the list view and adapter
	 * without an instance.
	 */
	static ListView lv;
	static RecentlyChatListAdapter rcla;
	static boolean hasLoadData = false;
	/**
	 * Built from ctx in onCreateView; getMyData does nothing while it is still null.
	 */
	private static DatabaseHandler db;
	/**
	 * Points at the most recently created view, assigned at the end of onCreateView.
	 */
	public static RecentlyChatList chatSection;
	ImageButton addFriend;
	static Thread friendRequestThread = null;
	/**
	 * Held so checkNewMessage can tell whether a poller is already alive and avoid starting a
	 * second one.
	 */
	static Thread newMessageThread = null;
	ChatMessage cm;
	/**
	 * Cursor sent as messId to a_readMessage.php; replaced by each successful getLastMessageId
	 * call.
	 */
	static String lastMessageId;
	/**
	 * Gates the polling loop: messages are not requested until getLastMessageId has once received
	 * code 200.
	 */
	boolean firstFinishGetLastMessageId = false;
	
	
	
	/**
	 * Stores the context and activity in static fields rather than fragment arguments, so the
	 * latest call wins for all instances.
	 */
	public static Fragment newInstance(Context contex, Activity activity){
	    RecentlyChatList f = new RecentlyChatList();
	    RecentlyChatList.ctx = contex;
	    RecentlyChatList.act = activity;
	    return f;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		Logger.d("SENDY CreateView", "onCreateView");
        // Inflate the layout for this fragment
        ViewGroup root =(ViewGroup) inflater.inflate(R.layout.activity_recently_chat, null);
        GeneralTools.setTypeFace(root, getActivity().getAssets());
        
        // A list restored from the saved bundle is later replaced, because getMyData below
        // reassigns alFriendsChat from the database.
        alFriendsChat = new ArrayList<HashMap<String, String>>();
        if(savedInstanceState != null){
        	alFriendsChat = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("friendchat");
        }
        
        lv =(ListView) root.findViewById(R.id.recentlyChatListView);

		rcla = new RecentlyChatListAdapter(getActivity(),getActivity());
		lv.setAdapter(rcla);
		
		// Needs the context saved by newInstance; without it the handler is built with a null
		// context.
		db = new DatabaseHandler(ctx);
		
		Logger.d("SENDY CreateView", "ctx: "+ctx );
        
		cm = new ChatMessage();
        
        // Must come after the adapter and db are created, since getMyData writes into rcla and
        // returns early only when db is null.
        getMyData();
        
        
        
        chatSection = this;
        
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	Intent intent = new Intent(getActivity().getApplicationContext(),  ChatMessage.class);
            	// Row fields are passed as extras named friend_*, which the chat screen uses to
            	// identify the conversation.
            	intent.putExtra("friend_user_id", alFriendsChat.get(position).get("userid"));
            	intent.putExtra("friend_name", alFriendsChat.get(position).get("name"));
            	intent.putExtra("friend_thumb", alFriendsChat.get(position).get("thumb"));
            	intent.putExtra("friend_status", alFriendsChat.get(position).get("status"));
            	intent.putExtra("friend_avatar", alFriendsChat.get(position).get("avatar"));
            	intent.putExtra("friend_username", alFriendsChat.get(position).get("username"));
            	
				
            	startActivity(intent);
			  
			}
		});

        return root;
    }
	
	/**
	 * Static so background threads and other screens can call it; it touches the adapter, so the
	 * callers shown post it to the UI thread or call it from onPostExecute.
	 */
	static void getMyData(){
		if(db!=null){		
			if(alFriendsChat!=null && !alFriendsChat.isEmpty()) {
				// Empties the old list object before the field is pointed at the fresh database
				// result.
				alFriendsChat.clear();
			}
			alFriendsChat = db.getFriendChatListFromMessage();
					Log.d("ItsLikeAWhirlwindInsideOfMyHead", "RecentlyChatList alFriendsChat: " + alFriendsChat);
					Log.d("ItsLikeAWhirlwindInside","friend list: " + db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_USER, " WHERE userid= 3586"));
			
			// An empty table empties the list.
				ArrayList<HashMap<String, String>> alhmKirim = new ArrayList<HashMap<String, String>>();
				if(alhmKirim!=null && !alhmKirim.isEmpty()) {
					alhmKirim.clear();
					 
				}
				// Copies each row into a new map and adds userid_from, taken from the message row
				// whose messageid equals the conversation row's id. If no such message exists,
				// get(0) throws IndexOutOfBoundsException.
				for(int i = 0; i<alFriendsChat.size(); i++ ){
						HashMap<String, String> hmKirim = new HashMap<String, String>();
					 
						hmKirim.put("userid", alFriendsChat.get(i).get("userid"));
						hmKirim.put("username", alFriendsChat.get(i).get("username"));
						hmKirim.put("avatar", alFriendsChat.get(i).get("avatar"));
						hmKirim.put("thumb", alFriendsChat.get(i).get("thumb"));
						hmKirim.put("name", alFriendsChat.get(i).get("name"));
						hmKirim.put("status", alFriendsChat.get(i).get("status"));
						hmKirim.put("message", alFriendsChat.get(i).get("message"));
						hmKirim.put("message_type", alFriendsChat.get(i).get("message_type"));
						hmKirim.put("message_date", alFriendsChat.get(i).get("message_date"));
						hmKirim.put("hasread", alFriendsChat.get(i).get("hasread"));
						hmKirim.put("userid_from", db.getAllMessageWithQuery(" WHERE messageid ="+alFriendsChat.get(i).get("id")).get(0).get("userid_from"));
						
						alhmKirim.add(hmKirim);
					}
				
				
				// The adapter receives the copies, not alFriendsChat itself, but both keep the
				// same order.
				rcla.setArrayDataJobInternal(alhmKirim);
		}
	}
	
	/**
	 * Runs the request on a new thread because network calls cannot run on the UI thread. A
	 * response without code 200, or a JSON error, leaves the cursor and the polling gate as they
	 * were.
	 */
	private void getLastMessageId(){
			Thread lastMessageIdThread = new Thread(new Runnable() {	
				@Override
				public void run() {
					JSONObject obj;
					try {
						obj = new JSONObject(APICall.get("a_lastChatId.php"));
						if(obj.optInt("code")==200){
							Logger.d("ELAINERS", "getLastMessageId obj: "+obj);
							lastMessageId = obj.optString("messageId");
							firstFinishGetLastMessageId = true;
							// Resets the handled-message count so that the next poll, which sends
							// the new id, starts reading its messages array at index 0.
							GeneralTools.totalMmessage = 0;
						}
					} catch (JSONException e) {
						Logger.e("SENDY NGECHAT KE HARUKA TAPI ERROR","JSONException",e);
					}
				}
			});
			lastMessageIdThread.start();
		
	}

	
	private void checkNewMessage(){
		// A new poller is created only when none exists or the previous one has ended.
		if(newMessageThread==null || !newMessageThread.isAlive()){
		
			newMessageThread = new Thread(new Runnable() {
			
				int userIdNm;
				int userToNm;
				int messIdNm;
				String messNm;
				String statusNm;
				String typeNm;
				String dateTime;
				@Override
				public void run() {
					boolean loopApi = true;
					// kept across iterations: a failed request reuses the previous response
					JSONObject job = null;
					while(loopApi){

						// Both conditions must hold before anything is requested; otherwise the
						// loop only sleeps and checks again.
						if(GeneralTools.setOLBoolean && firstFinishGetLastMessageId){
							try {
								job = new JSONObject(APICall.get("a_readMessage.php", "messId",lastMessageId));
							} catch (JSONException e) {
								Logger.e("SENDY NGECHAT KE HARUKA TAPI ERROR","JSONException",e);
							}
							
							if(job!=null){
								Logger.d("CHAT", "checkNewMessage job: "+job.toString());
								Logger.d("ELAINERS", "checkNewMessage job: "+job.toString());
							
								JSONArray jarr;
								if(job.optInt("totalm", 0)>GeneralTools.totalMmessage){
									GeneralTools.totalMTest = job.optInt("totalm");
									Logger.v("SendyNgecekPesenBaru if 1", "for (int i = GeneralTools.totalMmessage; i < job.optInt(totalm); i++)");
									jarr = job.optJSONArray("messages");
									for(int i = GeneralTools.totalMmessage; i < job.optInt("totalm"); i++){
									

										userIdNm = jarr.optJSONObject(i).optInt("userid");
										userToNm = jarr.optJSONObject(i).optInt("to");
										messIdNm = jarr.optJSONObject(i).optInt("messageid");
										messNm = jarr.optJSONObject(i).optString("message");
										statusNm = jarr.optJSONObject(i).optString("status");
										typeNm = jarr.optJSONObject(i).optString("type");
										dateTime = jarr.optJSONObject(i).optString("datetime");
										
										// Messages sent by the user held in
										// GeneralTools.deletedFriendUserId are skipped entirely.
										if(userIdNm != GeneralTools.deletedFriendUserId){
											Logger.v("SendyNgecekPesenBaru if 2", "if != delete friend user");

												Logger.v("SendyNgecekPesenBaru if 3", "if db.getAllMessageWithQuery(");

												// Only the text before the first comma is used for
												// the sticker lookup and the sticker rows; the text
												// branch stores the full message.
												String[] result = messNm.split(",");
												Logger.d("CHAT", "RESULT: "+result.toString());
												String imageFriend = "";
												try{
													imageFriend = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_USER, " WHERE userid = "+userIdNm).get(0).get("image_friend");
												}catch(Exception e){
													
												}
												
												// Collects the parsed fields as strings, with
												// haveread starting as "false".
												final HashMap<String, String> hmIsiMessage = new HashMap<String, String>();
												
												hmIsiMessage.put("userid", String.valueOf(userIdNm));
												hmIsiMessage.put("to", String.valueOf(userToNm));
												hmIsiMessage.put("messageid", String.valueOf(messIdNm));
												hmIsiMessage.put("message", result[0]);
												hmIsiMessage.put("datetime", dateTime);
												hmIsiMessage.put("status", statusNm);
												hmIsiMessage.put("type", typeNm);
												hmIsiMessage.put("haveread", "false");
												GeneralTools.flagChat = true;
												ArrayList<HashMap<String, String>> alStickerDesc = new ArrayList<HashMap<String,String>>();
												
												
												// Single quotes are doubled so that an apostrophe in
												// the message does not end the SQL string literal.
												alStickerDesc = db.getAllStickerListWithQuery(" WHERE sticker_result = '"+result[0].replace("'", "''")+"'");
												Logger.d("CHAT", "alStickerDesc: "+alStickerDesc.toString());
												
												// A positive type is handled as a sticker, and its
												// sizes come from the matching sticker row. A type
												// that is not a number throws NumberFormatException
												// here.
												if(Integer.valueOf(typeNm) > 0){

													Logger.v("SendyNgecekPesenBaru if 4", "chat - if (jarr.optJSONObject(i).optInt(type, 0) > 0)");

													if(!db.getAllMessageWithQuery(" WHERE messageid = "+messIdNm).isEmpty()){
														Logger.w("ChatMessageVsChat", "CHAT: STICKER MESSAGE ID IS NOT EMPTY!!!: "+messIdNm);
														Logger.v("SendyNgecekPesenBaru if 5", "chat - if (jarr.optJSONObject(i).optInt(type, 0) > 0)");

														
														ContentValues cv = new ContentValues();
														cv.put(DatabaseHandler.USERID_FROM, userIdNm);
														cv.put(DatabaseHandler.USERID_TO, userToNm);
														cv.put(DatabaseHandler.MESSAGEID, messIdNm);
														cv.put(DatabaseHandler.MESSAGE, result[0]);
														cv.put(DatabaseHandler.STATUS, statusNm);
														cv.put(DatabaseHandler.TYPE, typeNm);
														cv.put(DatabaseHandler.IMAGE_FRIEND, "-1");
														cv.put(DatabaseHandler.STICKER_WIDTH, alStickerDesc.get(0).get("sticker_width"));
														cv.put(DatabaseHandler.STICKER_HEIGHT, alStickerDesc.get(0).get("sticker_height"));
														cv.put(DatabaseHandler.STICKER_TOT_IMG, alStickerDesc.get(0).get("sticker_tot_img"));
														
														db.updateTableRow(DatabaseHandler.TABLE_MESSAGES, cv, DatabaseHandler.MESSAGEID+" = "+messIdNm);
														
														// The refresh is posted because the adapter and chat
														// list may only be changed on the UI thread.
														getActivity().runOnUiThread(new Runnable() {										
															@Override
															public void run() {

																if(ChatMessage.chatMessageActivity!=null){
																	ChatMessage.chatMessageActivity.refreshListForChat();
																}	
																getMyData();
															}
														});
													} else {
														Logger.v("SendyNgecekPesenBaru else 5", "ini else dari if 5");
														Logger.w("ChatMessageVsChat", "CHAT: STICKER MESSAGE ID IS EMPTY!!!: "+messIdNm);
														Logger.w("ChatDbNull", "else 1");
														db.addMessage(userIdNm, userToNm, messIdNm, result[0], dateTime, statusNm, typeNm, -1, "-1", alStickerDesc.get(0).get("sticker_width"), alStickerDesc.get(0).get("sticker_height"), alStickerDesc.get(0).get("sticker_tot_img"));
														
														getActivity().runOnUiThread(new Runnable() {										
														@Override
															public void run() {
																if(ChatMessage.chatMessageActivity!=null){
																	ChatMessage.chatMessageActivity.refreshListForChat();
																}
																getMyData();
															}
														});
														
														
													}
													
													hmIsiMessage.put("sticker_width", alStickerDesc.get(0).get("sticker_width"));
													hmIsiMessage.put("sticker_height", alStickerDesc.get(0).get("sticker_height"));
													hmIsiMessage.put("sticker_tot_img", alStickerDesc.get(0).get("sticker_tot_img"));
													
												} else{
													Logger.v("SendyNgecekPesenBaru else 4", "ini else dari if 4");


													// Same update-or-insert choice for text messages,
													// storing zero sticker sizes.
													if(!db.getAllMessageWithQuery(" WHERE messageid = "+messIdNm).isEmpty()){
														Logger.w("ChatMessageVsChat", "CHAT: TEXT MESSAGE MESSAGE ID IS NOT EMPTY!!!: "+messIdNm);
														
														ContentValues cv = new ContentValues();
														cv.put(DatabaseHandler.USERID_FROM, userIdNm);
														cv.put(DatabaseHandler.USERID_TO, userToNm);
														cv.put(DatabaseHandler.MESSAGEID, messIdNm);
														cv.put(DatabaseHandler.MESSAGE, messNm);
														cv.put(DatabaseHandler.STATUS, statusNm);
														cv.put(DatabaseHandler.TYPE, typeNm);
														cv.put(DatabaseHandler.IMAGE_FRIEND, "-1");
														cv.put(DatabaseHandler.STICKER_WIDTH, "0");
														cv.put(DatabaseHandler.STICKER_HEIGHT, "0");
														cv.put(DatabaseHandler.STICKER_TOT_IMG, "0");
														
														db.updateTableRow(DatabaseHandler.TABLE_MESSAGES, cv, "messageid = "+messIdNm);
														
														if(ChatMessage.chatMessageActivity!=null){
															ChatMessage.chatMessageActivity.refreshListForChat();
														}
														
														Homepage.homepageActvity.runOnUiThread(new Runnable() {										
															@Override
															public void run() {
																
																getMyData();
															}
														});
														
													}else{
														Logger.w("ChatMessageVsChat", "CHAT: TEXT MESSAGE MESSAGE ID IS EMPTY!!!: "+messIdNm);
														Logger.w("ChatDbNull", "else 2");
														
														// Inserts the text message with "-1" as the friend
														// image, matching the value written on update.
														db.addMessage(userIdNm, userToNm, messIdNm, messNm, dateTime, statusNm, typeNm, -1, "-1", "0", "0", "0");
														Homepage.homepageActvity.runOnUiThread(new Runnable() {										
															@Override
															public void run() {

																if(ChatMessage.chatMessageActivity!=null){
																	ChatMessage.chatMessageActivity.refreshListForChat();
																}
																getMyData();
															}
														});
													}
													
													hmIsiMessage.put("sticker_width", "0");
													hmIsiMessage.put("sticker_height", "0");
													hmIsiMessage.put("sticker_tot_img", "0");
													Homepage.homepageActvity.runOnUiThread(new Runnable() {										
														@Override
														public void run() {

															if(ChatMessage.chatMessageActivity!=null){
																ChatMessage.chatMessageActivity.refreshListForChat();
															}
															getMyData();
														}
													});
												
												}
												// Posted for every message that passed the
												// deleted-friend check, after either branch.
												Homepage.homepageActvity.runOnUiThread(new Runnable() {										
													@Override
													public void run() {
														if(ChatMessage.chatMessageActivity!=null){
															ChatMessage.chatMessageActivity.refreshListForChat();
														}
														getMyData();
													}
												});
												
										}
										Logger.v("SendyNgecekPesenBaru gak punya else 2", "if 2 gak punya else");
										
									}
									// Records the server's total as handled so the same indexes
									// are not processed again on the next poll.
									GeneralTools.totalMmessage = job.optInt("totalm");
								}
								Logger.v("SendyNgecekPesenBaru gak punya else 1", "if 1 gak punya else");

								//update
								jarr = job.optJSONArray("report");
								int keupdate;
								if(jarr!=null && jarr.length() > 0){
									for(int a=0;a<jarr.length();a++){
									    long reportMsgId = jarr.optJSONObject(a).optLong("msgid");
									    db.updateTable("message_table", "hasread", "1","messageid = "+reportMsgId);
									    // Besides the reported message, marks as read every
									    // earlier message sent by this user that is still at
									    // hasread '-1'. Example: report 120 sets message 120, and
									    // unread sent messages 118 and 119, to 1; keupdate is the
									    // count changed.
									    keupdate = db.updateTableInteger("message_table", "hasread", "1", "userid_from = "+APICall.USERID+" AND hasread = '-1' AND messageid < "+reportMsgId);
									    Logger.d("ELAINERS", "getLastMessageId keupdate: "+keupdate);
										
									    Homepage.homepageActvity.runOnUiThread(new Runnable() {										
											@Override
											public void run() {
												if(ChatMessage.chatMessageActivity!=null){
													ChatMessage.chatMessageActivity.refreshListForChat();
												}
												getMyData();
											}
										});
					
									}
								}
								// After each response the cursor is fetched again on its own
								// thread and the read task runs; both return before they finish.
								getLastMessageId();
								getReadMessageAsynctask();
								// act comes from newInstance; the refresh is skipped while it or
								// the home activity is null.
								if(Homepage.homepageActvity!=null && act!=null){
								 act.runOnUiThread(new Runnable() {															
									@Override
									public void run() {
										if(ChatMessage.chatMessageActivity!=null){
											ChatMessage.chatMessageActivity.refreshListForChat();
										}
										getMyData();
									}
								});
								}
							}
						}
					try {
						// Sets the polling interval of about two seconds, reached on every pass
						// whether or not a request was made.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Logger.e("SENDY NGECHAT KE HARUKA TAPI ERROR","InterruptedException",e);
					}
					
				}
			}
			});
		newMessageThread.start();

		}
		
		
	}
	
	/**
	 * Fetches a_read.php in the background and applies its read reports in onPostExecute, which
	 * runs on the UI thread. A response that fails to parse leaves job null, so nothing is
	 * updated.
	 */
	private void getReadMessageAsynctask(){
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return APICall.get("a_read.php");
			}
	
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Logger.d("ELAINERS", "NGESET UDAH BACA BELUM result: "+result);
				JSONObject job = null;
				try {
					// The raw response passes through GeneralTools.JSONCallBackRemover before it
					// is parsed as JSON.
					job = new JSONObject(GeneralTools.JSONCallBackRemover(result));
				} catch (JSONException e1) {
					Logger.e("ELAINERS","BUAT NGESET UDAH BACA BELUM JSONEXCEPTION: ",e1);
				} catch(Exception e1){
					Logger.e("ELAINERS","BUAT NGESET UDAH BACA BELUM EXEPTION: ",e1);				
				}
				if(job!=null){
					int keupdate;
					JSONArray jarr = job.optJSONArray("report");
					if(jarr!=null && jarr.length() != 0){
						for(int a=0;a<jarr.length();a++){
						    long reportMsgId = jarr.optJSONObject(a).optLong("msgid");
						    // Same two-step read marking as the polling loop: the reported
						    // message, then this user's earlier unread sent messages.
						    db.updateTable("message_table", "hasread", "1","messageid = "+reportMsgId);
						    keupdate = db.updateTableInteger("message_table", "hasread", "1", "userid_from = "+APICall.USERID+" AND hasread = '-1' AND messageid < "+reportMsgId);
						    Logger.d("ELAINERS", "getLastMessageId keupdate: "+keupdate);							
						    // When a chat screen is open, its list and this one are refreshed
						    // together; otherwise only this list is reloaded, directly, since
						    // onPostExecute is already on the UI thread.
						    if(ChatMessage.chatMessageActivity!=null){
						    	RecentlyChatList.this.getActivity().runOnUiThread(new Runnable() {															
									@Override
									public void run() {																
										ChatMessage.chatMessageActivity.refreshList();
										getMyData();
									}
								});
						    }else{
						    	getMyData();
						    }
						}
					}
				}
			}
		};
		
		// From Honeycomb on, execute queues tasks on one serial executor, so the thread pool is
		// used to let this task run alongside others.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void) null,(Void) null,(Void) null);
		}
		else {  
			asyncTask.execute(new Void[0]);	
		} 
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		Logger.d("NakagawaHaruka", "Chat onResume");
		// Reloads from the database on every resume so messages stored while the fragment was
		// hidden appear.
		getMyData();
		if(lv!=null){
			lv.invalidate();
		}

	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "friendchat", the key onCreateView reads back.
        outState.putSerializable("friendchat",  alFriendsChat);
     }

	
	
}
