/*
 * Static helpers and app-wide shared state for the Android client: slicing and reformatting date
 * strings, reading and writing default SharedPreferences, walking view trees to set a font or the
 * enabled flag, setting up WebViews with a progress overlay and an offline page, and running
 * background APICall requests that update the UI when they finish. The public static fields are
 * global state that other classes read and write. The three path fields are built from
 * APICall.SERVER when the class loads, so that value must be set before GeneralTools is first used
 * for it to count. The AsyncTask helpers use the thread pool executor from Honeycomb on and fall
 * back to execute() on older releases.
 */
package com.wellaria.agendaku.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralTools {

	/**
	 * Filled by getSizeScreen and stay zero until it has run.
	 */
	public static int widthScreen,heightScreen;
	public static String search = "";
	public static String queryMessageRefreshListListMessage;
	public static ArrayList<HashMap<String, String>> newMessage = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> alNewMessage = new ArrayList<HashMap<String, String>>();
	public static Bundle bundleNewMessage = new Bundle();
	public static String linkImage = "";
	/**
	 * Worked out once when the class loads: APICall.SERVER plus a suffix when it is non-null,
	 * otherwise a fixed fallback. Later changes to APICall.SERVER do not update this field.
	 */
	public static String pathImageStickerEmote = APICall.SERVER != null ? APICall.SERVER + "/emoticon/" : "http://site.example/assets/images/emoticon/";
	public static int density;
	public static boolean setOLBoolean;
	public static int totalMmessage = 0;
	public static int totalMnewMessage;
	public static int totalMTest = 0; 
	public static int requestCodeActivity = 434;
	/**
	 * Uses the same load-time choice as pathImageStickerEmote, with a different path appended.
	 */
	public static String pathImageAva = APICall.SERVER != null ? APICall.SERVER + "/media/" : "http://media.site.example/media/";
	public static String pathWebView = APICall.SERVER != null ? APICall.SERVER + "/iframe/" : "http://www.site.example/index.php/iframe/";
	public static String username = "";
	public static String password;
	public static String sessionId;
	public static String regIdGcm="";
	public static String strFriendUserIdGlobal = "";
	public static boolean flagChat = false;
	public static int notifNumber = 0;
	public static int deletedFriendUserId = -1;
	public static boolean boolFromGcm;
	public static String messageJson;
	/**
	 * setMyStatus writes this in onPostExecute, so it holds the outcome of the last status update
	 * that finished, not one still running.
	 */
	public static boolean berhasil;

	
	public static final int PROGRESS_REGISTER = 0;
	public static final int PROGRESS_LOGIN = 1;
	
	/**
	 * Preference key under which the selected phone entry name is stored; getAgendakuPhone reads
	 * it.
	 */
	public static final String DEFAULT_PHONE_NUMBER="defaultPhoneNumberAgendakuWellaria";

	
	static{
		// Built once at class load from whatever strFriendUserIdGlobal holds at that moment. Later
		// assignments to that id do not rebuild this string.
		queryMessageRefreshListListMessage = " WHERE userid_from =" +GeneralTools.strFriendUserIdGlobal+
				" OR userid_to ="+ strFriendUserIdGlobal +" ORDER BY datetime ASC";		
	}
	
	/**
	 * Drops the first 13 characters and the last one. For a 20-character input it returns indices
	 * 13 to 18. Input of exactly 14 characters gives an empty string. Shorter or null input throws
	 * inside the try, and the exception's toString text is returned instead, so the caller gets a
	 * non-JSON string.
	 */
	public static String JSONCallBackRemover(String strJSON){
		String strReturn = "";
		
		try {
		Logger.i("DEV NGECALL REMOVER JSON", strJSON);
		Logger.i("DEV SUBSTRING", strJSON.substring(13, strJSON.length() - 1));
		strReturn = strJSON.substring(13, strJSON.length() - 1);
		} catch (Exception e) {
			strReturn = e.toString();
		}
		
		return strReturn;
	}
	
	/**
	 * Expects the 19-character yyyy-MM-dd HH:mm:ss form. It keeps indices 11 to 15, the HH:mm
	 * part, and cuts the trailing :ss. Shorter input throws StringIndexOutOfBoundsException.
	 */
	public static String substringDateTime(String strDateTime){
		return strDateTime.substring(11,strDateTime.length()-3);
		 
	}
	
	/**
	 * Keeps the first 10 characters, the yyyy-MM-dd part; input shorter than 10 characters throws.
	 */
	public static String substringOnlyDate(String strDateTime){
		return strDateTime.substring(0,10);
		 
	}
	
	/**
	 * Reads the year at 0–4, the month at 5–7 and the day at 8–10, then returns "day MonthName
	 * year" with Indonesian month names. For example, month "03" puts "Maret" between the day and
	 * the year. A month outside 01–12 leaves the name empty, which gives the day, two spaces and
	 * the year.
	 */
	public static String subStringOnlyDateChangeFormat(String strDateTime){
		String strDateBfrChangeFormat = strDateTime.substring(0,10);
		String strMonth = strDateBfrChangeFormat.substring(5,7);
		String strDate =  strDateBfrChangeFormat.substring(8,10);
		String strMonthAfterChange = "";
		String strYear = strDateBfrChangeFormat.substring(0,4);
		String strFinalDateReturn = "";
		
		if(strMonth.equalsIgnoreCase("01")){
			strMonthAfterChange = "Januari";
		}else if(strMonth.equalsIgnoreCase("02")){
			strMonthAfterChange = "Februari";
		}else if(strMonth.equalsIgnoreCase("03")){
			strMonthAfterChange = "Maret";
		}else if(strMonth.equalsIgnoreCase("04")){
			strMonthAfterChange = "April";
		}else if(strMonth.equalsIgnoreCase("05")){
			strMonthAfterChange = "Mei";
		}else if(strMonth.equalsIgnoreCase("06")){
			strMonthAfterChange = "Juni";
		}else if(strMonth.equalsIgnoreCase("07")){
			strMonthAfterChange = "Juli";
		}else if(strMonth.equalsIgnoreCase("08")){
			strMonthAfterChange = "Agustus";
		}else if(strMonth.equalsIgnoreCase("09")){
			strMonthAfterChange = "September";
		}else if(strMonth.equalsIgnoreCase("10")){
			strMonthAfterChange = "Oktober";
		}else if(strMonth.equalsIgnoreCase("11")){
			strMonthAfterChange = "November";
		}else if(strMonth.equalsIgnoreCase("12")){
			strMonthAfterChange = "Desember";
		}
		
		strFinalDateReturn = strDate+" "+strMonthAfterChange+" "+strYear;
		
		return strFinalDateReturn;
	}
	
	/**
	 * Removing the dashes turns yyyy-MM-dd into an eight-digit yyyyMMdd int, so comparing the
	 * numbers matches date order. Any other leftover character throws NumberFormatException.
	 */
	public static int dateStringToInt(String strDateOnly){
		return Integer.valueOf(strDateOnly.replace("-", ""));
	}
	
	/**
	 * Uses the deprecated Display size getters and stores the result in the shared static fields.
	 */
	public static void getSizeScreen(Activity act) {
		Display display = act.getWindowManager().getDefaultDisplay();
		widthScreen = display.getWidth();
		heightScreen = display.getHeight();
	}
	
	/**
	 * Needs the EditText's window token, so the view must be attached to a window for the keyboard
	 * to hide.
	 */
	public static void HiddenKeyboard(EditText searchText, Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }
    

	/**
	 * Dividing by 1000 and then multiplying back drops the milliseconds; for example, 1234567 ms
	 * becomes 1234 s and then 1234000 ms. The result is formatted in the device's default time
	 * zone.
	 */
	public static String getCurrentTimeDate(){
		 Long tsLong = System.currentTimeMillis()/1000;
		 String ts = tsLong.toString();
		 long timeStamp = Long.valueOf(ts) * 1000;
		 SimpleDateFormat objFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		 
		 
		 objFormatter.setTimeZone(TimeZone.getDefault()); 
		 Calendar objCalendar = Calendar.getInstance(TimeZone.getDefault()); 
		 objCalendar.setTimeInMillis(timeStamp);           
		 String result = objFormatter.format(objCalendar.getTime()); 

		 objCalendar.clear(); 
		 return result;
		 
	}
	
	
	/**
	 * commit() writes to storage synchronously on the calling thread before returning.
	 */
	public static void savePreferences(String key, String value, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putString(key, value);
		spEditor.commit();
  }
	
	/**
	 * value is the default returned when the key is absent. Any exception, for example a
	 * ClassCastException when the key holds a non-String, is swallowed and null is returned, even
	 * if a non-null default was passed.
	 */
	public static String loadPreferences(String key, String value, Context context) {
		String s = null;
		
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			
			s = sp.getString(key, value);
		} catch(Exception exc) {
		}
			
		return s;
  }

	/**
	 * When clearAll is true, every key in the default preferences is cleared, not just the given key.
	 */
	public static void deletePreferences(String key, Context context, boolean clearAll) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor spEditor = sp.edit();
		// When clearAll is true, the key argument is ignored.
		if (!clearAll) {
			spEditor.remove(key);
		}
		else {
			spEditor.clear();
		}
		spEditor.commit();
	}
	
	/**
	 * Reads the name stored under DEFAULT_PHONE_NUMBER, or "XL" when it is unset. It returns the
	 * "number" of the first DatabasePoin phone row whose "name" equals that name, and "" when no
	 * row matches or the table is empty.
	 */
	public static String getAgendakuPhone(Context ctx) {
		String def = GeneralTools.loadPreferences(DEFAULT_PHONE_NUMBER, "XL", ctx);
		
		
		DatabasePoin db = new DatabasePoin(ctx);
		ArrayList<HashMap<String,String>> n = db.getDataPhone();
		
		for(int i =0;i<n.size();i++){
			if(n.get(i).get("name").equals(def)){
				return n.get(i).get("number");
			}
		}
		
		return "";
	}
	
	/**
	 * Returns null for null input. Otherwise it returns the JSONObject values ordered by their
	 * keys compared as strings, so key "10" comes before "2". Keys whose value is not an object
	 * throw JSONException, which is logged, and that key is skipped.
	 */
	public static List<JSONObject> listFromJsonSorted(JSONObject json) {
		List<JSONObject> list = null;
		if(json != null){
			// pastikan data json-nya sorted (ditambahkan ke map dulu)
			SortedMap<String, JSONObject> map = new TreeMap<String, JSONObject>();
			Logger.d("dontBeAffraid", "listFromJsonSorted map: "+ map.toString());
			Iterator i = json.keys();
			Logger.d("dontBeAffraid", "listFromJsonSorted i: " + i.toString());
			String key;
			JSONObject j;
			while (i.hasNext()) {
				try {
					key = i.next().toString();
					Logger.d("dontBeAffraid", "listFromJsonSorted key: " + key.toString());
					j = json.getJSONObject(key);
					Logger.d("DEV NGELIST DARI JSON SORTED KEY ISI KEY", j.toString());
					Logger.d("dontBeAffraid", "listFromJSONSorted j: " + j);
					map.put(key, j);
				}
				catch (JSONException e) {
					Logger.e("dontBeAffraid", "listFromJSONSorted JSONException", e);
				}
		    }
			// The LinkedList is a new list holding the map's values in key order.
			list = new LinkedList<JSONObject>(map.values());
		}
		return list;
	}
	
	/**
	 * Recurses into nested ViewGroups. Button and EditText are TextView subclasses, so all three
	 * branches apply the same font, and other views are left alone. The Typeface is created from
	 * the asset again at every level of the recursion.
	 */
	public static void setTypeFace(ViewGroup viewGroup, AssetManager assets) {
		int childCount = viewGroup.getChildCount();
		Typeface tf = Typeface.createFromAsset(assets, "fonts/roboto_reguler.ttf");
		
		System.out.println("enableDisableViewGroup childCount: " + childCount);
		View view;	
		
		for (int i = 0; i < childCount; i++) {
			view = viewGroup.getChildAt(i);
			
			if (view instanceof ViewGroup) {
				
				setTypeFace((ViewGroup) view, assets);
			}
			else if (view instanceof Button) {
				Button button = (Button)view;		
				button.setTypeface(tf);
			}  
			else if (view instanceof EditText) {
				EditText editText = (EditText)view;		
				editText.setTypeface(tf); 
			} 
			else if (view instanceof TextView) {
				TextView textView = (TextView)view;		
				textView.setTypeface(tf);
			}
		}
	}
	
	/**
	 * Shows a non-cancelable indeterminate dialog whose title and message come from string
	 * resource ids. The font pass runs after show(), once the dialog's window content exists, and
	 * walks from the window's root view.
	 */
	public static void progressDialog(ProgressDialog progDialog, Context ctx, Activity act, int tittle,int msg) {
		progDialog.setTitle(act.getString(tittle));
		progDialog.setMessage(act.getString(msg));
		progDialog.setCancelable(false);
		progDialog.setIndeterminate(true);
		progDialog.show();
		
		setTypeFace((ViewGroup) progDialog.getWindow().getDecorView().findViewById(android.R.id.content).getRootView(), act.getAssets());
	}
	
	/**
	 * Same as the resource-id overload, but takes the title and message as literal strings.
	 */
	public static void progressDialog(ProgressDialog progDialog, Context ctx, Activity act, String setTitle,String setMsg) {
		progDialog.setTitle(setTitle);
		progDialog.setMessage(setMsg);
		progDialog.setCancelable(false);
		progDialog.setIndeterminate(true);
		progDialog.show();
		
		setTypeFace((ViewGroup) progDialog.getWindow().getDecorView().findViewById(android.R.id.content).getRootView(), act.getAssets());
	}
	
	
	// fungsi buat ngeset true or false semua content halaman yang di attach di viewgroup
	public static void setEnableTrueOrFalseViewGroup(ViewGroup viewGroup, boolean trueOrFalse) {
		int childCount = viewGroup.getChildCount();
		
		System.out.println("enableDisableViewGroup childCount: " + childCount);
		View view;	
		
		for (int i = 0; i < childCount; i++) {
			view = viewGroup.getChildAt(i);
			// Every direct child is set here, so the type branches below only repeat the call.
			// Child ViewGroups recurse, so the whole subtree follows. The viewGroup passed in is
			// itself left unchanged.
			view.setEnabled(trueOrFalse);
			if (view instanceof ViewGroup) {
				setEnableTrueOrFalseViewGroup((ViewGroup) view, trueOrFalse);
			}
			else if (view instanceof Button) {
				view.setEnabled(trueOrFalse);
				Button button = (Button)view;		
				button.setEnabled(trueOrFalse);
			}  
			else if (view instanceof EditText) {
				view.setEnabled(trueOrFalse);
				EditText editText = (EditText)view;		
				editText.setEnabled(trueOrFalse);
			}
			else if (view instanceof ImageButton) {
				view.setEnabled(trueOrFalse);
				ImageButton imageButton = (ImageButton)view;		
				imageButton.setEnabled(trueOrFalse);
			}
			else if (view instanceof FrameLayout) {
				view.setEnabled(trueOrFalse);
				FrameLayout frameLayout = (FrameLayout)view;		
				frameLayout.setEnabled(trueOrFalse);
			}
			else if (view instanceof LinearLayout) {
				view.setEnabled(trueOrFalse);
				LinearLayout linearLayout = (LinearLayout)view;		
				linearLayout.setEnabled(trueOrFalse);
			}
			else if (view instanceof RelativeLayout) {
				view.setEnabled(trueOrFalse);
				RelativeLayout relativeLayout = (RelativeLayout)view;		
				relativeLayout.setEnabled(trueOrFalse);
			}
		}
	}

	/**
	 * Press tints the ImageView with a multiply filter. Release or cancel multiplies by opaque
	 * white, which leaves the image colors as they are. Returning false lets the event go on to
	 * other handlers such as click listeners. Any view this is attached to must be an ImageView,
	 * or the cast throws.
	 */
	public static View.OnTouchListener onTouchListenerChangeButton() {
		View.OnTouchListener otl = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					((ImageView) view).setColorFilter(0xFF2C667E,PorterDuff.Mode.MULTIPLY);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					((ImageView) view).setColorFilter(0xFFFFFFFF,PorterDuff.Mode.MULTIPLY);
					break;
				}
				return false;
			}
		};
		return otl;
	}

	/**
	 * Turns on JavaScript, overview mode, wide viewport and app cache, then loads loadURL.
	 * rlProgress appears when a page starts and hides when it finishes or fails. While rlProgress
	 * is shown, tvProgress shows the load percentage.
	 */
	public static void webViewSetting(WebView wv, String loadURL, final TextView tvProgress, ProgressBar pbProgress, final RelativeLayout rlProgress) {
		wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.setWebViewClient(new WebViewClient());
		wv.getSettings().setAppCacheEnabled(true);
		
		wv.setWebChromeClient(new WebChromeClient(){
		    @Override
			public void onProgressChanged(WebView view, int newProgress) 
			{
				super.onProgressChanged(view, newProgress);
				
				// tvProgress is used only when rlProgress is non-null and visible, so a null
				// tvProgress is reached only in that case.
				if(rlProgress!=null && rlProgress.isShown()){
					tvProgress.setText(String.valueOf(newProgress)+ "%");
				}
		   }});
			
		// A WebView keeps a single client, so this one replaces the plain WebViewClient set above.
		wv.setWebViewClient(new WebViewClient() {
		   
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if(rlProgress!=null)rlProgress.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        return super.shouldOverrideUrlLoading(view, url);
		    }
		    
			@Override
			public void onPageFinished(WebView view, String url) {
				if(rlProgress!=null && rlProgress.isShown()){
					rlProgress.setVisibility(View.GONE);
				}
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if(rlProgress!=null)rlProgress.setVisibility(View.GONE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		    
	    wv.loadUrl(loadURL);
	}
	
	/**
	 * Same setup as the five-argument overload, but it checks reachability before the first load
	 * and before each followed link.
	 */
	public static void webViewSetting(WebView wv, String loadURL, final TextView tvProgress, ProgressBar pbProgress, final RelativeLayout rlProgress, final Activity act) {
		wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.setWebViewClient(new WebViewClient());
		wv.getSettings().setAppCacheEnabled(true);
		
		wv.setWebChromeClient(new WebChromeClient(){
		    @Override
			public void onProgressChanged(WebView view, int newProgress) 
			{
				super.onProgressChanged(view, newProgress);
				
				if(rlProgress!=null && rlProgress.isShown()){
					tvProgress.setText(String.valueOf(newProgress)+ "%");
				}
		   }});
			
		wv.setWebViewClient(new WebViewClient() {
		   
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if(rlProgress!=null)rlProgress.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// show the offline page instead when there is no connection
		    	if(!GeneralTools.checkReachability(act)){
		    		// The URL is HTML-escaped before it goes between the two resource fragments,
		    		// so characters such as < or & in it cannot break the surrounding markup.
		    		String offlinePage = act.getResources().getString(R.string.webview_not_connected_profile_awal)+  
		    				TextUtils.htmlEncode(url)+ act.getResources().getString(R.string.webview_not_connected_profile_akhir);
		    		view.loadData(offlinePage, "text/html", "UTF-8");
		    		// true keeps the WebView from loading the link over the offline page
		    		return true;
		    	}
		        return super.shouldOverrideUrlLoading(view, url);
		    }
		    
			@Override
			public void onPageFinished(WebView view, String url) {
				if(rlProgress!=null && rlProgress.isShown()){
					rlProgress.setVisibility(View.GONE);
				}
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if(rlProgress!=null)rlProgress.setVisibility(View.GONE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		    
		// When offline, the initial URL gets the same offline page that link clicks get.
		if(checkReachability(act)){
					wv.loadUrl(loadURL);
            		
		}else{
					String offlinePage = act.getResources().getString(R.string.webview_not_connected_profile_awal)+  
	                		TextUtils.htmlEncode(loadURL)+ act.getResources().getString(R.string.webview_not_connected_profile_akhir);
					
	                wv.loadData(offlinePage, "text/html", "UTF-8");
		}
	}
	
	/**
	 * Posts the EditText text as the user's status, together with APICall.USERID and
	 * APICall.SESSION. On code 200 it shows the text in tvStatus, hides the edit field, saves the
	 * status to the profile table and clears the field. Another code shows the server message or a
	 * fallback message. An unparseable reply shows a yes/no alert. The progress dialog is
	 * dismissed in every case.
	 */
	public static void setMyStatus(final Context ctx, final Activity act, final EditText etEditStatus, final TextView tvStatus, final DatabaseHandler db) {
	AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
		private ProgressDialog progDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The trailing arguments make the dialog indeterminate and not cancelable while the
			// request runs.
			progDialog = ProgressDialog.show(ctx, act.getString(R.string.profile), act.getString(R.string.dialog_update_status), true, false);
		}

		@Override
		protected String doInBackground(Void... params) {	
			// The arguments after the endpoint alternate parameter name and value.
			return APICall.post("recent/insert_status_application", "userid", String.valueOf(APICall.USERID), "status", etEditStatus.getText().toString(), "session", APICall.SESSION);
		}
		@Override
		protected void onPostExecute(String result) {
			
			JSONObject job = null;
			try{
				job = new JSONObject(result);
			}catch(Exception e){
				berhasil = false;
				Logger.d("fuk","catch berhasil? "+berhasil);
			}
			
			if (job != null) {
				// A reply without "code" reads as -1, so it is treated as a failure.
				if (job.optInt("code", -1) == 200) {
					berhasil = true;
					tvStatus.setText(etEditStatus.getText()); 
					// The new status becomes the hint, so it stays visible in the field after the
					// text is cleared below.
					etEditStatus.setHint(etEditStatus.getText());
					etEditStatus.setVisibility(View.GONE);
					tvStatus.setVisibility(View.VISIBLE);
					db.updateTable(DatabaseHandler.TABLE_PROFILE_USER, DatabaseHandler.STATUS, etEditStatus.getText().toString(), "userid = "+APICall.USERID);
					// Cleared only after updateTable, because that call reads the status from this
					// same field.
					etEditStatus.setText("");
					Logger.d("fuk","code 200 berhasil? "+berhasil);
				} else {
					berhasil = false;
					Logger.d("fuk","else code 200 berhasil? "+berhasil);
					String message = job.optString("message", act.getString(R.string.dialog_try_again));
					// An empty server message shows no dialog; a missing message uses the
					// try-again string instead.
					if (message.length() > 0) {
						DialogTools.showAlertOk(act, ctx, R.string.homepage_failed_upstat, message, R.drawable.icon_agendaku, null);
					}
				}
			} else {
				berhasil = false;
				Logger.d("fuk","else job null berhasil? "+berhasil);
				DialogTools.showAlertYesNo(act, ctx, R.string.login_login_button, R.string.dialog_try_again, R.drawable.icon_agendaku, null);
			}
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}
	};
	// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
	// behind them. The Void array is passed as params, which doInBackground ignores.
	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
	}
	else {
		asyncTask.execute();
	}
	Logger.d("fuk","berhasil? "+berhasil);
}
	
	
	/**
	 * Fetches the user's special page name in the background. When the reply parses and "status"
	 * is true, it sets tvSpecialPage to the name, or to the default title resource when the name
	 * is empty. Any other outcome leaves the TextView unchanged.
	 */
	public static void getSpecialPageName(final String userId, final TextView tvSpecialPage, final Activity act) {
		
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			JSONObject job = null;

			@Override
			protected String doInBackground(Void... params) {	
				return APICall.post("profile/getSpecialPageName", "userid", userId); 
			}
			@Override
			protected void onPostExecute(String result) {
				Logger.d("dontBeAffraid", result);
				try {
					job = new JSONObject(result);
				} catch(JSONException e) {
					Logger.e("GENERALTOOLS", "getSpeciaPageName Catch JSON", e);
				}
				
				if (job != null && job.optBoolean("status")) {
					String resultPageName = job.optString("result");
					if (resultPageName.equalsIgnoreCase("")) {
						tvSpecialPage.setText(R.string.profile_special_page_title);
					}
					else {
						tvSpecialPage.setText(resultPageName);
					}
				}
				
				super.onPostExecute(result);
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
		}
		else {
			asyncTask.execute();
		}
	 }
	
	// untuk run the asynctask yang sudah ditentukan sebelumnya
	public static void runTheAsynctask(AsyncTask asyncTask) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
		}
		else {
			asyncTask.execute();
		}
	}
	
	/**
	 * Returns true only for a non-null active network that is both available and connected. Any
	 * exception, such as a missing network-state permission, is logged and counts as unreachable.
	 */
	public static boolean checkReachability(Activity act) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
				return true;
			} 
			else {
				return false;
			}
		}
		catch (Exception e) {
				Logger.v("AGENDAKU", "checkReachability Exception: " + e.toString());
				return false;
		}
		
	}


	/**
	 * Converts dp to pixels by multiplying by the density and adding 0.5 before truncating. For
	 * example, 33 dp at density 1.5 gives 49.5 + 0.5 = 50 px. New RelativeLayout.LayoutParams
	 * replace the existing ones, so rules and margins set earlier are lost.
	 */
	public static void resizeImageViewByDensity(Context ctx, int widthImage, int heightImage, ImageView iv){
		// Get the screen's density scale
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		int pixels = (int) (heightImage * scale + 0.5f);
		int pixelsWidth = (int) (widthImage * scale + 0.5f);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(pixelsWidth, pixels);
		iv.setLayoutParams(lp);
	}
	
	/**
	 * Applies the same dp-to-pixel formula to a single value; for example, 10 at density 2.0 gives
	 * 20.5, which truncates to 20.
	 */
	public static int scallingPixelToDensity(Context ctx, int valuePixel){
		// Get the screen's density scale
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (valuePixel * scale + 0.5f);
	}

}
