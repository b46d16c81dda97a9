/*
 * Drives APICall against the local server that Harness starts once for the class with an empty
 * configuration. The tests run in name order because the second one stops the server to check how
 * calls behave when it cannot be reached. The first signs in as demo and stores the session in
 * APICall's static fields, which later calls are signed with.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.GeneralTools;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

// the last test stops the server
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class APICallTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	@Test
	public void postAndGetReachTheServerThroughTheSetting() throws Exception {
		JSONObject login = new JSONObject(APICall.post("user/doLogin", "username", "demo", "password", "demo123", "app", "true"));
		assertTrue(login.getBoolean("status"));
		APICall.USERID = login.getInt("userid");
		APICall.SESSION = login.getString("session");

		// These calls depend on USERID and SESSION being set just above.
		JSONObject last = new JSONObject(APICall.get("a_lastChatId.php"));
		assertEquals(200, last.getInt("code"));
		assertEquals(0, last.getInt("messageId")); // no message handed to demo yet
		// The raw answer goes through JSONCallBackRemover before parsing, because it is not plain
		// JSON as returned.
		JSONObject read = new JSONObject(GeneralTools.JSONCallBackRemover(APICall.get("a_read.php")));
		assertEquals(1, read.getJSONArray("report").length());

		JSONObject profile = APICall.getMyProfile(APICall.USERID);
		assertEquals("demo", profile.getJSONObject("data").getString("username"));
	}

	@Test
	public void pushRegistrationIsSignedAndAnUnreachableServerGivesAnEmptyAnswer() throws Exception {
		// Signs in a second user, so registration and logout are sent under bob's session.
		Harness.signIn("bob", "bob123");
		assertTrue(APICall.sendRegistrationIdToBackend("reg-bob"));
		assertTrue(APICall.logout("reg-bob"));

		// From here on every call fails to connect: post gives an empty string, registration gives
		// false and the profile an empty JSONObject.
		Harness.server.stop();
		assertEquals("", APICall.post("user/doLogin", "username", "demo", "password", "demo123"));
		assertFalse(APICall.sendRegistrationIdToBackend("reg-bob"));
		assertEquals(0, APICall.getMyProfile(APICall.USERID).length());
	}
}
