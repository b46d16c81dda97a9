/*
 * Supplies the shared setup for the screen tests: StubServer loaded with DATA and per-class
 * overrides, sign-in through the API, local database seeding, and waiting on the main looper. A
 * test class first calls start, which must set the server address before APICall is used. It then
 * calls signIn and storeProfileAndFriends, and finally opens a screen. The remaining helpers read
 * list rows, the latest alert and Homepage's pager pages while the app's background threads
 * finish. State is shared through static fields here, in APICall and GeneralTools, and in the
 * app's preferences and tables.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Starts the server stand-in with the tests' data and points the app at it. Each test class runs in
 * its own JVM, so APICall reads the address once, before any test touches it.
 */
public class Harness {

	/** demo (1) is friends with alice (2) and bob (3); carol (4) asks demo; bob blocked dave (5). */
	public static final String DATA = """
		{"api": {"user": "web", "password": "API_PASSWORD_PLACEHOLDER",
		         "secret": "API_SUPERDUPER_SECRET_PLACEHOLDER_VALUE"},
		 "users": [
		  {"userid": 1, "username": "demo", "password": "demo123", "email": "demo@test", "name": "Demo",
		   "status": "Hello there", "avatar": "demo.png", "thumb": "demo.png", "specialPage": "Demo page"},
		  {"userid": 2, "username": "alice", "password": "alice123", "email": "alice@test", "name": "Alice",
		   "status": "Coffee first", "avatar": "alice.png", "thumb": "alice.png", "specialPage": "Recipes"},
		  {"userid": 3, "username": "bob", "password": "bob123", "email": "bob@test", "name": "Bob",
		   "status": "At the gym", "avatar": "bob.png", "thumb": "bob.png"},
		  {"userid": 4, "username": "carol", "password": "carol123", "email": "carol@test", "name": "Carol",
		   "status": "New here", "avatar": "carol.png", "thumb": "carol.png"},
		  {"userid": 5, "username": "dave", "password": "dave123", "email": "dave@test", "name": "Dave",
		   "status": "Hi", "avatar": "default.png", "thumb": "default.png"}],
		 "friends": [[1, 2], [1, 3]],
		 "requests": [{"from": 4, "to": 1}],
		 "blocks": [{"by": 3, "user": 5}],
		 "messages": [
		  {"messageid": 1, "from": 2, "to": 1, "message": "Hi Demo", "type": 0, "datetime": "2024-05-01 09:00:00", "read": true},
		  {"messageid": 2, "from": 1, "to": 2, "message": "Hi Alice", "type": 0, "datetime": "2024-05-01 09:01:00", "read": true},
		  {"messageid": 3, "from": 2, "to": 1, "message": "sq_red", "type": 1, "datetime": "2024-05-02 10:00:00", "read": false},
		  {"messageid": 4, "from": 3, "to": 1, "message": "Gym tomorrow?", "type": 0, "datetime": "2024-05-02 18:00:00", "read": false}],
		 "activities": [
		  {"id": 1001, "userid": 2, "app": "profile", "title": "Coffee first", "content": "", "cid": "", "created": "2024-05-01 07:00:00"},
		  {"id": 1002, "userid": 3, "app": "profile", "title": "At the gym", "content": "", "cid": "", "created": "2024-05-01 08:00:00"}],
		 "stickerTypes": [{"id": "1", "name": "Squares", "result": "sticker_type1.png"}],
		 "stickers": [
		  {"type": "1", "code": "sq_red", "name": "Red", "result": "sticker_red.png", "width": "48", "height": "32", "tot_img": "1"},
		  {"type": "1", "code": "sq_blue", "name": "Blue", "result": "sticker_blue.png", "width": "32", "height": "32", "tot_img": "1"}],
		 "emoticons": [{"code": ":)", "title": "emo_smile.png", "result": "emo_smile.png"}],
		 "banners": [{"slot": 1, "banner": "media/banner1.png", "link": "http://127.0.0.1/promo"}]}
		""";

