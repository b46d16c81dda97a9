/*
 * Checks that the signed-in user's profile screen shows the stored profile, and that the avatar in
 * the custom action bar of every AdsBaseActivity screen opens it with the same extras. Before each
 * test, the profile is fetched from the server and stored locally as MainMenu would store it.
 * tapAvatar sets up a screen, taps its avatar and returns the recorded intent. The intent is what
 * carries the name, username, status and avatar URL to ProfileUser.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProfileUserTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	/** Signs in and stores my profile as MainMenu does. */
	@Before
	public void myProfile() throws Exception {
		Harness.signIn("demo", "demo123");
		// Data comes from the API rather than literals, so the expected values track whatever the
		// server returns for user 1.
		JSONObject me = APICall.getMyProfile(1).getJSONObject("data");
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addAllDataProfileUser(1, me.getString("name"), me.getString("status"),
				me.getString("avatar"), me.getString("thumb"), me.getString("level"), me.getString("username"));
	}

	/**
	 * Takes any AdsBaseActivity because the avatar lives in the shared custom action bar. The
	 * screen is paused after the tap, as it would be when ProfileUser opens over it.
	 */
	private static Intent tapAvatar(ActivityController<? extends AdsBaseActivity> screen) {
		AdsBaseActivity activity = screen.setup().get();
		activity.getSupportActionBar().getCustomView().findViewById(R.id.homepage_avatar).performClick();
		screen.pause();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void mySettingsAvatarShowsMyProfile() throws Exception {
		Intent intent = tapAvatar(Robolectric.buildActivity(Setting.class));
		assertEquals(ProfileUser.class.getName(), intent.getComponent().getClassName());
		// ProfileUser is built from the recorded intent, so it sees exactly the extras the Setting
		// screen put in.
		ActivityController<ProfileUser> shown = Robolectric.buildActivity(ProfileUser.class, intent).setup();
		Activity profile = shown.get();

		assertEquals("Demo", ((TextView) profile.findViewById(R.id.profile_user_name_value)).getText().toString());
		assertEquals("demo", ((TextView) profile.findViewById(R.id.profile_user_username_value)).getText().toString());
		assertEquals("Hello there", ((TextView) profile.findViewById(R.id.profile_user_status_value)).getText().toString());
		final ImageView avatar = (ImageView) profile.findViewById(R.id.profile_user_image);
		Harness.waitFor("my avatar", () -> avatar.getDrawable() != null);
		// demo.png is 32 pixels wide
		assertEquals(32, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		shown.pause();
	}

	@Test
	public void everyActionBarAvatarOpensMyProfile() throws Exception {
		Intent home = new Intent(RuntimeEnvironment.getApplication(), Homepage.class)
				.putExtra("avatar", "").putExtra("thumb", "").putExtra("status", "Hello there");
		Intent web = new Intent(RuntimeEnvironment.getApplication(), UniversalWebview.class).putExtra("url", "about:blank");
		// Four screens with different start-up needs: Homepage needs the avatar, thumb and status
		// extras, and UniversalWebview needs a url.
		Intent[] opened = { tapAvatar(Robolectric.buildActivity(Homepage.class, home)), tapAvatar(Robolectric.buildActivity(UniversalWebview.class, web)),
				tapAvatar(Robolectric.buildActivity(InviteFriend.class)), tapAvatar(Robolectric.buildActivity(BlockList.class)) };
		for (Intent intent : opened) {
			assertEquals(ProfileUser.class.getName(), intent.getComponent().getClassName());
			// The stored avatar file name reaches ProfileUser as a full URL under the server's
			// media path.
			assertEquals(APICall.SERVER + "/media/demo.png", intent.getStringExtra("avatar"));
			// The name travels under the key "nama", while the other extras use English keys.
			assertEquals("Demo", intent.getStringExtra("nama"));
			assertEquals("demo", intent.getStringExtra("username"));
			assertEquals("Hello there", intent.getStringExtra("status"));
		}
	}
}
