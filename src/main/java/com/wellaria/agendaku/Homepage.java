/*
 * Home screen activity: it restores login globals from preferences, builds an action bar with the
 * user's avatar and an editable status line, and links a TabHost of image tabs to a ViewPager of
 * sections. The user's own profile comes from the launch intent's extras, from the local profile
 * table or, if the table query returns null, from the a_FriendList.php API; server data is then
 * written back to the table. Static fields (homepageActvity, profile, tvStatus, etEditStatus, db)
 * let the static getMyOwnData update this screen, so onCreate must run before it. When launched
 * with the "fromgcm" extra, friend requests are fetched again and stored.
 */
package com.wellaria.agendaku;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.SectionsPagerAdapter;
import com.wellaria.agendaku.tools.TabManager;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Homepage extends AdsBaseActivity{

	ViewPager mViewPager;
	SectionsPagerAdapter mSectionsPagerAdapter;
	public static final String PROPERTY_REG_ID = "REG_ID";
	public static Homepage homepageActvity = null;
	static ImageView profile;
	static TextView tvStatus;
	static EditText etEditStatus;
	private RelativeLayout master;
	boolean fromGCMIS ;
	static DatabaseHandler db;
	ImageLoader ilPreview;
	String strThumb, strAvatar, strStatus;
	Intent ambilIntent;
	int intWidthLayout;
	static String avatarLink;
	Dialog dialog;
	Button btnRemove, btnCancel;
	private TabHost mTabHost;
	ViewGroup viewChatList;
	FriendList fragmentChat;
	int pos;
	ImageView imgProfile;
	CheckBox cbIgnore;
	int posisi;
	ArrayList<HashMap<String, String>> alHmStickerType = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> alHmStickerList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> alHmEmoticonList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> alHmAllDataProfile = new ArrayList<HashMap<String, String>>();
	int tabHeight;
	public static boolean isLoadDataFriend = false;
	static String queryTambahan = " ORDER BY name ASC";
	static ArrayList<HashMap<String, String>> alHmAllDataProfileUser = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> alHmAllDataProfileFriendUser = new ArrayList<HashMap<String, String>>();
	RelativeLayout layoutViewProfile;
	ActionBar.TabListener tabListener;
	static Thread activitiesThread = null;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.startExceptionHandler();
		setContentView(R.layout.tab_view_pager_layout);
		
		master = (RelativeLayout) this.findViewById(R.id.master_head_homepage);
		GeneralTools.setTypeFace(master, this.getAssets());
		
		homepageActvity = this;
		
		// Fills username, USERID and SESSION from preferences only when they still hold their
		// unset values (empty, -1, "-1"), so values already in memory are never overwritten.
		if(GeneralTools.username.length()==0)
		{
			String unlak = GeneralTools.loadPreferences("unlak", "", Homepage.this);


			if (unlak.length() > 0) 
			{
				GeneralTools.username = unlak;
			}
		}
		
		// read session 
		if(APICall.USERID==-1)
		{
			String ui = GeneralTools.loadPreferences("user_id", "", Homepage.this);
			
			if (ui.length() > 0)
			{
				APICall.USERID = Integer.valueOf(ui);
			}
		}
		if(APICall.SESSION.equals("-1"))
		{
			String sess = GeneralTools.loadPreferences("user_session", "", Homepage.this);
	
			if (sess.length() > 0)
				APICall.SESSION = sess;
		}
		
	    // Inflated with a null parent, so its root layout attributes are ignored until
	    // setCustomView attaches it to the action bar.
	    ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_action_bar, null);
	    GeneralTools.setTypeFace(view, this.getAssets());
	    
	    profile = (ImageView) view.findViewById(R.id.homepage_avatar);
	    tvStatus = (TextView) view.findViewById(R.id.homepage_status);
	    etEditStatus = (EditText) view.findViewById(R.id.homepage_edit_status);
	    profile.setOnTouchListener(GeneralTools.onTouchListenerChangeButton());
	    
	    GeneralTools.getSizeScreen(this);
	    
	    // Label and edit field are at least one screen wide; the edit field's width is then
	    // narrowed to leave room for the avatar.
	    tvStatus.setMinWidth(GeneralTools.widthScreen);
	    etEditStatus.setMinWidth(GeneralTools.widthScreen);
	    
	    // the avatar is not laid out yet, so its width is read from its layout parameters
	    intWidthLayout = GeneralTools.widthScreen - profile.getLayoutParams().width;
	    
	    ViewGroup.LayoutParams llLp = etEditStatus.getLayoutParams();
		llLp.width = intWidthLayout;
		etEditStatus.setLayoutParams(llLp);

	    ActionBar actionBar = getSupportActionBar();
	    
	    // The two flags combine bitwise: DISPLAY_SHOW_HOME is 2 and DISPLAY_SHOW_CUSTOM is 16,
	    // giving 18, so the title is hidden and the custom view is shown.
	    actionBar.setDisplayOptions(	// harus 18
	    		ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
	    actionBar.setDisplayUseLogoEnabled(false);
	    actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
	    actionBar.setCustomView(view);
	    super.expandActionBarCustomView();
	    ilPreview = new ImageLoader(getApplicationContext());
	    // Assigned to the static field that getMyOwnData and the async callbacks read, so the
	    // static helpers need onCreate to have got this far.
	    db = new DatabaseHandler(this);
		
		///////////////////////KETIKA STATUS TEXTVIEW DI KLIK////////////////////////////////////////
		
		tvStatus.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				tvStatus.clearFocus();
				// Tapping the status swaps the label for the edit field.
				tvStatus.setVisibility(View.GONE);
				etEditStatus.setVisibility(View.VISIBLE);
			}
		});
		
		////////////// MASUK KE EDIT TEXT STATUS/////////////////////////////////
		
		etEditStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the IME send action saves the status. Returning false in every case
					// lets the framework still apply its default handling of the action.
					if (actionId == EditorInfo.IME_ACTION_SEND) { 	
					
					etEditStatus.setVisibility(View.GONE);
					tvStatus.setVisibility(View.VISIBLE);
					
					GeneralTools.HiddenKeyboard(etEditStatus, Homepage.this);
					// The field is hidden before GeneralTools.setMyStatus receives it along with
					// the label and the database.
					GeneralTools.setMyStatus(Homepage.this, Homepage.this, etEditStatus, tvStatus, db);
					}
					
					return false;
				}
		});
		
		//////////// KETIKA PROFILPICT DIKLICK/////////////////////////////////

		profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<HashMap<String, String>> alhmProfile = new ArrayList<HashMap<String, String>>();
				alhmProfile = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");

				// Opens the profile page only when the local profile table has a row, and passes
				// that first row's fields; with an empty table the tap does nothing.
				if (!alhmProfile.isEmpty()) 
				{
					Intent intent = new Intent(Homepage.this.getApplication().getApplicationContext(), ProfileUser.class);
					intent.putExtra("avatar", alhmProfile.get(0).get("avatar"));
					intent.putExtra("nama", alhmProfile.get(0).get("name"));
					intent.putExtra("status", alhmProfile.get(0).get("status"));
					intent.putExtra("username", alhmProfile.get(0).get("username"));
					intent.putExtra("userid", alhmProfile.get(0).get("userid"));
					Homepage.this.startActivity(intent);
				} 
			}
		});
     		
	    mSectionsPagerAdapter = new SectionsPagerAdapter(super.getSupportFragmentManager(), this, Homepage.this);
	    mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		
		// Builds one tab per adapter page. Each indicator gets weight 1 and width 0 so all tabs
		// share the row equally, and each tab's tag is that page's title.
		for(int i=0;i<mSectionsPagerAdapter.getCount();i++)
		{
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			iv.setPadding(4, 4, 4, 4);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageResource(mSectionsPagerAdapter.selectorTabIntDrawable(i));
			iv.setBackgroundResource(R.drawable.tab_host_selector);
			AddTab(this, mTabHost, mTabHost.newTabSpec(mSectionsPagerAdapter.getPageTitle(i).toString()).setIndicator(iv));
		}
		
		// The listener is never removed, so tabHeight is read again on every layout pass, keeping
		// it current after rotations or resizes.
		mTabHost.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		 
		        @Override
		        public void onGlobalLayout() {
		                // Here you can get the size :)
		                tabHeight = mTabHost.getTabWidget().getHeight();
		        }
		});
		
		// Recorded before the "tabfriend" jump below, so pos holds the starting tab, not page 1.
		pos = mTabHost.getCurrentTab();
		if(getIntent().getBooleanExtra("tabfriend", false))
		{
			mViewPager.setCurrentItem(1);
			Logger.i("if tabfriend", "MASUK TAB HOST IF" );
		}
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
							
			@Override
			public void onTabChanged(String tabId) {
				int curPos = mTabHost.getCurrentTab();
				
		        // Tabs 0 to 2 match pager pages. Any other index is ignored.
		        switch (curPos) {
		            case 0:
		            case 1:
		            case 2:
		            	mViewPager.setCurrentItem(curPos);
		            	pos = curPos;
		                break;
		        }
			}
		});
		
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		
			@Override    
		    public void onPageSelected(int position) 
		    {
		    }
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Moves the tab highlight to the pager's current item during every scroll step;
				// together with onTabChanged this keeps tabs and pages in step in both directions.
				int pos = mViewPager.getCurrentItem();
				mTabHost.setCurrentTab(pos);		
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		viewChatList = (ViewGroup)getLayoutInflater().inflate(R.layout.activity_friend_list, null);

		fragmentChat = (FriendList) getSupportFragmentManager().findFragmentById(R.id.chatListView);

	    ambilIntent = getIntent();	 
	    if(ambilIntent!=null)
	    {
		    // Extras missing from the intent come back null; the thumb and avatar are then joined
		    // to GeneralTools.linkImage as given.
		    strAvatar = ambilIntent.getStringExtra("avatar");
		    strStatus = ambilIntent.getStringExtra("status");
		    strThumb = ambilIntent.getStringExtra("thumb");
		    
		    ImageLoader il = new ImageLoader(homepageActvity);
		    il.DisplayImage((GeneralTools.linkImage+strThumb), profile);
		    
		    avatarLink = GeneralTools.linkImage+strAvatar;
		    
		    // The label shows the status parsed as HTML, while the edit field's hint keeps the raw
		    // string.
		    tvStatus.setText(Html.fromHtml(strStatus));
		    etEditStatus.setHint(strStatus);
		    Logger.d("WhyIsEverybodySoPetrified", "ambilIntent!=null");
		    fromGCMIS = ambilIntent.getBooleanExtra("fromgcm", false);
		    
	    }
	    else
	    {
	    	Logger.d("WhyIsEverybodySoPetrified", "else ambilIntent!=null");
	    	getMyOwnData();
	    }
	    // fromGCMIS is set only from the intent's "fromgcm" extra and defaults to false, so the
	    // friend request refresh runs only for launches that carry it.
	    if(fromGCMIS)
	    {
	    	checkFriendRequestFromGCM();
	    }

	}
	
	/**
	 * Each tab's content view comes from a new TabManager bound to this activity; the visible page
	 * comes from the ViewPager.
	 */
	private static void AddTab(Homepage activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
			tabSpec.setContent(new TabManager(activity));
		    tabHost.addTab(tabSpec);
	}
	
	
	/**
	 * Static so other screens can refresh this header. It reads the local profile table first; a
	 * non-null result, even an empty one, is used as is, and only a null result falls through to
	 * the network call below.
	 */
	public static void getMyOwnData()
	{
		if(alHmAllDataProfileUser!=null && !alHmAllDataProfileUser.isEmpty())
		{
			alHmAllDataProfileUser.clear();
		}
		alHmAllDataProfileUser = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
		if(alHmAllDataProfileUser!=null)
		{
			if(homepageActvity!=null)
			{
				// UI changes are posted to the main thread because this method may be called from
				// a non-UI thread; if the activity was destroyed (homepageActvity null) nothing is
				// shown.
				homepageActvity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Logger.d("LeaveOutAllTheRest", "alHmAllDataProfileUser: "+alHmAllDataProfileUser);
						ImageLoader il = new ImageLoader(homepageActvity);
				    	// An empty table leaves the avatar and status unchanged.
				    	if(alHmAllDataProfileUser.size()>0)
				    	{
				    		il.DisplayImage((GeneralTools.linkImage+alHmAllDataProfileUser.get(0).get("thumb")), profile);
						    
						    avatarLink = GeneralTools.linkImage+alHmAllDataProfileUser.get(0).get("avatar");
						    
						    tvStatus.setText(Html.fromHtml((alHmAllDataProfileUser.get(0).get("status"))));
						    etEditStatus.setHint((alHmAllDataProfileUser.get(0).get("status")));
				    	}
					}
				});
			}
		}
		else
		{
			//////////GET MY STATUS ////////
			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
				
				@Override
				protected String doInBackground(Void... params) {
					// Runs off the main thread; the raw response body is handed to onPostExecute.
					return APICall.get("a_FriendList.php");
				}
		
				@Override
				protected void onPostExecute(String result) {
					JSONObject obj=null;
					Logger.d("RUMAH BUDI ADA TEMEN", "Homepage result: " + result);
					// A response that is not valid JSON is ignored, leaving obj null so the code
					// check below skips all updates.
					try { obj = new JSONObject(result); 
					} catch (Exception e) {}
					
					// Only a response whose "code" is 200 is used; a missing code defaults to -1
					// and is treated as a failure.
					if (obj!=null &&  obj.optInt("code", -1) == 200) {
						final JSONObject job_mydata = obj.optJSONObject("my_data");
						
						
						if (job_mydata != null) {
							
							if(homepageActvity!=null)
							{
								
								Homepage.homepageActvity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										ImageLoader il = new ImageLoader(homepageActvity);
										il.DisplayImage((GeneralTools.linkImage+job_mydata.optString("thumb")), profile);
									    
									    avatarLink = GeneralTools.linkImage+job_mydata.optString("avatar");
									    
										// When "status" is absent, the string resource
										// default_status is shown and used as the hint.
										tvStatus.setText(Html.fromHtml(job_mydata.optString("status", homepageActvity.getResources().getString(R.string.default_status))));
									    etEditStatus.setHint(job_mydata.optString("status", homepageActvity.getResources().getString(R.string.default_status)));
										
									}
								});
								
								// Inserts one profile row when the cached list is null or empty;
								// otherwise it updates status, avatar, thumb and name, each with
								// an empty where-clause.
								if(alHmAllDataProfileUser == null || alHmAllDataProfileUser.isEmpty())
								{
									db.addAllDataProfile(DatabaseHandler.TABLE_PROFILE_USER, 
										job_mydata.optInt("userid"), 
										job_mydata.optString("username"), 
										job_mydata.optString("avatar"), 
										job_mydata.optString("thumb"), 
										job_mydata.optString("name"), 
										job_mydata.optString("status"));
								}
								else
								{
									db.updateTable(DatabaseHandler.TABLE_PROFILE_USER, DatabaseHandler.STATUS, job_mydata.optString("status"), "");
									db.updateTable(DatabaseHandler.TABLE_PROFILE_USER, DatabaseHandler.AVATAR, job_mydata.optString("avatar"), "");
									db.updateTable(DatabaseHandler.TABLE_PROFILE_USER, DatabaseHandler.THUMB, job_mydata.optString("thumb"), "");
									db.updateTable(DatabaseHandler.TABLE_PROFILE_USER, DatabaseHandler.NAME, job_mydata.optString("name"), "");
								}
								
							}
			
							
						}
						
					}
					
					// isLoadDataFriend is reset to false after every response, successful or not,
					// as long as the activity still exists.
					if(homepageActvity!=null)
					{
						homepageActvity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
									
									isLoadDataFriend = false;
									
								}
						});
						
					}
					
				}
				
				@Override
				protected void onPreExecute() {
				    super.onPreExecute();
	            }
			};
			
			// From Honeycomb on, tasks are run on the thread pool so they can run in parallel;
			// older platforms use plain execute().
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] { null, null, null });
			else
				asyncTask.execute();
		}
	}
	
	@Override
    public void onBackPressed() 
    {
    	// While the status is being edited, Back hides the editor and shows the label without
    	// saving; only a second press leaves the activity.
    	if (etEditStatus.isShown()) {
    		etEditStatus.setVisibility(View.GONE);
    		tvStatus.setVisibility(View.VISIBLE);
    	} else {
    		super.onBackPressed();
    	}
    }
	
	private void forceStackedTabs() {
	    // Support stacked tabs
	    ActionBar ab = getSupportActionBar();
	    disableEmbeddedTabs(ab);
	}

	/**
	 * Uses reflection because setHasEmbeddedTabs is not public; getDeclaredMethod searches only
	 * the concrete class's own methods, and any failure is silently ignored, leaving tabs
	 * unchanged.
	 */
	private void disableEmbeddedTabs(Object ab) {
	    try {
	        Method setHasEmbeddedTabsMethod = ab.getClass().getDeclaredMethod(
	                "setHasEmbeddedTabs", boolean.class);
	        setHasEmbeddedTabsMethod.setAccessible(true);
	        setHasEmbeddedTabsMethod.invoke(ab, false);
	    } catch (Exception e) {
	    }
	}
	  
	    @Override  
	    protected void onDestroy() {  
	    	// Clearing the static reference makes later async callbacks skip their UI updates
	    	// instead of touching a destroyed activity.
	    	homepageActvity = null;
	        super.onDestroy();  
	    }
	    @Override
	    protected void onResumeFragments() {
	    	// Refreshes avatar and status from the local profile table each time fragments resume,
	    	// the label parsed as HTML as in onCreate.
	    	super.onResumeFragments();
	    	Logger.d("KAORI resumeFragments", "on resume");
	    	ArrayList<HashMap<String, String>> alhmProfile = new ArrayList<HashMap<String, String>>();
			alhmProfile = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");

			// Only the first profile row is used. Unlike onCreate, this loads the full avatar
			// rather than the thumb into the header image.
			if (!alhmProfile.isEmpty()) 
			{
				ilPreview.DisplayImage(GeneralTools.linkImage+alhmProfile.get(0).get("avatar"), profile);
				tvStatus.setText(Html.fromHtml(alhmProfile.get(0).get("status")));
				etEditStatus.setHint(alhmProfile.get(0).get("status"));
			}
	    }
	    
	    @Override
	    protected void onResume() {
	    	// Set again here because onDestroy clears it and the static helpers use it to reach
	    	// this screen.
	    	homepageActvity = this;
	    	GeneralTools.setOLBoolean = true;
	    	super.onResume();

	    }
	    
	    @Override
	    protected void onPause() {
	    	super.onPause();
	    }
	    
	    @Override
	    protected void onStop() {
	    	super.onStop();

	    }

		@Override
		protected void onStart() {
				// Other screens' static ctx fields are pointed at this activity before
				// super.onStart runs.
				Lobi.ctx = this;
				FriendList.ctx = this;
				RecentlyChatList.ctx = this;
				
				Logger.w("HOMEPAGE", "USERNAME: " + GeneralTools.username);
				Logger.w("HOMEPAGE", "USERID: " + APICall.USERID);
				Logger.w("HOMEPAGE", "SESSION SET: " + !APICall.SESSION.equals("-1"));
				
				// Repeats the restore from onCreate because onStart also runs when the activity
				// returns from being stopped, which does not call onCreate again.
				if(GeneralTools.username.length()==0)
				{
					Logger.w("HOMEPAGE", "USERNAME IS EMPTY ");
					String unlak = GeneralTools.loadPreferences("unlak", "", Homepage.this);


					if (unlak.length() > 0) 
					{
						GeneralTools.username = unlak;
					}
				}
				
				// read session 
				if(APICall.USERID==-1)
				{
					String ui = GeneralTools.loadPreferences("user_id", "", Homepage.this);
					
					if (ui.length() > 0)
					{
						APICall.USERID = Integer.valueOf(ui);
					}
				}
				if(APICall.SESSION.equals("-1"))
				{
					String sess = GeneralTools.loadPreferences("user_session", "", Homepage.this);
			
					if (sess.length() > 0)
						APICall.SESSION = sess;
				}

				super.onStart();
		}	
		
		/**
		 * Calls the same endpoint as getMyOwnData; a successful response replaces the stored
		 * friend requests and then asks FriendList to refresh its data on the UI thread.
		 */
		private void checkFriendRequestFromGCM() {
			//////////GET FRIENDS REQ tapi krn pakai get data friend list freq request & chatlist ada di get friend list maka dr get freind list sekalian // /////
			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
	
				// Fields of the anonymous task, so each call starts with fresh, empty state.
				ArrayList<HashMap<String, String>> arrayProfile = new ArrayList<HashMap<String, String>>();
				boolean loopApi = true;
				JSONObject obj=null;
				JSONArray jarrFriendsRequest = null;
				JSONArray jarrFriendsChatList = null;
				JSONArray jarrFriendList = null;
				JSONObject myData = null;
				@Override
				protected String doInBackground(Void... params) {
					return APICall.get("a_FriendList.php");
				}
	
				@Override
				protected void onPostExecute(String result) {
					// A parse failure leaves obj null and the whole update is skipped; only a
					// "code" of 200 goes ahead.
					try { obj = new JSONObject(result); } 
					catch (JSONException e) {}
					
					if (obj!=null && obj.optInt("code", -1) == 200) {
						if(jarrFriendsRequest!=null && jarrFriendsRequest.length()!=0)
						{
							jarrFriendsRequest = null;
						}
						jarrFriendsRequest = obj.optJSONArray("friendRequest");

						// When the friend request table has rows, deleteRow is called with that
						// row count before the server's list is written.
						if(db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, "").size()>0)
						{
							db.deleteRow(db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, "").size(), DatabaseHandler.TABLE_FRIEND_REQ);
						}
						
						if (jarrFriendsRequest != null) {
							
							if(!arrayProfile.isEmpty())
							{
								arrayProfile.clear();
							}
				    		
							Logger.v("SUZUKIRATNA", "jarrFriendsRequest != null");
				    		// Each request is inserted only if no stored row has its userid, so a
				    		// userid repeated in the response is stored once. Example: requests
				    		// from users 5, 7 and 5 give two rows.
				    		for(int i=0; i<jarrFriendsRequest.length();i++)
				    		{
								Logger.v("SUZUKIRATNA", "for (int i = 0; i < jarrFriendsRequest.length(); i++)");
								if(db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, 
									" WHERE userid ='"+jarrFriendsRequest.optJSONObject(i).optInt("userid") + "'").isEmpty())
								{
									db.addAllDataProfile(DatabaseHandler.TABLE_FRIEND_REQ, 
											jarrFriendsRequest.optJSONObject(i).optInt("userid"),
											jarrFriendsRequest.optJSONObject(i).optString("username"), 
											jarrFriendsRequest.optJSONObject(i).optString("avatar"), 
											jarrFriendsRequest.optJSONObject(i).optString("thumb"),
											jarrFriendsRequest.optJSONObject(i).optString("name"), 
											jarrFriendsRequest.optJSONObject(i).optString("status"));
								}
								
				    		}
							// Posted to the UI thread so FriendList updates its views on the main
							// thread once the requests are stored.
							Homepage.this.runOnUiThread(new Runnable() {
					    		
					    		@Override
					    		public void run() {
					    			Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt2");
					    			FriendList.getMyDataFromSearch();
					    		}
				    		});
							
						}
						/////////////ambil my data/////////////////////////
						Homepage.this.runOnUiThread(new Runnable() {
				    		@Override
				    		public void run() {
				    			FriendList.getMyDataFromSearch();
				    		}
			    		});
					}
					super.onPostExecute(result);
				}
			};
				
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] { null, null, null });
				else 
					asyncTask.execute();
			
			
		}	

}
