package com.wellaria.agendaku;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.wellaria.agendaku.tools.SectionDrawerFragmentPagerAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
			act.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
			assertNotNull(fragment.getClass().getName(), fragment.getView());
		}
	}
}
