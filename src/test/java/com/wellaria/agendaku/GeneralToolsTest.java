/*
 * Checks the static helpers in GeneralTools, each test calling them directly with fixed inputs and
 * comparing the exact results. Covered are removing the JSONP wrapper, cutting and reformatting
 * date strings, listing JSON objects in key order, the WebView client's offline handling and
 * saving and deleting shared preferences. The WebView and preference tests run on a Robolectric
 * activity or application, so each test stands alone.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.wellaria.agendaku.tools.GeneralTools;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralToolsTest {

	@Test
	public void callbackWrapperIsDroppedAndShortInputGivesNoJson() {
		// The jsonCallback( prefix and the closing parenthesis are removed, leaving the bare JSON
		// object.
		assertEquals("{\"report\":[]}", GeneralTools.JSONCallBackRemover("jsonCallback({\"report\":[]})"));
		// Too short or null input returns text that does not start with a brace, so callers
		// parsing it as JSON get no object.
		assertFalse(GeneralTools.JSONCallBackRemover("short").startsWith("{"));
		assertFalse(GeneralTools.JSONCallBackRemover(null).startsWith("{"));
	}

	@Test
	public void datesAreCutAndNamedInIndonesian() {
		assertEquals("09:05", GeneralTools.substringDateTime("2024-05-02 09:05:59"));
		assertEquals("2024-05-02", GeneralTools.substringOnlyDate("2024-05-02 09:05:59"));
		// The date part is reordered to day, month name and year, with the month named in
		// Indonesian.
		assertEquals("02 Mei 2024", GeneralTools.subStringOnlyDateChangeFormat("2024-05-02 09:05:59"));
		assertEquals("31 Desember 2023", GeneralTools.subStringOnlyDateChangeFormat("2023-12-31"));
		// Month 13 has no name, so the result keeps an empty name between its two spaces.
		assertEquals("01  2024", GeneralTools.subStringOnlyDateChangeFormat("2024-13-01"));
		// The digits of the date are joined into one number: 2024-05-02 becomes 20240502.
		assertEquals(20240502, GeneralTools.dateStringToInt("2024-05-02"));
	}

	@Test
	public void jsonObjectsAreListedByKeyStringAndOthersSkipped() throws Exception {
		// Key "x" maps to a number rather than an object, so it is left out of the list.
		JSONObject json = new JSONObject("{\"2\":{\"id\":2},\"10\":{\"id\":10},\"1\":{\"id\":1},\"x\":5}");
		List<JSONObject> list = GeneralTools.listFromJsonSorted(json);
		// Keys sort as strings, not numbers: "1" < "10" < "2", which gives ids 1, 10, 2 in that
		// order.
		assertEquals(3, list.size());
		assertEquals(1, list.get(0).getInt("id"));
		assertEquals(10, list.get(1).getInt("id"));
		assertEquals(2, list.get(2).getInt("id"));
		// A null object gives a null list, not an empty one.
		assertNull(GeneralTools.listFromJsonSorted(null));
	}

	/** As ProfileFriend's special page: a link tapped offline shows the offline page, not the link. */
	@Test
	public void aLinkTappedOfflineLeavesTheOfflinePage() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		WebView wv = new WebView(act);
		GeneralTools.webViewSetting(wv, "http://127.0.0.1/page", null, null, null, act);
		// The network is switched off only after the WebView is set up, so the check happens when
		// a link is tapped.
		shadowOf(act.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		// Returning true means the client handled the URL itself, and the loaded offline page
		// includes the tapped URL.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1/next"));
		assertTrue(shadowOf(wv).getLastLoadData().data.contains("http://127.0.0.1/next"));
	}

	@Test
	public void preferencesAreSavedAndDeletedOneOrAll() {
		Context ctx = RuntimeEnvironment.getApplication();
		GeneralTools.savePreferences("unlak", "demo", ctx);
		GeneralTools.savePreferences("pwlak", "demo123", ctx);
		assertEquals("demo", GeneralTools.loadPreferences("unlak", "", ctx));
		assertEquals("none", GeneralTools.loadPreferences("missing", "none", ctx));

		// With false, only the named key is removed and the other saved values stay.
		GeneralTools.deletePreferences("unlak", ctx, false);
		assertEquals("", GeneralTools.loadPreferences("unlak", "", ctx));
		assertEquals("demo123", GeneralTools.loadPreferences("pwlak", "", ctx));

		GeneralTools.savePreferences("unlak", "demo", ctx);
		// With true, all saved preferences are cleared, so pwlak goes too although only unlak was
		// named.
		GeneralTools.deletePreferences("unlak", ctx, true);
		assertEquals("", GeneralTools.loadPreferences("pwlak", "", ctx));
	}
}
