/*
 * Checks the banner that AdsBaseActivity shows in the action bar of every screen, served by a
 * single background AdThread. The local server is given 48 banners, one per half-hour slot, each
 * with a link that ends in its slot number, so the test can tell which slot was shown. Idling
 * Robolectric's main looper moves time on to the next slot boundary. The tests depend on name
 * order: the first starts the thread and checks timing, size and the tap, and the second checks
 * that the banner moves between screens while the same thread keeps running.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.wellaria.agendaku.tools.DatabaseHandler;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The ad thread is started once for the process: the first test starts it, the second finds it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BannerTest {

	/** A banner for each of the 48 half-hour slots, its link naming the slot, in mixed case. */
	@BeforeClass
	public static void server() throws Exception {
		JSONArray banners = new JSONArray();
		for (int slot = 1; slot <= 48; slot++) {
			// Every slot uses the same image; only the link tells them apart.
			banners.put(new JSONObject().put("slot", slot).put("banner", "media/banner1.png").put("link", "http://127.0.0.1/Promo/" + slot));
		}
		Harness.start(new JSONObject().put("banners", banners).toString());
	}

	@Test
	public void aTheSlotsBannerShowsForFiveSecondsAndATapOpensItsLink() throws Exception {
		Harness.signIn("demo", "demo123");
		ActivityController<Setting> screen = Robolectric.buildActivity(Setting.class).setup();
		// No thread yet, so setting up a screen does not start it at once.
		assertNull(AdsBaseActivity.adThread);
		// the thread starts at the next slot boundary, within half an hour
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		assertNotNull(AdsBaseActivity.adThread);

		final ImageView ad = AdsBaseActivity.adView;
		// The banner is one shared view that hangs inside the resumed screen's custom action bar.
		assertSame(screen.get().getSupportActionBar().getCustomView(), ad.getParent());
		Harness.waitFor("the banner", () -> ad.getVisibility() == View.VISIBLE && ad.getDrawable() != null);
		// it stays within the bar
		TypedValue bar = new TypedValue();
		screen.get().getTheme().resolveAttribute(R.attr.actionBarSize, bar, true);
		// The bar's height comes from the theme attribute, converted from its dimension value to
		// pixels for this display.
		int barHeight = TypedValue.complexToDimensionPixelSize(bar.data, screen.get().getResources().getDisplayMetrics());
		assertTrue(ad.getHeight() + " of " + barHeight, ad.getHeight() > 0 && ad.getHeight() <= barHeight);
		String link = (String) ad.getTag();
		// The slot number is read back from the link kept as the view's tag.
		int slot = Integer.parseInt(link.substring("http://127.0.0.1/Promo/".length()));
		// fetched once; the thread sleeps until the next slot
		assertEquals(slot % 48 + 1, AdsBaseActivity.adThread.bannerId);
		// TIMED_WAITING shows the thread is asleep and not fetching again.
		assertEquals(Thread.State.TIMED_WAITING, AdsBaseActivity.adThread.getState());
		long shown = System.currentTimeMillis();
		Harness.waitFor("the banner to go after 5 s", () -> ad.getVisibility() == View.GONE);
		assertTrue(System.currentTimeMillis() - shown > 4900);

		// performClick runs the listener even though the view is now gone; the started intent must
		// view the same link.
		ad.performClick();
		Intent open = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(link, open.getDataString());
		// Pausing takes the banner out of this screen's bar before the next test.
		screen.pause();
	}

	@Test
	public void bTheBannerMovesToEachResumedScreenAndOneThreadServesThemAll() throws Exception {
		Harness.signIn("demo", "demo123");
		// my profile, as MainMenu stores it
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addAllDataProfileUser(1, "Demo", "Hello there", "", "", "1", "demo");
		Intent web = new Intent(RuntimeEnvironment.getApplication(), UniversalWebview.class).putExtra("url", "about:blank");
		Intent home = new Intent(RuntimeEnvironment.getApplication(), Homepage.class)
				.putExtra("avatar", "").putExtra("thumb", "").putExtra("status", "");
		// ChatMessage finishes at once without friend_user_id, so an id is given.
		Intent chat = new Intent(RuntimeEnvironment.getApplication(), ChatMessage.class).putExtra("friend_user_id", "2").putExtra("friend_name", "Alice");
		// One screen of each kind that extends AdsBaseActivity, each with the extras it needs to
		// get through onCreate.
		ActivityController<?>[] screens = { Robolectric.buildActivity(UniversalWebview.class, web), Robolectric.buildActivity(Homepage.class, home),
				Robolectric.buildActivity(InviteFriend.class), Robolectric.buildActivity(BlockList.class),
				Robolectric.buildActivity(ChatMessage.class, chat), Robolectric.buildActivity(ProfileUser.class) };
		// The thread started by the first test, still alive because it is kept for the whole
		// process.
		AdsBaseActivity.AdThread thread = AdsBaseActivity.adThread;
		for (ActivityController<?> screen : screens) {
			AdsBaseActivity activity = (AdsBaseActivity) screen.setup().get();
			// After setup, which resumes the screen, the shared banner sits in this screen's bar;
			// pause detaches it so the next screen can take it.
			assertNotNull(activity.getClass().getName(), AdsBaseActivity.adView.getParent());
			assertSame(activity.getSupportActionBar().getCustomView(), AdsBaseActivity.adView.getParent());
			screen.pause();
			assertNull(AdsBaseActivity.adView.getParent());
		}
		// Half an hour on, a new slot has begun, yet the same thread serves it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		assertSame(thread, AdsBaseActivity.adThread);
		// Counts every live thread of this class in the process, so a second thread started by any
		// screen would show up here.
		long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof AdsBaseActivity.AdThread).count();
		assertEquals(1, threads);
	}
}
