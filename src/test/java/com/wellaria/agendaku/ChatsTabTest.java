package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	@Test
	public void oneRowPerConversationUnreadInDarkBlueAndARowOpensTheChat() throws Exception {
		Harness.signIn("demo", "demo123");
		Harness.storeFriends(2, 3);
		Harness.storeMessage(2, 1, 1, "Hi Demo", 0, "2024-05-01 09:00:00", -1);
		Harness.storeMessage(1, 2, 2, "Hi Alice", 0, "2024-05-01 09:01:00", -1); // mine, not read yet
		Harness.storeMessage(3, 1, 4, "Gym tomorrow?", 0, "2024-05-02 18:00:00", -1);
		Harness.storeMessage(1, 5, 6, "Not a friend", 0, "2024-05-03 08:00:00", -1);

		// the chat tile of MainMenu opens Homepage with my avatar, thumb and status
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Homepage.class)
				.putExtra("avatar", "demo.png").putExtra("thumb", "demo.png").putExtra("status", "Hello there");
		Homepage home = Robolectric.buildActivity(Homepage.class, intent).setup().get();
		ListView list = RecentlyChatList.lv;

		Map<String, String> rows = new HashMap<String, String>();
		int bob = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.section_friend_chat_text_name);
			TextView last = (TextView) row.findViewById(R.id.section_friend_chat_text_status);
			boolean blue = name.getCurrentTextColor() == home.getResources().getColor(R.color.dark_blue);
			rows.put(name.getText().toString(), last.getText() + (blue ? " (blue)" : ""));
			if (name.getText().toString().equals("Bob")) {
				bob = i;
			}
		}
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Alice", "Hi Alice");
		expected.put("Bob", "Gym tomorrow? (blue)");
		assertEquals(expected, rows);

		shadowOf(list).performItemClick(bob);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatMessage.class.getName(), chat.getComponent().getClassName());
		assertEquals("3", chat.getStringExtra("friend_user_id"));
		assertEquals("Bob", chat.getStringExtra("friend_name"));
	}
}
