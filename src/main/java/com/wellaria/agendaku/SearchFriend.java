/*
 * Lets the user search for another user by text typed in a search box placed in the action bar.
 * Pressing the keyboard's search action posts the current user id and the text to the search
 * endpoint in a background task, with a progress dialog shown until it returns. A JSON answer with
 * a true "status" clears the box; any other answer leaves the text in place.
 */
package com.wellaria.agendaku;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;

import org.json.JSONObject;

public class SearchFriend extends AdsBaseActivity {
	EditText etSearchFriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_friend);
		// The search box is inflated with no parent and then set as the action bar's custom view,
		// so it is looked up through this view, not the activity.
		ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_action_bar_search, null);
		etSearchFriend = (EditText) view.findViewById(R.id.search_edit_text);
		etSearchFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action triggers a query. Returning false keeps the keyboard's
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchFriend();
				}
				return false;
			}
		});
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
		actionBar.setCustomView(view);
		super.expandActionBarCustomView();
	}
	
	private void searchFriend(){
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			private ProgressDialog progDialog;

			@Override
			protected String doInBackground(Void... params) {
				// Sends the signed-in id from APICall.USERID together with the raw search text.
				return APICall.post("user/searchUser", "userid", String.valueOf(APICall.USERID), "target", etSearchFriend.getText().toString());
			}

			@Override
			protected void onPostExecute(String result) {
				JSONObject obj = null;
				try {
					obj = new JSONObject(result);
				} catch (Exception e) {
				}
				if (obj != null) {
					boolean status = false;
					try {
						status = obj.getBoolean("status");
					} catch (Exception e) {
					}
					if (status) {
						etSearchFriend.setText(null);
					}
				}
				if (progDialog.isShowing()) {
					progDialog.dismiss();
				}

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progDialog = ProgressDialog.show(SearchFriend.this, getString(R.string.login_login_button), getString(R.string.dialog_signing), true, false);
			}
		};
		// Unlike the other screens, this task runs with plain execute.
		asyncTask.execute(null, null, null);
	}
}
