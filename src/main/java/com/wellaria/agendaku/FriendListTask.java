/*
 * Fetches the current user's profile from a_FriendList.php on a background thread and mirrors it
 * into the main menu's avatar and the local profile table. doInBackground returns the raw
 * response; onPostExecute parses it and acts only when it is JSON with code 200 and a my_data
 * object. It relies on MainMenu's static il, ivProfile, db and alHmAllDataProfileUser being set up
 * before the task runs.
 */
package com.wellaria.agendaku;

import android.os.AsyncTask;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;

import org.json.JSONObject;

class FriendListTask extends AsyncTask<Void, Void, String> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		return APICall.get("a_FriendList.php");
	}

	@Override
	protected void onPostExecute(String result) {
		JSONObject obj=null;
		Logger.d("RUMAH ANDI ADA TEMEN", "Homepage result: "+result);
		try{
			// A null or non-JSON response throws here, which leaves obj null so that nothing below
			// runs.
			obj=new JSONObject(result);
		}catch (Exception e) {

		}

		if(obj != null){
			// A missing code becomes -1, which fails the 200 check just as an error code would.
			int code=obj.optInt("code", -1);
			if(code==200)
			{

				final JSONObject job_mydata = obj.optJSONObject("my_data");
				if(job_mydata != null){
					if(MainMenu.mainmenuActivity != null){
						MainMenu.mainmenuActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								MainMenu.il.DisplayImage(GeneralTools.linkImage+job_mydata.optString("avatar"), MainMenu.ivProfile);
							}
						});
					}
					
					// An empty cached profile list means a new row is inserted. Otherwise only
					// status, avatar, thumb and name are refreshed, so userid and username keep
					// the values from the first insert.
					if(MainMenu.alHmAllDataProfileUser.isEmpty()){
						MainMenu.db.addAllDataProfile(DatabaseHandler.TABLE_PROFILE_USER, 	job_mydata.optInt("userid"),
								job_mydata.optString("username"),
								job_mydata.optString("avatar"),
								job_mydata.optString("thumb"),
								job_mydata.optString("name"),
								job_mydata.optString("status"));
					}else{
						MainMenu.db.updateTable(DatabaseHandler.TABLE_PROFILE_USER, DatabaseHandler.STATUS, job_mydata.optString("status"), "");
						MainMenu.db.updateTable(DatabaseHandler.TABLE_PROFILE_USER, DatabaseHandler.AVATAR, job_mydata.optString("avatar"), "");
						MainMenu.db.updateTable(DatabaseHandler.TABLE_PROFILE_USER, DatabaseHandler.THUMB, job_mydata.optString("thumb"), "");
						MainMenu.db.updateTable(DatabaseHandler.TABLE_PROFILE_USER, DatabaseHandler.NAME, job_mydata.optString("name"), "");

					}
				}
			}
		}

	}
}
