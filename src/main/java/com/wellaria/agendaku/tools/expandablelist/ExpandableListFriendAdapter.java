/*
 * Feeds an ExpandableListView with three groups in fixed order: recent chats, friend requests and
 * friends, filled by setupFriends. getChildView shows the chat row layout for groups 0 and 2 and
 * the request layout for group 1, hiding the other. Request rows pass the friend's user id to
 * FriendList's approve or ignore methods when a button is clicked. Chat rows colour unread names,
 * render type "0" messages as HTML and may delete local messages when the item has no user id.
 * Group headers show a title and child count.
 */
package com.wellaria.agendaku.tools.expandablelist;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.FriendList;
import com.wellaria.agendaku.R;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableListFriendAdapter extends BaseExpandableListAdapter {

    private Context ctx = null;
    /**
     * Passed on with ctx to the FriendList approve and ignore calls.
     */
    private Activity act = null;
    /**
     * The item bound most recently; getChildView overwrites it on each call.
     */
    FriendsItem currentItem;

    ArrayList<Group> groups = new ArrayList<Group>();
    /**
     * Holds the last result of the message lookup done while binding a chat row.
     */
    ArrayList<HashMap<String, String>> profileNull = new ArrayList<HashMap<String,String>>();
    ImageLoader imgLoader;
    DatabaseHandler dbHandler;

    public ExpandableListFriendAdapter(Context ctx, Activity act) {
        this.ctx = ctx;
        this.act = act;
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

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(
            R.layout.section_list_friend, parent, false);
        }
        
        RelativeLayout recentFriendListLayout = (RelativeLayout) convertView.findViewById(R.id.section_list_friend_chat_friend_layout);
        TextView nameRecentlyFriend = (TextView) convertView.findViewById(R.id.section_chat_text_name);
        TextView statusMessageRecentlyFriend = (TextView) convertView.findViewById(R.id.section_chat_text_status);
        ImageView ivProfileRecentlyFriend = (ImageView) convertView.findViewById(R.id.section_chat_image_friend);
        
        RelativeLayout requestFriendLayout = (RelativeLayout) convertView.findViewById(R.id.section_list_friend_add_friend_layout);
        TextView nameRequestFriend = (TextView) convertView.findViewById(R.id.section_list_friend_text_req_name);
        ImageView ivProfileRequestFriend = (ImageView) convertView.findViewById(R.id.section_list_friend_image_req_friend);
        Button ibConfirmFriendRequestFriend = (Button) convertView.findViewById(R.id.section_list_friend_btn_req_add);
        Button ibIgnoreFriendRequestFriend = (Button) convertView.findViewById(R.id.section_list_friend_btn_req_remove);

        // The group position picks both the layout half to show and the fields to read; the
        // positions follow the order of setupFriends.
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
            Logger.w("ALEXJORDAN GETNAME CM LIST", "currentItem.getName: " + currentItem.getName());
            Logger.w("ALEXJORDAN GETNAME CM LIST", "currentItem.getUserIdFrom: " + currentItem.getUserIdFrom());
            Logger.w("ALEXJORDAN GETNAME CM LIST", "currentItem.getMessage: " + currentItem.getMessage());
            
			// {user_id}
            if (currentItem.getUserId() == null) {
            	
            	// quotes in the message are doubled so it stays one SQL string literal
            	profileNull = dbHandler.getAllMessageWithQuery(" WHERE message = '" + String.valueOf(currentItem.getMessage()).replace("'", "''") + "'");
            	Logger.w("ALEXJORDAN GETNAME CM LIST", "current message profileNull: " + profileNull);
            	// The first stored message with the same text sets the other party: its receiver
            	// if you sent it, else its sender. All rows to or from that party are deleted.
            	// Example: you are 7 and the row is 12 to 7, so rows with userid_from '12' or
            	// userid_to '12' go.
            	if (profileNull != null && !profileNull.isEmpty()) {
            		
            		if (profileNull.get(0).get("userid_from").equals(String.valueOf(APICall.USERID))) {
            			dbHandler.deleteRow(DatabaseHandler.TABLE_MESSAGES," userid_from = " + sqlLiteral(profileNull.get(0).get("userid_to")) + " OR userid_to = " + sqlLiteral(profileNull.get(0).get("userid_to")));
					} else {
						dbHandler.deleteRow(DatabaseHandler.TABLE_MESSAGES," userid_from = " + sqlLiteral(profileNull.get(0).get("userid_from")) + " OR userid_to = " + sqlLiteral(profileNull.get(0).get("userid_from")));
					}
            	}
            }
            
            if (currentItem.getType() != null) {
            	
            	// Type "0" is HTML with imgLoader as its ImageGetter; other types show the sticker
            	// string, and a null type leaves the status text unset.
            	if (currentItem.getType().equals("0")) {
            		imgLoader.setTextView(statusMessageRecentlyFriend);
                	Spanned span = Html.fromHtml(currentItem.getMessage(), imgLoader, null);
                	statusMessageRecentlyFriend.setText(span);
				} else {
					statusMessageRecentlyFriend.setText(Html.fromHtml(ctx.getResources().getString(R.string.chat_message_sticker_type)));
				}
            }
            imgLoader.DisplayImage(
            currentItem.getAvatar(),
            ivProfileRecentlyFriend);
            break;
            case 1:
            // Request rows use the second layout half; the chat half is hidden so a recycled view
            // shows one row only.
            requestFriendLayout.setVisibility(View.VISIBLE);
            recentFriendListLayout.setVisibility(View.GONE);

            currentItem = (FriendsItem) getChild(groupPosition, childPosition);
            nameRequestFriend.setText(currentItem.getName());
            imgLoader.DisplayImage(
            currentItem.getAvatar(),
            ivProfileRequestFriend);

            // The tags only record the child position.
            ibConfirmFriendRequestFriend.setTag(childPosition);
            ibIgnoreFriendRequestFriend.setTag(childPosition);
            
            // Each bind replaces the listener. The click reads groups at click time with the
            // captured positions, so if setupFriends ran in between, the user id comes from the
            // new list at that index.
            ibConfirmFriendRequestFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.d("JORDAN EXPAND FRIEND ADAPTER", "confirm groups user id friends item: " + groups.get(groupPosition).friendItems.get(childPosition).getUserId());
					FriendList.methodApproveFriendReq(groups.get(groupPosition).friendItems.get(childPosition).getUserId(), ctx, act);
				}
            	
			});
            
            ibIgnoreFriendRequestFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.d("JORDAN EXPAND FRIEND ADAPTER", "ignore groups user id friends item: " + groups.get(groupPosition).friendItems.get(childPosition).getUserId());
					FriendList.methodIgnoreFriendReq(groups.get(groupPosition).friendItems.get(childPosition).getUserId(), ctx, act);
				}
            	
			});
            break;
            case 2:
            requestFriendLayout.setVisibility(View.GONE);
            recentFriendListLayout.setVisibility(View.VISIBLE);
            
            currentItem = (FriendsItem) getChild(groupPosition, childPosition);
            // Friend rows are always black, resetting a dark blue a recycled chat row may carry.
            nameRecentlyFriend.setTextColor(ctx.getResources().getColor(android.R.color.black));
            nameRecentlyFriend.setText(currentItem.getName());
            // A null status empties the text a recycled row may still show.
            if (currentItem.getStatus() != null) {
            	statusMessageRecentlyFriend.setText(Html.fromHtml(currentItem.getStatus()));
			} else {
				statusMessageRecentlyFriend.setText("");
			}
            // The avatar is requested on every bind, so a recycled row gets the new item's image.
            imgLoader.DisplayImage(
            currentItem.getAvatar(),
            ivProfileRecentlyFriend);
            
            Logger.d("ALEX POSISI MUKA", currentItem.getAvatar());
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
        
        // Appends the child count, e.g. two pending requests give the request title followed by "
        // (2)".
        sb.append(" (").append(groups.get(groupPosition).friendItems.size()).append(")");
        text.setText(sb.toString());

        // The arrow points up while expanded and down while collapsed.
        image.setImageResource(isExpanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        image.setVisibility(View.VISIBLE);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, reported as not stable.
        return false;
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

    /**
     * A null chat or request list stands as an empty group, so the groups keep the positions
     * getChildView binds them by. Each list is copied.
     */
    public void setupFriends(ArrayList<FriendsItem> friendChat, ArrayList<FriendsItem> friendRequest, ArrayList<FriendsItem> friendList) {

        groups.clear();
        if (friendChat == null) {
            friendChat = new ArrayList<FriendsItem>();
        }
        if (friendRequest == null) {
            friendRequest = new ArrayList<FriendsItem>();
        }
        // friendChat is non-null here, so this group is always added at index 0.
        if (friendChat != null) {
            Group g1 = new Group();
            if (g1.friendItems != null) {
                g1.friendItems.clear();
            }
            g1.friendItems = new ArrayList<FriendsItem>(friendChat);
            groups.add(g1);
        }

        // Also non-null, so the request group always sits at index 1.
        if (friendRequest != null) {
            Group g2 = new Group();
            if (g2.friendItems != null) {
            	g2.friendItems.clear();
            }
            g2.friendItems = new ArrayList<FriendsItem>(friendRequest);
            groups.add(g2);
        }
        
        // A null friend list adds no third group, and getGroupCount returns 2.
        if (friendList != null) {
            Group g3 = new Group();
            if (g3.friendItems != null) {
                g3.friendItems.clear();
            }
            g3.friendItems = new ArrayList<FriendsItem>(friendList);
            groups.add(g3);
        }

        // Tells the list to rebuild its rows from the replaced groups.
        this.notifyDataSetChanged();
    }

    public static class Group {
        ArrayList<FriendsItem> friendItems = new ArrayList<FriendsItem>();
        /**
         * A new Group holds null until setupFriends assigns it a copy of a list.
         */
        public Group() {
        	friendItems = null;
            if (friendItems != null && !friendItems.isEmpty()) {
            	friendItems.clear();
            }
        }
    }

}
