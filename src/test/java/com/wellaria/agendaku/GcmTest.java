/*
 * Feeds push payloads through the broadcast receiver and then the intent service it starts. The
 * tests check what the service stored in the local database, which notifications it posted and the
 * intent each notification fires on a tap. The payload's code picks the kind, as these tests use
 * it: 1 is a chat message, 2 a friend request, 3 a world post. The cases cover a missing session,
 * stickers that are known and unknown, a background fetch of newer messages and a payload that is
 * not JSON.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

	/**
	 * The session field carries the sender's id: the stored message comes from user 2 and its
	 * notification has id 2.
	 */
	private static final String CHAT = "{\"code\": 1, \"message\": \"Alice: Lunch?\", \"session\": 2, \"chat_message\": \"Lunch?\","
			+ " \"message_type\": \"0\", \"message_id\": \"7\", \"datetime\": \"2024-05-03 12:00:00\"}";

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	/** Hands a GCM broadcast to the receiver and runs the service it starts. */
	private static void push(String payload) {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast carries the payload under "message"; the receiver must start
		// GcmIntentService, which is then run directly.
		new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", payload));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent is called on the test thread, so its direct work is done when push
		// returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE);
	}

	/** The notification with that id: its text and the intent a tap starts. */
	private static Intent tap(int id, String text) {
		Notification n = shadowOf(notifications()).getNotification(id);
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Returns the intent saved in the notification's PendingIntent, which is what a tap would
		// start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void aChatMessageIsStoredAndItsNotificationOpensTheConversation() throws Exception {
		Harness.signIn("demo", "demo123");
		Harness.storeFriends(2);
		push(CHAT);

		ArrayList<HashMap<String, String>> stored = new DatabaseHandler(RuntimeEnvironment.getApplication())
				.getAllMessageWithQuery(" WHERE messageid = 7");
		assertEquals(1, stored.size());
		assertEquals("2 1 Lunch? -1", stored.get(0).get("userid_from") + " " + stored.get(0).get("userid_to") + " "
				+ stored.get(0).get("message") + " " + stored.get(0).get("hasread"));
		// The chat notification's id is the sender's id, 2.
		Intent chat = tap(2, "Alice: Lunch?");
		assertEquals(ChatMessage.class.getName(), chat.getComponent().getClassName());
		assertEquals("2", chat.getStringExtra("friend_user_id"));
		assertEquals("Alice", chat.getStringExtra("friend_name"));
		ActivityController<ChatMessage> opened = Robolectric.buildActivity(ChatMessage.class, chat).setup();
		// Opening the conversation from the tap shows the one message just pushed.
		assertEquals(1, ((ListView) opened.get().findViewById(R.id.chat_message_listview)).getAdapter().getCount());
		opened.pause().stop().destroy();
	}

	@Test
	public void aStickerIsStoredOnlyWhenItsStickerIsKnown() throws Exception {
		Harness.signIn("demo", "demo123");
		String red = Harness.server.url() + "/emoticon/sticker_red.png";
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		// The known sticker is listed with width 32, height 32 and image count 1.
		db.addStickerList("1", "sq_red", "Red", red, "32", "32", 1);
		for (String[] sticker : new String[][] { { "8", red }, { "9", Harness.server.url() + "/emoticon/unknown.png" } }) {
			// The chat text is the sticker URL followed by ",x"; only message 8, whose URL is in
			// the sticker list, gets stored, with the listed sizes copied.
			push("{\"code\": 1, \"message\": \"Alice sent a sticker\", \"session\": 2, \"chat_message\": \"" + sticker[1]
					+ ",x\", \"message_type\": \"1\", \"message_id\": \"" + sticker[0] + "\", \"datetime\": \"2024-05-03 12:00:00\"}");
		}
		ArrayList<HashMap<String, String>> stored = db.getAllMessageWithQuery("");
		assertEquals(1, stored.size());
		assertEquals("8 " + red + " 32 32 1", stored.get(0).get("messageid") + " " + stored.get(0).get("message") + " "
				+ stored.get(0).get("sticker_width") + " " + stored.get(0).get("sticker_height") + " " + stored.get(0).get("sticker_tot_img"));
	}

	@Test
	public void thePushsFetchStoresStickersMissingFromTheStickerListWithNoSize() throws Exception {
		Harness.signIn("demo", "demo123");
		Harness.storeMessage(3, 1, 4, "Gym tomorrow?", 0, "2024-05-02 18:00:00", -1);
		// The server gains two sticker messages after stored message 4, which the comments below
		// treat as ids 5 and 6.
		Harness.server.addMessage(2, 1, "new_pack.png", 1);
		Harness.server.addMessage(2, 1, "new_pack2.png", 1);
		push(CHAT); // fetches what came after message 4
		// meanwhile the message poller stores message 5, so the fetch updates it and adds 6
		final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		// Message 5 is stored locally with sizes "0", "0", "1" to play the poller's part before
		// the fetch arrives.
		db.addMessage(2, 1, 5, Harness.server.url() + "/emoticon/new_pack.png", "2024-05-03 12:00:00", "1", "1", -1, "-1", "0", "0", "1");
		Harness.waitFor("message 6", () -> db.getAllMessageWithQuery(" WHERE messageid = 6").size() == 1);
		for (HashMap<String, String> m : db.getAllMessageWithQuery(" WHERE messageid IN (5, 6)")) {
			// Neither sticker is in the sticker list, so both are kept with width 0, height 0 and
			// image count 1.
			assertEquals("0 0 1", m.get("sticker_width") + " " + m.get("sticker_height") + " " + m.get("sticker_tot_img"));
		}
	}

	@Test
	public void withoutASessionTheChatNotificationOpensLogin() {
		// No one is signed in, so tapping the chat notification opens Login.
		push(CHAT);
		assertEquals(Login.class.getName(), tap(2, "Alice: Lunch?").getComponent().getClassName());
	}

	@Test
	public void aFriendRequestAndAMyWorldNewsAreNotifiedAndAPayloadThatIsNotJsonPostsNothing() throws Exception {
		Harness.signIn("demo", "demo123");
		push("{\"code\": 2, \"message\": \"Carol wants to be your friend\", \"session\": 4, \"username\": \"carol\","
				+ " \"avatar\": \"carol.png\", \"thumb\": \"carol.png\", \"name\": \"Carol\", \"status\": \"New here\"}");
		ArrayList<HashMap<String, String>> requests = new DatabaseHandler(RuntimeEnvironment.getApplication())
				.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, "");
		assertEquals(1, requests.size());
		assertEquals("Carol", requests.get(0).get("name"));
		// The friend request notification opens Homepage on the friends tab with list 0, flagged
		// as coming from a push.
		Intent home = tap(GcmIntentService.NOTIFICATION_ID_FRIENDREQ, "Carol wants to be your friend");
		assertEquals(Homepage.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("tabfriend", false));
		assertEquals(0, home.getIntExtra("list", -1));
		assertTrue(home.getBooleanExtra("fromgcm", false));

		push("{\"code\": 3, \"message\": \"Alice posted in her world\"}");
		Intent page = tap(GcmIntentService.NOTIFICATION_ID_MSG_MYWORLD, "Alice posted in her world");
		assertEquals(UniversalWebview.class.getName(), page.getComponent().getClassName());
		// The world page URL ends with the signed-in user's id, 1.
		assertEquals(GeneralTools.pathWebView + "myworld/1", page.getStringExtra("url"));

		push("Alice: Lunch?");
		// The payload that is not JSON adds nothing, so the two earlier notifications are the only
		// ones posted.
		assertEquals(2, shadowOf(notifications()).size());
	}
}
