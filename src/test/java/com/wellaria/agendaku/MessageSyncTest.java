package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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

	/**
	 * Holds the pollers while the messages arrive: the message poller takes the newest id again after
	 * each pass, so a message that lands between a pass and that call would never be fetched.
	 */
	private static void arrive(Runnable send) throws Exception {
		GeneralTools.setOLBoolean = false;
		for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		send.run();
		GeneralTools.setOLBoolean = true;
	}

	/** Alice reads her messages on her own device: another session of the stand-in. */
	private static void aliceReads() throws Exception {
		JSONObject alice = new JSONObject(APICall.post("user/doLogin", "username", "alice", "password", "alice123", "app", "true"));
		String pass = new JSONObject(Harness.DATA).getJSONObject("api").getString("secret").substring(27, 31);
		new URL(Harness.server.url() + "/messenger/a_readMessage.php?pass=" + pass + "&userid=2&session="
				+ alice.getString("session") + "&messId=0").openStream().close();
	}

	private static String row(ListView list, int i, int text) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(text)).getText().toString();
	}

	@Test
	public void newMessagesAreStoredOnceReadReportsMarkThemAndTheOpenScreensRefresh() throws Exception {
		Harness.signIn("demo", "demo123");
		final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		final MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Harness.waitFor("the stickers and the newest id", () -> db.getAllStickerListWithQuery("").size() == 2
				&& menu.firstFinishGetLastMessageId);
		Harness.waitFor("the friends", () -> db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_USER, "").size() == 2);
		// the chat list lies under the conversation, paused
		Homepage home = Robolectric.buildActivity(Homepage.class, new Intent(menu, Homepage.class)
				.putExtra("avatar", "").putExtra("thumb", "").putExtra("status", "")).setup().pause().get();
		ChatMessage chat = Robolectric.buildActivity(ChatMessage.class, new Intent(home, ChatMessage.class)
				.putExtra("friend_user_id", "2").putExtra("friend_name", "Alice").putExtra("friend_thumb", "")).setup().get();
		final ListView conversation = (ListView) chat.findViewById(R.id.chat_message_listview);
		assertEquals(0, conversation.getAdapter().getCount()); // older messages are not fetched

		GeneralTools.deletedFriendUserId = 3; // as ProfileFriend leaves it after removing Bob
		arrive(() -> {
			Harness.server.addMessage(2, 1, "Lunch?", 0);
			Harness.server.addMessage(2, 1, "sq_red", 1);
			Harness.server.addMessage(2, 1, "photo1.png", 2);
			Harness.server.addMessage(3, 1, "Still friends?", 0);
			Harness.server.addMessage(1, 2, "Sure, at noon", 0); // mine, sent from another device
		});
		Harness.waitFor("the conversation", () -> conversation.getAdapter().getCount() == 4);
		assertEquals("Lunch?", row(conversation, 0, R.id.section_chat_msg_text_msg_left));
		assertEquals(View.VISIBLE, conversation.getAdapter().getView(1, null, conversation)
				.findViewById(R.id.section_chat_msg_img_view_msg_left).getVisibility());
		assertEquals("Sure, at noon", row(conversation, 3, R.id.section_chat_msg_text_msg_right));
		HashMap<String, String> sticker = db.getAllMessageWithQuery(" WHERE messageid = 6").get(0);
		assertEquals(Harness.server.url() + "/emoticon/sticker_red.png 48 32 1", sticker.get("message") + " "
				+ sticker.get("sticker_width") + " " + sticker.get("sticker_height") + " " + sticker.get("sticker_tot_img"));
		assertEquals(Harness.server.url() + "/media/photo1.png", db.getAllMessageWithQuery(" WHERE messageid = 7").get(0).get("message"));
		assertEquals(0, db.getAllMessageWithQuery(" WHERE userid_from = 3").size());
		// Alice's messages show in the open conversation, so they count as read; mine waits for her
		assertEquals(0, db.getAllMessageWithQuery(" WHERE userid_from = 2 AND hasread = -1").size());
		assertEquals("-1", db.getAllMessageWithQuery(" WHERE messageid = 9").get(0).get("hasread"));
		final ListView chats = RecentlyChatList.lv;
		Harness.waitFor("the chat list", () -> chats.getAdapter().getCount() == 1
				&& "Sure, at noon".equals(row(chats, 0, R.id.section_friend_chat_text_status)));

		aliceReads();
		Harness.waitFor("the read report", () -> "1".equals(db.getAllMessageWithQuery(" WHERE messageid = 9").get(0).get("hasread")));
		Harness.waitFor("the read label", () -> conversation.getAdapter().getView(3, null, conversation)
				.findViewById(R.id.section_chat_msg_text_hasread_right).getVisibility() == View.VISIBLE);
		assertEquals(4, db.getAllMessageWithQuery("").size());
	}
}
