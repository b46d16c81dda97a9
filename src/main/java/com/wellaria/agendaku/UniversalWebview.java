/*
 * Shows the page named by the launching intent's "url" extra in a WebView, under a custom action
 * bar that holds the stored user's avatar and an editable status line read from DatabaseHandler.
 * onCreate wires everything up: a chrome client drives the percentage progress bar and routes the
 * page's file-chooser requests through startActivityForResult, and onActivityResult completes them
 * through mUploadMessage. A WebViewClient replaces the page with offline HTML when the network is
 * unreachable. The firstTimeHistory flag makes the next finished page clear the back history, so
 * Back leaves the activity instead of reaching stale pages. Refresh, home, Back and onResume build
 * on the same fields.
 */
package com.wellaria.agendaku;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class UniversalWebview extends AdsBaseActivity {
	
	WebView wv;
	/**
	 * urlWebView comes from the intent and is reloaded by refresh; offlinePage is an HTML string
	 * resource shown with loadData whenever the network check fails.
	 */
	String urlWebView, offlinePage;
	Intent intent;
	ProgressBar progBar;
	TextView tvProgBar,tvStatus;
	EditText etEditStatus;
	ImageView profile;
	RelativeLayout rlProgBar, rlBtnLayout;
	private RelativeLayout master;
	boolean clearHistory;	//tandanya untuk apakah webview sekarang masih punya history webview yang pernah diload
	/**
	 * Profile rows from the database; only the first row is ever read.
	 */
	ArrayList<HashMap<String, String>> alHmProfileUser = new ArrayList<HashMap<String, String>>();
	String avatar,status;
	DatabaseHandler db;
	ImageLoader il;
	/**
	 * Screen width minus the avatar width, used below as the width of the status edit field.
	 */
	int intWidthLayout;
	boolean firstTimeHistory = true;	//tanda pada saat pertama kali manggil aplikasi
	private final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Pending WebView upload callback, stored by an openFileChooser overload and answered once in
	 * onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A cancelled chooser or a missing result intent sends null, which tells the WebView
		// nothing was picked. The field is then nulled so a later result cannot reach a callback
		// that was already answered.
		if (requestCode == FILECHOOSER_RESULTCODE){                    
	        if (null == this.mUploadMessage) return;  
	        Uri result = intent == null || resultCode != RESULT_OK ? null  
	                : intent.getData();  
	        mUploadMessage.onReceiveValue(result);  
	        mUploadMessage = null;  
	    }  
	} 
	
	@SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_universal_webview);
		
		
		master = (RelativeLayout) findViewById(R.id.master_head_universal_webview);
		GeneralTools.setTypeFace(master,getAssets());
		
		intent = getIntent();	
		
		urlWebView = intent.getStringExtra("url");
		wv = (WebView) findViewById(R.id.universalWebView_webview);
		progBar = (ProgressBar) findViewById(R.id.universalWebView_progress_bar);
		tvProgBar = (TextView) findViewById(R.id.universalWebView_percent_progress_text);
		rlProgBar = (RelativeLayout) findViewById(R.id.universalWebView_layout_loading);
		rlBtnLayout = (RelativeLayout) findViewById(R.id.universalWebView_buttonLayout);
		offlinePage = this.getResources().getString(R.string.webview_not_connected);
		
		db = new DatabaseHandler(this);
		il = new ImageLoader(UniversalWebview.this);
		
		ViewGroup customView = (ViewGroup) UniversalWebview.this.getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		GeneralTools.setTypeFace(customView,getAssets());
		profile = (ImageView) customView.findViewById(R.id.homepage_avatar);
		tvStatus = (TextView) customView.findViewById(R.id.homepage_status);
		etEditStatus = (EditText) customView.findViewById(R.id.homepage_edit_status);
		

		// Fills GeneralTools.widthScreen, so it must run before the width is read on the next
		// lines.
		GeneralTools.getSizeScreen(UniversalWebview.this);
		tvStatus.setMinWidth(GeneralTools.widthScreen);
		etEditStatus.setMinWidth(GeneralTools.widthScreen);
		// The action bar has not been laid out yet in onCreate, so the avatar's width comes from
		// its layout parameters (40dp) rather than getWidth(), which is still 0 here.
		intWidthLayout = GeneralTools.widthScreen - profile.getLayoutParams().width;
	    
	    ViewGroup.LayoutParams llLp = etEditStatus.getLayoutParams();
	    llLp.width = intWidthLayout;
	    etEditStatus.setLayoutParams(llLp);
	    
	    
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
		actionBar.setCustomView(customView);
		super.expandActionBarCustomView();
		
		if(alHmProfileUser != null && !alHmProfileUser.isEmpty()){
			alHmProfileUser.clear();
		}
		
		// Only the first row is used. If the table is empty, the avatar and status stay unset and
		// the avatar click does nothing.
		alHmProfileUser = db.getAllDataProfileWithQuery("user_profile_table", "");
		

		if (!alHmProfileUser.isEmpty()) {
			
			avatar = alHmProfileUser.get(0).get("avatar");
			status = alHmProfileUser.get(0).get("status");
			
			il.DisplayImage(avatar, profile);
			
			tvStatus.setText(status);
			etEditStatus.setHint(status);
			
		}
		
		// JavaScript, DOM storage and the app cache are enabled for the loaded site, while local
		// file access is turned off.
		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.getSettings().setLoadWithOverviewMode(true);	//untuk fix menu web
        wv.getSettings().setAllowFileAccess(false);
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setUseWideViewPort(true); //untuk fix menu web
		wv.getSettings().setAppCacheEnabled(true);
		wv.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				
				Logger.d("TimeIs", "newProgress: "+newProgress);
				
				progBar.setProgress(newProgress);
				tvProgBar.setText(String.valueOf(newProgress)+"%");
				
			}
			
			// These overloads are not part of the public WebChromeClient API, so they carry no
			// @Override; older WebView versions find them by signature. Each one saves the
			// callback and opens a chooser under the same request code.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {

		        mUploadMessage = uploadMsg;
		        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		        i.addCategory(Intent.CATEGORY_OPENABLE);
		        i.setType("image/*");
		        UniversalWebview.this.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);

		    }

		 	// Unlike the other two overloads, this one asks for any file type. acceptType is
		 	// ignored.
		 	public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
		        mUploadMessage = uploadMsg;
		        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		        i.addCategory(Intent.CATEGORY_OPENABLE);
		        i.setType("*/*");
		        UniversalWebview.this.startActivityForResult( Intent.createChooser( i, "File Browser" ), FILECHOOSER_RESULTCODE);
		    }

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			    mUploadMessage = uploadMsg;
			    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			    i.addCategory(Intent.CATEGORY_OPENABLE);
			    i.setType("image/*");
			    UniversalWebview.this.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
			} 
			
			
		});
		wv.setWebViewClient(new WebViewClient() {
			
			private ProgressDialog progDialog;
			private AlertDialog.Builder builder;
			
			
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The loading overlay appears for every page start and is hidden again in
                // onPageFinished.
                rlProgBar.setVisibility(View.VISIBLE);
				
				Logger.i("universalwebview", "onPageStarted - url: "+url);
				
			super.onPageStarted(view, url, favicon);
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				Logger.i("universalwebview", "shouldOverrideUrlLoading - url: "+url);
				
				// When offline, the offline HTML replaces the page and the history is cleared once it
				// has loaded, so Back cannot reach pages that would fail to load. Returning true
				// keeps the WebView from loading the link over it.
				if (!GeneralTools.checkReachability(UniversalWebview.this)) {
					view.clearHistory();
					firstTimeHistory = true;
					view.loadData(offlinePage, "text/html", "UTF-8");
					return true;
				} 
				// When online, the default result lets the WebView follow the link itself.
				return super.shouldOverrideUrlLoading(view, url);
				
			}
			
			@Override
            public void onPageFinished(WebView view, String url) {

				Logger.i("universalwebview", "onPageFinished - url: "+url);

				if (rlProgBar != null) {
					if (rlProgBar.isShown()) {
						rlProgBar.setVisibility(View.GONE);
					}
				}

				super.onPageFinished(view, url);
				
				// firstTimeHistory is true at startup, after an offline interception and after a
				// refresh, so only the first page to finish after those events clears history. For
				// example, after a refresh the reloaded page becomes the only entry, and Back then
				// closes the activity.
				if (firstTimeHistory) {
					
					firstTimeHistory = false;
					
					wv.clearHistory();
					view.clearHistory();
				}

			}
 
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				
				if (progDialog != null) {
					progDialog.dismiss();	
				}
				
				Logger.i("universalwebview", "onReceivedError - failingUrl: "+failingUrl);
				
				
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				// An error while offline clears history so Back does not return to pages that
				// cannot load.
				if (!GeneralTools.checkReachability(UniversalWebview.this)) {
					
					view.clearHistory();
				}
			}
			
			
			
		});
		
		// The first load follows the same rule as links: the URL when reachable, otherwise the
		// offline HTML. firstTimeHistory starts out true, so the first finished page clears
		// history either way.
		if(GeneralTools.checkReachability(UniversalWebview.this)){
			wv.loadUrl(urlWebView);

		}else{
			wv.loadData(offlinePage, "text/html", "UTF-8");
			wv.clearHistory();
		}
		
		
		// Opens ProfileUser with the first profile row. The status is read again from the database
		// rather than taken from the field, so an edit made on this screen is passed along.
		profile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (!alHmProfileUser.isEmpty()) {
					
					Intent myintent = new Intent(getApplication().getApplicationContext(),ProfileUser.class);
					myintent.putExtra("avatar", avatar);
					myintent.putExtra("nama", alHmProfileUser.get(0).get("name"));
					myintent.putExtra("status", db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "").get(0).get("status"));
					myintent.putExtra("username", alHmProfileUser.get(0).get("username"));
					myintent.putExtra("userid", alHmProfileUser.get(0).get("userid"));
					
					startActivity(myintent);

				}
			}
		});
		
		// Tapping the status swaps the read-only text for the edit field. Back or the Send action
		// swaps them back.
		tvStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tvStatus.clearFocus();
				tvStatus.setVisibility(View.GONE);
				etEditStatus.setVisibility(View.VISIBLE);
			}
		});
		
		etEditStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Send IME action hides the editor and saves through
				// GeneralTools.setMyStatus with the field, the label and the database. Returning
				// false leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					
					etEditStatus.setVisibility(View.GONE);
					tvStatus.setVisibility(View.VISIBLE);
					
					GeneralTools.HiddenKeyboard(etEditStatus, UniversalWebview.this);
					GeneralTools.setMyStatus(UniversalWebview.this,UniversalWebview.this, etEditStatus, tvStatus, db);
					
				}
				return false;
			}
		});

	}
	
	/**
	 * Reloads urlWebView when reachable, otherwise shows the offline page. In both cases
	 * firstTimeHistory is set so the next finished page becomes the start of history.
	 */
	public void universalWebView_refresh(View v) {
		
		v.setOnTouchListener(GeneralTools.onTouchListenerChangeButton());
		
		if (GeneralTools.checkReachability(UniversalWebview.this)) {
			
			wv.loadUrl(urlWebView);
			clearHistory = false;
			firstTimeHistory = true;
			
		} else {
			
			// loadData is asynchronous, so onPageFinished clears the history once the offline
			// page has loaded; the clearHistory below still finds the old page current.
			firstTimeHistory = true;
			
			wv.loadData(offlinePage, "text/html", "UTF-8");
			
			wv.clearHistory();
			clearHistory = true;
			
		}
		
		
	}

	/**
	 * Starts MainMenu without finishing this activity, so this screen stays on the back stack.
	 */
	public void universalWebView_home(View v) {
		
		v.setOnTouchListener(GeneralTools.onTouchListenerChangeButton());
		Intent intent = new Intent(this, MainMenu.class);
		startActivity(intent);
		
	}

	/**
	 * Back steps through three levels in order: an open status editor closes first, then WebView
	 * history is used, and only then does the activity finish.
	 */
	@Override
	public void onBackPressed() {
		
		if(etEditStatus.isShown()){
			
			etEditStatus.setVisibility(View.GONE);
			tvStatus.setVisibility(View.VISIBLE);
			
		}else if(wv.canGoBack()){
			
			wv.goBack();
			
		}else{
			
			super.onBackPressed();

		}
	}
	
	/**
	 * Reloads the avatar on every resume, so an avatar changed in the database while this screen
	 * was hidden shows on return.
	 */
	@Override
	protected void onResume() {
		
		ArrayList<HashMap<String, String>> alhmProfile = new ArrayList<HashMap<String, String>>();
		
		alhmProfile = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
		
		if (!alhmProfile.isEmpty()) {
				
			il.DisplayImage(alhmProfile.get(0).get("avatar"), profile);
			
		}
		
		super.onResume();
	}

}
