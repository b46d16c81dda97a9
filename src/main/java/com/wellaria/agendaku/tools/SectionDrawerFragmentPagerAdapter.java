/*
 * Builds the four-tab home pager: tabs 0 to 3 make RecentlyChatList, FriendList, GroupFragment and
 * Lobi fragments, in that order. The same position indexes every lookup here: fragment, title and
 * the three tab icon drawables. Adding or moving a tab means changing each switch together with
 * getCount, or titles and icons drift from their pages.
 */
package com.wellaria.agendaku.tools;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.wellaria.agendaku.FriendList;
import com.wellaria.agendaku.GroupFragment;
import com.wellaria.agendaku.Lobi;
import com.wellaria.agendaku.R;
import com.wellaria.agendaku.RecentlyChatList;

import java.util.Locale;

public class SectionDrawerFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Used to build each fragment and to resolve title strings; act is passed only to
	 * RecentlyChatList.newInstance.
	 */
	private Context ctx;
	private Activity act;

	public SectionDrawerFragmentPagerAdapter(FragmentManager fm, Context ctx, Activity act) {
		super(fm);
		this.ctx = ctx;
		this.act = act;
	}

	@Override
	public Fragment getItem(int position) {

		// A position with no case gets this bare Fragment instead of null.
		Fragment fragment = new Fragment();
		switch (position) {
			case 0:
				fragment = RecentlyChatList.newInstance(ctx, act);
			break;
			case 1:
				fragment = FriendList.newInstance(ctx);
			break;
			case 2:
				fragment = GroupFragment.newInstance(ctx);
			break;
			case 3:
				fragment = Lobi.newInstance(ctx);
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Show 4 total pages.
		return 4;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are upper-cased with the device's default locale, so casing follows that locale's
		// rules. A position with no case returns null.
		Locale l = Locale.getDefault();
		String title = null;
		switch (position) {
			case 0:
				title = ctx.getString(R.string.homepage_tab_chat).toUpperCase(l);
			break;
			case 1:
				title = ctx.getString(R.string.homepage_tab_friend).toUpperCase(l);
			break;
			case 2:
				title = ctx.getString(R.string.homepage_tab_group).toUpperCase(l);
			break;
			case 3:
				title = ctx.getString(R.string.homepage_tab_home).toUpperCase(l);
			break;
		}
		return title;
	}

	/**
	 * Dark icon for a tab that is not selected; selectedIntDrawable gives the light one and
	 * selectorTabIntDrawable the selector resource for the same position.
	 */
	public int unselectedIntDrawable(int position) {
		// A position with no case returns 0, which is never a valid resource id.
		int intDrawable = 0;
		switch (position) {
			case 0:
				intDrawable = R.drawable.tab_chat_black;
			break;
			case 1:
				intDrawable = R.drawable.tab_friend_black;
			break;
			case 2:
				intDrawable = R.drawable.tab_group_black;
			break;
			case 3:
				intDrawable = R.drawable.tab_home_black;
			break;
		}
		return intDrawable;
	}
	
	public int selectorTabIntDrawable(int position) {
		int intDrawable = 0;
		switch (position) {
			case 0:
				intDrawable = R.drawable.tab_selector_chat;
			break;
			case 1:
				intDrawable = R.drawable.tab_selector_friend;
			break;
			case 2:
				intDrawable = R.drawable.tab_selector_group;
			break;
			case 3:
				intDrawable = R.drawable.tab_selector_home;
			break;
		}
		return intDrawable;
	}

	public int selectedIntDrawable(int position) {
		int intDrawable = 0;
		switch (position) {
			case 0:
				intDrawable = R.drawable.tab_chat_white;
			break;
			case 1:
				intDrawable = R.drawable.tab_friend_white;
			break;
			case 2:
				intDrawable = R.drawable.tab_group_white;
			break;
			case 3:
				intDrawable = R.drawable.tab_home_white;
			break;
		}
		return intDrawable;
	}

}
