/*
 * Keeps chat data in one SQLite file per signed-in user: the user's own profile, friends, friend
 * requests, chat summaries, messages, sticker and emoticon catalogs, and lobby activity. Every
 * method takes the static lockObject, opens the database, does one read or write, and closes it
 * again. Calls from any thread or any handler instance therefore run one at a time. Writers fill
 * ContentValues and most wrap the insert or update in a transaction that rolls back on an
 * exception. Readers run SELECT * with a SQL suffix from the caller and copy each row into a
 * HashMap by column position, so the column order set in onCreate is the contract between writers
 * and readers.
 */
package com.wellaria.agendaku.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No connection is held between calls, because each method opens and closes its own
 * SQLiteDatabase, so callers can create a new handler whenever they need one.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 3;

	// Shared lock for all database access
	static Object lockObject = new Object();

	// Database Name, followed by the signed-in user's name when a handler is made
	private static final String DATABASE_NAME = "agendaku_db_";

	// Tables Name
	public static String TABLE_MESSAGES = "message_table";
	public static String TABLE_PROFILE_USER = "user_profile_table";
	public static String TABLE_FRIEND_USER = "friend_table";
	public static String TABLE_FRIEND_REQ = "friend_req_table";
	public static String TABLE_FRIEND_CHAT = "friend_chat_table";
	public static String TABLE_STICKER_LIST = "sticker_list_table";
	public static String TABLE_STICKER_TYPE = "sticker_type_table";
	public static String TABLE_EMOTICON_LIST = "emoticon_list_table";

	// Table ID KEY
	private static String KEY_ID = "id";

	// Table MESSAGE Columns
	public static String USERID_FROM = "userid_from";
	public static String USERID_TO = "userid_to";
	public static String MESSAGEID = "messageid";
	public static String MESSAGE = "message";
	public static String IMAGE_FRIEND = "image_friend";
	public static String DATETIME = "datetime";
	public static String STATUS = "status";
	public static String TYPE = "type";
	public static String HASREAD = "hasread";

	// Table FRIEND Columns
	public static String USERID = "userid";
	public static String USERNAME = "username";
	public static String AVATAR = "avatar";
	public static String THUMB = "thumb";
	public static String NAME = "name";

	public static String PROFILEID = "profileid";
	public static String CODE = "code";
	public static String RESULT= "result";
	public static String WIDTH= "width";
	public static String HEIGHT= "height";
	public static String TOT_IMG= "tot_img";

	/**
	 * These column names also serve as the HashMap keys that getAllStickerListWithQuery returns,
	 * so callers look values up with these constants rather than with literal strings.
	 */
	public static String STICKER_TYPE = "sticker_type";
	public static String STICKER_CODE = "sticker_code";
	public static String STICKER_NAME = "sticker_name";
	public static String STICKER_RESULT= "sticker_result";
	public static String STICKER_WIDTH= "sticker_width";
	public static String STICKER_HEIGHT= "sticker_height";
	public static String STICKER_TOT_IMG= "sticker_tot_img";

	/**
	 * These are the sticker category columns; getAllStickerTypeWithQuery uses them as map keys,
	 * alongside "id".
	 */
	public static String STICKER_ID_TYPE = "sticker_id_type";
	public static String STICKER_NAME_TYPE = "sticker_name_type";
	public static String STICKER_RESULT_TYPE = "sticker_result_type";

	/**
	 * These are the emoticon columns; getAllEmoticonListWithQuery uses them as map keys, alongside
	 * "id".
	 */
	public static String EMOTICON_CODE = "emoticon_code";
	public static String EMOTICON_TITLE = "emoticon_title";
	public static String EMOTICON_RESULT = "emoticon_result";

	//LOBILIST TABLE NAME AND ATTR
	public static String TABLE_LOBILIST = "lobilist_table";
	public static String LOBI_IDUSER = "lobi_iduser";
	public static String LOBI_USERNAME = "lobi_username";
	public static String LOBI_AVATAR = "lobi_avatar";
	public static String LOBI_THUMB = "lobi_thumb";
	public static String LOBI_NAME = "lobi_name";
	public static String LOBI_CONTENT = "lobi_content";
	public static String LOBI_ID = "lobi_id";
	public static String LOBI_APP = "lobi_app";
	public static String LOBI_TITLE = "lobi_title";
	public static String LOBI_CID = "lobi_cid";
	public static String LOBI_CREATED = "lobi_created";


	public DatabaseHandler(Context context) {
		// The stored "unlak" preference picks the file, so onCreate runs the first time a given
		// value is seen and each value keeps its own separate set of tables.
		super(context, DATABASE_NAME + GeneralTools.loadPreferences("unlak", "", context), null, DATABASE_VERSION);
		// As a side effect, this refreshes the shared GeneralTools.username field with the same
		// preference value that named the file.
		GeneralTools.username = GeneralTools.loadPreferences("unlak", "", context);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		// This runs only when a new database file is created. Every table starts with KEY_ID at
		// index 0, and the readers below fetch columns by position. New columns must be appended
		// at the end of a definition, or the index-based getString calls will read the wrong
		// fields.
		String CREATE_PROFILE_USER_TABLE = "CREATE TABLE " + TABLE_PROFILE_USER + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ USERID + " INTEGER,"
				+ USERNAME + " TEXT,"
				+ AVATAR + " TEXT,"
				+ THUMB + " TEXT,"
				+ NAME + " TEXT,"
				+ STATUS + " TEXT"
				+ ")";
		// The profile, friend-request and friend tables share one seven-column layout (id, userid,
		// username, avatar, thumb, name, status). That is why addAllDataProfile and the
		// getAllDataProfile readers work on any of the three.
		db.execSQL(CREATE_PROFILE_USER_TABLE);

		String CREATE_FRIEND_REQ_TABLE = "CREATE TABLE " + TABLE_FRIEND_REQ + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ USERID + " INTEGER,"
				+ USERNAME + " TEXT,"
				+ AVATAR + " TEXT,"
				+ THUMB + " TEXT,"
				+ NAME + " TEXT,"
				+ STATUS + " TEXT"
				+ ")";
		db.execSQL(CREATE_FRIEND_REQ_TABLE);

		String CREATE_FRIEND_USER_TABLE = "CREATE TABLE " + TABLE_FRIEND_USER + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ USERID + " INTEGER,"
				+ USERNAME + " TEXT,"
				+ AVATAR + " TEXT,"
				+ THUMB + " TEXT,"
				+ NAME + " TEXT,"
				+ STATUS + " TEXT"
				+ ")";
		db.execSQL(CREATE_FRIEND_USER_TABLE);

		// This extends the friend layout with message, type and datetime at positions 7 to 9,
		// which are the indexes getAllFriendChatListWithQuery reads.
		String CREATE_FRIEND_CHAT_TABLE = "CREATE TABLE " + TABLE_FRIEND_CHAT + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ USERID + " INTEGER,"
				+ USERNAME + " TEXT,"
				+ AVATAR + " TEXT,"
				+ THUMB + " TEXT,"
				+ NAME + " TEXT,"
				+ STATUS + " TEXT,"
				+ MESSAGE + " TEXT,"
				+ TYPE + " TEXT,"
				+ DATETIME + " TEXT"
				+ ")";
		db.execSQL(CREATE_FRIEND_CHAT_TABLE);

		// Positions 0 to 12 here are exactly the indexes getAllMessageWithQuery reads. messageid
		// is kept apart from the autoincrement id and is what getFriendChatListFromMessage groups
		// and joins on.
		String CREATE_MESSAGE_TABLE = "CREATE TABLE " + TABLE_MESSAGES + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ USERID_FROM + " INTEGER,"
				+ USERID_TO + " INTEGER,"
				+ MESSAGEID + " INTEGER,"
				+ MESSAGE + " TEXT,"
				+ DATETIME + " TEXT,"
				+ STATUS + " TEXT,"
				+ TYPE + " TEXT,"
				+ HASREAD + " BOOLEAN,"
				+ IMAGE_FRIEND + " TEXT,"
				+ STICKER_WIDTH + " TEXT,"
				+ STICKER_HEIGHT + " TEXT,"
				+ STICKER_TOT_IMG + " TEXT"
				+ ")";
		db.execSQL(CREATE_MESSAGE_TABLE);

		// sticker_type is declared INTEGER but is written as a String. SQLite's type affinity
		// stores numeric text such as "2" as the integer 2.
		String CREATE_STICKER_LIST_TABLE = "CREATE TABLE " + TABLE_STICKER_LIST + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ STICKER_TYPE + " INTEGER,"
				+ STICKER_CODE + " TEXT,"
				+ STICKER_NAME + " TEXT,"
				+ STICKER_RESULT + " TEXT,"
				+ STICKER_WIDTH + " TEXT,"
				+ STICKER_HEIGHT + " TEXT,"
				+ STICKER_TOT_IMG + " TEXT"
				+ ")";
		db.execSQL(CREATE_STICKER_LIST_TABLE);

		String CREATE_STICKER_TYPE_TABLE = "CREATE TABLE " + TABLE_STICKER_TYPE + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ STICKER_ID_TYPE + " INTEGER,"
				+ STICKER_NAME_TYPE + " TEXT,"
				+ STICKER_RESULT_TYPE + " TEXT"
				+ ")";
		db.execSQL(CREATE_STICKER_TYPE_TABLE);

		String CREATE_EMOTICON_TABLE = "CREATE TABLE " + TABLE_EMOTICON_LIST + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ EMOTICON_CODE + " TEXT,"
				+ EMOTICON_TITLE + " TEXT,"
				+ EMOTICON_RESULT + " TEXT"
				+ ")";
		db.execSQL(CREATE_EMOTICON_TABLE);

		// Unlike the other tables, every lobby column is NOT NULL. The order here (content, id,
		// app, title, iduser, username, avatar, thumb, name, cid, created) differs from the field
		// declarations, and getDataLobi reads indexes 1 to 11 in this order.
		String CREATE_LOBI_TABLE ="create table " +
				TABLE_LOBILIST +
				"(" + KEY_ID + " integer primary key autoincrement, " +
				LOBI_CONTENT + " text not null, " +
				LOBI_ID + " text not null, " +
				LOBI_APP + " text not null, " +
				LOBI_TITLE + " text not null, " +
				LOBI_IDUSER + " text not null, " +
				LOBI_USERNAME + " text not null, " +
				LOBI_AVATAR + " text not null, " +
				LOBI_THUMB + " text not null, " +
				LOBI_NAME + " text not null, " +
				LOBI_CID + " text not null, " +
				LOBI_CREATED + " text not null " +
				");";

		db.execSQL(CREATE_LOBI_TABLE);
	}

	// No schema migration is performed between versions
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Inserts one row in the seven-column profile layout into whichever table is named, so the
	 * profile, friend and friend-request tables all use it.
	 */
	public void addAllDataProfile(String tableName, int userid, String username, String avatar, String thumb, String name, String status) {

		synchronized (lockObject) {

			SQLiteDatabase db = getReadableDatabase();
			// This transaction wraps a single insert. An exception thrown before
			// setTransactionSuccessful makes endTransaction roll it back, and the error is dropped
			// without logging.
			db.beginTransaction();

			try {
				ContentValues values = new ContentValues();
				values.put(USERID, userid);
				values.put(USERNAME, username);
				values.put(AVATAR, avatar);
				values.put(THUMB, thumb);
				values.put(NAME, name);
				values.put(STATUS, status);

				db.insert(tableName, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {

			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * The signed-in user's row: it replaces every row, so the table holds this user alone. The
	 * table has no level column.
	 */
	public void addAllDataProfileUser(int userid, String name, String status, String avatar, String thumb, String level, String username) {

		// The lock is reentrant, so calling addAllDataProfile while still holding lockObject does
		// not block. Holding it across both steps stops another thread from writing between the
		// delete and the insert.
		synchronized (lockObject) {
			SQLiteDatabase db = getWritableDatabase();
			// A null where clause removes every row. This runs outside any transaction, so if the
			// following insert fails, the table is left empty.
			db.delete(TABLE_PROFILE_USER, null, null);
			db.close();
			addAllDataProfile(TABLE_PROFILE_USER, userid, username, avatar, thumb, name, status);
		}
	}

	/**
	 * Appends every map in arrayProfile to the friend table in one transaction. Nothing is deleted
	 * first, so repeating the call with the same friends adds duplicate rows. An exception on any
	 * entry rolls back the whole batch.
	 */
	public void addAllDataProfileProfileFriend(ArrayList<HashMap<String, String>> arrayProfile) {

		synchronized (lockObject) {

			SQLiteDatabase db = getReadableDatabase();
			db.beginTransaction();

			try {
				for (int i = 0; i<arrayProfile.size(); i++) {
					ContentValues values = new ContentValues();
					// Map values are strings; the INTEGER affinity of the userid column turns
					// numeric text such as "12" into 12 when it is stored.
					values.put(USERID, arrayProfile.get(i).get("userid"));
					values.put(USERNAME, arrayProfile.get(i).get("username"));
					values.put(AVATAR, arrayProfile.get(i).get("avatar"));
					values.put(THUMB, arrayProfile.get(i).get("thumb"));
					values.put(NAME, arrayProfile.get(i).get("name"));
					values.put(STATUS, arrayProfile.get(i).get("status"));
					db.insert(TABLE_FRIEND_USER, null, values);
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {

			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * The SQL is built as "SELECT * FROM " + tableName + query, so query must be empty or begin
	 * with a space. For example, " WHERE userid = 5" gives "SELECT * FROM friend_table WHERE
	 * userid = 5". tableName must have the seven-column profile layout. No matching rows gives an
	 * empty list, never null.
	 */
	public ArrayList<HashMap<String, String>> getAllDataProfileWithQuery(String tableName, String query) {

		ArrayList<HashMap<String, String>> listFriend = new ArrayList<HashMap<String, String>>();

		Logger.w("ARLO DATABASE HANDLER", "Masuk awal");

		synchronized (lockObject) {
			Logger.w("ARLO DATABASE HANDLER", "synchronized");
			SQLiteDatabase db = this.getReadableDatabase();
			Logger.d("DATABASEHANDLER", "getAllDataProfileWithQuerry - db.getPath(): " + db.getPath());

			String selectQuery = "SELECT * FROM " + tableName + query;
			Cursor cursor = db.rawQuery(selectQuery, null);

			// moveToFirst returns false when there are no rows, which skips the do-while that
			// would otherwise read from an invalid cursor position.
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> hMap = new HashMap<>();
					hMap.put("id", cursor.getString(0));
					hMap.put("userid", cursor.getString(1));
					hMap.put("username", cursor.getString(2));
					hMap.put("avatar", cursor.getString(3));
					hMap.put("thumb", cursor.getString(4));
					hMap.put("name", cursor.getString(5));
					hMap.put("status", cursor.getString(6));
					listFriend.add(hMap);
				} while (cursor.moveToNext());
			}

			Logger.d("DATABASEHANDLER", "getAllDataProfileWithQuerry - listFriend size: " + listFriend.size());
			cursor.close();
			db.close();
		}
		return listFriend;
	}

	/**
	 * Uses the same suffix rule and positional mapping as getAllDataProfileWithQuery; the two
	 * differ only in their logging.
	 */
	public ArrayList<HashMap<String, String>> getAllDataProfileWithQueryTest(String tableName, String query) {

		ArrayList<HashMap<String, String>> listFriend = new ArrayList<HashMap<String, String>>();

		Logger.w("ARLO DATABASE HANDLER", "Masuk awal");

		synchronized (lockObject) {

			SQLiteDatabase db = this.getReadableDatabase();

			String selectQuery = "SELECT * FROM " + tableName + query;
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> hMap = new HashMap<>();
					hMap.put("id", cursor.getString(0));
					hMap.put("userid", cursor.getString(1));
					hMap.put("username", cursor.getString(2));
					hMap.put("avatar", cursor.getString(3));
					hMap.put("thumb", cursor.getString(4));
					hMap.put("name", cursor.getString(5));
					hMap.put("status", cursor.getString(6));
					listFriend.add(hMap);
				} while (cursor.moveToNext());
			}

			Logger.d("DATABASEHANDLER", "getAllDataProfileWithQuerry - listFriend size: " + listFriend.size());
			cursor.close();
			db.close();
		}
		return listFriend;
	}

	/**
	 * Uses the same positional mapping. The SQL is run as given, so any distinct filtering has to
	 * come from the caller's suffix. An exception while reading rows is logged, and the rows
	 * collected so far are still returned.
	 */
	public ArrayList<HashMap<String, String>> getAllDataProfileWithQueryDistinct(String tableName, String query) {

		ArrayList<HashMap<String, String>> listFriend = new ArrayList<HashMap<String, String>>();

		synchronized (lockObject) {

			SQLiteDatabase db = this.getReadableDatabase();
			int i = 0;
			String selectQuery = "SELECT * FROM " + tableName + query;
			Cursor cursor = db.rawQuery(selectQuery, null);
			try {

				if (cursor.moveToFirst()) {
					do {
						i=i+1;
						HashMap<String, String> hMap = new HashMap<String, String>();
						hMap.put("id", cursor.getString(0));
						hMap.put("userid", cursor.getString(1));
						hMap.put("username", cursor.getString(2));
						hMap.put("avatar", cursor.getString(3));
						hMap.put("thumb", cursor.getString(4));
						hMap.put("name", cursor.getString(5));
						hMap.put("status", cursor.getString(6));
						listFriend.add(hMap);
					} while (cursor.moveToNext());
				}
			}
			catch (Exception e)
			{
				Logger.e("chatVsDbHandler","catch exception",e);
			}
			cursor.close();
			db.close();
		}
		return listFriend;
	}

	/**
	 * Inserts one message row. hasread arrives as an int for a BOOLEAN column and reads back
	 * through getString as text, such as "1". Both directions of a chat go into this one table,
	 * told apart by userid_from and userid_to.
	 */
	public void addMessage(int userid_from, int userid_to, int messageid, String message, String datetime, String status, String type, int hasread, String image_friend, String sticker_width, String sticker_height, String sticker_tot_img) {

		synchronized (lockObject) {

			SQLiteDatabase db = this.getReadableDatabase();
			db.beginTransaction();

			try {
				ContentValues values = new ContentValues();
				values.put(USERID_FROM, userid_from);
				values.put(USERID_TO, userid_to);
				values.put(MESSAGEID, messageid);
				values.put(MESSAGE, message);
				values.put(DATETIME, datetime);
				values.put(STATUS, status);
				values.put(TYPE, type);
				values.put(HASREAD, hasread);
				values.put(IMAGE_FRIEND, image_friend);

				values.put(STICKER_WIDTH, sticker_width);
				values.put(STICKER_HEIGHT, sticker_height);
				values.put(STICKER_TOT_IMG, sticker_tot_img);

				db.insert(TABLE_MESSAGES, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {

			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * args bind to "?" placeholders in query, in order. For example, " WHERE userid_from = ? OR
	 * userid_to = ?" with "7", "7" selects both directions of user 7's messages. Every value is
	 * returned as a string under a key that matches its column name.
	 */
	public ArrayList<HashMap<String, String>> getAllMessageWithQuery(String query, String... args) {

		ArrayList<HashMap<String, String>> listMessage = new ArrayList<HashMap<String, String>>();

		synchronized (lockObject) {

			SQLiteDatabase db = getReadableDatabase();

			String selectQuery = "SELECT * FROM " + TABLE_MESSAGES + query;
			Cursor cursor = db.rawQuery(selectQuery, args);

			if (cursor.moveToFirst()) {
				do {

					HashMap<String, String> hMap = new HashMap<>();
					hMap.put("id", cursor.getString(0));
					hMap.put("userid_from", cursor.getString(1));
					hMap.put("userid_to", cursor.getString(2));
					hMap.put("messageid", cursor.getString(3));
					hMap.put("message", cursor.getString(4));
					hMap.put("datetime", cursor.getString(5));
					hMap.put("status", cursor.getString(6));
					hMap.put("type", cursor.getString(7));
					hMap.put("hasread", cursor.getString(8));
					hMap.put("image_friend", cursor.getString(9));
					hMap.put("sticker_width", cursor.getString(10));
					hMap.put("sticker_height", cursor.getString(11));
					hMap.put("sticker_tot_img", cursor.getString(12));
					listMessage.add(hMap);

				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();
		}
		return listMessage;
	}

	// Latest message per conversation, joined with the friend's profile
	public ArrayList<HashMap<String, String>> getFriendChatListFromMessage() {

		ArrayList<HashMap<String, String>> listFriend = new ArrayList<HashMap<String, String>>();

		synchronized (lockObject) {

			SQLiteDatabase db = this.getReadableDatabase();

			// The inner query groups by (~(from&to)) & (from|to), which equals from XOR to, so
			// both directions of a conversation share one key. For users 5 and 3, 5&3=1 and 5|3=7,
			// and 7 & ~1 = 6; the pair 3 and 5 also gives 6. MAX(messageid) then picks the newest
			// message for each key.
			String selectQuery = "SELECT message_table.messageid, message_table.message, message_table.type, message_table.hasread, " +
					"message_table.datetime, friend_table.userid, friend_table.username, friend_table.avatar, friend_table.thumb, " +
					"friend_table.name, friend_table.status " +
					"FROM (SELECT MAX(messageid) as id FROM message_table " +
					"GROUP BY (~(userid_from&userid_to)) & (userid_from|userid_to) " +
					"ORDER BY messageid DESC) auw " +
					"INNER JOIN message_table ON auw.id=message_table.messageid " +
					"INNER JOIN friend_table ON message_table.userid_to = friend_table.userid " +
					"OR message_table.userid_from = friend_table.userid";

			// Each chosen message is joined back to its own row and to friend_table on whichever
			// side matches. A message whose sender and recipient are both friends therefore yields
			// two rows, and one with neither side in friend_table yields none.
			Cursor cursor = db.rawQuery(selectQuery, null);
		
			if (cursor.moveToFirst()) 
			{
				do 
				{
					HashMap<String, String> hMap = new HashMap<>();
					// "id" here carries messageid, not the table's autoincrement id, and the
					// message type comes back under "message_type".
					hMap.put("id", cursor.getString(0));
					hMap.put("message", cursor.getString(1));
					hMap.put("message_type", cursor.getString(2));
					hMap.put("hasread", cursor.getString(3));
					hMap.put("datetime", cursor.getString(4));
					hMap.put("userid", cursor.getString(5));
					hMap.put("username", cursor.getString(6));
					hMap.put("avatar", cursor.getString(7));
					hMap.put("thumb", cursor.getString(8));
					hMap.put("name", cursor.getString(9));
					hMap.put("status", cursor.getString(10));
					listFriend.add(hMap);

				}
				while (cursor.moveToNext());
			}
			Log.d("ItsLikeAWhirlwind", "DatabaseHandler listFriend: "+listFriend);
			cursor.close();
			db.close();
		}
		
		return listFriend;
	}

	/**
	 * Appends one summary row in the friend-chat layout with no duplicate check. message_type is
	 * stored in the type column.
	 */
	public void addFriendChatList(int userid, String username, String avatar, String thumb, String name, String status, String message, String message_type, String dateTime)
	{

		synchronized (lockObject) {

			SQLiteDatabase db = this.getReadableDatabase();
			db.beginTransaction();

			try {
				ContentValues values = new ContentValues();
				values.put(USERID, userid);
				values.put(USERNAME, username);
				values.put(AVATAR, avatar);
				values.put(THUMB, thumb);
				values.put(NAME, name);
				values.put(STATUS, status);

				values.put(MESSAGE, message);
				values.put(TYPE, message_type);
				values.put(DATETIME, dateTime);

				db.insert(TABLE_FRIEND_CHAT, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {

			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * queryTambahan follows "SELECT  * FROM friend_chat_table" directly, so it needs a leading
	 * space. Column 8, type, is returned under "message_type", as getFriendChatListFromMessage
	 * does.
	 */
	public ArrayList<HashMap<String, String>> getAllFriendChatListWithQuery(String queryTambahan) {
		ArrayList<HashMap<String, String>> listFriend = new ArrayList<HashMap<String, String>>();

		synchronized (lockObject) {

			SQLiteDatabase db = this.getReadableDatabase();

			String selectQuery = "SELECT  * FROM " + TABLE_FRIEND_CHAT + queryTambahan;
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> hMap = new HashMap<>();
					hMap.put("id", cursor.getString(0));
					hMap.put("userid", cursor.getString(1));
					hMap.put("username", cursor.getString(2));
					hMap.put("avatar", cursor.getString(3));
					hMap.put("thumb", cursor.getString(4));
					hMap.put("name", cursor.getString(5));
					hMap.put("status", cursor.getString(6));
					hMap.put("message", cursor.getString(7));
					hMap.put("message_type", cursor.getString(8));
					hMap.put("datetime", cursor.getString(9));
					listFriend.add(hMap);
				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();
		}
		return listFriend;
	}

	/**
	 * Inserts one sticker. tot_img is an int going into a TEXT column, so TEXT affinity stores it
	 * as text, for example "4". Unlike the profile writers, this logs an exception before the
	 * rollback.
	 */
	public void addStickerList(String type, String code, String name, String result, String width, String height, int tot_img) {

		synchronized (lockObject) {
			SQLiteDatabase db = getReadableDatabase();
			db.beginTransaction();

			try{
				ContentValues values = new ContentValues();
				values.put(STICKER_TYPE, type);
				values.put(STICKER_CODE, code);
				values.put(STICKER_NAME, name);
				values.put(STICKER_RESULT, result);
				values.put(STICKER_WIDTH, width);
				values.put(STICKER_HEIGHT, height);
				values.put(STICKER_TOT_IMG, tot_img);

				db.insert(TABLE_STICKER_LIST, null, values);
				db.setTransactionSuccessful();
			}
			catch(Exception e) {
				Logger.e("ARLO NGEBUAT DATABASE","exception",e);
			}
			finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * The whole read sits inside the try block. An exception is logged, and whatever rows were
	 * copied before it are returned.
	 */
	public ArrayList<HashMap<String, String>> getAllStickerListWithQuery(String query) {
		ArrayList<HashMap<String, String>> listSticker = new ArrayList<HashMap<String, String>>();

		synchronized (lockObject) {

			try {
				SQLiteDatabase db = getReadableDatabase();

				String selectQuery = "SELECT * FROM " + TABLE_STICKER_LIST + query;
				Cursor cursor = db.rawQuery(selectQuery, null);

				if (cursor.moveToFirst()) {
					do {
						HashMap<String, String> hMap = new HashMap<>();
						hMap.put("id", cursor.getString(0));
						hMap.put(STICKER_TYPE, cursor.getString(1));
						hMap.put(STICKER_CODE, cursor.getString(2));
						hMap.put(STICKER_NAME, cursor.getString(3));
						hMap.put(STICKER_RESULT, cursor.getString(4));
						hMap.put(STICKER_WIDTH, cursor.getString(5));
						hMap.put(STICKER_HEIGHT, cursor.getString(6));
						hMap.put(STICKER_TOT_IMG, cursor.getString(7));
						listSticker.add(hMap);
					} while (cursor.moveToNext());
				}

				cursor.close();
				db.close();
			}
			catch (Exception e) {
				Logger.e("ARLO NGEBUAT DATABASE","exception",e);

			}
		}

		return listSticker;
	}

	/**
	 * Inserts one sticker category row with its id, name and result. An exception is logged and
	 * the transaction rolls back.
	 */
	public void addStickerType(String type, String name, String result) {

		synchronized (lockObject) {
			SQLiteDatabase db = getReadableDatabase();
			db.beginTransaction();

			try{
				ContentValues values = new ContentValues();
				values.put(STICKER_ID_TYPE, type);
				values.put(STICKER_NAME_TYPE, name);
				values.put(STICKER_RESULT_TYPE, result);

				db.insert(TABLE_STICKER_TYPE, null, values);
				db.setTransactionSuccessful();
			}
			catch(Exception e) {
				Logger.e("ARLO NGEBUAT DATABASE","exception",e);
			}
			finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Reads sticker categories after appending the caller's suffix, which must be empty or start
	 * with a space. Values are keyed by the STICKER_*_TYPE constants, plus "id".
	 */
	public ArrayList<HashMap<String, String>> getAllStickerTypeWithQuery(String query) {
		ArrayList<HashMap<String, String>> listSticker = new ArrayList<HashMap<String, String>>();

		synchronized (lockObject) {

			SQLiteDatabase db = this.getReadableDatabase();

			String selectQuery = "SELECT  * FROM " + TABLE_STICKER_TYPE + query;
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> hMap = new HashMap<>();
					hMap.put("id", cursor.getString(0));
					hMap.put(STICKER_ID_TYPE, cursor.getString(1));
					hMap.put(STICKER_NAME_TYPE, cursor.getString(2));
					hMap.put(STICKER_RESULT_TYPE, cursor.getString(3));
					listSticker.add(hMap);
				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();
		}
		return listSticker;
	}

	/**
	 * Inserts one emoticon entry in its own transaction. An exception is logged and nothing is
	 * stored.
	 */
	public void addEmoticonList(String code, String title, String result) {

		synchronized (lockObject) {

			SQLiteDatabase db = getReadableDatabase();
			db.beginTransaction();

			try{
				ContentValues values = new ContentValues();
				values.put(EMOTICON_CODE, code);
				values.put(EMOTICON_TITLE, title);
				values.put(EMOTICON_RESULT, result);

				db.insert(TABLE_EMOTICON_LIST, null, values);
				db.setTransactionSuccessful();
			}
			catch(Exception e) {
				Logger.e("ARLO NGEBUAT DATABASE","exception",e);
			}
			finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Reads emoticons after appending the caller's suffix, which must be empty or start with a
	 * space. Values are keyed by the EMOTICON_* constants, plus "id".
	 */
	public ArrayList<HashMap<String, String>> getAllEmoticonListWithQuery(String query) {
		ArrayList<HashMap<String, String>> listSticker = new ArrayList<HashMap<String, String>>();

		synchronized (lockObject) {

			SQLiteDatabase db = this.getReadableDatabase();

			String selectQuery = "SELECT  * FROM " + TABLE_EMOTICON_LIST + query;
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> hMap = new HashMap<>();
					hMap.put("id", cursor.getString(0));
					hMap.put(EMOTICON_CODE, cursor.getString(1));
					hMap.put(EMOTICON_TITLE, cursor.getString(2));
					hMap.put(EMOTICON_RESULT, cursor.getString(3));
					listSticker.add(hMap);
				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();
		}
		return listSticker;
	}

	/**
	 * Sets one column to updateString on rows matching queryWhere, with whereArgs filling its "?"
	 * placeholders. For example, updateTable(TABLE_MESSAGES, HASREAD, "1", USERID_FROM + "=?",
	 * "7") marks user 7's sent messages. A null queryWhere updates every row. Errors are
	 * swallowed, and no count is returned.
	 */
	public void updateTable(String tableName, String columnName, String updateString, String queryWhere, String... whereArgs) {

		synchronized (lockObject) {
			SQLiteDatabase db = getReadableDatabase();
			db.beginTransaction();

			try {
				ContentValues values = new ContentValues();
				values.put(columnName, updateString);

				db.update(tableName, values, queryWhere, whereArgs);
				db.setTransactionSuccessful();
			} catch (Exception e) {

			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Performs the same single-column update, but queryWhere takes no bind arguments and the
	 * number of affected rows is returned. The result stays 0 both when nothing matched and when
	 * an exception occurred.
	 */
	public int updateTableInteger(String tableName, String columnName, String updateString, String queryWhere) {
		int result = 0;
		synchronized (lockObject) {
			SQLiteDatabase db = getReadableDatabase();
			db.beginTransaction();

			try {
				ContentValues values = new ContentValues();
				values.put(columnName, updateString);

				result = db.update(tableName, values, queryWhere, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {

			} finally {
				db.endTransaction();
				db.close();
			}
			return result;
		}
	}

	/**
	 * Applies a ContentValues built by the caller to every row matching the raw where clause,
	 * which has no bind arguments. Any exception rolls back and is swallowed.
	 */
	public void updateTableRow(String tableName, ContentValues values, String queryWhere) {

		Logger.d("LeaveOutAllTheRest", "Database Handler updateTableRow cv" + values);

		synchronized (lockObject) {

			SQLiteDatabase db = getReadableDatabase();
			db.beginTransaction();

			try {
				db.update(tableName, values, queryWhere, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {

			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Each pass deletes with a null where clause, which removes every row. Any totalRow of 1 or
	 * more empties tableName, and totalRow 0 deletes nothing.
	 */
	public void deleteRow(int totalRow, String tableName ) {

		synchronized (lockObject) {

			try {
				SQLiteDatabase db = getWritableDatabase();

				for (int i = 0; i < totalRow; i++) {
					db.delete(tableName, null, null);
				}
				db.close();
			}
			catch (Exception e) {

			}
		}
	}

	/**
	 * Deletes the rows matching the raw where clause in query; null removes them all. Returns true
	 * only if at least one row was removed. Zero matches, or a logged exception, give false.
	 */
	public boolean deleteRow(String tableName, String query) {

		boolean result = false;

		synchronized (lockObject) {

			try {
				SQLiteDatabase db = getWritableDatabase();

				if (db.delete(tableName, query, null) > 0) {
					db.close();
					result = true;
				}
			}
			catch (Exception e) {
				Logger.e("ARLO NGEBUAT DATABASE","exception", e);
			}
		}

		return result;
	}


	/**
	 * Inserts each map as a lobby row with no transaction and no duplicate check, unlike
	 * addBatchLobbyActivity, so each insert is stored on its own. A missing map key gives a null
	 * that the NOT NULL columns reject, so only that row is left out.
	 */
	public void addDataLobi(ArrayList<HashMap<String, String>> arrayLobiData)
	{

		synchronized (lockObject) {

			SQLiteDatabase db = getReadableDatabase();

			for (int i = 0; i < arrayLobiData.size(); i++) {
				ContentValues values = new ContentValues();
				values.put(LOBI_CONTENT, arrayLobiData.get(i).get("content"));
				values.put(LOBI_ID, arrayLobiData.get(i).get("id"));
				values.put(LOBI_APP, arrayLobiData.get(i).get("app"));
				values.put(LOBI_TITLE, arrayLobiData.get(i).get("title"));
				values.put(LOBI_IDUSER, arrayLobiData.get(i).get("iduser"));
				values.put(LOBI_USERNAME, arrayLobiData.get(i).get("username"));
				values.put(LOBI_AVATAR, arrayLobiData.get(i).get("avatar"));
				values.put(LOBI_THUMB, arrayLobiData.get(i).get("thumb"));
				values.put(LOBI_NAME, arrayLobiData.get(i).get("name"));
				values.put(LOBI_CID, arrayLobiData.get(i).get("cid"));
				values.put(LOBI_CREATED, arrayLobiData.get(i).get("created"));

				db.insert(TABLE_LOBILIST, null, values);
			}
			db.close();
		}
	}

	// Updates existing activities and inserts new ones; returns the number inserted
	public int addBatchLobbyActivity(List<JSONObject> list_activity)
					throws JSONException, SQLException {

		// The whole batch runs in one transaction under the lock, so the returned count matches
		// the rows that were committed.
		synchronized (lockObject) {

			SQLiteDatabase sqlite = getReadableDatabase();
			sqlite.beginTransaction();

			int added_item = 0;
			try {
				// One ContentValues object is reused. clear() at the top of each pass keeps one
				// activity's fields from carrying over into the next.
				ContentValues values = new ContentValues();

				for (JSONObject activity : list_activity) {
					values.clear();
					// The user fields come from the nested "actor" object. A missing key makes
					// getString throw JSONException, which the catch below turns into a rollback
					// and a count of 0.
					JSONObject actor = activity.getJSONObject("actor");

					values.put(LOBI_CONTENT, activity.getString("content"));
					values.put(LOBI_ID, activity.getString("id"));
					values.put(LOBI_APP, activity.getString("app"));
					values.put(LOBI_TITLE, activity.getString("title"));
					values.put(LOBI_IDUSER, actor.getString("iduser"));
					values.put(LOBI_USERNAME, actor.getString("username"));
					values.put(LOBI_AVATAR, actor.getString("avatar"));
					values.put(LOBI_THUMB, actor.getString("thumb"));
					values.put(LOBI_NAME, actor.getString("name"));
					values.put(LOBI_CID, activity.getString("cid"));
					values.put(LOBI_CREATED, activity.getString("created"));
					String[] columns = {LOBI_ID};
					String where = LOBI_ID + "=?";
					String[] whereArgs = {activity.getString("id")};
					// The update runs first and the probe second. If a row with this lobi_id
					// already existed, it has just been refreshed and the probe finds it, so only
					// new ids are inserted and counted. For a batch of "10" and "11" with "10"
					// already stored, 10 is updated, 11 is inserted, and the result is 1.
					sqlite.update(TABLE_LOBILIST,values,where,whereArgs);
					// This is a distinct query limited to "1", so getCount is 0 or 1. The empty
					// groupBy, having and orderBy strings are treated as absent. The same id
					// repeated in one batch is inserted only once, because the second pass sees
					// the first insert inside the transaction.
					Cursor mCursor = sqlite.query(true, TABLE_LOBILIST, columns, where, whereArgs, "", "", "", "1");
					if (mCursor.getCount() < 1) {
						sqlite.insert(TABLE_LOBILIST, null, values);
						added_item = added_item + 1;
					}
					mCursor.close();
				}

				sqlite.setTransactionSuccessful();
			} catch (Exception e) {
				// the batch is rolled back, so nothing was inserted
				added_item = 0;
			} finally {
				sqlite.endTransaction();
				sqlite.close();
			}
			return added_item;
		}
	}

	/**
	 * lobi_id is TEXT, and a plain text sort in DESC order would put "9" above "10". Casting it to
	 * INTEGER orders 10 before 9. Column 0 is skipped, so "id" in each map is lobi_id, not the row
	 * key.
	 */
	public ArrayList<HashMap<String, String>> getDataLobi() {

		synchronized (lockObject) {

			SQLiteDatabase db = getReadableDatabase();

			String selectQuery = "SELECT * FROM " + TABLE_LOBILIST + " ORDER BY CAST(" + LOBI_ID + " AS INTEGER) DESC";
			ArrayList<HashMap<String, String>> rawData = new ArrayList<HashMap<String, String>>();

			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> hMap = new HashMap<>();
					hMap.put("content", cursor.getString(1));
					hMap.put("id", cursor.getString(2));
					hMap.put("app", cursor.getString(3));
					hMap.put("title", cursor.getString(4));
					hMap.put("iduser", cursor.getString(5));
					hMap.put("username", cursor.getString(6));
					hMap.put("avatar", cursor.getString(7));
					hMap.put("thumb", cursor.getString(8));
					hMap.put("name", cursor.getString(9));
					hMap.put("cid", cursor.getString(10));
					hMap.put("created", cursor.getString(11));
					rawData.add(hMap);
				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();

			return rawData;
		}
	}

	/**
	 * Uses the same mapping as getDataLobi, but the caller's suffix, which needs a leading space,
	 * replaces the fixed ORDER BY, so row order is whatever the suffix asks for.
	 */
	public ArrayList<HashMap<String, String>> getDataLobiQuery(String query) {

		synchronized (lockObject) {

			SQLiteDatabase db = getReadableDatabase();

			String selectQuery = "SELECT * FROM " + TABLE_LOBILIST + query;
			ArrayList<HashMap<String, String>> rawData = new ArrayList<HashMap<String, String>>();

			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> hMap = new HashMap<>();
					hMap.put("content", cursor.getString(1));
					hMap.put("id", cursor.getString(2));
					hMap.put("app", cursor.getString(3));
					hMap.put("title", cursor.getString(4));
					hMap.put("iduser", cursor.getString(5));
					hMap.put("username", cursor.getString(6));
					hMap.put("avatar", cursor.getString(7));
					hMap.put("thumb", cursor.getString(8));
					hMap.put("name", cursor.getString(9));
					hMap.put("cid", cursor.getString(10));
					hMap.put("created", cursor.getString(11));
					rawData.add(hMap);
				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();

			return rawData;
		}
	}

	/**
	 * Reads inTable's column names through a zero-row query and runs an ALTER TABLE depending on
	 * getColumnIndex for columnToCheck. Any exception is logged at debug level rather than thrown.
	 */
	private void existsColumnInTable(String inTable, String columnToCheck)
	{
		synchronized (lockObject) {

			SQLiteDatabase db = getReadableDatabase();
			db.beginTransaction();
			try
			{
				// Query no rows, only the column layout
				Cursor mCursor = db.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

				// getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
				if (mCursor.getColumnIndex(columnToCheck) != -1) {
					String ALTER_TBL = "ALTER TABLE " + inTable + " ADD COLUMN" + columnToCheck + "TEXT;";
					db.execSQL(ALTER_TBL);
				}

			} catch (Exception Exp) {
				Logger.d("... - existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
			}
			finally {
				db.close();
				db.endTransaction();
			}
		}
	}

}
