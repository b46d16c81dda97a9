/*
 * SQLite helper for a per-user database with three tables: payment entries, a phone list seeded
 * with eight default entries on creation, and a lobi list. Each public add or get method opens the
 * database, does its work and closes it again. Rows are returned as lists of HashMaps keyed by
 * short names. The getters read columns by position, so they depend on the column order written in
 * onCreate. addDataLobi replaces the whole lobi table on every call.
 */
package com.wellaria.agendaku.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabasePoin extends SQLiteOpenHelper {

	private Context context;

	/**
	 * Column names of TABLE_LOBILIST. getDataLobi reads them by index 1 to 11 in the order
	 * onCreate creates them.
	 */
	public static final String LOBI_CONTENT = "lobi_content";
	public static final String LOBI_ID = "lobi_id";
	public static final String LOBI_APP = "lobi_app";
	public static final String LOBI_TITLE = "lobi_title";
	public static final String LOBI_IDUSER = "lobi_iduser";
	public static final String LOBI_USERNAME = "lobi_username";
	public static final String LOBI_AVATAR = "lobi_avatar";
	public static final String LOBI_THUMB = "lobi_thumb";
	public static final String LOBI_NAME = "lobi_name";
	public static final String LOBI_CID = "lobi_cid";
	public static final String LOBI_CREATED = "lobi_created";
	
	

	/**
	 * Autoincrement primary key and column 0 in all three tables, which is why every getter starts
	 * reading at index 1.
	 */
	public static final String KEY_ID = "id";

	public static final String PAYMENT_NAME = "payment_name";
	public static final String PAYMENT_ELEMENT = "payment_element";
	public static final String PAYMENT_HINT = "payment_hint";
	public static final String PAYMENT_TYPE = "payment_type";

	public static final String PHONE_NAME = "phone_name";
	public static final String PHONE_NUMBER = "phone_number";
	public static final String PHONE_DEFAULT = "phone_default";

	/**
	 * Followed by the signed-in user's name each time a handler is made, so each user has a
	 * database file of their own.
	 */
	public static final String DATABASE_NAME = "poin_db_";
	public static final String TABLE_POIN = "poin_table";
	public static final String TABLE_PHONELIST = "phonelist_table";
	public static final String TABLE_LOBILIST = "lobilist_table";
	/**
	 * Raising this runs onUpgrade, which drops all three tables and loses every stored row.
	 */
	public static final int DATABASE_VERSION = 1;

	public DatabasePoin(Context context) {
		// The file name is fixed when the helper is constructed from the "unlak" preference, so a
		// helper built before that preference changes keeps using the old file.
		super(context, DATABASE_NAME + GeneralTools.loadPreferences("unlak", "", context), null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String CREATE_POIN_TABLE = "create table " + TABLE_POIN
				+ "(" + KEY_ID
				+ " integer primary key autoincrement, "
				+ PAYMENT_NAME + " text not null, " + PAYMENT_ELEMENT
				+ " text not null, " + PAYMENT_HINT + " text not null, " + PAYMENT_TYPE + " text not null );";
		db.execSQL(CREATE_POIN_TABLE);
		
		String CREATE_PHONE_TABLE = "create table " + TABLE_PHONELIST
				+ "(" + KEY_ID
				+ " integer primary key autoincrement, "
				+ PHONE_NAME + " text not null, " + PHONE_NUMBER
				+ " text not null, " + PHONE_DEFAULT + " text not null );";
		db.execSQL(CREATE_PHONE_TABLE);
		
		// Seeded rows store "no" in lower case in PHONE_DEFAULT.
		addDefaultPhoneNumber("MENTARI", "080000000001", db);
		addDefaultPhoneNumber("IM3", "080000000002", db);
		addDefaultPhoneNumber("AXIS", "080000000003", db);
		addDefaultPhoneNumber("XL", "080000000004", db);
		addDefaultPhoneNumber("SIMPATI", "080000000005", db);
		addDefaultPhoneNumber("AS", "080000000006", db);
		addDefaultPhoneNumber("SMARTFREN", "080000000007", db);
		addDefaultPhoneNumber("ESIA", "080000000008", db);
		
		String CREATE_LOBI_TABLE = "create table " + TABLE_LOBILIST
				+ "(" + KEY_ID
				+ " integer primary key autoincrement, "
				+ LOBI_CONTENT + " text not null, " + LOBI_ID
				+ " text not null, " + LOBI_APP + " text not null, "
				+ LOBI_TITLE+ " text not null, " + LOBI_IDUSER + " text not null, "
				+ LOBI_USERNAME+ " text not null, " + LOBI_AVATAR + " text not null, "
				+ LOBI_THUMB + " text not null, " + LOBI_NAME + " text not null, "
				+ LOBI_CID + " text not null, " + LOBI_CREATED + " text not null );";
		db.execSQL(CREATE_LOBI_TABLE);
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Drops the tables whatever oldVersion and newVersion are, then rebuilds them empty apart
		// from the seeded phones.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOBILIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POIN);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONELIST);

		onCreate(db);

	}

	/**
	 * All four columns are NOT NULL. A null argument makes SQLiteDatabase.insert return -1 rather
	 * than throw, and that return value is ignored here.
	 */
	public void addDataPayment(String name, String element, String hint, String type) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(PAYMENT_NAME, name);
		values.put(PAYMENT_ELEMENT, element);
		values.put(PAYMENT_HINT, hint);
		values.put(PAYMENT_TYPE, type);

		db.insert(TABLE_POIN, null, values);
		db.close();
	}

	public ArrayList<HashMap<String, String>> getDataPayment() {
		// Sorted by payment name in ascending order. Index 1 is name, 2 element, 3 hint and 4
		// type, matching the create statement.
		String selectQuery = "SELECT * FROM " + TABLE_POIN + " ORDER BY "
				+ PAYMENT_NAME + " ASC";
		ArrayList<HashMap<String, String>> rawData = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);
		// On an empty table moveToFirst is false, so an empty list is returned rather than null.
		if (c.moveToFirst()) {
			do {
				HashMap<String, String> hMap = new HashMap<String, String>();
				hMap.put("name", c.getString(1));
				hMap.put("element", c.getString(2));
				hMap.put("hint", c.getString(3));
				hMap.put("type", c.getString(4));
				rawData.add(hMap);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return rawData;
	}
	
	public void toReadable(ArrayList<HashMap<String, String>> rawData){
		
	}
	
	public void addDataPhone(String name, String number) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(PHONE_NAME, name);
		values.put(PHONE_NUMBER, number);
		// Phones added here are always marked "No" as default.
		values.put(PHONE_DEFAULT, "No");
		
		db.insert(TABLE_PHONELIST, null, values);
		db.close();
	}
	
	public ArrayList<HashMap<String, String>> getDataPhone() {
		String selectQuery = "SELECT * FROM " + TABLE_PHONELIST + " ORDER BY "
				+ PHONE_NAME + " ASC";
		ArrayList<HashMap<String, String>> rawData = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);
		if (c.moveToFirst()) {
			do {
				HashMap<String, String> hMap = new HashMap<String, String>();
				hMap.put("name", c.getString(1));
				hMap.put("number", c.getString(2));
				hMap.put("default", c.getString(3));
				rawData.add(hMap);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return rawData;
	}

	/**
	 * Deletes every lobi row first, so an empty list clears the table. The inserts are not wrapped
	 * in a transaction, and a map missing a key gives null in a NOT NULL column, so insert skips
	 * that row.
	 */
	public void addDataLobi(ArrayList<HashMap<String, String>> arrayLobiData) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_LOBILIST, null, null);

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

	public ArrayList<HashMap<String, String>> getDataLobi() {
		// There is no ORDER BY, so rows come back in whatever order SQLite returns them.
		String selectQuery = "SELECT * FROM " + TABLE_LOBILIST;
		ArrayList<HashMap<String, String>> rawData = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery(selectQuery, null);
		if (c.moveToFirst()) {
			do {
				HashMap<String, String> hMap = new HashMap<String, String>();
				hMap.put("content", c.getString(1));
				hMap.put("id", c.getString(2));
				hMap.put("app", c.getString(3));
				hMap.put("title", c.getString(4));
				hMap.put("iduser", c.getString(5));
				hMap.put("username", c.getString(6));
				hMap.put("avatar", c.getString(7));
				hMap.put("thumb", c.getString(8));
				hMap.put("name", c.getString(9));
				hMap.put("cid", c.getString(10));
				hMap.put("created", c.getString(11));
				
				rawData.add(hMap);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return rawData;
	}
	
	 /**
	  * Uses the db handed to onCreate, because calling getWritableDatabase from inside onCreate
	  * throws on a recursive open. It does not close db, since the helper still owns it.
	  */
	 private void addDefaultPhoneNumber(String name, String number, SQLiteDatabase db) {
	    	
	    	ContentValues values = new ContentValues();
	    	values.put(PHONE_NAME, name);
	    	values.put(PHONE_NUMBER, number);
	    	values.put(PHONE_DEFAULT, "no");
	    	
	    	db.insert(TABLE_PHONELIST, null, values);
	    	
	    }
}
