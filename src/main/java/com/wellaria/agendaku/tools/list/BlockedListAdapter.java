/*
 * Shows the user's blocked friends, one row per entry, each with an avatar, a name and an unblock
 * button. Row data is a static list of maps read by the keys "userid", "name" and "avatar".
 * setDataList replaces that list and removeSomeList drops one entry, and both call
 * notifyDataSetChanged so the list redraws. The unblock button passes the row's user id, name and
 * index to BlockList.unblockFriend. The list, inflater and image loader are static, so every
 * instance shares them, and each new adapter replaces the inflater and loader.
 */
package com.wellaria.agendaku.tools.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellaria.agendaku.BlockList;
import com.wellaria.agendaku.R;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BlockedListAdapter extends BaseAdapter {
	
	private Activity activity;
	private Context context;
	/**
	 * Reassigned by every constructor, so all instances inflate rows with the inflater from
	 * whichever adapter was built last.
	 */
	private static LayoutInflater inflater = null;
	public static int positionTemanAdapter;
	int size;
	/**
	 * Static, so every instance and the static getter see the same list.
	 */
	private static ArrayList<HashMap<String, String>> alFriends = new ArrayList<HashMap<String,String>>();
	private static JSONObject memInfo, pmMemberInfo, memDisplay;
	private String member_name;
	public static ImageLoader imageLoader;
	
	public static ArrayList<HashMap<String, String>> getArrayDataJobInternal() {
		return alFriends;
	}

	/**
	 * Keeps the caller's list by reference rather than copying it, so later in-place changes by
	 * the caller show up at the next redraw.
	 */
	public void setDataList(ArrayList<HashMap<String, String>> arrayDataJobInternal) {
		Logger.d("dontBeAffraid", "BlockedListAdapter: arrayDataJobInternal: " + arrayDataJobInternal);
		alFriends = arrayDataJobInternal;
		
		Logger.d("dontBeAffraid", "BlockedListAdapter: alFriends: " + alFriends);
		notifyDataSetChanged();
	}
	
	/**
	 * pos must be in 0..size-1, or ArrayList.remove throws IndexOutOfBoundsException; later rows
	 * shift down one index, and the redraw rebinds their buttons to the new positions.
	 */
	public void removeSomeList(int pos){
		alFriends.remove(pos);
		notifyDataSetChanged();
	}
	
	public int countList(){
		return alFriends.size();
	}
	
	public BlockedListAdapter(Activity a,Context context) {
		this.activity = a;
		this.context = context;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		// A recycled row skips inflation and typeface setup and keeps the fonts it got when first
		// inflated.
		if(convertView==null){
			vi = inflater.inflate(R.layout.section_blockedlist_list, null);
			GeneralTools.setTypeFace((ViewGroup) vi, activity.getAssets());
		}
		
		ImageView iv = (ImageView)vi.findViewById(R.id.section_unblockedlist_image_search_friend);
		TextView tvName = ((TextView)vi.findViewById(R.id.section_unblockedlist_text__search_name));
		Button btnUnblock = (Button) vi.findViewById(R.id.section_unblockedlist_btn_unblocked);
		// A new listener is set on every bind so a recycled button acts on its current row; it
		// looks the entry up by position only when clicked.
		btnUnblock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.d("dontBeAffraid","Invite Blocked List Adapter: " + alFriends.get(position).get("userid"));
				BlockList.unblockFriend(alFriends.get(position).get("userid"), alFriends.get(position).get("name"), activity, context, position);
			}
		});
		imageLoader.DisplayImage(alFriends.get(position).get("avatar"), iv);
		tvName.setText(alFriends.get(position).get("name"));
		// Holds the last row bound, which is not necessarily the row whose button is clicked.
		positionTemanAdapter = position;
		
		return vi;
	}
	
	@Override
	public int getCount() {
		size = alFriends.size();
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed index, not the row map; the data is read through
		// getArrayDataJobInternal().
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
