/*
 * Feeds an ExpandableListView with recent chats: setupFriends copies a list into a single group,
 * and getChildView binds each item's name, last message and avatar. Read state colours the name,
 * and type "0" messages are parsed as HTML with the ImageLoader supplying images. Binding an item
 * with no user id also deletes local messages from the database. Group headers show a title string
 * and the child count.
 */
package com.wellaria.agendaku.tools.expandablelist;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.R;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableListChatListAdapter extends BaseExpandableListAdapter {

    private Context ctx = null;
    /**
     * The item bound most recently; getChildView overwrites it on each call.
     */
    FriendsItem currentItem;

    ArrayList<Group> groups = new ArrayList<Group>();
    /**
     * Holds the last result of the message lookup done while binding.
     */
    ArrayList<HashMap<String, String>> profileNull = new ArrayList<HashMap<String,String>>();
    ImageLoader imgLoader;
    DatabaseHandler dbHandler;

    public ExpandableListChatListAdapter(Context ctx) {
        this.ctx = ctx;
        imgLoader = new ImageLoader(ctx);
        dbHandler = new DatabaseHandler(ctx);
        if (groups != null && !groups.isEmpty()) groups.clear();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).friendItems.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Inflates section_list_friend only when no recycled view is given, then fills it for the
     * child's group.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(
            R.layout.section_list_friend, parent, false);
        }
        
        RelativeLayout recentFriendListLayout = (RelativeLayout) convertView.findViewById(R.id.section_list_friend_chat_friend_layout);
        TextView nameRecentlyFriend = (TextView) convertView.findViewById(R.id.section_chat_text_name);
        TextView statusMessageRecentlyFriend = (TextView) convertView.findViewById(R.id.section_chat_text_status);
        ImageView ivProfileRecentlyFriend = (ImageView) convertView.findViewById(R.id.section_chat_image_friend);
        
        RelativeLayout requestFriendLayout = (RelativeLayout) convertView.findViewById(R.id.section_list_friend_add_friend_layout);

        // Only group 0 is bound; for any other group the row comes back with whatever a recycled
        // view already showed.
        switch (groupPosition) {
            case 0:
            requestFriendLayout.setVisibility(View.GONE);
            recentFriendListLayout.setVisibility(View.VISIBLE);
            
            currentItem = (FriendsItem) getChild(groupPosition, childPosition);
            
            // check db {is_read}
            if (currentItem.getHasRead().equals("-1") && !currentItem.getUserIdFrom().equals(String.valueOf(APICall.USERID))) {
            	// Unread (has_read "-1") and sent by someone other than APICall.USERID shows in
            	// dark blue; read messages and your own are black.
            	nameRecentlyFriend.setTextColor(ctx.getResources().getColor(R.color.dark_blue));
			} else {
				nameRecentlyFriend.setTextColor(ctx.getResources().getColor(android.R.color.black));
			}
            
            nameRecentlyFriend.setText(currentItem.getName());
            
			// {user_id}
            if (currentItem.getUserId() == null) {

            	// quotes in the message are doubled so it stays one SQL string literal
            	profileNull = dbHandler.getAllMessageWithQuery(" WHERE message = '" + String.valueOf(currentItem.getMessage()).replace("'", "''") + "'");
            	// The first stored message with the same text sets the other party: its receiver
            	// if you sent it, else its sender. Every row to or from that party is then
            	// deleted. Example: you are 7 and the row is 7 to 12, so rows with userid_from
            	// '12' or userid_to '12' go.
            	if (profileNull != null && !profileNull.isEmpty()) {
            		
            		if (profileNull.get(0).get("userid_from").equals(String.valueOf(APICall.USERID))) {
            			dbHandler.deleteRow(DatabaseHandler.TABLE_MESSAGES," userid_from = " + sqlLiteral(profileNull.get(0).get("userid_to")) + " OR userid_to = " + sqlLiteral(profileNull.get(0).get("userid_to")));
					} else {
						dbHandler.deleteRow(DatabaseHandler.TABLE_MESSAGES," userid_from = " + sqlLiteral(profileNull.get(0).get("userid_from")) + " OR userid_to = " + sqlLiteral(profileNull.get(0).get("userid_from")));
					}
            	}
            }
            
            if (currentItem.getType() != null) {
            	
            	// Type "0" is HTML text; imgLoader is its ImageGetter for img tags. Any other type
            	// shows the sticker string; a null type leaves the status text unset.
            	if (currentItem.getType().equals("0")) {
            		imgLoader.setTextView(statusMessageRecentlyFriend);
                	Spanned span = Html.fromHtml(currentItem.getMessage(), imgLoader, null);
                	statusMessageRecentlyFriend.setText(span);
				} else {
					statusMessageRecentlyFriend.setText(Html.fromHtml(ctx.getResources().getString(R.string.chat_message_sticker_type)));
				}
            }
            // The avatar is requested on every bind, so a recycled row is given the new item's
            // image.
            imgLoader.DisplayImage(
            currentItem.getAvatar(),
            ivProfileRecentlyFriend);
            break;
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).friendItems.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(
            R.layout.section_chat_expandablelist, parent, false);
        }

        TextView text = (TextView) convertView.findViewById(R.id.groupHeader);
        ImageView image = (ImageView) convertView.findViewById(R.id.expandableIcon);
        
        StringBuilder sb = new StringBuilder();
        if (groupPosition == 0)
        	sb.append(ctx.getString(R.string.chat_friend_chat));
        else if (groupPosition == 1)
            sb.append(ctx.getString(R.string.chat_friend_request));
        else if (groupPosition == 2)
        	sb.append(ctx.getString(R.string.chat_friend_list));
        
        // Appends the child count, e.g. three chats give the chat title followed by " (3)".
        sb.append(" (").append(groups.get(groupPosition).friendItems.size()).append(")");
        text.setText(sb.toString());

        // The arrow points up while the group is expanded and down while collapsed.
        image.setImageResource(isExpanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        image.setVisibility(View.VISIBLE);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, reported as stable.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static String sqlLiteral(String value) {
        // Quotes the value as an SQL string literal with embedded quotes doubled: O'Neil becomes
        // 'O''Neil'. A null value becomes 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    public void setupFriends(ArrayList<FriendsItem> friendChat) {

        // A null list leaves no groups at all; otherwise the single group holds a copy, so later
        // changes to the caller's list do not reach the adapter until it is called again.
        groups.clear();
        if (friendChat != null) {
            Group g1 = new Group();
            if (g1.friendItems != null) {
                g1.friendItems.clear();
            }
            g1.friendItems = new ArrayList<FriendsItem>(friendChat);
            groups.add(g1);
        }
        notifyDataSetChanged();
    }

    public static class Group {
    	ArrayList<FriendsItem> friendItems = new ArrayList<FriendsItem>();
        /**
         * A new Group holds null until setupFriends assigns it a list.
         */
        public Group() {
        	friendItems = null;
            if (friendItems != null && !friendItems.isEmpty()) {
            	friendItems.clear();
            }
        }
    }

}
