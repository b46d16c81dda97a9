/*
 * Shows recent chat conversations, each a map with keys such as "name", "hasread", "userid_from",
 * "userid", "message", "message_type" and "avatar", in the section_recent_chat_friendchat_list
 * layout. The list is set through setArrayDataJobInternal, which also redraws, while
 * refreshDataList only redraws. Binding a row also reaches the local message database through
 * DatabaseHandler: a row without a "userid" causes the stored messages of that conversation to be
 * deleted. The sqlLiteral helper quotes the values placed into those SQL clauses.
 */
package com.wellaria.agendaku.tools.list;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.R;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class RecentlyChatListAdapter extends BaseAdapter {
	
	private Activity activity;
	private Context ctx;
	ArrayList<HashMap<String, String>> profileNull = new ArrayList<HashMap<String,String>>();
	
	
	private static LayoutInflater inflater = null;
	private ArrayList<HashMap<String,String>> alhmRecentlyChat
												= new ArrayList<HashMap<String,String>>();
	public static ImageLoader imageLoader;

	private DatabaseHandler dbHandler;
	
	private static JSONObject memInfo,memDisplay;
	private static JSONObject pmMemberInfo;

	int size;
	public static int positionTemanAdapter;

	/**
	 * ImageLoader and DatabaseHandler both take ctx, and the list stays empty until
	 * setArrayDataJobInternal is called.
	 */
	public RecentlyChatListAdapter(Activity a, Context context) {
		activity = a;
		ctx = context;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(ctx);
		
		//Set DB Handler
		dbHandler = new DatabaseHandler(ctx);
	}

	public ArrayList<HashMap<String, String>> getArrayDataJobInternal() {
		return alhmRecentlyChat;
	}

	public void setArrayDataJobInternal(ArrayList<HashMap<String, String>> arrayDataJobInternal) {
		if(alhmRecentlyChat != null) {
			if(!alhmRecentlyChat.isEmpty()) {
				alhmRecentlyChat = null;
			}
		}
		alhmRecentlyChat = arrayDataJobInternal;
		notifyDataSetChanged();
	}

	public int getCount() {
		size = alhmRecentlyChat.size();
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
			vi = inflater.inflate(R.layout.section_recent_chat_friendchat_list, null);
			GeneralTools.setTypeFace((ViewGroup) vi, activity.getAssets());
		}
		TextView nameRecentlyFriend = (TextView) vi.findViewById(R.id.section_friend_chat_text_name);
		TextView statusMessageRecentlyFriend = (TextView) vi.findViewById(R.id.section_friend_chat_text_status);
		ImageView ivProfileRecentlyFriend = (ImageView) vi.findViewById(R.id.section_recent_chat_image_friendchat);
		
		// The name turns dark blue only for an unread row ("hasread" is "-1") whose last message
		// came from someone other than the signed-in user APICall.USERID. Every other case sets it
		// back to black, which a recycled view needs.
		if(alhmRecentlyChat.get(position).get("hasread").equals("-1") && !alhmRecentlyChat.get(position).get("userid_from").equals(String.valueOf(APICall.USERID))) {
			nameRecentlyFriend.setTextColor(ctx.getResources().getColor(R.color.dark_blue));
		} else {
			nameRecentlyFriend.setTextColor(ctx.getResources().getColor(android.R.color.black));
		}
		nameRecentlyFriend.setText(alhmRecentlyChat.get(position).get("name"));
		
		
		// A row whose "userid" is missing or empty triggers a lookup of stored messages with the
		// same text. The first match decides the other party, "userid_to" if the current user sent
		// it and "userid_from" otherwise, and every message from or to that party is deleted.
		if(alhmRecentlyChat.get(position).get("userid") == null || alhmRecentlyChat.get(position).get("userid").equalsIgnoreCase("")) {
			// quotes in the message are doubled so they stay inside the SQL literal
			String message = alhmRecentlyChat.get(position).get("message");
			profileNull  = dbHandler.getAllMessageWithQuery(" WHERE message = '" + (message == null ? null : message.replace("'", "''")) + "'");
			
			if(profileNull != null) {
				if(!profileNull.isEmpty()) {
					if(profileNull.get(0).get("userid_from").equals(String.valueOf(APICall.USERID))) {
						dbHandler.deleteRow(DatabaseHandler.TABLE_MESSAGES, " userid_from = " + sqlLiteral(profileNull.get(0).get("userid_to")) + " OR userid_to = " + sqlLiteral(profileNull.get(0).get("userid_to")));
					} else {
						dbHandler.deleteRow(DatabaseHandler.TABLE_MESSAGES, " userid_from = " + sqlLiteral(profileNull.get(0).get("userid_from")) + " OR userid_to = " + sqlLiteral(profileNull.get(0).get("userid_from")));
					}
				}
			}
		}
		
		// Type "0" is text parsed as HTML, with the image loader serving as the image getter for
		// embedded images. Types "1" and "2" show fixed sticker and image labels from resources.
		if(alhmRecentlyChat.get(position).get("message_type").equals("0")) {
			imageLoader.setTextView(statusMessageRecentlyFriend);
			Spanned htmlSpan = Html.fromHtml(alhmRecentlyChat.get(position).get("message"), imageLoader, null);
			statusMessageRecentlyFriend.setText(htmlSpan);
		} else if (alhmRecentlyChat.get(position).get("message_type").equals("1")) {
			statusMessageRecentlyFriend.setText(Html.fromHtml(ctx.getResources().getString(R.string.chat_message_sticker_type)));
		} else if (alhmRecentlyChat.get(position).get("message_type").equals("2")) {
			statusMessageRecentlyFriend.setText(Html.fromHtml(ctx.getResources().getString(R.string.chat_message_image_type)));
		}
		
		
		imageLoader.DisplayImage(alhmRecentlyChat.get(position).get("avatar"), ivProfileRecentlyFriend);
		positionTemanAdapter=position;
		return vi;
	}

	public void refreshDataList() {
		notifyDataSetChanged();
	}

	/**
	 * Wraps the value in single quotes and doubles any quote inside it, so it's becomes 'it''s',
	 * while null becomes the bare SQL NULL.
	 */
	private static String sqlLiteral(String value) {
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}
}
