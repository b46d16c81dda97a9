/*
 * Wraps the app's HTTP traffic to three backends: a form-POST API that always carries a fixed
 * user/password pair, a messenger endpoint reached by GET with its credentials in the query
 * string, and a token host whose requests are signed with HMAC-SHA1. Every call builds its own
 * Apache HttpClient, runs synchronously on the calling thread, reads the body as a string, and
 * shuts that client's connection manager down before returning. Failures become an empty body or
 * false rather than an exception. The static USERID, PROFILEID and SESSION fields are shared state
 * that callers set after login; until then they hold -1 and get, the token calls and getMyProfile
 * send those values unchanged.
 */
package com.wellaria.agendaku.API;

import android.util.Base64;

import com.wellaria.agendaku.tools.Logger;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class APICall {

    public static final String API_SUPERDUPER_SECRET = "API_SUPERDUPER_SECRET_PLACEHOLDER_VALUE";

    private static final String TAG = "APICall";

	private static final String API_USER = "web";
	private static final String API_PASSWORD = "API_PASSWORD_PLACEHOLDER";
	/**
	 * Takes the characters at indexes 27 through 30 of the secret, so the secret must be at least
	 * 31 characters long or class initialisation throws StringIndexOutOfBoundsException.
	 */
	private static final String API_PASS = (API_SUPERDUPER_SECRET).substring(27, 31);
    /** The base URL of a stand-in server (-Dagendaku.server=http://127.0.0.1:8080); unset, the app's own URLs stand. */
    public static final String SERVER = System.getProperty("agendaku.server");
    /**
     * Both prefixes end in a slash, so callers pass a postfix without a leading one; with SERVER
     * set, a postfix such as "profile/getMyProfile" resolves under SERVER + "/api/".
     */
    private static final String AGENDAKU_API_URL_PREFIX = SERVER != null ? SERVER + "/api/" : "http://api.planner-service.example/index.php/";
    private static final String MESSENGER_API_URL_PREFIX= SERVER != null ? SERVER + "/messenger/" : "http://planner-service.example/streamlive/";
    private static final String GCM_HOST = SERVER != null ? SERVER : "http://media.planner-service.example";

    /**
     * Computed once when the class loads, by running the XOR table in getGCMAPIUrl against the
     * secret.
     */
    private static final String GCM_API_URL_PREFIX= getGCMAPIUrl();

	/**
	 * -1 marks "no user yet"; nothing here validates these values before they are written into
	 * requests.
	 */
	public static int USERID = -1;
	public static int PROFILEID = -1;
	public static String SESSION = "-1";

	/**
	 * One generator is shared by every nonce so it is seeded once rather than per call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Sends a POST request to the AgendaKu API with the api credentials
	 * and the given key-value pairs as form parameters.
	 * @param urlPostfix
	 * a string appended to the AGENDAKU_API_URL_PREFIX
	 * @param strings
	 * A list of key-value pairs to be sent
	 * @return
	 * The response body, or an empty string if no response was received.
	 */
	public static String post(final String urlPostfix,String... strings){
        Logger.i("Nadia", "---POST---");
		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();

		// The credentials go first on purpose: the log line below drops exactly the first two
		// entries with subList(2, ...), so inserting anything before them would leak one into the
		// log.
		nameValuePairs.add(new BasicNameValuePair("api_user", API_USER));
		nameValuePairs.add(new BasicNameValuePair("api_password", API_PASSWORD));

        // Connecting, waiting for a pooled connection and waiting between socket reads are each
        // capped at 10 seconds, so a dead server costs at most about that per phase before post
        // returns "".
        final HttpParams httpParams = new BasicHttpParams();
        final int timeoutConnection = 10000;
        ConnManagerParams.setTimeout(httpParams, timeoutConnection);
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        final int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

        HttpClient httpClient = new DefaultHttpClient(httpParams);

		// Arguments are read as alternating key, value; a trailing odd argument is dropped, e.g.
		// ("a","1","b") gives 3/2 = 1 pair and sends only a=1.
		int stringlen =  strings.length/2;
		for(int i = 0;i<stringlen;i++)
			nameValuePairs.add(new BasicNameValuePair(strings[i*2], strings[i*2+1]));

		Logger.d("RAKA APICALL URL",AGENDAKU_API_URL_PREFIX);
		Logger.d("RAKA APICALL URL+postfix",AGENDAKU_API_URL_PREFIX+ urlPostfix);
		// the first two pairs are the api credentials and are left out of the log
		Logger.d("MAYA",nameValuePairs.subList(2, nameValuePairs.size()).toString());
		HttpPost httpPost = new HttpPost(AGENDAKU_API_URL_PREFIX + urlPostfix);

        Logger.i("Nadia", "POST - httpPost: " + httpPost);
        Logger.i("Nadia", "POST - httpPost.getMethod(): " + httpPost.getMethod());
        Logger.i("Nadia", "POST - httpPost.getAllHeaders(): " + httpPost.getAllHeaders());
        Logger.i("Nadia", "POST - httpPost.getParams(): " + httpPost.getParams());
        Logger.i("Nadia", "POST - httpPost.getProtocolVersion(): " + httpPost.getProtocolVersion());
        Logger.i("Nadia", "POST - httpPost.getRequestLine(): " + httpPost.getRequestLine());
        Logger.i("Nadia", "POST - httpPost.getURI(): " + httpPost.getURI());
		try {
			// If building the UTF-8 form entity throws, the request is still sent, just without a
			// body.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
            Logger.i("Nadia", "POST - httpPost.getEntity(): " + httpPost.getEntity());
		}catch(Exception e){
		}

        // Stays null when execute throws, which skips the body read below and makes the method
        // return "".
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpPost);
            Logger.v("Nadia", "ApiCall.Post httpResponse.getStatusLine().getStatusCode(): " + httpResponse.getStatusLine().getStatusCode());
            Logger.v("Nadia", "ApiCall.Post httpResponse.getStatusLine().getReasonPhrase(): " + httpResponse.getStatusLine().getReasonPhrase());
            Logger.v("Nadia", "ApiCall.Post httpResponse..getEntity(): " + httpResponse.getEntity());
        } catch (SocketTimeoutException ste) {
            Logger.e("nadia", "Post: SocketTimeoutException", ste);
        } catch (Exception e) {
            Logger.e("nadia", "Post: Exception", e);
        }

        String responseString = "";

        if (httpResponse != null) {
            HttpEntity entity = httpResponse.getEntity();
            // Uses the charset named in the response's Content-Type, falling back to UTF-8 when
            // none is given.
            String charset = EntityUtils.getContentCharSet(entity);
            charset = charset == null ? "UTF-8" : charset;
            try{
                responseString = EntityUtils.toString(entity,charset);
            }catch(Exception e){}
        }
        Logger.i("RAKA NELPON API PAS KEMBALI",responseString);
        Logger.i("Nadia", "post responseString: " + responseString);
        // Each call owns a fresh client, so shutting it down here frees its connections; nothing
        // is reused between calls.
        httpClient.getConnectionManager().shutdown();
		return responseString;
	}

	/**
	 * Sends a GET request to the messenger endpoint with the api pass,
	 * user id, session and the given key-value pairs as query parameters.
	 * @param urlPostfix
	 * a string appended to the MESSENGER_API_URL_PREFIX
	 * @param strings
	 * A list of key-value pairs to be sent
	 * @return
	 * The response body, or an empty string if no response was received.
	 */
	public static String get(final String urlPostfix,String... strings){

		// The base query already starts with "?", so every extra pair is appended with "&"; unlike
		// post, the extra keys and values are URL-encoded one by one.
		String urlToGet = MESSENGER_API_URL_PREFIX+urlPostfix+"?pass="+API_PASS+"&userid="+USERID+
                "&session="+SESSION;
		// the query holds the api pass and session, so only the address is logged
		Logger.d("MAYA", "APICall urlToGet: " + MESSENGER_API_URL_PREFIX + urlPostfix);

		int stringlen =  strings.length/2;
		for(int i = 0;i<stringlen;i++){
			try{
				// A pair whose encoding throws is skipped while the remaining pairs are still
				// appended.
				urlToGet +="&"+ URLEncoder.encode(strings[i*2], "UTF-8")+"="+ URLEncoder.encode(strings[i*2+1], "UTF-8");
			}catch(Exception e){}
		}

        final HttpParams httpParams = new BasicHttpParams();
        final int timeoutConnection = 10000;
        ConnManagerParams.setTimeout(httpParams, timeoutConnection);
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        final int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

        HttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpGet httpget = new HttpGet(urlToGet);

		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpget);
		} catch (SocketTimeoutException ste) {
			Logger.e("nadia", "Post: SocketTimeoutException", ste);
		} catch (Exception e) {
			Logger.e("nadia", "get: Exception", e);
		}

		String responseString = "";

		if (httpResponse != null) {
			HttpEntity entity = httpResponse.getEntity();
			String charset = EntityUtils.getContentCharSet(entity);
			charset = charset == null ? "UTF-8" : charset;
			try{
				responseString = EntityUtils.toString(entity,charset);
			}catch(Exception e){}
		}
		Logger.i("Nadia", "get responseString: " + responseString);
		httpClient.getConnectionManager().shutdown();
		return responseString;
	}

	/**
	 * Sends a GET request to the messenger endpoint with the api pass,
	 * the user id as session and the given key-value pairs as query parameters.
	 * Uses a client without timeouts.
	 * @param urlPostfix
	 * a string appended to the MESSENGER_API_URL_PREFIX
	 * @param strings
	 * A list of key-value pairs to be sent
	 * @return
	 * The response body, or an empty string if no response was received.
	 */
	public static String getAlwaysOnline(final String urlPostfix,String... strings){

		// Unlike get, this sends USERID in the session parameter and no userid parameter.
		String urlToGet = MESSENGER_API_URL_PREFIX+urlPostfix+"?pass="+API_PASS+"&session="+USERID;

		int stringlen =  strings.length/2;
		for(int i = 0;i<stringlen;i++){
			try{
				urlToGet +="&"+ URLEncoder.encode(strings[i*2], "UTF-8")+"="+ URLEncoder.encode(strings[i*2+1], "UTF-8");
			}catch(Exception e){}
		}

		// Built without timeout parameters, so the request waits as long as the client's defaults
		// allow; any exception is swallowed unlogged and yields "".
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(urlToGet);

		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpget);
		} catch (Exception e) {	}

		String responseString = "";

		if (httpResponse != null) {
			HttpEntity entity = httpResponse.getEntity();
			String charset = EntityUtils.getContentCharSet(entity);
			charset = charset == null ? "UTF-8" : charset;
			try{
				responseString = EntityUtils.toString(entity,charset);
			}catch(Exception e){}
		}
		httpClient.getConnectionManager().shutdown();
		return responseString;
	}

	/**
	 * Signs user, a fresh nonce and the registration id, posts them to the token store, and
	 * returns true only when the JSON reply carries code 200.
	 */
	public static boolean sendRegistrationIdToBackend(String regId) {

		// A new 16-character nonce each call is sent as session and also enters the signed string,
		// so no two calls produce the same signature.
		String session = generateNonce();
		String user = String.valueOf(USERID);

		// The server must rebuild this exact string, same field order and unencoded values, to
		// check the signature sent as "status".
		String base_string = "user="+user+"&session="+session+"&registration="+regId;

		// The HMAC key is the decimal user id followed by the secret, e.g. USERID 42 gives "42" +
		// secret; with no login it becomes "-1" + secret.
		String key = ""+user+API_SUPERDUPER_SECRET;

		String signature = generateSignature(base_string, key);

		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("userId", user));
		nameValuePairs.add(new BasicNameValuePair("session", session));
		nameValuePairs.add(new BasicNameValuePair("regId", regId));
		nameValuePairs.add(new BasicNameValuePair("status", signature));

		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(GCM_HOST + "/gcm/store_token.php");

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
		}catch(Exception e){
		}

		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpPost);
		} catch (Exception e) {}

		String responseString = "";

		if (httpResponse != null) {
			HttpEntity entity = httpResponse.getEntity();
			String charset = EntityUtils.getContentCharSet(entity);
			charset = charset == null ? "UTF-8" : charset;
			try{
				responseString = EntityUtils.toString(entity,charset);
			}catch(Exception e){}
		}

		httpClient.getConnectionManager().shutdown();

		boolean status = false;
		JSONObject obj = null;
		try{
			// An empty or non-JSON reply, including the "" left by a failed request, throws here
			// and leaves obj null, so the method returns false.
			obj = new JSONObject(responseString);
		}catch(Exception e){}
		if(obj!=null){

			// A reply without a numeric code defaults to 0 and therefore counts as failure.
			int code =  obj.optInt("code", 0);


			if(code == 200) status = true;
			else status = false;
		}

		return status;

	}

	public static boolean logout(String regId) {

		String session = generateNonce();
		String user = String.valueOf(USERID);

		// The signed string covers only user and nonce; regId is sent alongside but does not enter
		// the signature.
		String base_string = "user="+user+"&session="+session;

		String key = ""+user+API_SUPERDUPER_SECRET;

		String signature = generateSignature(base_string, key);

		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("userId", user));
		nameValuePairs.add(new BasicNameValuePair("session", session));
		nameValuePairs.add(new BasicNameValuePair("status", signature));
		nameValuePairs.add(new BasicNameValuePair("regId", regId));

		Logger.d("nadialogout", "APICall.logout: nonce: " + session);
		Logger.d("nadialogout", "APICall.logout: userId: " + user);
		Logger.d("nadialogout", "APICall.logout: base_string: " + base_string);
		Logger.d("nadialogout", "APICall.logout: status: " + signature);
		Logger.d("nadialogout", "APICall.logout: regId: " + regId);

		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(GCM_HOST + "/gcm/logout.php");

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
		}catch(Exception e){
		}

		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpPost);
		} catch (Exception e) {}

		String responseString = "";

		if (httpResponse != null) {
			HttpEntity entity = httpResponse.getEntity();
			String charset = EntityUtils.getContentCharSet(entity);
			charset = charset == null ? "UTF-8" : charset;
			try{
				responseString = EntityUtils.toString(entity,charset);
			}catch(Exception e){}
		}

		httpClient.getConnectionManager().shutdown();

		boolean status = false;
		JSONObject obj = null;
		try{
			obj = new JSONObject(responseString);
		}catch(Exception e){}
		if(obj!=null){

			int code =  obj.optInt("code", 0);

			if(code == 200) status = true;
			else status = false;
			Logger.d("nadiaLogout", "obj: " + obj);
		}

		return status;

	}

	/**
	 * My own profile: data{userid, name, status, avatar, thumb, level, username}. An answer that
	 * is not JSON gives an empty object.
	 */
	public static JSONObject getMyProfile(int userid) {
		try {
			// Sends the current SESSION; because post returns "" on any network failure, that case
			// also reaches the catch and yields the empty object.
			return new JSONObject(post("profile/getMyProfile", "userid", String.valueOf(userid), "session", SESSION));
		} catch (Exception e) {
			Logger.e(TAG, "getMyProfile", e);
			return new JSONObject();
		}
	}

	/**
	 * Builds a 16-character token from a 36-symbol alphabet, about 16 × log2(36) ≈ 82.7 bits of
	 * randomness.
	 */
	private static String generateNonce(){

		final char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
		String random = "";

		final int len = chars.length;

		for(int i = 0;i < 16;i++){
			// nextInt(len) is uniform over 0..35, so each of the 36 symbols is equally likely at
			// every position.
			random +=chars[RANDOM.nextInt(len)];
		}

		return random;
	}

	// generate signature

	private static String generateSignature(String baseString, String key){

		String signature = "";
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm());
			mac.init(secret);
			// The base string is turned into bytes with the platform default charset, while the
			// key above uses UTF-8.
			byte[] digest = mac.doFinal(baseString.getBytes());
			signature = Base64.encodeToString(digest, Base64.NO_WRAP);
		}catch(Exception e){}

		return signature;
	}

    /**
     * Get URL for the AgendaKu API
     * @return real URL for the AgendaKu API
     */
    private static String getAgendaKuAPIUrl() {
        // Each table entry is XORed with a secret character picked at a fixed offset, wrapping
        // with modulo; with a 40-character key, for example, entry 0 would use key index (0 + 42)
        // % 40 = 2.
        char[] chars = new char[] {1, 16, 84, 26, 79, 65, 70, 14, 2, 73, 0, 0, 0, 75, 13, 8, 21, 11,
                22, 15, 18, 20, 14, 34, 3, 25, 74, 27, 3, 29, 17, 16, 14, 27, 13, 2, 74};
        String key = API_SUPERDUPER_SECRET;
        String b = "";
        for (int i=0; i<chars.length;i++) {
            // The result has the same length as the table, one output character per entry.
            b += (char) (chars[i] ^ key.charAt((i + 42) % key.length()));
        }
        return b;
    }

    /**
     * Get URL for Messenger
     * @return real URL for messenger
     */
    private static String getMessengerAPIUrl() {
        // Same scheme with offset 0, so entry i pairs with key index i % key.length().
        char[] chars = new char[] {27, 17, 25, 5, 91, 15, 68, 4, 20, 12, 0, 3, 10, 25, 28, 64, 4,
                14, 3, 15, 26, 26, 27, 69, 3, 8, 93};
        String key = API_SUPERDUPER_SECRET;
        String b = "";
        for (int i=0; i<chars.length;i++) {
            b += (char) (chars[i] ^ key.charAt((i + 0) % key.length()));
        }
        return b;
    }

    /**
     * Get URL for GCM API
     * @return real URL for API GCM
     */
    public static String getGCMAPIUrl() {
        // Same scheme with offset 13; it is public and also feeds GCM_API_URL_PREFIX at class
        // load.
        char[] chars = new char[] {26, 29, 26, 23, 91, 65, 15, 88, 94, 90, 14, 86, 75, 67, 86, 67,
                79, 94, 23, 75, 0, 21, 12, 78, 5, 15, 15, 7, 64};
        String key = API_SUPERDUPER_SECRET;
        String b = "";
        for (int i=0; i<chars.length;i++) {
            b += (char) (chars[i] ^ key.charAt((i + 13) % key.length()));
        }
        return b;
    }

}
