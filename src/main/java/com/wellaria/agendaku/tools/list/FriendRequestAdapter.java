/*
 * Binds a list of friend-request rows, each a map with "thumb", "name" and "status" keys, into
 * rows of the section_chat_friendrequest_list layout. The constructor stores the list in a static
 * field, so every instance and the static getter and setter read and replace the same list, and
 * getCount and getView both index into it. The row picture URL is GeneralTools.linkImage followed
 * by the row's "thumb" value, and the ImageLoader displays it.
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

import com.wellaria.agendaku.R;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FriendRequestAdapter extends BaseAdapter {

	private Activity activity;

	/**
	 * Static and reassigned by each constructor, so every instance inflates with the inflater of
	 * whichever activity built the latest adapter.
	 */
	private static LayoutInflater inflater = null;
	private static ArrayList<HashMap<String,String>> alFriends
                                                = new ArrayList<HashMap<String,String>>();
	public static ImageLoader imageLoader;

	private static JSONObject memInfo,memDisplay;
	private static JSONObject pmMemberInfo;
	private String member_name;

	int size;
	/**
	 * Holds the position of the row bound most recently by getView, not the position of a row the
	 * user touched.
	 */
	public static int positionTemanAdapter;
	
	public static ArrayList<HashMap<String, String>> getArrayDataJobInternal() {
		return alFriends;
	}

	public static void setArrayDataJobInternal(
			ArrayList<HashMap<String, String>> arrayDataJobInternal) {
		alFriends = arrayDataJobInternal;
	}

	public FriendRequestAdapter(Activity a, ArrayList<HashMap<String, String>> friends) {
		activity = a;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(activity.getApplicationContext());
		alFriends = friends;
		}

	public int getCount() {
		size = alFriends.size();
		Logger.sysout("TemanAdapter - getCount - size: " + size);
		return size;
	}

	/**
	 * Returns the position itself rather than the row map, so callers must look the row up in the
	 * list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Logger.sysout("TemanAdapter - getView");
		View vi=convertView;
		// Only a new view is inflated and given the typeface, so recycled rows keep both, while
		// the child views are looked up again on every call.
		if(convertView==null){
			vi = inflater.inflate(R.layout.section_chat_friendrequest_list, null);
			GeneralTools.setTypeFace((ViewGroup) vi, activity.getAssets());
		}
		positionTemanAdapter=position;
		ImageView imgProfile = (ImageView) vi.findViewById(R.id.section_chat_image_req_friend); // thumb image
		TextView tvNama = (TextView) vi.findViewById(R.id.section_chat_text_req_name); // Nama
		TextView tvStatus = (TextView) vi.findViewById(R.id.section_chat_text_req_status); //Status
		ImageButton btnAdd = (ImageButton) vi.findViewById(R.id.section_chat_text_req_add);
		ImageButton btnRemove = (ImageButton) vi.findViewById(R.id.section_chat_text_req_remove);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.sysout("masuk fra");
				
			}
		});
		imageLoader.DisplayImage(GeneralTools.linkImage +""+alFriends.get(position).get("thumb"), imgProfile);
		tvNama.setText(alFriends.get(position).get("name"));
		tvStatus.setText(alFriends.get(position).get("status"));
		return vi;
	}
}
