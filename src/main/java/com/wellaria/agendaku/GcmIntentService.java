/*
 * Turns incoming GCM pushes into local database updates and system notifications. onHandleIntent
 * filters the push by message type and passes the text to sendNotification. sendNotification first
 * loads the stored username, session and user id into static fields of GeneralTools and APICall.
 * It then parses the text as JSON and branches on its "code": 1 stores a chat message and links to
 * the chat screen, 2 stores a friend request and links to the friends tab, and 3 links to a web
 * view. startActivityFromNotif posts the notification for each branch. For a chat message,
 * checkNewMessage also starts a background sync against the server that upserts messages and marks
 * read receipts.
 */
package com.wellaria.agendaku;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message and
 * posts a notification for it. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock held by the
 * {@code WakefulBroadcastReceiver}.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Base notification ids; startActivityFromNotif adds the sender id to these, and
	 * friend-request and web-view notifications pass a sender of 0, so each of those two kinds
	 * keeps one fixed id.
	 */
	public static final int NOTIFICATION_ID_FRIENDREQ = 484848;
	public static final int NOTIFICATION_ID_MSG_MYWORLD = 868686;
	public static int NOTIFICATION_ID = 4848;
	public static int NOTIFICATION_ID_MSG = 0;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Static flag that is only ever set to true in this class, when a friend request arrives; it
	 * is then passed to Homepage as the "fromgcm" extra.
	 */
	public static boolean fromGcmIS = false;
	
	/**
	 * Android vibration pattern: wait 500 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
	 */
	long[] patternVibrate = { 500, 1000, 500, 1000 };
	
	ArrayList<HashMap<String, String>> notifIdMsg = new ArrayList<HashMap<String,String>>();

	private static final String TAG = "GCMIntentService";
	/**
	 * Reused by each message: every branch of sendNotification assigns it before passing it to
	 * startActivityFromNotif.
	 */
	Intent intent;
	String lastMessageId;
	int notifNumber;
	
	public GcmIntentService() {
		super("GCMIntentService");
		// Loading AsyncTask in the constructor initializes that class before checkNewMessage
		// creates a task on the worker thread; a failed lookup is ignored.
		Logger.startExceptionHandler();
		
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		Logger.v("GCMINTENTSENDY", "gcm: " + gcm);
		
		String messageType = gcm.getMessageType(intent);
		Logger.v("GCMINTENTSENDY", "messageType: " + messageType);

		// Send-error and deleted pushes are wrapped in plain text that does not start with a JSON
		// object, so sendNotification's parse fails, root stays null, and nothing is posted for
		// them.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type and ignore any message
			 * types that are not handled here.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Post notification of received message.
				sendNotification(extras.getString("message"));
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		// Must be assigned before any branch calls startActivityFromNotif, which posts through
		// this manager.
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		JSONObject root = null;
		
		// The static session fields are refreshed from preferences on every push, because the
		// service can run while no activity has loaded them.
		GeneralTools.username = GeneralTools.loadPreferences("unlak", "", getApplicationContext());
		Logger.v("GCM INTENT SENDY", "GeneralTools.username: "+GeneralTools.username);
		
		APICall.SESSION = GeneralTools.loadPreferences("user_session", "", this);
		Logger.v("GCM INTENT SENDY", "APICall.SESSION: "+APICall.SESSION);

		// With no stored user id, the default "0" parses to 0.
		APICall.USERID = Integer.parseInt(GeneralTools.loadPreferences("user_id", "0", this));
		Logger.v("GCM INTENT SENDY", "APICall.USERID: "+APICall.USERID);

		// A payload that is not a JSON object leaves root null, and no branch below runs.
		try {
			root = new JSONObject(msg);
			Logger.i("GCMINTENTSENDY", "root: " + root+"");
		} catch (Exception e) {
			
		}
		
		// Incremented for every push that reaches this method, even one that later posts nothing.
		GeneralTools.notifNumber = GeneralTools.notifNumber + 1;
		
		int code;
		int sender = 0;
		String notificationString = "";
		
		if (root != null) {
			code = root.optInt("code");
			notificationString = root.optString("message", "");
			
			Logger.i("GCMINTENTSENDY", "notif: " + notificationString);
			
			switch (code) {
			case 1:
				// only handled here while neither the homepage nor the chat screen is active
				if ((Homepage.homepageActvity == null && ChatMessage.activeMessageActivity == null)) {
					// A payload without "session" is treated as coming from user id 1.
					sender = root.optInt("session", 1);
					Logger.i("GCM INTENT SENDY", "sender: "+sender);
					
					String chat_message = root.optString("chat_message");
					Logger.i("GCM INTENT SENDY", "chat_message: "+chat_message);
					
					String chat_type = root.optString("message_type");
					Logger.i("GCM INTENT SENDY", "chat_type: "+chat_type);
					
					String message_id = root.optString("message_id");
					Logger.i("GCM INTENT SENDY", "message_id: "+message_id);

					String datetime = root.optString("datetime");
					
					DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
					// Starts the server sync and returns at once; the sync keeps running after
					// this method finishes, in parallel with the insert below.
					checkNewMessage(dbHandler);
					
					Logger.w("GCM INTENT SENDY", "dbHandler: "+dbHandler);
					
					ArrayList<HashMap<String, String>> alProfileData = new ArrayList<HashMap<String,String>>();
					
					alProfileData = dbHandler.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_USER, " WHERE userid = "+sender);

					Logger.i("GCM INTENT SENDY", "alProfileData: "+alProfileData);
					
					String status = "";
					String image_friend = "";
					String image_friend_avatar = "";
					String name = "";
					String username_friend = "";
					
					//session user
					String userid_to = String.valueOf(APICall.USERID);
					
					// With no friend row for the sender, the profile fields stay empty and the
					// chat intent gets no friend extras.
					if (!alProfileData.isEmpty()) {
						status = alProfileData.get(0).get("status");
						image_friend = alProfileData.get(0).get("thumb");
						image_friend_avatar = alProfileData.get(0).get("avatar");
						name = alProfileData.get(0).get("name");
						username_friend = alProfileData.get(0).get("username");
					}

					// chat_type must be a numeric string; type 1 is a sticker whose key is the
					// text before the first comma, e.g. "abc,2" stores "abc".
					if (Integer.valueOf(chat_type) == 1) {//jika sticker
						String [] splitString = chat_message.split(",");
						
						ArrayList<HashMap<String, String>> alStickerDesc = new ArrayList<HashMap<String,String>>();
						alStickerDesc = dbHandler.getAllStickerListWithQuery(" WHERE sticker_result = "+DatabaseUtils.sqlEscapeString(splitString[0]));
						
						ArrayList<HashMap<String, String>> temp = dbHandler.getAllMessageWithQuery(" WHERE messageid = "+DatabaseUtils.sqlEscapeString(message_id));
						//insert message
						if (temp.isEmpty() && !alStickerDesc.isEmpty()){
							dbHandler.addMessage(sender, //from
												Integer.valueOf(userid_to),//to
												Integer.valueOf(message_id), splitString[0], datetime, "1", chat_type, -1, image_friend,
												alStickerDesc.get(0).get("sticker_width"), 
												alStickerDesc.get(0).get("sticker_height"), 
												alStickerDesc.get(0).get("sticker_tot_img"));
						}

					} else {
						ArrayList<HashMap<String, String>> temp = dbHandler.getAllMessageWithQuery(" WHERE messageid = "+DatabaseUtils.sqlEscapeString(message_id));
						//insert message
						if (temp.isEmpty()){
							Logger.v("GCM INTENT SENDY", "chat_message sebelum di add: "+chat_message);
							
							dbHandler.addMessage(sender, //from
												Integer.valueOf(userid_to),//to
												Integer.valueOf(message_id), chat_message, datetime, "1", chat_type, -1, image_friend,
												"0", "0", "0");

							ArrayList<HashMap<String, String>> alhm = new ArrayList<HashMap<String,String>>();
							// Reads the row back only to log what was stored.
							alhm = dbHandler.getAllMessageWithQuery(" WHERE messageid = "+Integer.valueOf(message_id));
							Logger.v("GCM INTENT SENDY", "chat_message setelah di add: "+alhm);
						}
					}
					
					String userAccount = GeneralTools.loadPreferences("user_session", "", this);
					
					// With no stored session the notification opens Login; otherwise it opens
					// ChatMessage, with the new-task flag and friend extras only when the sender's
					// profile was found.
					if (userAccount.length() == 0) {
						intent = new Intent(this, Login.class);
					} else {
						intent = new Intent(this, ChatMessage.class);
						if (alProfileData.size() > 0) {
							intent.putExtra("friend_user_id", String.valueOf(sender));
							intent.putExtra("friend_username", username_friend);
							intent.putExtra("friend_name", name);
							intent.putExtra("friend_thumb", image_friend);
							intent.putExtra("friend_avatar", image_friend_avatar);
							intent.putExtra("friend_status", status);
							intent.putExtra("from_gcm", true);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
					}
					
					// NOTIFICATION_ID_MSG is 0, so the id equals the sender. For example, a second
					// message from sender 42 reuses id 42 and replaces that notification.
					startActivityFromNotif(intent, notificationString, sender, NOTIFICATION_ID_MSG);
				}
				break;
			case 2:
				int userId = root.optInt("session");
				String username = root.optString("username");
				String avatar = root.optString("avatar");
				String thumb = root.optString("thumb");
				String name = root.optString("name");
				String status = root.optString("status");
				
				fromGcmIS = true;
				
				DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
				
				Logger.d("GCMINTENTSENDY", "case 2: ");
				Logger.d("GCMINTENTSENDY", "case 2 notificationString: " + notificationString);
				Logger.d("GCMINTENTSENDY", "case 2 sender: " + sender);
				Logger.d("GCMINTENTSENDY", "case 2 APICall.USERID: " + APICall.USERID);
				Logger.d("GCMINTENTSENDY", "case 2 userId: " + userId);
				Logger.d("GCMINTENTSENDY", "case 2 username: " + username);
				Logger.d("GCMINTENTSENDY", "case 2 avatar: " + avatar);
				Logger.d("GCMINTENTSENDY", "case 2 thumb: " + thumb);
				Logger.d("GCMINTENTSENDY", "case 2 name: " + name);
				Logger.d("GCMINTENTSENDY", "case 2 status: " + status);
				
				// The friend request is stored only if no row exists for that user id, so repeated
				// pushes for the same request keep a single row.
				ArrayList<HashMap<String, String>> alhmTemp = dbHandler.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, " WHERE userid ='"+userId+"'");
				
				if (alhmTemp.isEmpty()) {
					dbHandler.addAllDataProfile(DatabaseHandler.TABLE_FRIEND_REQ, userId, username, avatar, thumb, name, status);
				}
				
				if (GeneralTools.loadPreferences("user_session", "", this).length() == 0) {
					intent = new Intent(this, Login.class);
				} else {
					ArrayList<HashMap<String, String>> alhmProfile = new ArrayList<HashMap<String,String>>();
					// An empty selection reads every row of the profile table; only the first
					// row's avatar, thumb and status are passed on.
					alhmProfile = dbHandler.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
					
					intent = new Intent(this, Homepage.class);
					intent.putExtra("tabfriend", true);
					intent.putExtra("list", 0);
					intent.putExtra("fromgcm", fromGcmIS);
					
					if (!alhmProfile.isEmpty()) {
						intent.putExtra("avatar", alhmProfile.get(0).get("avatar"));
						intent.putExtra("thumb", alhmProfile.get(0).get("thumb"));
						intent.putExtra("status", alhmProfile.get(0).get("status"));
					}
				}
				
				// sender is still 0 here, so every friend request uses id 484848 and replaces the
				// previous one.
				startActivityFromNotif(intent, notificationString, sender, NOTIFICATION_ID_FRIENDREQ);
				
				break;
			case 3:
				Logger.d("GCMINTENTSENDY", "case 3: ");
				Logger.d("GCMINTENTSENDY", "case 3 notificationString: " + notificationString);
				Logger.d("GCMINTENTSENDY", "case 3 sender: " + sender);
				Logger.d("GCMINTENTSENDY", "case 3 APICall.USERID: " + APICall.USERID);

				if (GeneralTools.loadPreferences("user_session", "", this).length() == 0) {
					intent = new Intent(this, Login.class);
				} else {
					intent = new Intent(this, UniversalWebview.class);
					// Builds the path from the logged-in user's id; for example, USERID 7 gives
					// pathWebView + "myworld/7".
					intent.putExtra("url", GeneralTools.pathWebView+"myworld"+"/"+APICall.USERID);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				startActivityFromNotif(intent, notificationString, sender, NOTIFICATION_ID_MSG_MYWORLD);
				
				break;
			default:
				break;
			}
		}
	}

	private void startActivityFromNotif(Intent intent, String notificationString, int sender, int notifId) {
		// Used both as the notification id and as the PendingIntent request code. Equal ids
		// therefore replace both the shown notification and its pending intent.
		int notifyId = sender+notifId;
		
		Logger.d("GCMINTENTSENDY", "startActivityFromNotif intent: " + intent);
		Logger.d("GCMINTENTSENDY", "startActivityFromNotif notificationString: " + notificationString);
		Logger.d("GCMINTENTSENDY", "startActivityFromNotif sender: " + sender);
		Logger.d("GCMINTENTSENDY", "startActivityFromNotif notifyId: " + notifyId);
		
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code, so tapping
		// opens the newest intent with its current extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notifyId,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon_agendaku)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationString))
						.setContentText(notificationString);
		mBuilder.setContentIntent(contentIntent);

		// Auto-cancel removes the notification when the user taps it.
		mBuilder.setAutoCancel(true);
		mBuilder.setVibrate(patternVibrate);
		// Blue LED on for 300 ms, then off for 1000 ms.
		mBuilder.setLights(Color.BLUE, 300, 1000);
		// Only the default sound is requested, so the explicit vibration and light settings above
		// are not overridden by defaults.
		mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}
	
	private void checkNewMessage(DatabaseHandler dh) {
		ArrayList<HashMap<String, String>> ALMaxMessageid = new ArrayList<HashMap<String,String>>();
		
		// Takes the first row of the local messages in descending messageid order as the newest id
		// known on the device.
		ALMaxMessageid = dh.getAllMessageWithQuery(" ORDER BY messageid DESC");
		
		if (!ALMaxMessageid.isEmpty()) {
			lastMessageId = ALMaxMessageid.get(0).get("messageid");
		} else {
			// With no local messages there is no id to send, so no sync is made.
			return;
		}
		
		new AsyncTask<Void, Void, String>() {

			// Per-message working values, overwritten on each pass of the loop in onPostExecute.
			int messIdNm, userIdNm, userToNm;
			JSONObject job = null;
			JSONArray jarr = null;
			String messNm = "";
			String statusNm = "";
			String typeNm = "";
			String datetime = "";
			String linkImageChatFriend = "";

			@Override
			protected String doInBackground(Void... params) {
				// Asks the server for messages relative to lastMessageId; this runs off the main
				// thread.
				return APICall.get("a_readMessage.php", "messId",
						lastMessageId);
			}

			@Override
			protected void onPostExecute(String hasilJson) {
				super.onPostExecute(hasilJson);
				try {
					job = new JSONObject(hasilJson);
					Logger.d("GCMINTENTSENDY", "hasilJson: " + hasilJson);
				} catch (JSONException e) {
					Logger.e("GCMINTENTSENDY", "JSONException", e);
				}
				// An unparseable or absent response leaves job null, and both the message and
				// report steps are skipped.
				if (job == null) {
					return;
				}
				// Only entries beyond the count already recorded in GeneralTools.totalMmessage are
				// processed. For example, with totalMmessage 3 and totalm 5, indices 3 and 4 are
				// read.
				if (job.optInt("totalm", 0) > GeneralTools.totalMmessage) {
					GeneralTools.totalMTest = job.optInt("totalm");

					jarr = job.optJSONArray("messages");
					for (int i = GeneralTools.totalMmessage; i < job
							.optInt("totalm"); i++) {
						userIdNm = jarr.optJSONObject(i).optInt("userid");
						userToNm = jarr.optJSONObject(i).optInt("to");
						messIdNm = jarr.optJSONObject(i).optInt("messageid");

						messNm = jarr.optJSONObject(i).optString("message");
						statusNm = jarr.optJSONObject(i).optString("status");
						typeNm = jarr.optJSONObject(i).optString("type");
						datetime = jarr.optJSONObject(i).optString("datetime");

						// Sticker messages carry their key before the first comma; result[0] is
						// that key, or the whole text when there is no comma.
						String[] result = messNm.split(",");
						try {
							ArrayList<HashMap<String, String>> hmImageFriend = new ArrayList<HashMap<String,String>>();
							String sSelection = " WHERE userid = "+userIdNm;
							hmImageFriend = dh.getAllDataProfileWithQuery(
									DatabaseHandler.TABLE_FRIEND_USER, sSelection);
							
							linkImageChatFriend = hmImageFriend.get(0).get("image_friend");
						} catch (Exception e) {
						}

						HashMap<String, String> hmIsiMessage = new HashMap<String, String>();
						hmIsiMessage.put("userid", String.valueOf(userIdNm));
						hmIsiMessage.put("to", String.valueOf(userToNm));
						hmIsiMessage.put("messageid", String.valueOf(messIdNm));
						hmIsiMessage.put("message", result[0]);
						hmIsiMessage.put("datetime", datetime);
						hmIsiMessage.put("status", statusNm);
						hmIsiMessage.put("type", typeNm);
						hmIsiMessage.put("haveread", "false");
						// Set for every message processed, as a shared signal that chat data
						// changed.
						GeneralTools.flagChat = true;
						
						ArrayList<HashMap<String, String>> alStickerDesc = new ArrayList<HashMap<String,String>>();
						alStickerDesc = dh.getAllStickerListWithQuery(" WHERE sticker_result = "+DatabaseUtils.sqlEscapeString(result[0]));

						Logger.d("GCM", "Integer.valueOf(typeNm): " + Integer.valueOf(typeNm));
						
						if (Integer.valueOf(typeNm) == 1) {
							// Defaults apply when the sticker is not in the local list: width 0,
							// height 0 and one image.
							String stWidth = "0", stHeight = "0", stTotImg = "1";
							
							if (!alStickerDesc.isEmpty()) {
								stWidth = alStickerDesc.get(0).get("sticker_width");
								stHeight = alStickerDesc.get(0).get("sticker_height");
								stTotImg = alStickerDesc.get(0).get("sticker_tot_img");
							}
							
							// Upsert by message id: an existing row is overwritten with the
							// server's values, otherwise a new row is added.
							if (!dh.getAllMessageWithQuery(" WHERE messageid = "+messIdNm).isEmpty()){
								ContentValues cv = new ContentValues();
								
								cv.put(DatabaseHandler.USERID_FROM, userIdNm);
								cv.put(DatabaseHandler.USERID_TO, userToNm);
								cv.put(DatabaseHandler.MESSAGEID, messIdNm);
								cv.put(DatabaseHandler.MESSAGE, result[0]);
								cv.put(DatabaseHandler.STATUS, statusNm);
								cv.put(DatabaseHandler.TYPE, typeNm);
								cv.put(DatabaseHandler.HASREAD, -1);
								cv.put(DatabaseHandler.IMAGE_FRIEND, "-1");
								
								cv.put(DatabaseHandler.STICKER_WIDTH, stWidth);
								cv.put(DatabaseHandler.STICKER_HEIGHT, stHeight);
								cv.put(DatabaseHandler.STICKER_TOT_IMG, stTotImg);
								
								dh.updateTableRow(DatabaseHandler.TABLE_MESSAGES, cv , "messageid = "+messIdNm);
							} else {
								dh.addMessage(userIdNm, //from
										userToNm,//to
										messIdNm, result[0], datetime, statusNm, typeNm, -1, "-1", 
										stWidth,//x
										stHeight,//y
										stTotImg);//totimg
							}
							
							hmIsiMessage.put("sticker_width", stWidth);
							hmIsiMessage.put("sticker_height", stHeight);
							hmIsiMessage.put("sticker_tot_img", stTotImg);
						} else {
							// Non-sticker messages keep their full text and store zero sticker
							// dimensions.
							if (!dh.getAllMessageWithQuery(" WHERE messageid = "+messIdNm).isEmpty()){
								ContentValues cv = new ContentValues();
								
								cv.put(DatabaseHandler.USERID_FROM, userIdNm);
								cv.put(DatabaseHandler.USERID_TO, userToNm);
								cv.put(DatabaseHandler.MESSAGEID, messIdNm);
								cv.put(DatabaseHandler.MESSAGE, messNm);
								cv.put(DatabaseHandler.STATUS, statusNm);
								cv.put(DatabaseHandler.TYPE, typeNm);
								cv.put(DatabaseHandler.HASREAD, -1);
								cv.put(DatabaseHandler.IMAGE_FRIEND, "-1");
								
								cv.put(DatabaseHandler.STICKER_WIDTH, "0");
								cv.put(DatabaseHandler.STICKER_HEIGHT, "0");
								cv.put(DatabaseHandler.STICKER_TOT_IMG, "0");

								dh.updateTableRow(DatabaseHandler.TABLE_MESSAGES, cv , "messageid = "+messIdNm);
							} else {
								dh.addMessage(userIdNm, //from
										userToNm,//to
										messIdNm, messNm, datetime, statusNm, typeNm, -1, "-1", "0", "0", "0");
							}
							
							hmIsiMessage.put("sticker_width", "0");
							hmIsiMessage.put("sticker_height", "0");
							hmIsiMessage.put("sticker_tot_img", "0");
						}
					}

				}

				// Read receipts: each entry's "msgid" marks that local message as read.
				jarr = job.optJSONArray("report");
				// A response without a "report" array ends here.
				if (jarr == null) {
					return;
				}
				if (jarr.length() > 0) {
					// Each msgid is escaped as a SQL string literal before it is put into the
					// where clause.
					for (int i = 0; i < jarr.length(); i++) {
						//update database
						dh.updateTable(
								"message_table", "hasread","1",
								"messageid = "
										+ DatabaseUtils.sqlEscapeString(jarr.optJSONObject(i).optString(
												"msgid")));
					}
				}
			}
		}.execute(null, null, null);
	}
}
