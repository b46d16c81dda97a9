/*
 * Drives the conversation screen from stored data. The first test seeds friends and messages in
 * the local database and opens the screen with the extras a chat row sends. It then builds each
 * list row by hand through the adapter and checks the side each message is on, the date dividers,
 * read marks, image loading, the image dialog's save and the adapter's list setter. The second
 * test opens the screen the way a push does, with no friend stored. The fake server starts empty
 * and serves the media files that rows and the action bar load.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.image.FileCache;
import com.wellaria.agendaku.tools.list.ChatMessageListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	/** The intent a chat row builds. */
	private static Intent chatWith(String userid, String name) {
		// The thumb points at the fake server so the action bar image can load; status, avatar and
		// username are left empty.
		return new Intent(RuntimeEnvironment.getApplication(), ChatMessage.class).putExtra("friend_user_id", userid)
				.putExtra("friend_name", name).putExtra("friend_thumb", Harness.server.url() + "/media/alice.png")
				.putExtra("friend_status", "").putExtra("friend_avatar", "").putExtra("friend_username", "");
	}

	private static int shown(View row, int id) {
		// Returns the visibility constant, so assertions compare it with View.VISIBLE or
		// View.GONE.
		return row.findViewById(id).getVisibility();
	}

	@Test
	public void conversationShowsTheMessagesInDateOrderWithDividersMineRightAndSavesAnImage() throws Exception {
		Harness.signIn("demo", "demo123");
		Harness.storeFriends(2, 3);
		String photo = Harness.server.url() + "/media/photo1.png";
		// Messages are stored out of order; the screen must show ids 1, 2, 3 and 9 of the
		// conversation with user 2, and must leave out id 4, which is with user 3.
		Harness.storeMessage(1, 2, 9, photo, 2, "2024-05-02 11:00:00", 1);
		Harness.storeMessage(2, 1, 1, "Hi Demo", 0, "2024-05-01 09:00:00", -1);
		Harness.storeMessage(3, 1, 4, "Gym tomorrow?", 0, "2024-05-02 18:00:00", -1);
		Harness.storeMessage(1, 2, 2, "Hi Alice", 0, "2024-05-01 09:01:00", 1);
		// The sticker row goes through addMessage directly because it carries the sticker width,
		// height and image count fields.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addMessage(2, 1, 3, Harness.server.url() + "/emoticon/sticker_red.png",
				"2024-05-02 10:00:00", "1", "1", -1, "-1", "32", "32", "1");

		ChatMessage chat = Robolectric.buildActivity(ChatMessage.class, chatWith("2", "Alice")).setup().get();
		assertEquals("Alice", ((TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.profile_friend_custom_action_bar_name)).getText().toString());
		ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
		// Four rows: the three texts and media with user 2 plus the photo; Bob's message is in
		// another conversation.
		assertEquals(4, list.getAdapter().getCount());
		View[] rows = new View[4];
		for (int i = 0; i < 4; i++) {
			// A null convertView makes the adapter inflate a fresh row for every position, so no
			// row's visibility settings leak into another.
			rows[i] = list.getAdapter().getView(i, null, list);
		}
		// 1 May: Alice's text left, my text right and read; 2 May: her sticker left, my image right
		assertEquals("01 Mei 2024", ((TextView) rows[0].findViewById(R.id.section_chat_divider_date)).getText().toString());
		assertEquals(View.VISIBLE, shown(rows[0], R.id.section_chat_msg_left));
		assertEquals("Hi Demo", ((TextView) rows[0].findViewById(R.id.section_chat_msg_text_msg_left)).getText().toString());
		assertEquals("09:00", ((TextView) rows[0].findViewById(R.id.section_chat_msg_text_date_left)).getText().toString());
		// The second message is on the same day as the first, so its divider is hidden.
		assertEquals(View.GONE, shown(rows[1], R.id.section_chat_divider_date));
		assertEquals(View.VISIBLE, shown(rows[1], R.id.section_chat_msg_right));
		assertEquals(View.GONE, shown(rows[1], R.id.section_chat_msg_left));
		assertEquals("Hi Alice", ((TextView) rows[1].findViewById(R.id.section_chat_msg_text_msg_right)).getText().toString());
		// The read mark shows because this message of mine was stored with hasread 1.
		assertEquals(View.VISIBLE, shown(rows[1], R.id.section_chat_msg_text_hasread_right));
		assertEquals("02 Mei 2024", ((TextView) rows[2].findViewById(R.id.section_chat_divider_date)).getText().toString());
		assertEquals(View.VISIBLE, shown(rows[2], R.id.section_chat_msg_img_view_msg_left));
		assertEquals(View.GONE, shown(rows[2], R.id.section_chat_msg_text_msg_left));
		assertEquals(View.VISIBLE, shown(rows[3], R.id.section_chat_msg_right));
		assertEquals(View.GONE, shown(rows[3], R.id.section_chat_divider_date));
		final ImageView image = (ImageView) rows[3].findViewById(R.id.section_chat_msg_img_view_msg_right_img);
		assertEquals(View.VISIBLE, image.getVisibility());
		// The photo loads from the fake server asynchronously, so the test waits until the view
		// has a drawable.
		Harness.waitFor("the image", () -> image.getDrawable() != null);

		// Alice's messages count as read once the conversation shows them; Bob's do not
		DatabaseHandler db = new DatabaseHandler(chat);
		// The query text is appended as the WHERE clause; zero unread from user 2 means showing
		// the conversation marked Alice's messages read.
		assertEquals(0, db.getAllMessageWithQuery(" WHERE userid_from = 2 AND hasread = -1").size());
		assertEquals(1, db.getAllMessageWithQuery(" WHERE userid_from = 3 AND hasread = -1").size());

		// the image opens in a dialog whose Save stores a copy in the pictures folder
		image.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_chat_message_view_image_save).performClick();
		// The copy is expected in the public Pictures folder, in a subfolder named after the app,
		// under the file name FileCache derives from the photo URL.
		File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				chat.getString(R.string.app_name)), new FileCache(chat).getFileName(photo));
		assertTrue(saved.length() > 0);
		dialog.findViewById(R.id.dialog_chat_message_view_image_back).performClick();
		assertTrue(!dialog.isShowing());

		// the adapter's list, added to and handed back, is kept whole
		ChatMessageListAdapter cmla = (ChatMessageListAdapter) list.getAdapter();
		ArrayList<HashMap<String, String>> shownRows = cmla.getArrayDataJobInternal();
		// Appending a copy of row 3 and handing the list back must grow the count from 4 to 5.
		shownRows.add(shownRows.get(3));
		cmla.setArrayDataJobInternal(shownRows);
		assertEquals(5, cmla.getCount());
	}

	@Test
	public void aPushFromSomeoneNotInTheFriendTableOpensNoConversation() {
		// No friends are stored in this test, so a push-style open has no conversation to show and
		// finishes during setup.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatMessage.class).putExtra("from_gcm", true);
		ChatMessage chat = Robolectric.buildActivity(ChatMessage.class, intent).setup().get();
		assertTrue(chat.isFinishing());
	}
}
