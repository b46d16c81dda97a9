/*
 * Covers fragments and helpers that no screen hosts. Each fragment is attached to a bare
 * FragmentActivity and must build a view; Poin's payment spinner and fields are counted; and
 * Chat's add-friend reply is checked after the fragment is removed. It also checks that a
 * chat-list row without its partner's id deletes the stored conversation with that partner only.
 * Finally, it checks that ParserJSON returns the server's JSON for a refused request but null for
 * a 404 without JSON.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.wellaria.agendaku.API.ParserJSON;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.SectionDrawerFragmentPagerAdapter;
import com.wellaria.agendaku.tools.expandablelist.ExpandableListChatListAdapter;
import com.wellaria.agendaku.tools.expandablelist.FriendsItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fragments no screen shows build their views when called. */
@RunWith(RobolectricTestRunner.class)
public class UnjoinedPartsTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	@Test
	public void chatPoinAndTheDrawerPagersPagesShowTheirViews() throws Exception {
		Harness.signIn("demo", "demo123");
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SectionDrawerFragmentPagerAdapter pager = new SectionDrawerFragmentPagerAdapter(act.getSupportFragmentManager(), act, act);
		Fragment[] fragments = { pager.getItem(0), pager.getItem(1), pager.getItem(2), pager.getItem(3),
				Chat.newInstance(act, act), Poin.newInstance(act) };
		for (Fragment fragment : fragments) {
			// commitNow attaches the fragment at once, so getView() can be checked right after;
			// each fragment replaces the one before it.
			act.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
			assertNotNull(fragment.getClass().getName(), fragment.getView());
		}
		// Poin offers its payment types and the first one's fields
		View poin = fragments[5].getView();
		// Runs pending main-looper tasks before counting, so anything the fragment posted after
		// building its view has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((Spinner) poin.findViewById(R.id.poinSpinnerPayment)).getCount());
		assertEquals(2, ((ViewGroup) poin.findViewById(R.id.poinLinearLayoutBox)).getChildCount());
		// Chat's add-friend answer still shows after the chat has gone
		final Chat chat = (Chat) Chat.newInstance(act, act);
		act.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, chat).commitNow();
		((EditText) chat.getView().findViewById(R.id.chat_edit_add_friend)).setText("alice");
		// The fragment is removed in the same block as the click, so the server's answer must
		// still appear after Chat has been detached.
		assertEquals("Alice is already your friend.", Harness.alertAfter(() -> {
			chat.getView().findViewById(R.id.chat_btn_add_friend).performClick();
			act.getSupportFragmentManager().beginTransaction().remove(chat).commitNow();
		}));
	}

	@Test
	public void aChatRowWithoutAUserDropsOnlyThatPartnersMessages() throws Exception {
		Harness.signIn("demo", "demo123");
		// Messages 1 and 2 form one conversation and message 3 another; only message 3 must be
		// left at the end.
		Harness.storeMessage(1, 2, 1, "hello", 0, "2024-05-01 09:00:00", 1);
		Harness.storeMessage(2, 1, 2, "hi", 0, "2024-05-01 09:01:00", 1);
		Harness.storeMessage(3, 1, 3, "gym?", 0, "2024-05-01 09:02:00", 1);
		FriendsItem gone = new FriendsItem();
		gone.setMessage("hello"); // my message to the partner the row no longer names
		gone.setHasRead("1");
		gone.setUserIdFrom("1");
		gone.setType("0");
		gone.setAvatar(Harness.server.url() + "/media/alice.png");
		ArrayList<FriendsItem> items = new ArrayList<FriendsItem>();
		items.add(gone);
		ExpandableListChatListAdapter adapter = new ExpandableListChatListAdapter(RuntimeEnvironment.getApplication());
		adapter.setupFriends(items);
		// Building the child view is what triggers the clean-up; a FrameLayout serves as the
		// parent and no view is recycled.
		adapter.getChildView(0, 0, true, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		// the partner is alice: her conversation goes, bob's stays
		ArrayList<HashMap<String, String>> left = new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllMessageWithQuery("");
		assertEquals(1, left.size());
		assertEquals("3", left.get(0).get("messageid"));
	}

	@Test
	public void parserJsonHandsAFailedRequestNoEarlierAnswer() throws Exception {
		ParserJSON parser = new ParserJSON();
		// The parameter list is empty, so the request carries no api_user or api_password; the
		// server refuses with code 401 in a JSON body, which makeHttpRequest hands back.
		ArrayList<NameValuePair> none = new ArrayList<NameValuePair>();
		// no api credentials: the server refuses with a JSON answer
		assertEquals(401, parser.makeHttpRequest(Harness.server.url() + "/api/user/doLogin", "GET", none,
				RuntimeEnvironment.getApplication(), null, 2).getInt("code"));
		// An unknown path gets a plain-text 404; the parser must give null here, not the 401
		// answer from the call before.
		assertNull(parser.makeHttpRequest(Harness.server.url() + "/missing", "GET", none, RuntimeEnvironment.getApplication(), null, 2));
	}
}
