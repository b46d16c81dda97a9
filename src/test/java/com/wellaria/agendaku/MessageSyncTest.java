/*
 * Checks message syncing end to end. After sign-in, MainMenu fills the local database with the
 * stickers, the friends and the four missed messages. New server messages then arrive while a
 * ChatMessage screen sits open over a paused Homepage. The assertions cover which messages are
 * stored, how sticker and photo messages are rewritten to server URLs with their sizes, that a
 * message from a removed friend is dropped, and that rows shown in the open conversation are
 * marked read. A read report from user 2's own session must then update both the stored flag and
 * the label. The conversation is opened before the messages are added, since being on screen is
 * what marks them read.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	/** Alice reads her messages on her own device: another session of the stand-in. */
	private static void aliceReads() throws Exception {
		// Signs in as user 2 through the API to get a second session, independent of the app's.
		JSONObject alice = new JSONObject(APICall.post("user/doLogin", "username", "alice", "password", "alice123", "app", "true"));
		String pass = new JSONObject(Harness.DATA).getJSONObject("api").getString("secret").substring(27, 31);
		// Calls the read endpoint directly with that session and messId 0, as user 2's device
		// would, so the app only learns of the read through its own polling.
		new URL(Harness.server.url() + "/messenger/a_readMessage.php?pass=" + pass + "&userid=2&session="
				+ alice.getString("session") + "&messId=0").openStream().close();
	}

	/**
	 * Builds a fresh view for position i from the adapter and returns the text of the TextView
	 * with the given id.
	 */
	private static String row(ListView list, int i, int text) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(text)).getText().toString();
	}

	@Test
	public void newMessagesAreStoredOnceReadReportsMarkThemAndTheOpenScreensRefresh() throws Exception {
		Harness.signIn("demo", "demo123");
		final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		final MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// The newest-id flag must be set before the message count is trusted; otherwise a later
		// poll could still add rows.
		Harness.waitFor("the stickers and the newest id", () -> db.getAllStickerListWithQuery("").size() == 2
				&& menu.firstFinishGetLastMessageId);
		Harness.waitFor("the friends", () -> db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_USER, "").size() == 2);
		Harness.waitFor("the messages sent while I was away", () -> db.getAllMessageWithQuery("").size() == 4);
		// the chat list lies under the conversation, paused
		Homepage home = Robolectric.buildActivity(Homepage.class, new Intent(menu, Homepage.class)
				.putExtra("avatar", "").putExtra("thumb", "").putExtra("status", "")).setup().pause().get();
		// Back on MainMenu paused the pollers; the conversation, opened from a push, turns them on
		menu.onBackPressed();
		ChatMessage chat = Robolectric.buildActivity(ChatMessage.class, new Intent(home, ChatMessage.class)
				.putExtra("friend_user_id", "2").putExtra("friend_name", "Alice").putExtra("friend_thumb", "")).setup().get();
		final ListView conversation = (ListView) chat.findViewById(R.id.chat_message_listview);
		// The three rows shown here are the stored messages between user 1 and user 2.
		assertEquals(3, conversation.getAdapter().getCount());

		GeneralTools.deletedFriendUserId = 3; // as ProfileFriend leaves it after removing Bob
		// The server numbers these six messages 5 to 10 in the order they are added, and the
		// checks below refer to them by those ids.
		Harness.server.addMessage(2, 1, "new_pack.png", 1); // a sticker of a pack added after sign-in
		Harness.server.addMessage(2, 1, "Lunch?", 0);
		Harness.server.addMessage(2, 1, "sq_red", 1);
		Harness.server.addMessage(2, 1, "photo1.png", 2);
		Harness.server.addMessage(3, 1, "Still friends?", 0);
		Harness.server.addMessage(1, 2, "Sure, at noon", 0); // mine, sent from another device
		// 3 earlier rows plus 5 new ones (ids 5, 6, 7, 8 and 10) gives 8. Id 9, from the removed
		// user 3, never reaches the conversation.
		Harness.waitFor("the conversation", () -> conversation.getAdapter().getCount() == 8);
		assertEquals("Lunch?", row(conversation, 4, R.id.section_chat_msg_text_msg_left));
		assertEquals(View.VISIBLE, conversation.getAdapter().getView(5, null, conversation)
				.findViewById(R.id.section_chat_msg_img_view_msg_left).getVisibility());
		assertEquals("Sure, at noon", row(conversation, 7, R.id.section_chat_msg_text_msg_right));
		// Each string holds the message id as its first character, then the expected URL suffix,
		// width, height and image total. For example, "7 sticker_red.png 48 32 1" means row 7 must
		// store the emoticon URL for sticker_red.png with width 48, height 32 and total 1.
		for (String sticker : new String[] { "5 new_pack.png 0 0 1", "7 sticker_red.png 48 32 1" }) {
			HashMap<String, String> stored = db.getAllMessageWithQuery(" WHERE messageid = " + sticker.charAt(0)).get(0);
			assertEquals(Harness.server.url() + "/emoticon/" + sticker.substring(2), stored.get("message") + " "
					+ stored.get("sticker_width") + " " + stored.get("sticker_height") + " " + stored.get("sticker_tot_img"));
		}
		assertEquals(Harness.server.url() + "/media/photo1.png", db.getAllMessageWithQuery(" WHERE messageid = 8").get(0).get("message"));
		assertEquals(0, db.getAllMessageWithQuery(" WHERE messageid = 9").size());
		// Alice's messages show in the open conversation, so they count as read; mine waits for her
		assertEquals(0, db.getAllMessageWithQuery(" WHERE userid_from = 2 AND hasread = -1").size());
		assertEquals("-1", db.getAllMessageWithQuery(" WHERE messageid = 10").get(0).get("hasread"));
		final ListView chats = RecentlyChatList.lv;
		// names() joins the status texts of the chat list rows. The first row shows the latest
		// message of the user 2 conversation, which is demo's own reply.
		Harness.waitFor("the chat list", () -> "Sure, at noon Gym tomorrow?".equals(Harness.names(chats, R.id.section_friend_chat_text_status)));

		aliceReads();
		Harness.waitFor("the read report", () -> "1".equals(db.getAllMessageWithQuery(" WHERE messageid = 10").get(0).get("hasread")));
		Harness.waitFor("the read label", () -> conversation.getAdapter().getView(7, null, conversation)
				.findViewById(R.id.section_chat_msg_text_hasread_right).getVisibility() == View.VISIBLE);
		// The table holds 4 earlier messages plus 5 new ones; the reply from user 3 is never
		// stored.
		assertEquals(9, db.getAllMessageWithQuery("").size());
	}
}
