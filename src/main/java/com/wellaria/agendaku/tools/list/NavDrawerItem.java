/*
 * Holds one drawer entry's title and badge; the count is kept as display text, and only setCount
 * ties the badge's visibility to the count.
 */
package com.wellaria.agendaku.tools.list;

/**
 * One row of MainMenu's drawer: a title and, when visible, a count badge.
 */
public class NavDrawerItem {

	private String title;
	/**
	 * Starts at "0" with the badge hidden, so the one-argument constructor gives a plain row.
	 */
	private String count = "0";
	private boolean isCounterVisible = false;

	public NavDrawerItem(String title) {
		this.title = title;
	}

	public NavDrawerItem(String title, boolean isCounterVisible, String count) {
		this.title = title;
		this.isCounterVisible = isCounterVisible;
		this.count = count;
	}

	public String getTitle() {
		return title;
	}

	public String getCount() {
		return count;
	}

	public boolean getCounterVisibility() {
		return isCounterVisible;
	}

	/** The badge shows while the count is above 0. */
	public void setCount(int count) {
		this.count = String.valueOf(count);
		this.isCounterVisible = count > 0;
	}
}
