/*
 * Checks the recent-chats list inside Homepage. The first test seeds friends, messages and a
 * profile, then opens Homepage with the extras the menu's chat tile sends. It reads each row's
 * name, last message and name colour, then clicks a row to check the chat intent. The second test
 * removes the only friend with a conversation through the profile screen and checks the list is
 * empty once Homepage resumes. Rows are reached through the static fields RecentlyChatList.lv and
 * Homepage.tvStatus, so those must be set by the time setup returns.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaria.agendaku.tools.DatabaseHandler;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
		// User 5 is not a stored friend, so this message must produce no row; the expected map has
		// only Alice and Bob.
		Harness.storeMessage(1, 5, 6, "Not a friend", 0, "2024-05-03 08:00:00", -1);
		// The status is stored with the entity "&amp;"; the status view must show it decoded as
		// "&".
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addAllDataProfileUser(1, "Demo", "Tea &amp; cake", "demo.png", "demo.png", "1", "demo");

		// the chat tile of MainMenu opens Homepage with my avatar, thumb and status
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Homepage.class)
				.putExtra("avatar", "demo.png").putExtra("thumb", "demo.png").putExtra("status", "Tea &amp; cake");
		ActivityController<Homepage> shown = Robolectric.buildActivity(Homepage.class, intent).setup();
		Homepage home = shown.get();
		assertEquals("Tea & cake", Homepage.tvStatus.getText().toString());
		ListView list = RecentlyChatList.lv;

		Map<String, String> rows = new HashMap<String, String>();
		int bob = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.section_friend_chat_text_name);
			TextView last = (TextView) row.findViewById(R.id.section_friend_chat_text_status);
			// A row counts as blue when its name colour equals the dark_blue resource; only Bob's
			// row, whose last message came to me unread, should be blue, while Alice's row shows
			// my own unread message in the normal colour.
			boolean blue = name.getCurrentTextColor() == home.getResources().getColor(R.color.dark_blue);
			// The rows are keyed by name, so the comparison does not depend on the order of the
			// list.
			rows.put(name.getText().toString(), last.getText() + (blue ? " (blue)" : ""));
			if (name.getText().toString().equals("Bob")) {
				bob = i;
			}
		}
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Alice", "Hi Alice");
		expected.put("Bob", "Gym tomorrow? (blue)");
		assertEquals(expected, rows);

		// Bob's position was recorded in the loop; the map assertion above already fails if he is
		// missing.
		shadowOf(list).performItemClick(bob);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatMessage.class.getName(), chat.getComponent().getClassName());
		assertEquals("3", chat.getStringExtra("friend_user_id"));
		assertEquals("Bob", chat.getStringExtra("friend_name"));
		shown.pause();
	}

	@Test
	public void removingTheLastFriendIHadAConversationWithEmptiesTheList() throws Exception {
		Harness.signIn("demo", "demo123");
		Harness.storeProfileAndFriends(RuntimeEnvironment.getApplication());
		Harness.storeMessage(3, 1, 4, "Gym tomorrow?", 0, "2024-05-02 18:00:00", -1);
		ActivityController<Homepage> home = Harness.openHomepage(1);
		ExpandableListView friends = (ExpandableListView) Harness.page(home.get(), FriendList.class).findViewById(R.id.chatListView);
		// Only Bob's message is stored, so exactly one conversation row shows.
		assertEquals(1, RecentlyChatList.lv.getAdapter().getCount());

		// Bob's profile, from the friends tab: Remove friend
		FriendsTabTest.child(friends, 1, "Bob").performClick();
		// Homepage is paused before the profile is built, as starting the next screen would.
		home.pause();
		final ActivityController<ProfileFriend> profile = Robolectric.buildActivity(ProfileFriend.class, shadowOf(home.get()).getNextStartedActivity()).setup();
		profile.get().findViewById(R.id.profile_friend_btn_remove_friend).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_remove_friend_remove_btn).performClick();
		// The profile screen finishes only after the server accepts the removal, so the test waits
		// on that before it resumes Homepage.
		Harness.waitFor("the removal", () -> profile.get().isFinishing());
		profile.pause();
		// Resuming Homepage must reload the list, which now has no conversation with a friend.
		home.resume();
		assertEquals(0, RecentlyChatList.lv.getAdapter().getCount());
		home.pause();
	}
}
