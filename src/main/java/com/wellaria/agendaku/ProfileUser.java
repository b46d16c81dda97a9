/*
 * Shows the signed-in user's profile, read entirely from the extras of the intent that opened it,
 * under a custom action bar titled with the profile string. Nothing is fetched from the server or
 * the database for the text. The avatar goes through ImageLoader, which takes it from memory or
 * the file cache or downloads it in the background.
 */
package com.wellaria.agendaku;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;

/**
 * My own profile, from the extras every screen's avatar passes: avatar, nama, username and status.
 */
public class ProfileUser extends AdsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.startExceptionHandler();
		setContentView(R.layout.activity_profile_user);
		LinearLayout master = (LinearLayout) findViewById(R.id.master_head_profile_user);
		GeneralTools.setTypeFace(master, getAssets());
		// ProfileFriend's bar: the title, and the banner once the screen resumes
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_profile_friend);
		GeneralTools.setTypeFace((ViewGroup) actionBar.getCustomView(), getAssets());
		super.expandActionBarCustomView();
		((TextView) actionBar.getCustomView().findViewById(R.id.profile_friend_custom_action_bar_name)).setText(R.string.profile);

		Intent intentGet = getIntent();
		ImageView ivProfile = (ImageView) findViewById(R.id.profile_user_image);
		TextView tvName = (TextView) findViewById(R.id.profile_user_name_value);
		TextView tvUsername = (TextView) findViewById(R.id.profile_user_username_value);
		TextView tvStatus = (TextView) findViewById(R.id.profile_user_status_value);

		// The avatar extra is a path that is joined to GeneralTools.linkImage to make the full
		// URL.
		new ImageLoader(this).DisplayImage(GeneralTools.linkImage + intentGet.getStringExtra("avatar"), ivProfile);
		// A missing extra gives null, which setText shows as empty text.
		tvName.setText(intentGet.getStringExtra("nama"));
		tvUsername.setText(intentGet.getStringExtra("username"));
		String status = intentGet.getStringExtra("status");
		// The status may hold HTML markup and is rendered through Html.fromHtml; a missing status
		// shows as empty text instead of going to fromHtml.
		tvStatus.setText(status != null ? Html.fromHtml(status) : "");
	}
}
