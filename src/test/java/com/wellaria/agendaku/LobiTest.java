/*
 * Tests Lobi, the activity feed on Homepage's third tab. The class data holds twelve activities,
 * one more than a page of ten, so loading more has older entries to fetch. Each test signs in,
 * stores profile and friends, opens Homepage and switches tabs, then waits for the Lobi fragment's
 * list. Refresh, load-more and their progress views are static members of Lobi, and the list's
 * first and last positions are a header and a footer rather than activities. Both tests share one
 * server, so a status posted by one can be at the top in the other.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;

import java.util.HashMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LobiTest {

	@BeforeClass
	public static void server() throws Exception {
		// twelve activities of alice and bob, 995 the oldest and 1006 the newest: a page of ten and two more
		StringBuilder data = new StringBuilder("{\"activities\": [");
		// For i = 1 the activity has id 995, odd i belong to user 3 (bob) and even i to user 2
		// (alice). i = 12 gives id 1006, "Post 12" by alice at 08:22.
		for (int i = 1; i <= 12; i++) {
			data.append(i > 1 ? "," : "").append("{\"id\": ").append(994 + i).append(", \"userid\": ").append(2 + i % 2)
					.append(", \"title\": \"Post ").append(i).append("\", \"created\": \"2024-05-10 08:").append(10 + i).append(":00\"}");
		}
		Harness.start(data.append("]}").toString());
	}

	static ActivityController<Homepage> shown;

	/** Pauses the screen, as the next screen would, so its banner view leaves the action bar. */
	@After
	public void pause() {
		shown.pause();
	}

	/** Opens Homepage from the drawer's Friends and selects the third tab, as its tap does: it shows Lobi. */
	private static ListView open() throws Exception {
		Harness.signIn("demo", "demo123");
		Harness.storeProfileAndFriends(RuntimeEnvironment.getApplication());
		shown = Harness.openHomepage(1);
		((TabHost) shown.get().findViewById(android.R.id.tabhost)).setCurrentTab(2);
		assertEquals(2, ((ViewPager) shown.get().findViewById(R.id.pager)).getCurrentItem());
		assertFalse(shown.get().isFinishing());
		final ListView lv = (ListView) Harness.page(shown.get(), Lobi.class).findViewById(R.id.lobiListView);
		// More than two rows means at least one activity sits between the header and the footer.
		Harness.waitFor("the activities", () -> lv.getAdapter().getCount() > 2);
		return lv;
	}

	/** The ids of the rows between the refresh header and the load-more footer. */
	@SuppressWarnings("unchecked")
	private static String ids(ListView lv) {
		StringBuilder s = new StringBuilder();
		// Starts at 1 and stops one short of the count to skip the header and footer rows.
		for (int i = 1; i < lv.getAdapter().getCount() - 1; i++) {
			s.append(((HashMap<String, String>) lv.getAdapter().getItem(i)).get("id")).append(' ');
		}
		return s.toString().trim();
	}

	/**
	 * Lists ids counting down, e.g. run(1006, 1003) gives "1006 1005 1004 1003".
	 */
	private static String run(int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int id = from; id >= to; id--) {
			s.append(id).append(id > to ? " " : "");
		}
		return s.toString();
	}

	@Test
	public void activitiesAreStoredAndListedNewestFirstAndLoadMoreAddsTheOlderOnes() throws Exception {
		final ListView lv = open();
		// the newest first by number (1006, or a status the other test added)
		int top = Integer.parseInt(ids(lv).split(" ")[0]);
		// Exactly the first ten ids are shown, and the local table holds those same ten.
		assertEquals(run(top, top - 9), ids(lv));
		assertEquals(10, new DatabaseHandler(RuntimeEnvironment.getApplication()).getDataLobi().size());
		// Position 1 is the first activity; each newer status above 1006 pushes 1006 one row down,
		// e.g. top 1007 puts it at position 2.
		View row = lv.getAdapter().getView(top - 1006 + 1, null, lv);
		assertEquals("Alice", ((TextView) row.findViewById(R.id.section_lobi_text_name)).getText().toString());
		assertEquals("Post 12", ((TextView) row.findViewById(R.id.section_lobi_text_title)).getText().toString());
		// The load-more progress stays visible while older pages may remain.
		assertEquals(View.VISIBLE, Lobi.loadNProgress.getVisibility());

		// a status posted meanwhile comes with the older page, and waits for a refresh
		APICall.post("recent/insert_status_application", "userid", "1", "status", "Meanwhile", "session", APICall.SESSION);
		Lobi.loadMore.performClick();
		Harness.waitFor("the older activities", () -> ids(lv).endsWith(" 995"));
		// The older page completes the run down to 995 without inserting the new status, and the
		// progress is hidden once nothing older remains.
		assertEquals(run(top, 995), ids(lv));
		assertEquals(View.GONE, Lobi.loadNProgress.getVisibility());
	}

	@Test
	public void refreshAddsNewActivitiesAndARefusedRefreshKeepsTheList() throws Exception {
		final ListView lv = open();
		APICall.post("recent/insert_status_application", "userid", "1", "status", "Back home", "session", APICall.SESSION);
		Lobi.refresh.performClick();
		// The refresh puts the new status, 1007, above 1006, and the local table grows to eleven.
		Harness.waitFor("the new activity", () -> ids(lv).startsWith("1007 1006"));
		assertEquals(11, new DatabaseHandler(RuntimeEnvironment.getApplication()).getDataLobi().size());

		APICall.post("recent/insert_status_application", "userid", "1", "status", "Out again", "session", APICall.SESSION);
		String session = APICall.SESSION;
		// A bad session makes the server refuse the next refresh; the real one is restored
		// afterwards for later calls.
		APICall.SESSION = "expired";
		Lobi.refresh.performClick();
		// The refresh progress shows as soon as the button is tapped.
		assertEquals(View.VISIBLE, Lobi.progressBarRefresh.getVisibility());
		Harness.waitFor("the refusal", () -> Lobi.refresh.getVisibility() == View.VISIBLE);
		APICall.SESSION = session;
		// The refused refresh adds nothing: still eleven activities once the header and footer are
		// discounted.
		assertEquals(11, lv.getAdapter().getCount() - 2);
		assertEquals(View.INVISIBLE, Lobi.progressBarRefresh.getVisibility());
	}
}
