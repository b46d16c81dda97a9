/*
 * Turns the three-group friend adapter into a two-group one by hiding its first group. The hidden
 * group is always filled with an empty list, and every group position coming in from the list view
 * is raised by one before it reaches the parent. Outer group 0 is the parent's group 1, the
 * requests, and outer group 1 is the parent's group 2, the friends. Child views of the friends
 * group get a click listener that passes the friend's profile fields to ProfileFriend.
 */
package com.wellaria.agendaku.tools.expandablelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.wellaria.agendaku.ProfileFriend;

import java.util.ArrayList;

/**
 * FriendList's two groups: 0 the friend requests, 1 the friends. They are the request and friend
 * groups of ExpandableListFriendAdapter, whose chat group stays empty and hidden, so every group
 * position is shifted by one on the way in. A friend row opens ProfileFriend.
 */
public class ExpandableListFriendListAdapter extends ExpandableListFriendAdapter {

	private Activity act;

	public ExpandableListFriendListAdapter(Context ctx, Activity act) {
		super(ctx, act);
		this.act = act;
	}

	public void setupFriends(ArrayList<FriendsItem> friendRequest, ArrayList<FriendsItem> friendList) {
		// An empty list in the parent's first slot keeps the parent's numbering of 0 chats, 1
		// requests and 2 friends.
		super.setupFriends(new ArrayList<FriendsItem>(), friendRequest, friendList);
	}

	@Override
	public int getGroupCount() {
		// One less than the parent's count drops the chat group; Math.max keeps the count from
		// going below 0 when the parent reports no groups.
		return Math.max(super.getGroupCount() - 1, 0);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return super.getGroup(groupPosition + 1);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return super.getChildrenCount(groupPosition + 1);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return super.getGroupView(groupPosition + 1, isExpanded, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = super.getChildView(groupPosition + 1, childPosition, isLastChild, convertView, parent);
		// getChild is not overridden here, so it is called below with the already shifted
		// position, 2.
		if (groupPosition == 1) {
			final FriendsItem friend = (FriendsItem) getChild(groupPosition + 1, childPosition);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(act, ProfileFriend.class);
					intent.putExtra("avatar", friend.getAvatar());
					intent.putExtra("nama", friend.getName());
					intent.putExtra("status", friend.getStatus());
					intent.putExtra("username", friend.getUsername());
					intent.putExtra("userid", friend.getUserId());
					act.startActivity(intent);
				}
			});
		} else {
			// Rows are reused across groups, so a request row must drop a listener left by a
			// friend row; setOnClickListener had also made it clickable.
			view.setOnClickListener(null);
			view.setClickable(false);
		}
		return view;
	}
}
