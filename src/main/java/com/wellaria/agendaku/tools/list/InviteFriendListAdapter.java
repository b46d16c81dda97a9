/*
 * Shows invited-friend rows, each a map with "avatar", "name", "status" and "userid" keys, in the
 * section_invite_friend_list layout, with a button that cancels the invitation. The list sits in a
 * static field, so setData, removeFromPos and the list constructor on any instance replace or
 * change the list that every instance displays. setData and removeFromPos call
 * notifyDataSetChanged so the ListView redraws, and the cancel button passes the row's "userid"
 * and position to InviteFriend.cancelFriendRequest.
 */
package com.wellaria.agendaku.tools.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellaria.agendaku.InviteFriend;
import com.wellaria.agendaku.R;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class InviteFriendListAdapter extends BaseAdapter {

	private Activity activity;
	private Context ctx;
	private LayoutInflater inflater = null;
	private static ArrayList<HashMap<String,String>> alFriends
                                                = new ArrayList<HashMap<String,String>>();
	public static ImageLoader imageLoader;

	private static JSONObject memInfo,memDisplay;
	private static JSONObject pmMemberInfo;
	private String member_name;

	int size;
	public static int positionTemanAdapter;
	
	public static ArrayList<HashMap<String, String>> getArrayDataJobInternal() {
		return alFriends;
	}

	public void setData(ArrayList<HashMap<String, String>> friends) {
		alFriends = friends;
		notifyDataSetChanged();
	}
	
	/**
	 * Removing shifts every later row down by one, and notifyDataSetChanged makes getView rebind
	 * them so each click handler holds the new index; an index outside 0 to size-1 throws from
	 * ArrayList.remove.
	 */
	public void removeFromPos(int position) {
		alFriends.remove(position);
		notifyDataSetChanged();
	}

	public InviteFriendListAdapter(Activity a, ArrayList<HashMap<String, String>> friends) {
		activity = a;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(activity.getApplicationContext());
		alFriends = friends;
	}
	
	/**
	 * Leaves the list as it is, so rows come from the shared static list or a later setData call;
	 * this is the only constructor that sets ctx.
	 */
	public InviteFriendListAdapter(Activity a, Context context) {
		activity = a;
		ctx = context;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		size = alFriends.size();
		return size;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		if(convertView==null){
			vi = inflater.inflate(R.layout.section_invite_friend_list, null);
			GeneralTools.setTypeFace((ViewGroup) vi, activity.getAssets());
		}
		
		ImageView iv = (ImageView) vi.findViewById(R.id.section_invitefriend_image_search_friend); // image search 
		TextView tvName = (TextView) vi.findViewById(R.id.section_invitefriend_text__search_name); // Name search
		TextView tvStatus = (TextView) vi.findViewById(R.id.section_invitefriend_text_search_status); // Status search
		ImageButton ibCancelReq = (ImageButton) vi.findViewById(R.id.section_invitefriend_btn_cancel_friend_req); // cancel friend request button
		ibCancelReq.setOnTouchListener(GeneralTools.onTouchListenerChangeButton());
		// The "avatar" value goes to the loader as it is, while the other adapters in this package
		// put a base path in front of the image name.
		imageLoader.DisplayImage(alFriends.get(position).get("avatar"), iv);
		tvName.setText(alFriends.get(position).get("name"));
		tvStatus.setText(alFriends.get(position).get("status"));
		// The listener captures this binding's position and reads the row only when clicked, so it
		// uses whatever the static list holds at that index at that moment.
		ibCancelReq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d("dontBeAffraid", "Invite Friend Adapter: " + alFriends.get(position).get("status"));
				InviteFriend.cancelFriendRequest(ctx, activity, alFriends.get(position).get("userid"), position);
			}
		});
		positionTemanAdapter=position;
		return vi;
	}
}
