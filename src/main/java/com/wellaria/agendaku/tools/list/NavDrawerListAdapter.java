/*
 * Turns a list of NavDrawerItem into drawer rows, showing the count badge only for items that ask
 * for it. The list is public and held by reference, so callers change items in place and then call
 * notifyDataSetChanged to redraw the rows.
 */
package com.wellaria.agendaku.tools.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellaria.agendaku.R;
import com.wellaria.agendaku.tools.GeneralTools;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {

	private Context ctx;
	private Activity activity;
	public ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context ctx, Activity activity, ArrayList<NavDrawerItem> navDrawerItems) {
		this.ctx = ctx;
		this.activity = activity;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list's order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.section_nav_drawer_list, parent, false);
			// The typeface is applied only when a row is inflated; reused rows already have it.
			GeneralTools.setTypeFace((ViewGroup) convertView, activity.getAssets());
		}
		TextView tvTitle = (TextView) convertView.findViewById(R.id.nav_drawer_title);
		TextView tvCount = (TextView) convertView.findViewById(R.id.nav_drawer_counter);

		NavDrawerItem item = navDrawerItems.get(position);
		tvTitle.setText(item.getTitle());
		if (item.getCounterVisibility()) {
			tvCount.setText(item.getCount());
			tvCount.setVisibility(View.VISIBLE);
		} else {
			// Hidden explicitly because a reused row may still show another item's badge.
			tvCount.setVisibility(View.GONE);
		}
		return convertView;
	}
}