	/**
	 * Holds the server from the last start call; storeFriends builds avatar URLs from it, so start
	 * must come first.
	 */
	public static StubServer server;

	/** Starts the stand-in with DATA changed by the given JSON fields, once for the test class. */
	public static StubServer start(String overrides) throws Exception {
		// Overrides replace top-level keys whole. A "requests" override with two entries replaces
		// the one-entry list rather than adding to it.
		JSONObject data = new JSONObject(DATA);
		JSONObject more = new JSONObject(overrides);
		for (Iterator<String> keys = more.keys(); keys.hasNext();) {
			String key = keys.next();
			data.put(key, more.get(key));
		}
		// The media folder is resolved against the working directory of the test run, so tests
		// must run from the project root.
		data.put("files", new File("stubs/server/media").getAbsolutePath());
		// The merged data goes through a temp file removed when the JVM exits. Port 0 is passed,
		// and the address actually used is read back from server.url().
		File file = File.createTempFile("agendaku", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		server = StubServer.start(file, 0);
		// APICall reads this property once, so it must be set before any test touches APICall.
		System.setProperty("agendaku.server", server.url());
		return server;
	}

	/** Signs in through the API as Login does, leaving the session in APICall and the preferences. */
	public static void signIn(String username, String password) throws Exception {
		// Arguments after the path are name/value pairs, the same fields Login sends.
		JSONObject obj = new JSONObject(APICall.post("user/doLogin", "username", username, "password", password, "app", "true"));
		// The whole server reply is the failure message, so a refused sign-in shows why.
		assertTrue(obj.toString(), obj.optBoolean("status"));
		// These static fields carry the session into every later API call and screen in the same
		// JVM.
		APICall.USERID = obj.optInt("userid");
		APICall.SESSION = obj.optString("session");
		APICall.PROFILEID = obj.optInt("profileid");
		GeneralTools.username = username;
		GeneralTools.setOLBoolean = true;
		// The same keys Login reads at start, so an activity opened afterwards finds the user
		// already signed in.
		GeneralTools.savePreferences("unlak", username, RuntimeEnvironment.getApplication());
		GeneralTools.savePreferences("pwlak", password, RuntimeEnvironment.getApplication());
		GeneralTools.savePreferences("user_session", APICall.SESSION, RuntimeEnvironment.getApplication());
		GeneralTools.savePreferences("user_id", String.valueOf(APICall.USERID), RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 15 seconds. Each round runs posted main-thread work before testing the
		// condition, and the 20 ms sleep lets background threads advance.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Stores my profile, my friend requests and my friends in the local tables, as MainMenu and its poller do. */
	public static void storeProfileAndFriends(Context ctx) throws Exception {
		DatabaseHandler db = new DatabaseHandler(ctx);
		// The profile comes from the "data" object of the reply; its level is stored along with
		// the rest.
		JSONObject me = APICall.getMyProfile(APICall.USERID).getJSONObject("data");
		db.addAllDataProfileUser(me.getInt("userid"), me.getString("name"), me.getString("status"), me.getString("avatar"),
				me.getString("thumb"), me.getString("level"), me.getString("username"));
		// The reply holds both the friendRequest and friends arrays. The parallel arrays below
		// pair each key with its table by index: requests go to TABLE_FRIEND_REQ and friends to
		// TABLE_FRIEND_USER.
		JSONObject lists = new JSONObject(APICall.get("a_FriendList.php"));
		String[] tables = { DatabaseHandler.TABLE_FRIEND_REQ, DatabaseHandler.TABLE_FRIEND_USER };
		String[] keys = { "friendRequest", "friends" };
		for (int t = 0; t < 2; t++) {
			JSONArray a = lists.getJSONArray(keys[t]);
			for (int i = 0; i < a.length(); i++) {
				JSONObject u = a.getJSONObject(i);
				db.addAllDataProfile(tables[t], u.getInt("userid"), u.getString("username"), u.getString("avatar"),
						u.getString("thumb"), u.getString("name"), u.getString("status"));
			}
		}
	}

	/** Opens Homepage with the intent MainMenu builds: list 0 (requests) or 1 (friends) from the drawer, null from the chat tile. */
	public static ActivityController<Homepage> openHomepage(Integer list) {
		Context app = RuntimeEnvironment.getApplication();
		// Uses the first stored profile row; without storeProfileAndFriends first, the list is
		// empty and get(0) throws.
		HashMap<String, String> me = new DatabaseHandler(app).getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "").get(0);
		Intent intent = new Intent(app, Homepage.class).putExtra("avatar", me.get("avatar")).putExtra("thumb", me.get("thumb"))
				.putExtra("status", me.get("status"));
		// With null, neither the tabfriend nor the list extra is sent, as from the chat tile.
		if (list != null) {
			intent.putExtra("tabfriend", true).putExtra("list", list.intValue());
		}
		// setup() runs the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(Homepage.class, intent).setup();
	}

	/** Waits until the pager has made the page of the given class, and returns that page's view. */
	public static android.view.View page(final Homepage home, final Class<? extends Fragment> type) throws Exception {
		// A one-element array lets the lambda record the fragment; if several match, the last one
		// with a view wins.
		final Fragment[] found = new Fragment[1];
		waitFor(type.getSimpleName(), () -> {
			for (Fragment f : home.getSupportFragmentManager().getFragments()) {
				if (type.isInstance(f) && f.getView() != null) {
					found[0] = f;
				}
			}
			return found[0] != null;
		});
		return found[0].getView();
	}

	/** Runs the action and returns the message of the next alert it shows, past any progress dialog. */
	public static String alertAfter(Runnable action) throws Exception {
		// The alert already on record is remembered so the wait needs a different one. A
		// ProgressDialog is also an AlertDialog, so it is passed over.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The texts of the given view in the list's rows, space separated. */
	public static String names(ListView lv, int textId) {
		// Each row is inflated fresh by passing no reusable view; an empty list gives an empty
		// string.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			s.append(s.length() > 0 ? " " : "").append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId)).getText());
		}
		return s.toString();
	}

	/** The list's row whose given text view shows the name. */
	public static android.view.View row(ListView lv, int textId, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			android.view.View row = lv.getAdapter().getView(i, null, lv);
			// contentEquals compares the shown CharSequence directly without turning it into a
			// String.
			if (name.contentEquals(((TextView) row.findViewById(textId)).getText())) {
				return row;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	/** Stores the given users of DATA in the local friend table as the friend poller does (avatars as URLs). */
	public static void storeFriends(int... userids) throws Exception {
		// Users come from DATA, not from the class's overrides. Ids not found are skipped
		// silently, and rows follow the order of the arguments.
		JSONArray users = new JSONObject(DATA).getJSONArray("users");
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (int id : userids) {
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				if (u.getInt("userid") == id) {
					HashMap<String, String> row = new HashMap<String, String>();
					for (String key : new String[] { "userid", "username", "name", "status" }) {
						row.put(key, u.getString(key));
					}
					// Avatars become URLs on the running server, e.g. alice.png becomes
					// server.url() + "/media/alice.png".
					row.put("avatar", server.url() + "/media/" + u.getString("avatar"));
					row.put("thumb", server.url() + "/media/" + u.getString("thumb"));
					rows.add(row);
				}
			}
		}
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addAllDataProfileProfileFriend(rows);
	}

	/** Stores a text (type 0) or image (type 2, a URL) message in the local message table. */
	public static void storeMessage(int from, int to, int id, String text, int type, String datetime, int hasread) {
		// Only the sender, receiver, id, text, datetime, type and read flag vary; every other
		// column gets the same fixed value.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addMessage(from, to, id, text, datetime, "1",
				String.valueOf(type), hasread, "-1", "0", "0", "0");
	}
}
