/*
 * Checks the first background sync pass after MainMenu opens. Local tables are seeded as an
 * earlier session left them: user 5, a former friend, has messages, a request, a chat row and an
 * open conversation. After the pass, the friend table must match the server's two friends, and
 * user 5's messages, request and chat row must be gone. His open chat must finish while Alice's
 * open profile stays, and the profile row must take the server's values. The helpers flatten rows
 * into sorted strings so comparisons ignore row order.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;

import java.util.HashMap;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendSyncTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	private static String rows(Iterable<HashMap<String, String>> rows, String... keys) {
		// A TreeSet sorts and drops duplicates, so rows {3, Bob} and {2, Alice} with keys userid
		// and name give "[2 Alice, 3 Bob]"; a missing key appends "null".
		TreeSet<String> set = new TreeSet<String>();
		for (HashMap<String, String> row : rows) {
			StringBuilder s = new StringBuilder();
			for (String key : keys) {
				s.append(s.length() > 0 ? " " : "").append(row.get(key));
			}
			set.add(s.toString());
		}
		return set.toString();
	}

	private static String badge(ListView drawer) {
		// Reads the counter of the drawer's second item, and an empty string when that counter is
		// hidden.
		TextView count = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.nav_drawer_counter);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@Test
	public void theFirstPassMakesTheLocalFriendDataFollowTheServerAndDropsAnExFriend() throws Exception {
		Harness.signIn("demo", "demo123");
		// the earlier session was handed every message, so the message poller has nothing new
		APICall.get("a_readMessage.php", "messId", "0");
		final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		// from an earlier session: dave (5) was a friend and asked again; only alice and bob are friends now
		Harness.storeFriends(2, 3, 5);
		Harness.storeMessage(5, 1, 20, "Hi from Dave", 0, "2024-04-01 10:00:00", 1);
		Harness.storeMessage(1, 5, 21, "Hi Dave", 0, "2024-04-01 10:01:00", 1);
		Harness.storeMessage(2, 1, 1, "Hi Demo", 0, "2024-05-01 09:00:00", 1);
		db.addAllDataProfile(DatabaseHandler.TABLE_FRIEND_REQ, 4, "carol", "", "", "Carol", "");
		db.addAllDataProfile(DatabaseHandler.TABLE_FRIEND_REQ, 5, "dave", "", "", "Dave", "");
		db.addFriendChatList(5, "dave", "", "", "Dave", "", "Hi Dave", "0", "2024-04-01 10:01:00");
		db.addAllDataProfileUser(1, "Demo", "Old status", "demo.png", "demo.png", "1", "demo");

		// Dave's conversation and Alice's profile are open
		ChatMessage chat = Robolectric.buildActivity(ChatMessage.class, new Intent(RuntimeEnvironment.getApplication(), ChatMessage.class)
				.putExtra("friend_user_id", "5").putExtra("friend_name", "Dave").putExtra("friend_thumb", "")).setup().pause().get();
		ProfileFriend profile = Robolectric.buildActivity(ProfileFriend.class, new Intent(RuntimeEnvironment.getApplication(), ProfileFriend.class)
				.putExtra("avatar", "").putExtra("nama", "Alice").putExtra("status", "Hi").putExtra("username", "alice")
				.putExtra("userid", "2")).setup().get();

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		final ListView drawer = (ListView) menu.findViewById(R.id.metro_left_drawer);
		// the friend table is rebuilt last in a pass
		Harness.waitFor("the friend poll", () -> "[2 Alice, 3 Bob]".equals(rows(db.getAllDataProfileWithQuery(
				DatabaseHandler.TABLE_FRIEND_USER, ""), "userid", "name")) && "1".equals(badge(drawer)));
		// The chat with user 5 must finish because he is no longer a friend, while Alice's profile
		// stays open.
		assertEquals(true, chat.isFinishing() && !profile.isFinishing());

		String url = Harness.server.url();
		// Messages 20 and 21 with user 5 are removed, leaving only message 1.
		assertEquals("[1]", rows(db.getAllMessageWithQuery(""), "messageid"));
		assertEquals("[4 Carol]", rows(db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, ""), "userid", "name"));
		// The chat rows now come from the server: a sticker, type 1, for user 2 and a text, type
		// 0, for user 3; user 5's row is gone.
		assertEquals("[2 " + url + "/emoticon/sticker_red.png 1 2024-05-02 10:00:00, 3 Gym tomorrow? 0 2024-05-02 18:00:00]",
				rows(db.getAllFriendChatListWithQuery(""), "userid", "message", "message_type", "datetime"));
		// The profile row takes the server's status and the full media URL for the avatar.
		assertEquals("[Demo Hello there " + url + "/media/demo.png]",
				rows(db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, ""), "name", "status", "avatar"));
	}
}
