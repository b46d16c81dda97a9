/*
 * Tests UniversalWebview, which loads the URL from its url extra into a WebView. Online, it loads
 * the help page, and the bottom bar's home button starts MainMenu. Offline, it shows the
 * not-connected text as loaded data, and refresh loads the URL once the network is back. The
 * network state is switched by changing the shadow of the active NetworkInfo before each step.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.wellaria.agendaku.tools.GeneralTools;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UniversalWebviewTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	private final String url = GeneralTools.pathWebView + "help";
	private ActivityController<UniversalWebview> screen;

	@After
	public void leave() {
		// The controller is stored by open(), so every test must call open() before this runs.
		screen.pause();
	}

	/** Opens the page as MainMenu's help tile does. */
	private ShadowWebView open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UniversalWebview.class).putExtra("url", url);
		screen = Robolectric.buildActivity(UniversalWebview.class, intent).setup();
		return shadowOf((WebView) screen.get().findViewById(R.id.universalWebView_webview));
	}

	/** The bottom bar's buttons: 0 home, 1 refresh. */
	private void click(int button) {
		((ViewGroup) screen.get().findViewById(R.id.universalWebView_buttonLayout)).getChildAt(button).performClick();
	}

	private static void network(NetworkInfo.State state) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Only the state of the current active network changes; the screen then reads that state
		// through the same ConnectivityManager.
		shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(state);
	}

	@Test
	public void thePageOfTheUrlLoadsAndHomeOpensMainMenu() {
		ShadowWebView web = open();
		assertEquals(url, web.getLastLoadedUrl());
		click(0);
		assertEquals(MainMenu.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineShowsTheOfflinePageAndRefreshReloadsOnceConnected() {
		network(NetworkInfo.State.DISCONNECTED);
		ShadowWebView web = open();
		String offline = screen.get().getString(R.string.webview_not_connected);
		assertEquals(offline, web.getLastLoadData().data);
		// Offline, the URL is never passed to loadUrl, so the offline text is the only thing
		// loaded.
		assertNull(web.getLastLoadedUrl());

		network(NetworkInfo.State.CONNECTED);
		click(1);
		assertEquals(url, web.getLastLoadedUrl());

		// a link followed while offline shows the offline page again, and the link is not loaded over it
		network(NetworkInfo.State.DISCONNECTED);
		ShadowWebView.LoadData before = web.getLastLoadData();
		// True tells the WebView not to load the link itself; the offline page shown in its place
		// is a new LoadData, hence assertNotSame.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading((WebView) screen.get().findViewById(R.id.universalWebView_webview), url + "/more"));
		assertNotSame(before, web.getLastLoadData());
		assertEquals(offline, web.getLastLoadData().data);
	}
}
