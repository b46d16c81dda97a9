/*
 * Renders a chat conversation from a list of row maps holding "userid_from", "type", "message",
 * "datetime" and "hasread", plus "sticker_width", "sticker_height" and "sticker_tot_img" for
 * stickers. getView draws a row on the right when its sender equals APICall.USERID and on the left
 * otherwise. Within a side it shows a sticker for type 1, an image for type 2, a progress bar for
 * type -1 (right side only) and HTML text for any other type. A date divider appears above row 0
 * and above any row whose day differs from the row before it. Tapping an image opens
 * dialogViewImage, which shows it full size and can save it through FileCache. The list is held by
 * reference, so a caller that changes it must call setArrayDataJobInternal or refreshDataList to
 * redraw.
 */
package com.wellaria.agendaku.tools.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.R;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.DialogTools;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.FileCache;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ChatMessageListAdapter extends BaseAdapter{
	
	private Activity activity;
	private Context ctx;
	/**
	 * Static and reassigned by every constructor, so all instances share the inflater of the
	 * adapter built last.
	 */
	private static LayoutInflater inflater = null;
	public static int positionTemanAdapter;
	/**
	 * Static and overwritten on every getView, so code outside reading it gets the progress bar of
	 * whichever row, in any instance, was bound last.
	 */
	public static ProgressBar progBarKanan;
	int size;
	private ArrayList<HashMap<String, String>> alFriends = new ArrayList<HashMap<String,String>>();
	private static JSONObject memInfo, pmMemberInfo, memDisplay;
	private String member_name;
	/**
	 * An instance field, not a local: the sticker and image runnables read it when they run, so
	 * they depend on nothing else writing it in between.
	 */
	private String messageDariLuar;
	public static ImageLoader imageLoader;
	private String imageFriendChat;
	private DatabaseHandler dbHandler;
	private String codeSticker;
	private FileOutputStream fos;
	
	private static Bitmap bmp;
	
	public ChatMessageListAdapter(Activity a, ArrayList<HashMap<String, String>> al, String imageFriend, Context ctx) {
		this.activity = a;
		this.ctx = ctx;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Static, so constructing another adapter replaces the loader every instance uses.
		imageLoader = new ImageLoader(ctx);
		dbHandler = new DatabaseHandler(ctx);
		codeSticker = "";
		imageFriendChat = imageFriend;
		Logger.d("ANDRA NGECHAT ADAPTER LINK", imageFriendChat);
		// The caller's list is kept by reference, not copied.
		alFriends = al;
    }
	
	public ArrayList<HashMap<String, String>> getArrayDataJobInternal() {
		return alFriends;
	}

	public void setArrayDataJobInternal(ArrayList<HashMap<String, String>> arrayDataJobInternal) {
		// A null current list falls to the else branch, which ends holding the argument, since the
		// fresh list made there is overwritten at once.
		if(alFriends != null){
			if(alFriends.isEmpty()){
				// An empty current list is simply replaced and nothing is cleared.
				alFriends = arrayDataJobInternal;
			}
			else{
				// the list handed back may be the one shown: clearing it would empty both
				if(alFriends != arrayDataJobInternal){
					// A caller still holding the old list sees it emptied, because clear() acts on
					// that shared object.
					alFriends.clear();
				}
				alFriends = arrayDataJobInternal;
			}
		}
		else{
			alFriends = new ArrayList<HashMap<String,String>>();
			alFriends = arrayDataJobInternal;
		}
		
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		View vi = convertView;
		
		if(convertView==null){
			vi = inflater.inflate(R.layout.section_chat_message_list, null);
			GeneralTools.setTypeFace((ViewGroup) vi, activity.getAssets());
		}
		
		// Static record of the last row bound, not of any row the user acted on.
		positionTemanAdapter = position;
		
		final TextView tvDividerDate = (TextView)vi.findViewById(R.id.section_chat_divider_date);
		final RelativeLayout layoutKanan = (RelativeLayout)vi.findViewById(R.id.section_chat_msg_right);
		final TextView tvChatKanan = (TextView)vi.findViewById(R.id.section_chat_msg_text_msg_right);
		final ImageView ivStickerKanan = (ImageView)vi.findViewById(R.id.section_chat_msg_img_view_msg_right);
		final TextView tvDateKanan = (TextView)vi.findViewById(R.id.section_chat_msg_text_date_right);
		final TextView tvHasReadKanan = (TextView)vi.findViewById(R.id.section_chat_msg_text_hasread_right);
		final ImageView ivImageKanan = (ImageView)vi.findViewById(R.id.section_chat_msg_img_view_msg_right_img);
		final RelativeLayout layoutImageKanan = (RelativeLayout)vi.findViewById(R.id.section_chat_msg_layout_view_msg_right_img);
		progBarKanan = (ProgressBar)vi.findViewById(R.id.section_chat_msg_progbar_msg_right_progbar);
		
		final RelativeLayout layoutKiri = (RelativeLayout)vi.findViewById(R.id.section_chat_msg_left);
		final TextView tvChatKiri = (TextView)vi.findViewById(R.id.section_chat_msg_text_msg_left);
		final ImageView ivStickerKiri = (ImageView)vi.findViewById(R.id.section_chat_msg_img_view_msg_left);
		final TextView tvDateKiri = (TextView)vi.findViewById(R.id.section_chat_msg_text_date_left);
		final ImageView ivFriend = (ImageView)vi.findViewById(R.id.section_chat_msg_image_friend_left);
		final ImageView ivImageKiri = (ImageView)vi.findViewById(R.id.section_chat_msg_img_view_msg_left_img);
		final RelativeLayout layoutImageKiri = (RelativeLayout)vi.findViewById(R.id.section_chat_msg_layout_view_msg_left_img);
		
		// getView runs on the UI thread, where runOnUiThread runs its runnable at once, so the row
		// is filled before vi is returned; the nested runOnUiThread calls below also run
		// immediately.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Row 0 always shows its date. Pending rows (type -1) skip the check, so they keep
				// whatever divider state the recycled view had.
				if(position == 0){
					tvDividerDate.setVisibility(View.VISIBLE);
					tvDividerDate.setText(GeneralTools.subStringOnlyDateChangeFormat(alFriends.get(position).get("datetime")));
				}else{
					if(Integer.valueOf(alFriends.get(position).get("type")) != -1){
						// Subtracts the integer forms of the date parts of this row and the
						// previous one; zero means the same day, so no divider.
						boolean isSameDate = (GeneralTools.dateStringToInt(GeneralTools.substringOnlyDate(alFriends.get(position).get("datetime")))-GeneralTools.dateStringToInt(GeneralTools.substringOnlyDate(alFriends.get(position-1).get("datetime")))) == 0;
						if(isSameDate){
							tvDividerDate.setVisibility(View.GONE);
						}else{
							tvDividerDate.setVisibility(View.VISIBLE);
							tvDividerDate.setText(GeneralTools.subStringOnlyDateChangeFormat(alFriends.get(position).get("datetime")));
						}
					}
				}
				
				
				// Compares as case-insensitive strings, so the numeric USERID is turned into text
				// first; a match means an outgoing message.
				if(alFriends.get(position).get("userid_from").equalsIgnoreCase(String.valueOf(APICall.USERID))){
					layoutKanan.setVisibility(View.VISIBLE);
					layoutKiri.setVisibility(View.GONE);
					
					// "hasread" must be a numeric string: Integer.valueOf throws
					// NumberFormatException on null or non-digits; only 1 shows the read marker.
					if(Integer.valueOf(alFriends.get(position).get("hasread")) == 1){
						tvHasReadKanan.setVisibility(View.VISIBLE);
					}else{
						tvHasReadKanan.setVisibility(View.GONE);
					}
					
					// With a null type, none of the content or the date below is set, so the
					// recycled view's state stays as it was.
					if(alFriends.get(position).get("type") != null){
						if(Integer.valueOf(alFriends.get(position).get("type")) == 1){
							progBarKanan.setVisibility(View.GONE);
							ivStickerKanan.setVisibility(View.VISIBLE);
							tvChatKanan.setVisibility(View.GONE);
							ivImageKanan.setVisibility(View.GONE);
							layoutImageKanan.setVisibility(View.GONE);
							
							Logger.sysout("cmla alFriends.get(position).get(message): "+alFriends.get(position).get("message"));
							messageDariLuar = alFriends.get(position).get("message");
							// sticker codes are resolved to their image URL through the local sticker table
							if(!messageDariLuar.contains("http")){
								messageDariLuar = dbHandler.getAllStickerListWithQuery(" WHERE sticker_code = "+DatabaseUtils.sqlEscapeString(messageDariLuar)).get(0).get("sticker_result");
							}
							Logger.sysout("cmla alFriends.get(position): "+alFriends.get(position));
							Logger.sysout("cmla getSticker: "+dbHandler.getAllStickerListWithQuery(""));
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Width, height and frame count come from the row and must all
									// be numeric strings for Integer.valueOf.
									imageLoader.DisplayImagePortion(messageDariLuar, ivStickerKanan, Integer.valueOf(alFriends.get(position).get("sticker_width")), Integer.valueOf(alFriends.get(position).get("sticker_height")), Integer.valueOf(alFriends.get(position).get("sticker_tot_img")), activity);
								}
							});
							
							
						}else if(Integer.valueOf(alFriends.get(position).get("type")) == 2){
							
							progBarKanan.setVisibility(View.GONE);
							ivStickerKanan.setVisibility(View.GONE);
							tvChatKanan.setVisibility(View.GONE);
							ivImageKanan.setVisibility(View.VISIBLE);
							layoutImageKanan.setVisibility(View.VISIBLE);
							
							Logger.sysout("cmla alFriends.get(position).get(message): "+alFriends.get(position).get("message"));
							messageDariLuar = alFriends.get(position).get("message");
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									imageLoader.DisplayImage(messageDariLuar, ivImageKanan);
								}
							});
							
							// Rebound on every bind; the click looks the message up by position
							// only when tapped, so the dialog shows the row's current URL.
							ivImageKanan.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dialogViewImage(alFriends.get(position).get("message"));
									Logger.d("GourikiAyame", "messageOnClick: " + alFriends.get(position).get("message"));
								}
							});
							
						}else if(Integer.valueOf(alFriends.get(position).get("type")) == -1){
							// message still being sent: show only the progress bar
							ivStickerKanan.setVisibility(View.GONE);
							tvChatKanan.setVisibility(View.GONE);
							ivImageKanan.setVisibility(View.GONE);
							// The image container stays visible here, unlike the sticker and text
							// cases, while the progress bar shows.
							layoutImageKanan.setVisibility(View.VISIBLE);
							progBarKanan.setVisibility(View.VISIBLE);
						}else{
							progBarKanan.setVisibility(View.GONE);
							ivStickerKanan.setVisibility(View.GONE);
							tvChatKanan.setVisibility(View.VISIBLE);
							ivImageKanan.setVisibility(View.GONE);
							layoutImageKanan.setVisibility(View.GONE);
							// A limit this high lets long messages wrap to their full length,
							// overriding any line cap on the view.
							tvChatKanan.setMaxLines(10000);
							// Passed to Html.fromHtml as its image getter, so inline <img> tags
							// load through a loader tied to this text view; a fresh one is made
							// per bind so it targets the current view.
							ImageLoader p = new ImageLoader(activity);
			        	    p.setTextView(tvChatKanan);
			
			        	    Spanned htmlSpan = Html.fromHtml(alFriends.get(position).get("message"), p, null);
			        	    tvChatKanan.setText(htmlSpan);
						}
						
						
						
						
						// Pending rows have no send time to show yet, so their date is hidden.
						if(Integer.valueOf(alFriends.get(position).get("type")) != -1){
							tvDateKanan.setText(GeneralTools.substringDateTime(alFriends.get(position).get("datetime")));
							tvDateKanan.setVisibility(View.VISIBLE);
						}else{
							tvDateKanan.setVisibility(View.GONE);
						}
					}
					
				}else{
					layoutKanan.setVisibility(View.GONE);
					layoutKiri.setVisibility(View.VISIBLE);
					
					// The incoming side has no pending or null-type branch: "type" must parse
					// here, and only types 1 and 2 get special handling.
					if(Integer.valueOf(alFriends.get(position).get("type")) == 1){
						ivStickerKiri.setVisibility(View.VISIBLE);
						tvChatKiri.setVisibility(View.GONE);
						ivImageKiri.setVisibility(View.GONE);
						layoutImageKiri.setVisibility(View.GONE);
						
						Logger.sysout("cmla alFriends.get(position).get(message): "+alFriends.get(position).get("message"));
						
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								imageLoader.DisplayImagePortion(alFriends.get(position).get("message"), ivStickerKiri, 
										Integer.valueOf(alFriends.get(position).get("sticker_width")), 
										Integer.valueOf(alFriends.get(position).get("sticker_height")), 
										Integer.valueOf(alFriends.get(position).get("sticker_tot_img")), activity);
							}
						});
						
						imageLoader.DisplayImage(imageFriendChat, ivFriend);
						
					}else if(Integer.valueOf(alFriends.get(position).get("type")) == 2){
						ivStickerKiri.setVisibility(View.GONE);
						tvChatKiri.setVisibility(View.GONE);
						ivImageKiri.setVisibility(View.VISIBLE);
						layoutImageKiri.setVisibility(View.VISIBLE);
						
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								imageLoader.DisplayImage(alFriends.get(position).get("message"), ivImageKiri);
							}
						});
						
						ivImageKiri.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialogViewImage(alFriends.get(position).get("message"));
								Logger.d("GourikiAyame", "messageOnClick: " + alFriends.get(position).get("message"));
							}
						});
						
					}else{
						ivStickerKiri.setVisibility(View.GONE);
						tvChatKiri.setVisibility(View.VISIBLE);
						ivImageKiri.setVisibility(View.GONE);
						layoutImageKiri.setVisibility(View.GONE);
						tvChatKiri.setMaxLines(10000);
						ImageLoader p = new ImageLoader(activity);
		        	    p.setTextView(tvChatKiri);

		        	    Spanned htmlSpan = Html.fromHtml(alFriends.get(position).get("message"), p, null);
		        	    tvChatKiri.setText(htmlSpan);
					}
					
					// Incoming rows always show their time and the friend avatar from the URL
					// given to the constructor.
					tvDateKiri.setText(GeneralTools.substringDateTime(alFriends.get(position).get("datetime")));
					Logger.d("datetime", alFriends.get(position).get("datetime"));
					imageLoader.DisplayImage(imageFriendChat, ivFriend);
				}

			}
		});
		
		return vi;
	}
	
	@Override
	public int getCount() {
		size = alFriends.size();
		return size;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Redraws after a caller has changed the list in place, for example through
	 * getArrayDataJobInternal.
	 */
	public void refreshDataList(){
		notifyDataSetChanged();
	}
	
	/**
	 * Opens a full-screen dialog with a transparent background showing the image at urlImg. Since
	 * it cannot be cancelled by the back key or an outside touch, its back button is the only way
	 * shown to close it.
	 */
	private void dialogViewImage(final String urlImg){
		View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_chat_message_view_image, null);
		GeneralTools.setTypeFace((ViewGroup) view, activity.getAssets());
		final Dialog dialog = new Dialog(activity);
		final FileCache fCache = new FileCache(ctx);
		fCache.getFileName(urlImg);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		
		Button backBtn = (Button)dialog.findViewById(R.id.dialog_chat_message_view_image_back);
		Button saveBtn = (Button)dialog.findViewById(R.id.dialog_chat_message_view_image_save);
		ImageView imgView = (ImageView)dialog.findViewById(R.id.dialog_chat_message_view_image_imagechat);
		
		// Transparent background and full-parent size are set on the window after show().
		dialog.show();
		
		imageLoader.DisplayImage(urlImg, imgView);
		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.d("GourikiAyame", "DialogViewImage backBtn");
				dialog.dismiss();
			}
		});
		
		// On success nothing further is shown here; an IOException is logged and answered with a
		// try-again alert, and the dialog stays open either way.
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.d("GourikiAyame", "DialogViewImage saveBtn");
				try {
					fCache.saveFileCatch(urlImg, ctx);
				} catch (IOException e) {
					Logger.e("GourikiAyame", "ChatMessageListAdapter saveBtn", e);
					DialogTools.showAlertOk(activity, activity, R.string.save, activity.getString(R.string.dialog_try_again), R.drawable.icon_agendaku, null);
				}
			}
		});
	}
	
}
