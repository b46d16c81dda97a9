/*
 * StubServer: a stand-in for the app's server, used only for running and testing the app here.
 * It is not the real service. It answers the calls listed in shared/backend-endpoints.md from its
 * own state, which starts from a JSON data file and changes with the calls. It binds 127.0.0.1.
 *
 * Command line:  java -cp <classes>:<android-all.jar> stubserver.StubServer <data.json> [port]
 *                (port 8080 by default, 0 = any free port; prints its base URL when ready)
 * In tests:      StubServer s = StubServer.start(dataFile, 0); ... s.url() ... s.stop();
 *                s.addMessage(from, to, text, type) delivers a message sent from elsewhere
 *
 * URL layout under the base URL (e.g. http://127.0.0.1:8080):
 *   POST /api/<path>               form fields; always api_user and api_password
 *   GET  /messenger/<file>.php     query pass, userid, session (+ messId, type, sticker);
 *                                  a_lastChatId answers the newest message id that a_readMessage
 *                                  has handed to this user (0 before any), so a message sent
 *                                  between two passes, or while the user was away, comes next pass
 *   POST /gcm/store_token.php      userId, session (nonce), regId, status (HMAC-SHA1 signature)
 *   POST /gcm/logout.php           userId, session (nonce), status, regId
 *   GET  /media/<file>, /emoticon/<file>   image files from the "files" folder
 *   GET  /iframe/<page>            a small HTML page naming the page
 *
 * Data file (plain JSON; every field but "api" and "users" may be left out):
 * {
 *   "api": {"user": "...", "password": "...",       api_user / api_password of every API call
 *           "secret": "...",                         key part of the push signatures
 *           "messengerPass": "..."},                 "pass" of messenger calls
 *                                                     (default: secret.substring(27, 31))
 *   "files": "media",                                image folder, absolute or relative to the data file
 *   "defaultAvatar": "default.png",                  avatar and thumb of registered users
 *   "users": [{"userid": 1, "username": "demo", "password": "demo123", "email": "...",
 *              "name": "...", "status": "...", "avatar": "demo.png", "thumb": "demo.png",
 *              "level": "1", "specialPage": "..."}],
 *   "friends": [[1, 2]],                             friendships (either order)
 *   "requests": [{"from": 3, "to": 1}],              friend requests that wait
 *   "blocks": [{"by": 1, "user": 4}],
 *   "messages": [{"messageid": 1, "from": 2, "to": 1, "message": "Hi", "type": 0,
 *                 "datetime": "2024-05-01 09:00:00", "read": true}],
 *                type 0 text, 1 sticker (message = sticker code, file name or URL),
 *                2 image (message = file name in "files" or URL)
 *   "activities": [{"id": 1001, "userid": 2, "app": "profile", "title": "...", "content": "",
 *                   "cid": "", "created": "2024-05-01 08:00:00"}],
 *   "stickerTypes": [{"id": "1", "name": "...", "result": "type.png"}],
 *   "stickers": [{"type": "1", "code": "...", "name": "...", "result": "s.png", "width": "64",
 *                 "height": "64", "tot_img": "1"}],
 *   "emoticons": [{"code": ":)", "title": "smile", "result": "e.png"}],
 *   "banners": [{"slot": 1, "banner": "media/banner1.png", "link": "http://..."}],
 *   "regIds": {"1": ["registration-id"]}             push registration ids per userid
 * }
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	/** How many activities recent/recent_mobile answers at a time. */
	private static final int ACTIVITY_PAGE = 10;

	private static class User {
		int id;
		String username, password, email, name, status, avatar, thumb, level, specialPage;
		String birthdate = "", sex = "";
		String session;
		long handed; // the newest message id a_readMessage has handed to this user
	}

	private static class Message {
		long id;
		int from, to, type;
		String message, datetime;
		boolean read;
	}

	private static class Activity {
		long id;
		int userid;
		String app, title, content, cid, created;
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final File filesDir;
	private final SecureRandom random = new SecureRandom();

	private String apiUser, apiPassword, secret, messengerPass, defaultAvatar;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final List<int[]> friends = new ArrayList<int[]>();
	private final List<int[]> requests = new ArrayList<int[]>(); // {from, to}
	private final List<int[]> blocks = new ArrayList<int[]>(); // {by, user}
	private final List<Message> messages = new ArrayList<Message>();
	private final List<Activity> activities = new ArrayList<Activity>();
	private final Map<Integer, Set<String>> regIds = new HashMap<Integer, Set<String>>();
	private JSONArray stickerTypes, stickers, emoticons, banners;

	// ---------------------------------------------------------------- start, stop, url

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: StubServer <data.json> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		StubServer server = start(new File(args[0]), port);
		System.out.println("StubServer ready at " + server.url());
	}

	public static StubServer start(File dataFile, int port) throws IOException {
		return new StubServer(dataFile, port);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private StubServer(File dataFile, int port) throws IOException {
		File dataDir = dataFile.getAbsoluteFile().getParentFile();
		String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
		try {
			JSONObject data = new JSONObject(text);
			load(data);
			File files = new File(data.optString("files", "media"));
			filesDir = (files.isAbsolute() ? files : new File(dataDir, files.getPath())).getCanonicalFile();
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newFixedThreadPool(16, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					route(ex);
				} catch (Exception e) {
					send(ex, 500, "text/plain; charset=UTF-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
				} finally {
					ex.close();
				}
			}
		});
		http.start();
	}

	private void load(JSONObject data) throws JSONException {
		JSONObject api = data.getJSONObject("api");
		apiUser = api.getString("user");
		apiPassword = api.getString("password");
		secret = api.getString("secret");
		messengerPass = api.optString("messengerPass", secret.length() >= 31 ? secret.substring(27, 31) : "");
		defaultAvatar = data.optString("defaultAvatar", "default.png");

		JSONArray a = data.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.getInt("userid");
			u.username = o.getString("username");
			u.password = o.getString("password");
			u.email = o.optString("email", "");
			u.name = o.optString("name", u.username);
			u.status = o.optString("status", "");
			u.avatar = o.optString("avatar", defaultAvatar);
			u.thumb = o.optString("thumb", u.avatar);
			u.level = o.optString("level", "1");
			u.specialPage = o.optString("specialPage", "");
			users.put(u.id, u);
		}
		a = array(data, "friends");
		for (int i = 0; i < a.length(); i++) {
			friends.add(new int[] {a.getJSONArray(i).getInt(0), a.getJSONArray(i).getInt(1)});
		}
		a = array(data, "requests");
		for (int i = 0; i < a.length(); i++) {
			requests.add(new int[] {a.getJSONObject(i).getInt("from"), a.getJSONObject(i).getInt("to")});
		}
		a = array(data, "blocks");
		for (int i = 0; i < a.length(); i++) {
			blocks.add(new int[] {a.getJSONObject(i).getInt("by"), a.getJSONObject(i).getInt("user")});
		}
		a = array(data, "messages");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Message m = new Message();
			m.id = o.getLong("messageid");
			m.from = o.getInt("from");
			m.to = o.getInt("to");
			m.message = o.getString("message");
			m.type = o.optInt("type", 0);
			m.datetime = o.optString("datetime", now());
			m.read = o.optBoolean("read", false);
			messages.add(m);
		}
		a = array(data, "activities");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Activity act = new Activity();
			act.id = o.getLong("id");
			act.userid = o.getInt("userid");
			act.app = o.optString("app", "profile");
			act.title = o.optString("title", "");
			act.content = o.optString("content", "");
			act.cid = o.optString("cid", "");
			act.created = o.optString("created", now());
			activities.add(act);
		}
		stickerTypes = array(data, "stickerTypes");
		stickers = array(data, "stickers");
		emoticons = array(data, "emoticons");
		banners = array(data, "banners");
		JSONObject ids = data.optJSONObject("regIds");
		if (ids != null) {
			for (Iterator<String> it = ids.keys(); it.hasNext();) {
				String key = it.next();
				JSONArray list = ids.getJSONArray(key);
				for (int i = 0; i < list.length(); i++) {
					regIdsOf(Integer.parseInt(key)).add(list.getString(i));
				}
			}
		}
	}

	private static JSONArray array(JSONObject data, String name) {
		JSONArray a = data.optJSONArray(name);
		return a != null ? a : new JSONArray();
	}

	// ---------------------------------------------------------------- HTTP

	private void route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> p = params(ex);
		if (path.startsWith("/api/")) {
			sendJson(ex, api(path.substring(5), p).toString());
		} else if (path.startsWith("/messenger/")) {
			sendJson(ex, messenger(path.substring(11), p));
		} else if (path.equals("/gcm/store_token.php")) {
			sendJson(ex, storeToken(p).toString());
		} else if (path.equals("/gcm/logout.php")) {
			sendJson(ex, pushLogout(p).toString());
		} else if (path.startsWith("/media/")) {
			sendFile(ex, decode(path.substring(7)));
		} else if (path.startsWith("/emoticon/")) {
			sendFile(ex, decode(path.substring(10)));
		} else if (path.startsWith("/iframe/")) {
			String html = page(decode(path.substring(8)));
			if (html == null) {
				send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
			}
		} else {
			send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Query parameters and form-encoded body parameters together. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(decodeForm(pair.substring(0, eq)), decodeForm(pair.substring(eq + 1)));
			} else if (!pair.isEmpty()) {
				p.put(decodeForm(pair), "");
			}
		}
	}

	private static String decodeForm(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String decode(String pathPart) {
		return decodeForm(pathPart.replace("+", "%2B"));
	}

	private static void sendJson(HttpExchange ex, String json) throws IOException {
		String type = json.startsWith("jsonCallback(") ? "text/javascript" : "application/json";
		send(ex, 200, type + "; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private void sendFile(HttpExchange ex, String name) throws IOException {
		File f = new File(filesDir, name).getCanonicalFile();
		if (!f.getPath().startsWith(filesDir.getPath() + File.separator) || !f.isFile()) {
			send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String n = f.getName().toLowerCase();
		String type = n.endsWith(".png") ? "image/png"
				: n.endsWith(".gif") ? "image/gif"
				: n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
				: "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	// ---------------------------------------------------------------- API

	private synchronized JSONObject api(String path, Map<String, String> p) throws JSONException {
		if (!apiUser.equals(p.get("api_user")) || !apiPassword.equals(p.get("api_password"))) {
			return refuse(path, 401, "Invalid API credentials.");
		}
		User me = user(p.get("userid"));
		if (p.containsKey("session") && (me == null || me.session == null || !me.session.equals(p.get("session")))) {
			return refuse(path, 401, "Your session has ended. Please sign in again.");
		}
		if (path.equals("user/doLogin")) {
			return doLogin(p);
		} else if (path.equals("profile/register")) {
			return register(p);
		} else if (path.equals("user/checkUsernameExist")) {
			String name = p.containsKey("username") ? p.get("username").trim() : "";
			if (name.isEmpty()) {
				return result(false).put("exist", true).put("message", "Username is required.");
			}
			boolean taken = byUsername(name) != null;
			return result(true).put("exist", taken)
					.put("message", taken ? "Username " + name + " is already taken." : "Username " + name + " is available.");
		} else if (path.equals("user/checkEmailExist")) {
			String email = p.containsKey("email") ? p.get("email").trim() : "";
			if (!email.contains("@")) {
				return result(false).put("exist", true).put("message", "Please enter a valid email address.");
			}
			boolean taken = byEmail(email) != null;
			return result(true).put("exist", taken)
					.put("message", taken ? "Email " + email + " is already registered." : "Email " + email + " is available.");
		}
		if (me == null) {
			return refuse(path, 404, "Unknown user.");
		}
		if (path.equals("user/forceAdd")) {
			return forceAdd(me, p.get("target"));
		} else if (path.equals("friend/listRequestFriends")) {
			JSONArray list = new JSONArray();
			for (int[] r : requests) {
				User to = users.get(r[1]);
				if (r[0] == me.id && to != null) {
					JSONObject info = new JSONObject().put("name", to.name).put("thumb", to.thumb).put("userid", to.id);
					list.put(new JSONObject().put("status", to.status).put("friendsInfo", info));
				}
			}
			return result(true).put("total", list.length()).put("response", list);
		} else if (path.equals("friend/deleteRequests")) {
			User other = user(p.get("friendId"));
			if (other == null || !removeRequests(me.id, other.id)) {
				return result(false).put("message", "There is no friend request between you and this user.");
			}
			return result(true).put("message", "The friend request between you and " + other.name + " is removed.");
		} else if (path.equals("friend/approvefriend")) {
			User other = user(p.get("target"));
			if (other == null || !hasRequest(other.id, me.id)) {
				return result(false).put("message", "There is no friend request from this user.");
			}
			removeRequests(me.id, other.id);
			friends.add(new int[] {me.id, other.id});
			return result(true).put("message", other.name + " is now your friend.");
		} else if (path.equals("friend/deleteFriend")) {
			User other = user(p.get("friendId"));
			boolean block = "1".equals(p.get("block"));
			if (other == null || other == me || (!areFriends(me.id, other.id) && !block)) {
				return refuse(path, 404, "This user is not your friend.");
			}
			removeFriendship(me.id, other.id);
			if (block) {
				removeRequests(me.id, other.id);
				if (!blocked(me.id, other.id)) {
					blocks.add(new int[] {me.id, other.id});
				}
			}
			return result(true).put("code", 200)
					.put("message", other.name + (block ? " is removed and blocked." : " is removed from your friends."));
		} else if (path.equals("profile/blockedlist")) {
			JSONObject list = new JSONObject();
			int i = 0;
			for (int[] b : blocks) {
				User u = users.get(b[1]);
				if (b[0] == me.id && u != null) {
					list.put(String.valueOf(i++), new JSONObject().put("name", u.name).put("userid", u.id).put("thumb", u.thumb));
				}
			}
			return result(true).put("message", list);
		} else if (path.equals("friend/unBlock")) {
			User other = user(p.get("friendId"));
			for (Iterator<int[]> it = blocks.iterator(); it.hasNext();) {
				int[] b = it.next();
				if (other != null && b[0] == me.id && b[1] == other.id) {
					it.remove();
					return result(true).put("message", other.name + " is unblocked.");
				}
			}
			return result(false).put("message", "This user is not blocked.");
		} else if (path.equals("user/searchUser")) {
			User found = byUsername(p.containsKey("target") ? p.get("target").trim() : "");
			if (found == null) {
				return result(false).put("message", "No user with that username.");
			}
			return result(true).put("message", "Found " + found.name + ".").put("userid", found.id).put("name", found.name);
		} else if (path.equals("recent/insert_status_application")) {
			String status = p.containsKey("status") ? p.get("status").trim() : "";
			if (status.isEmpty()) {
				return refuse(path, 400, "The status must not be empty.");
			}
			me.status = status;
			Activity act = new Activity();
			act.id = nextActivityId();
			act.userid = me.id;
			act.app = "profile";
			act.title = status;
			act.content = "";
			act.cid = "";
			act.created = now();
			activities.add(act);
			return result(true).put("code", 200).put("message", "Status updated.");
		} else if (path.equals("profile/getSpecialPageName")) {
			return result(true).put("result", me.specialPage);
		} else if (path.equals("recent/recent_mobile")) {
			return recent(me, p.get("lastId"), p.get("firstId"));
		} else if (path.equals("user/logout")) {
			me.session = null;
			return result(true).put("message", "You are signed out.");
		} else if (path.equals("banner/getBanner")) {
			int slot = toInt(p.get("banner_id"));
			for (int i = 0; i < banners.length(); i++) {
				JSONObject b = banners.getJSONObject(i);
				if (b.optInt("slot", -1) == slot) {
					JSONObject r = new JSONObject().put("id", slot).put("banner", b.optString("banner")).put("link", b.optString("link"));
					return result(true).put("code", 200).put("result", r);
				}
			}
			return refuse(path, 404, "No banner for this slot.");
		} else if (path.equals("profile/getMyProfile")) {
			JSONObject d = profileUrls(me).put("level", me.level);
			return result(true).put("userid", me.id).put("data", d);
		}
		return refuse(path, 404, "Unknown call " + path + ".");
	}

	private JSONObject doLogin(Map<String, String> p) throws JSONException {
		User u = byUsername(p.containsKey("username") ? p.get("username").trim() : "");
		if (u == null || !u.password.equals(p.get("password"))) {
			return result(false).put("message", "Wrong username or password.");
		}
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		u.session = s.toString();
		return result(true).put("message", "Welcome, " + u.name + ".")
				.put("userid", u.id).put("session", u.session).put("profileid", u.id);
	}

	private JSONObject register(Map<String, String> p) throws JSONException {
		String name = field(p, "name"), username = field(p, "username"), email = field(p, "email");
		String password = p.containsKey("password") ? p.get("password") : "";
		if (name.isEmpty() || username.isEmpty() || email.isEmpty() || password.isEmpty()) {
			return result(false).put("message", "Please fill in every field.");
		}
		if (!email.contains("@")) {
			return result(false).put("message", "Please enter a valid email address.");
		}
		if (!password.equals(p.get("passconf"))) {
			return result(false).put("message", "The passwords do not match.");
		}
		if (byUsername(username) != null) {
			return result(false).put("message", "Username " + username + " is already taken.");
		}
		if (byEmail(email) != null) {
			return result(false).put("message", "Email " + email + " is already registered.");
		}
		User u = new User();
		for (int id : users.keySet()) {
			u.id = Math.max(u.id, id);
		}
		u.id++;
		u.username = username;
		u.password = password;
		u.email = email;
		u.name = name;
		u.status = "";
		u.avatar = defaultAvatar;
		u.thumb = defaultAvatar;
		u.level = "1";
		u.specialPage = "";
		u.birthdate = field(p, "birthdate");
		u.sex = field(p, "sex");
		users.put(u.id, u);
		return result(true).put("userid", u.id).put("message", "Registration successful. You can sign in as " + username + " now.");
	}

	private JSONObject forceAdd(User me, String target) throws JSONException {
		User other = byUsername(target == null ? "" : target.trim());
		if (other == null) {
			return result(false).put("message", "There is no user with that username.");
		}
		if (other == me) {
			return result(false).put("message", "You cannot add yourself.");
		}
		if (areFriends(me.id, other.id)) {
			return result(false).put("message", other.name + " is already your friend.");
		}
		if (blocked(me.id, other.id) || blocked(other.id, me.id)) {
			return result(false).put("message", "You cannot add " + other.name + ".");
		}
		if (hasRequest(me.id, other.id)) {
			return result(false).put("message", "Your friend request to " + other.name + " is still waiting.");
		}
		if (hasRequest(other.id, me.id)) {
			return result(false).put("message", other.name + " has already sent you a friend request. Approve it instead.");
		}
		requests.add(new int[] {me.id, other.id});
		return result(true).put("message", "Friend request sent to " + other.name + ".");
	}

	/**
	 * Activities of the user and their friends, newest first, keyed so a key-string sort is id order:
	 * the newest page, or with lastId the page below it and whatever came above firstId.
	 */
	private JSONObject recent(User me, String lastId, String firstId) throws JSONException {
		long before = toLong(lastId), after = toLong(firstId);
		List<Activity> seen = new ArrayList<Activity>();
		for (Activity act : activities) {
			if ((act.userid == me.id || areFriends(me.id, act.userid)) && users.containsKey(act.userid)
					&& (before <= 0 || act.id < before || (after > 0 && act.id > after))) {
				seen.add(act);
			}
		}
		Collections.sort(seen, new Comparator<Activity>() {
			public int compare(Activity a, Activity b) {
				return Long.compare(b.id, a.id);
			}
		});
		JSONObject list = new JSONObject();
		for (int i = 0; i < seen.size() && i < ACTIVITY_PAGE; i++) {
			Activity act = seen.get(i);
			User u = users.get(act.userid);
			JSONObject actor = new JSONObject().put("iduser", u.id).put("username", u.username)
					.put("avatar", u.avatar).put("thumb", u.thumb).put("name", u.name);
			JSONObject o = new JSONObject().put("id", act.id).put("iduser", u.id).put("username", u.username)
					.put("avatar", u.avatar).put("thumb", u.thumb).put("name", u.name).put("content", act.content)
					.put("app", act.app).put("title", act.title).put("cid", act.cid).put("created", act.created)
					.put("actor", actor);
			list.put(String.format("%019d", act.id), o);
		}
		return result(true).put("activities", list)
				.put("more", new JSONObject().put("loadMore", seen.size() > ACTIVITY_PAGE));
	}

	// ---------------------------------------------------------------- messenger

	private synchronized String messenger(String file, Map<String, String> p) throws JSONException {
		JSONObject answer;
		User me = user(p.get("userid"));
		if (!messengerPass.equals(p.get("pass"))) {
			answer = new JSONObject().put("code", 401).put("message", "Invalid pass.");
		} else if (me == null || me.session == null || !me.session.equals(p.get("session"))) {
			answer = new JSONObject().put("code", 401).put("message", "Your session has ended. Please sign in again.");
		} else if (file.equals("a_FriendList.php")) {
			answer = friendList(me);
		} else if (file.equals("a_lastChatId.php")) {
			answer = new JSONObject().put("code", 200).put("messageId", me.handed);
		} else if (file.equals("a_readMessage.php")) {
			answer = readMessages(me, toLong(p.get("messId")));
		} else if (file.equals("a_read.php")) {
			answer = new JSONObject().put("code", 200).put("report", readReport(me));
		} else if (file.equals("sticker-list.php")) {
			answer = stickerList(p.get("type"), p.get("sticker"));
		} else if (file.equals("emoticon-list.php")) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < emoticons.length(); i++) {
				JSONObject e = emoticons.getJSONObject(i);
				list.put(new JSONObject().put("code", e.optString("code")).put("title", e.optString("title"))
						.put("result", e.optString("result")));
			}
			answer = new JSONObject().put("code", 200).put("emoticon", list);
		} else {
			answer = new JSONObject().put("code", 404).put("message", "Unknown call " + file + ".");
		}
		boolean wrapped = file.equals("a_read.php") || file.equals("sticker-list.php") || file.equals("emoticon-list.php");
		return wrapped ? "jsonCallback(" + answer + ")" : answer.toString();
	}

	private JSONObject friendList(User me) throws JSONException {
		JSONArray requestList = new JSONArray();
		for (int[] r : requests) {
			if (r[1] == me.id && users.containsKey(r[0])) {
				requestList.put(profileUrls(users.get(r[0])));
			}
		}
		JSONArray friendList = new JSONArray();
		List<Message> lastOfEach = new ArrayList<Message>();
		for (User u : users.values()) {
			if (u != me && areFriends(me.id, u.id)) {
				friendList.put(profileUrls(u));
				Message last = null;
				for (Message m : messages) {
					if (((m.from == me.id && m.to == u.id) || (m.from == u.id && m.to == me.id)) && (last == null || m.id > last.id)) {
						last = m;
					}
				}
				if (last != null) {
					lastOfEach.add(last);
				}
			}
		}
		Collections.sort(lastOfEach, new Comparator<Message>() {
			public int compare(Message a, Message b) {
				return Long.compare(b.id, a.id);
			}
		});
		JSONArray chats = new JSONArray();
		for (Message m : lastOfEach) {
			chats.put(profileUrls(users.get(m.from == me.id ? m.to : m.from)).put("message", messageText(m))
					.put("message_type", m.type).put("message_date", m.datetime));
		}
		return new JSONObject().put("code", 200).put("my_data", profileUrls(me))
				.put("friendRequest", requestList).put("friends", friendList).put("friend_chat", chats);
	}

	/** This user's messages above messId in id order; the ones addressed to the user become read. */
	private JSONObject readMessages(User me, long after) throws JSONException {
		List<Message> mine = new ArrayList<Message>();
		for (Message m : messages) {
			if ((m.from == me.id || m.to == me.id) && m.id > after) {
				mine.add(m);
			}
		}
		Collections.sort(mine, new Comparator<Message>() {
			public int compare(Message a, Message b) {
				return Long.compare(a.id, b.id);
			}
		});
		JSONArray list = new JSONArray();
		for (Message m : mine) {
			list.put(new JSONObject().put("userid", m.from).put("to", m.to).put("messageid", m.id)
					.put("message", messageText(m)).put("status", m.read ? "1" : "0").put("type", m.type)
					.put("datetime", m.datetime));
			if (m.to == me.id) {
				m.read = true;
			}
			me.handed = Math.max(me.handed, m.id);
		}
		return new JSONObject().put("code", 200).put("totalm", list.length()).put("messages", list)
				.put("report", readReport(me));
	}

	/** Messages this user sent that have been read. */
	private JSONArray readReport(User me) throws JSONException {
		JSONArray report = new JSONArray();
		for (Message m : messages) {
			if (m.from == me.id && m.read) {
				report.put(new JSONObject().put("msgid", m.id));
			}
		}
		return report;
	}

	private JSONObject stickerList(String type, String stickerType) throws JSONException {
		JSONArray list = new JSONArray();
		if ("1".equals(type)) {
			for (int i = 0; i < stickerTypes.length(); i++) {
				JSONObject t = stickerTypes.getJSONObject(i);
				list.put(new JSONObject().put("id", t.optString("id")).put("result", t.optString("result"))
						.put("name", t.optString("name")));
			}
			return new JSONObject().put("code", 200).put("sticker", list);
		} else if ("2".equals(type)) {
			for (int i = 0; i < stickers.length(); i++) {
				JSONObject s = stickers.getJSONObject(i);
				if (s.optString("type").equals(stickerType)) {
					list.put(new JSONObject().put("type", s.optString("type")).put("code", s.optString("code"))
							.put("name", s.optString("name")).put("result", s.optString("result"))
							.put("width", s.optString("width", "0")).put("height", s.optString("height", "0"))
							.put("tot_img", s.optString("tot_img", "1")));
				}
			}
			return new JSONObject().put("code", 200).put("list", list);
		}
		return new JSONObject().put("code", 400).put("message", "type must be 1 or 2.");
	}

	/** Stickers and images named by file or code in the data answer as URLs on this server. */
	private String messageText(Message m) throws JSONException {
		if (m.message.contains("://") || (m.type != 1 && m.type != 2)) {
			return m.message;
		}
		if (m.type == 2) {
			return url() + "/media/" + m.message;
		}
		for (int i = 0; i < stickers.length(); i++) {
			JSONObject s = stickers.getJSONObject(i);
			if (s.optString("code").equals(m.message)) {
				return url() + "/emoticon/" + s.optString("result");
			}
		}
		return url() + "/emoticon/" + m.message;
	}

	// ---------------------------------------------------------------- push registration

	private synchronized JSONObject storeToken(Map<String, String> p) throws Exception {
		String user = field(p, "userId"), nonce = field(p, "session"), regId = field(p, "regId");
		if (!users.containsKey(toInt(user)) || regId.isEmpty()) {
			return new JSONObject().put("code", 404).put("message", "Unknown user or empty registration id.");
		}
		if (!signatureOk(user, "user=" + user + "&session=" + nonce + "&registration=" + regId, p.get("status"))) {
			return new JSONObject().put("code", 401).put("message", "Bad signature.");
		}
		regIdsOf(toInt(user)).add(regId);
		return new JSONObject().put("code", 200).put("message", "Registration id stored.");
	}

	private synchronized JSONObject pushLogout(Map<String, String> p) throws Exception {
		String user = field(p, "userId"), nonce = field(p, "session"), regId = field(p, "regId");
		if (!users.containsKey(toInt(user))) {
			return new JSONObject().put("code", 404).put("message", "Unknown user.");
		}
		if (!signatureOk(user, "user=" + user + "&session=" + nonce, p.get("status"))) {
			return new JSONObject().put("code", 401).put("message", "Bad signature.");
		}
		regIdsOf(toInt(user)).remove(regId);
		return new JSONObject().put("code", 200).put("message", "Registration id removed.");
	}

	private boolean signatureOk(String user, String base, String signature) throws Exception {
		if (signature == null) {
			return false;
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((user + secret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
	}

	private Set<String> regIdsOf(int userid) {
		Set<String> s = regIds.get(userid);
		if (s == null) {
			s = new LinkedHashSet<String>();
			regIds.put(userid, s);
		}
		return s;
	}

	// ---------------------------------------------------------------- web pages

	private synchronized String page(String page) {
		String title;
		int slash = page.indexOf('/');
		String kind = slash < 0 ? page : page.substring(0, slash);
		User u = slash < 0 ? null : user(page.substring(slash + 1));
		if (page.equals("help")) {
			title = "Help";
		} else if (page.equals("about")) {
			title = "About";
		} else if (page.equals("termcondition")) {
			title = "Terms and conditions";
		} else if (kind.equals("slide") && slash > 0) {
			title = "Slides";
		} else if (kind.equals("lobby") && u != null) {
			title = "Lobby of " + u.name;
		} else if (kind.equals("myworld") && u != null) {
			title = "My world of " + u.name;
		} else if (kind.equals("special_page") && u != null) {
			title = u.specialPage.isEmpty() ? "Special page of " + u.name : u.specialPage;
		} else {
			return null;
		}
		String t = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + t + "</title></head>\n"
				+ "<body><h1>" + t + "</h1><p>Page served by the local stand-in server.</p></body></html>\n";
	}

	/** For tests: a message sent now from one user to another, unread; returns its id. */
	public synchronized long addMessage(int from, int to, String text, int type) {
		Message m = new Message();
		for (Message old : messages) {
			m.id = Math.max(m.id, old.id);
		}
		m.id++;
		m.from = from;
		m.to = to;
		m.message = text;
		m.type = type;
		m.datetime = now();
		messages.add(m);
		return m.id;
	}

	// ---------------------------------------------------------------- state helpers

	private User user(String id) {
		return users.get(toInt(id));
	}

	private User byUsername(String username) {
		for (User u : users.values()) {
			if (u.username.equalsIgnoreCase(username)) {
				return u;
			}
		}
		return null;
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private boolean areFriends(int a, int b) {
		for (int[] f : friends) {
			if ((f[0] == a && f[1] == b) || (f[0] == b && f[1] == a)) {
				return true;
			}
		}
		return false;
	}

	private void removeFriendship(int a, int b) {
		for (Iterator<int[]> it = friends.iterator(); it.hasNext();) {
			int[] f = it.next();
			if ((f[0] == a && f[1] == b) || (f[0] == b && f[1] == a)) {
				it.remove();
			}
		}
	}

	private boolean hasRequest(int from, int to) {
		for (int[] r : requests) {
			if (r[0] == from && r[1] == to) {
				return true;
			}
		}
		return false;
	}

	/** Drops the requests between the two, in either direction; true when there was one. */
	private boolean removeRequests(int a, int b) {
		boolean removed = false;
		for (Iterator<int[]> it = requests.iterator(); it.hasNext();) {
			int[] r = it.next();
			if ((r[0] == a && r[1] == b) || (r[0] == b && r[1] == a)) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	private boolean blocked(int by, int user) {
		for (int[] b : blocks) {
			if (b[0] == by && b[1] == user) {
				return true;
			}
		}
		return false;
	}

	private long nextActivityId() {
		long max = 0;
		for (Activity act : activities) {
			max = Math.max(max, act.id);
		}
		return max + 1;
	}

	/** userid, username, name, status and avatar/thumb as file names. */
	private static JSONObject profile(User u) throws JSONException {
		return new JSONObject().put("userid", u.id).put("username", u.username).put("name", u.name)
				.put("status", u.status).put("avatar", u.avatar).put("thumb", u.thumb);
	}

	/** The same with avatar and thumb as full URLs, as the messenger answers give them. */
	private JSONObject profileUrls(User u) throws JSONException {
		return profile(u).put("avatar", url() + "/media/" + u.avatar).put("thumb", url() + "/media/" + u.thumb);
	}

	private static JSONObject result(boolean status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	/** A refused API call: status false, a code other than 200, a message; exist true for the exist checks. */
	private static JSONObject refuse(String path, int code, String message) throws JSONException {
		JSONObject o = result(false).put("code", code).put("message", message);
		if (path.endsWith("Exist")) {
			o.put("exist", true);
		}
		return o;
	}

	private static String field(Map<String, String> p, String name) {
		return p.containsKey(name) ? p.get(name).trim() : "";
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
