/*
 * Gives TabHost a blank placeholder view for every tab; the tag is ignored, so all tabs get the
 * same empty view.
 */
package com.wellaria.agendaku.tools;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Content factory for Homepage's tab indicators. The ViewPager shows the pages, so each tab's own
 * content is an empty view.
 */
public class TabManager implements TabHost.TabContentFactory {

	private final Context ctx;

	public TabManager(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public View createTabContent(String tag) {
		View view = new View(ctx);
		// A minimum size of zero, so the placeholder takes no room under the tab strip.
		view.setMinimumWidth(0);
		view.setMinimumHeight(0);
		return view;
	}
}
