/*
 * Shows the stored conversation with one friend and keeps it current while it is open. onCreate
 * reads the friend's id from the intent, builds the list from the database and publishes the
 * screen in static fields that other code reads: chatMessageActivity for the screen's lifetime,
 * activeMessageActivity while it is resumed, and chatMessageUserIdTemen for the friend's id. Each
 * reload first marks the friend's unread messages as read and then gives the adapter a fresh query
 * result. onResume reloads and jumps to the newest message.
 */
package com.wellaria.agendaku;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.list.ChatMessageListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The conversation with one friend: the stored messages with that friend in date order, mine on
 * the right and theirs on the left. The message pollers call refreshListForChat and refreshList
 * after they store messages.
 */
public class ChatMessage extends AdsBaseActivity {

	/** Set from onCreate until onDestroy. */
	public static ChatMessage chatMessageActivity = null;
	/** Set while the conversation is in front. */
	public static ChatMessage activeMessageActivity = null;
	/**
	 * The friend id of the last conversation opened; nothing here resets it when the screen
	 * closes.
	 */
	public static int chatMessageUserIdTemen = -1;
	/** While set, the pollers leave the list alone. */
	public static boolean uploadingImage = false;

	private ListView lvMessage;
	private ChatMessageListAdapter cmla;
	private DatabaseHandler db;
	private String strFriendUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.startExceptionHandler();

		Intent intent = getIntent();
		strFriendUserId = intent.getStringExtra("friend_user_id");
		// A push from a sender who is not in the friend table comes without the friend.
		if (strFriendUserId == null) {
			finish();
			return;
		}
		// The string form of the id, not this int, is what getMessages and refreshList bind into
		// their queries.
		chatMessageUserIdTemen = Integer.parseInt(strFriendUserId);

		setContentView(R.layout.activity_chat_message);
		GeneralTools.setTypeFace((ViewGroup) findViewById(R.id.master_head_chat_message), getAssets());
		// ProfileFriend's bar: the title, and the banner once the screen resumes
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_profile_friend);
		GeneralTools.setTypeFace((ViewGroup) actionBar.getCustomView(), getAssets());
		super.expandActionBarCustomView();
		((TextView) actionBar.getCustomView().findViewById(R.id.profile_friend_custom_action_bar_name)).setText(intent.getStringExtra("friend_name"));

		db = new DatabaseHandler(this);
		lvMessage = (ListView) findViewById(R.id.chat_message_listview);
		// The adapter gets the friend's thumbnail as a full URL, GeneralTools.linkImage followed
		// by the path from the intent.
		cmla = new ChatMessageListAdapter(this, getMessages(), GeneralTools.linkImage + intent.getStringExtra("friend_thumb"), this);
		lvMessage.setAdapter(cmla);
		// Set last, once db, the list and the adapter exist, because refreshList needs all three.
		chatMessageActivity = this;
	}

	private ArrayList<HashMap<String, String>> getMessages() {
		// Every row the friend sent or received, in both directions; messageid breaks ties between
		// messages with the same datetime, so the order stays the same from one reload to the
		// next.
		return db.getAllMessageWithQuery(" WHERE userid_from = ? OR userid_to = ? ORDER BY datetime ASC, messageid ASC",
				strFriendUserId, strFriendUserId);
	}

	/**
	 * Reloads the messages and scrolls to the newest.
	 */
	public void refreshListForChat() {
		refreshList();
		// getCount() - 1 is the index of the last row, so the newest message comes into view.
		lvMessage.setSelection(cmla.getCount() - 1);
	}

	/**
	 * Reloads the messages where the list stands. The friend's messages shown here count as read.
	 */
	public void refreshList() {
		// HASREAD -1 marks an unread message; only rows sent by the friend change to 1, so my own
		// messages are untouched, and the update comes before the query so the adapter already
		// gets them as read.
		db.updateTable(DatabaseHandler.TABLE_MESSAGES, DatabaseHandler.HASREAD, "1",
				DatabaseHandler.USERID_FROM + " = ? AND " + DatabaseHandler.HASREAD + " = -1", strFriendUserId);
		cmla.setArrayDataJobInternal(getMessages());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// cmla is null when onCreate returned early for a missing friend id; then no field is set
		// and nothing reloads.
		if (cmla != null) {
			activeMessageActivity = this;
			// the pollers run again, as when Homepage or MainMenu resumes
			GeneralTools.setOLBoolean = true;
			refreshListForChat();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared here so that activeMessageActivity is set only between onResume and onPause.
		activeMessageActivity = null;
	}

	@Override
	protected void onDestroy() {
		// Another instance may have replaced the field in its own onCreate, so only the instance
		// it points to clears it.
		if (chatMessageActivity == this) {
			chatMessageActivity = null;
		}
		super.onDestroy();
	}
}
