/*
 * Runs the home screen: a grid of image buttons that open web pages, the chat homepage, the own
 * profile and settings, plus a left drawer for friend screens and a dialog for editing the own
 * status. onCreate loads the cached profile and friend requests from the local database, refreshes
 * the sticker and emoticon catalogs, and starts two background pollers. One runs every 60 seconds
 * and syncs profile, friend requests, friend-chat list and friend list into the database; the
 * other runs every 2 seconds and stores new messages read after lastMessageId. Static fields hold
 * the database handler, the avatar and status views and the shown instance, so the pollers, the
 * static profile methods and other screens share them. onStop and onDestroy clear
 * mainmenuActivity, onResume sets it again, and both pollers fetch only while
 * GeneralTools.setOLBoolean is true, which onBackPressed clears and onResume sets.
 */
package com.wellaria.agendaku;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.DialogTools;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;
import com.wellaria.agendaku.tools.list.NavDrawerItem;
import com.wellaria.agendaku.tools.list.NavDrawerListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends Activity {

    /**
     * Shared handler for the local database, created in onCreate and again in onResume when null.
     * It is static so getMyOwnData, getMyOwnDataFromLocal and both polling threads, which can
     * outlive the instance that started them, all reach the most recently created handler.
     */
    static DatabaseHandler db;
    /**
     * Avatar button on the home grid. It is static so the static getMyOwnData can post its UI
     * update through this view, and the message poller treats a null drawable here as a sign that
     * the screen state has to be reloaded.
     */
    static ImageView ivProfile;
    /**
     * Image loader built in onCreate with this activity; every avatar display in this class goes
     * through it, with GeneralTools.linkImage prefixed to the stored avatar path.
     */
    static ImageLoader il;
    /**
     * Cached rows of the own profile table. The methods here replace the list with a fresh
     * database read rather than editing it in place, and the posted UI runnables read row 0 when
     * they run, not when they were posted.
     */
    static ArrayList<HashMap<String, String>> alHmAllDataProfileUser = new ArrayList<HashMap<String, String>>();
    /**
     * Status dialog created once in onCreate. Its content view is set again on every status click,
     * and it is dismissed after any status post finishes, whether that post succeeded or not.
     */
    private Dialog dialog;
    /**
     * Both status views live in the inflated dialog layout, not the activity layout, so they exist
     * from onCreate on, even before the dialog is first shown. The text view shows the status and
     * the edit text replaces it while editing; which of the two is visible decides what the edit
     * button does next.
     */
    private static TextView tvUpdateStatus;
    private static EditText etUpdateStatus;
    private ImageButton ibUpdateStatus;
    /**
     * Web view at the top of the grid that shows the slide page for the current session.
     */
    private WebView bannerMetro;

    /**
     * Distinct rows of the friend-request table. Its size becomes the counter on drawer row 1 in
     * onCreate and in reloadSessionAndProfile.
     */
    private static ArrayList<HashMap<String, String>> alHmAllDataProfileFriendReq = new ArrayList<HashMap<String, String>>();


    /**
     * Titles come from the nav_drawer_items array resource. Indexes 0 to 3 are read, so the array
     * needs at least four entries or onCreate throws ArrayIndexOutOfBoundsException.
     */
    private String[] navMenuTitles;
    private DrawerLayout drawerLayout;
    private ListView leftDrawer;
    private NavDrawerListAdapter drawerAdapter;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Preference key under which the registration id that logoutGcm sends is stored.
     */
    public static final String PROPERTY_REG_ID = "REG_ID";

    /**
     * One intent field is reused by every click listener. Each listener builds a new intent before
     * starting it, so no extras carry over from one click to the next.
     */
    private Intent intent;
    /**
     * The MainMenu that has passed onResume and has not yet stopped, or null. Threads and static
     * methods read it to decide whether to touch this screen, and the pollers cast it to MainMenu
     * to reach the shown instance rather than the one that started them.
     */
    public static Activity mainmenuActivity;
    /**
     * Set to this in onCreate like mainmenuActivity, but onStop and onDestroy leave it untouched.
     */
    public static Activity mainmenuActivityPart2;

    /**
     * Press feedback for the grid icons. ACTION_DOWN multiplies the image by a tint, and ACTION_UP
     * or ACTION_CANCEL multiplies it by opaque white, which leaves the colors as drawn. Returning
     * false leaves the event unconsumed, so the click listener still fires. The cast requires the
     * view to be an ImageView.
     */
    View.OnTouchListener otl = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {

            switch (arg1.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ((ImageView) arg0).setColorFilter(0xff2c667e, android.graphics.PorterDuff.Mode.MULTIPLY);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ((ImageView) arg0).setColorFilter(0xffffffff, android.graphics.PorterDuff.Mode.MULTIPLY);
                    break;
                }
            }
            return false;
        }
    };

    /**
     * Forwards the tapped drawer row position to displayView, which maps positions 0 to 3 to
     * screens and then closes the drawer.
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            displayView(position);
        }
    }

    // Background thread polling the friend list
    static Thread friendRequestThread = null;

    /**
     * Sticker and emoticon rows. getStickerType empties the two sticker lists and refills
     * alHmStickerType from the server, and putEmoticonListToDatabase replaces alHmEmoticonList
     * with the rows already stored.
     */
    ArrayList<HashMap<String, String>> alHmStickerType = new ArrayList<>();
    ArrayList<HashMap<String, String>> alHmStickerList = new ArrayList<>();
    ArrayList<HashMap<String, String>> alHmEmoticonList = new ArrayList<HashMap<String, String>>();

    /**
     * Builds the screen first and starts the data work last. Views, listeners and static
     * references are all assigned before the calls at the end, because getMyOwnData posts to
     * ivProfile and the status views and the pollers use db. Running those calls earlier would
     * reach fields that are still null.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.startExceptionHandler();

        // Android requires window features to be requested before setContentView; requesting one
        // afterwards throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_metro);

        // Points both static references at this instance, so threads started by an earlier
        // MainMenu now act on this one.
        mainmenuActivity = this;
        mainmenuActivityPart2 = this;

        // Replacing the static handler here also changes the handler used by any poller still
        // running from a previous instance.
        db = new DatabaseHandler(this);
        il = new ImageLoader(mainmenuActivity);
        leftDrawer = (ListView) findViewById(R.id.metro_left_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        bannerMetro = (WebView) findViewById(R.id.metro_banner);
        // With zoom off, overview mode on and a wide viewport, the banner page fits the view
        // width. The URL is pathWebView plus "slide/" plus APICall.SESSION, so the session must
        // already be loaded when this screen is created.
        bannerMetro.getSettings().setSupportZoom(false);
        bannerMetro.getSettings().setLoadWithOverviewMode(true);
        bannerMetro.getSettings().setUseWideViewPort(true);
        GeneralTools.webViewSetting(bannerMetro, GeneralTools.pathWebView + "slide/" + APICall.SESSION, null, null, null);

        // The old list is emptied and the field is then replaced by a new distinct read of the
        // friend-request table, so the drawer counter below shows the database as it is at
        // creation time.
        if (alHmAllDataProfileFriendReq != null && !alHmAllDataProfileFriendReq.isEmpty()) {
            alHmAllDataProfileFriendReq.clear();
        }

        alHmAllDataProfileFriendReq = db.getAllDataProfileWithQueryDistinct(DatabaseHandler.TABLE_FRIEND_REQ, "");

        /******* SLIDE MENU *******/
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        // Four drawer rows in title order. Row 1 carries the request count as text and a flag that
        // is true only when the count is above zero: 3 stored requests give (title, true, "3"),
        // and none give (title, false, "0"). Later updates change only the count, through
        // drawerAdapter.navDrawerItems.get(1).
        navDrawerItems = new ArrayList<NavDrawerItem>();
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0]));
        if (alHmAllDataProfileFriendReq.size() > 0) {
            navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], true, String.valueOf(alHmAllDataProfileFriendReq.size())));
        } else {
            navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], false, String.valueOf(alHmAllDataProfileFriendReq.size())));
        }
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2]));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3]));
        // The adapter receives both the application context and this activity. The pollers and
        // reloadSessionAndProfile reach its navDrawerItems list directly.
        drawerAdapter = new NavDrawerListAdapter(getApplicationContext(), this, navDrawerItems);
        leftDrawer.setAdapter(drawerAdapter);
        leftDrawer.setOnItemClickListener(new SlideMenuClickListener());
        /******* SLIDE MENU *******/

        //help
        ImageView iv = (ImageView) findViewById(R.id.metro_help);
        // Help opens UniversalWebview, which receives the page to load as the "url" extra.
        iv.setOnTouchListener(otl);
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                intent = new Intent(MainMenu.this, UniversalWebview.class);
                intent.putExtra("url", GeneralTools.pathWebView + "help");
                startActivity(intent);
            }
        });

        // The dialog layout is inflated once with no parent and reused every time the dialog
        // opens, so typed text and the visibility toggles carry over between openings. setTypeFace
        // applies the app font to its views.
        ViewGroup updateStatusView = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_update_status, null);
        GeneralTools.setTypeFace(updateStatusView, getAssets());

        tvUpdateStatus = (TextView) updateStatusView.findViewById(R.id.update_status_update_status_name);
        etUpdateStatus = (EditText) updateStatusView.findViewById(R.id.update_status_update_status_edit_text_name);
        ibUpdateStatus = (ImageButton) updateStatusView.findViewById(R.id.update_status_update_status_img_btn_edit_name);

        //mystatus
        ImageView iv1 = (ImageView) findViewById(R.id.metro_mystatus);
        // Uses the shared button listener from GeneralTools rather than otl for its press
        // feedback.
        iv1.setOnTouchListener(GeneralTools.onTouchListenerChangeButton());

        // The dialog has no title and does not close on a touch outside it, so it closes through
        // the back key or after a status post.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        iv1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Reloads the cached profile into the status views first, so the dialog opens with
                // the stored status; when the profile table is empty this starts a server fetch
                // instead. The transparent background is applied to the window after show.
                getMyOwnDataFromLocal();
                dialog.setContentView(updateStatusView);
                updateStatusView.invalidate();
                dialog.show();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        });

        //avatar
        ivProfile = (ImageView) findViewById(R.id.metro_avatar);
        // Every click rereads the own profile table with a new DatabaseHandler in either branch,
        // so the profile screen gets the newest stored values. ProfileUser is started only when at
        // least one row exists, and it receives avatar, name, status, username and userid from row
        // 0. With no rows the click does nothing.
        ivProfile.setOnTouchListener(otl);
        ivProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (alhmProfile == null) {
                    alhmProfile = new ArrayList<HashMap<String, String>>();
                    DatabaseHandler dbHand = new DatabaseHandler(MainMenu.this);
                    alhmProfile = dbHand.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
                    Logger.d("cillapr", "profile: " + alhmProfile);
                } else {
                    if (!alhmProfile.isEmpty()) {
                        alhmProfile.clear();
                    }
                    DatabaseHandler dbHand = new DatabaseHandler(MainMenu.this);
                    alhmProfile = dbHand.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
                    Logger.d("cillapr", "profile: " + alhmProfile);
                }

                if (!alhmProfile.isEmpty()) {
                    Logger.d("cillapr", "profile: " + alhmProfile);
                    intent = new Intent(MainMenu.this, ProfileUser.class);
                    intent.putExtra("avatar", alhmProfile.get(0).get("avatar"));
                    intent.putExtra("nama", alhmProfile.get(0).get("name"));
                    intent.putExtra("status", alhmProfile.get(0).get("status"));
                    intent.putExtra("username", alhmProfile.get(0).get("username"));
                    intent.putExtra("userid", alhmProfile.get(0).get("userid"));
                    startActivity(intent);
                }

            }
        });

        //chat
        ImageView iv2 = (ImageView) findViewById(R.id.metro_chat);
        // Opens Homepage with the avatar, thumb and status of the first profile row. The list is
        // read only when null; if it is empty it is read again through the shared db, and if there
        // is still no row the click does nothing.
        iv2.setOnTouchListener(otl);
        iv2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (alhmProfile == null) {
                    alhmProfile = new ArrayList<HashMap<String, String>>();
                    DatabaseHandler dbHand = new DatabaseHandler(MainMenu.this);
                    alhmProfile = dbHand.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
                }

                Logger.appendLog("MainMenu - Click Chat - alhmProfile:\n" + alhmProfile + "\n\n");

                intent = new Intent(MainMenu.this, Homepage.class);
                if (alhmProfile.isEmpty()) {
                    alhmProfile = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
                }
                if (!alhmProfile.isEmpty()) {
                    intent.putExtra("avatar", alhmProfile.get(0).get("avatar"));
                    intent.putExtra("thumb", alhmProfile.get(0).get("thumb"));
                    intent.putExtra("status", alhmProfile.get(0).get("status"));
                    startActivity(intent);
                }
            }
        });

        //friend list
        ImageView iv3 = (ImageView) findViewById(R.id.metro_friend);
        // This icon opens the left drawer rather than another screen; the drawer rows lead to the
        // friend screens through displayView.
        iv3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                drawerLayout.openDrawer(leftDrawer);
            }
        });
        iv3.setOnTouchListener(otl);

        //lobby
        ImageView iv4 = (ImageView) findViewById(R.id.metro_lobby);
        // The lobby and my-world pages are UniversalWebview URLs ending in APICall.USERID, so the
        // user id must be loaded before these icons are tapped.
        iv4.setOnTouchListener(otl);
        iv4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                intent = new Intent(MainMenu.this, UniversalWebview.class);
                intent.putExtra("url", GeneralTools.pathWebView + "lobby/" + APICall.USERID);
                startActivity(intent);
            }
        });

        //myworld
        ImageView iv5 = (ImageView) findViewById(R.id.metro_myworld);
        iv5.setOnTouchListener(otl);
        iv5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                intent = new Intent(MainMenu.this, UniversalWebview.class);
                intent.putExtra("url", GeneralTools.pathWebView + "myworld/" + APICall.USERID);
                startActivity(intent);
            }
        });

        //setting
        ImageView iv6 = (ImageView) findViewById(R.id.metro_setting);
        // Settings opens with no extras.
        iv6.setOnTouchListener(otl);
        iv6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                intent = new Intent(MainMenu.this, Setting.class);
                startActivity(intent);
            }
        });

        // The profile refresh, the 60-second friend poller, the sticker catalog refresh and the
        // last-message-id fetch all run in the background. checkNewMessage can start right away
        // because its thread fetches only after getLastMessageId has set
        // firstFinishGetLastMessageId; until then each pass just sleeps 2 seconds.
        getMyOwnData();
        checkFriendRequestPeriodicly();
        getStickerType();
        getLastMessageId();
        checkNewMessage();
    }

    /**
     * Shows the cached profile list at once and refreshes it from the server on a worker thread.
     * The fetched "data" object supplies userid, name, status, avatar, thumb, level and username.
     * These are stored with addAllDataProfileUser, the row for that userid is read back, and its
     * avatar and status are posted to the views. The response must contain a data object, and the
     * read-back must return a row, for the UI step to run.
     */
    public static void getMyOwnData() {
        alHmAllDataProfileUser = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Runs on the AsyncTask worker thread, so the network call does not block the UI
                // thread.
                JSONObject job = APICall.getMyProfile(APICall.USERID);
                // optInt gives 0 and optString gives an empty string for missing keys, so a data
                // object with only some fields still stores a row.
                db.addAllDataProfileUser(job.optJSONObject("data").optInt("userid"),
                        job.optJSONObject("data").optString("name"),
                        job.optJSONObject("data").optString("status"),
                        job.optJSONObject("data").optString("avatar"),
                        job.optJSONObject("data").optString("thumb"),
                        job.optJSONObject("data").optString("level"),
                        job.optJSONObject("data").optString("username"));
                // a new list, so the UI thread never reads one that is being emptied
                alHmAllDataProfileUser = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, " WHERE userid = " + job.optJSONObject("data").optInt("userid"));
                // Views may only be changed on the UI thread, so the update is posted through
                // ivProfile's handler. Unlike getMyOwnDataFromLocal, this post does not depend on
                // mainmenuActivity, so it also runs while the screen is stopped. Html.fromHtml
                // renders markup in the stored status.
                ivProfile.post(new Runnable() {
                    @Override
                    public void run() {
                        il.DisplayImage(GeneralTools.linkImage + alHmAllDataProfileUser.get(0).get("avatar"), ivProfile);
                        tvUpdateStatus.setText(Html.fromHtml(alHmAllDataProfileUser.get(0).get("status")));
                        etUpdateStatus.setHint(Html.fromHtml(alHmAllDataProfileUser.get(0).get("status")));
                    }
                });
                return null;
            }
        };

        // From Honeycomb on, plain execute() runs tasks one at a time on a serial executor, so the
        // thread-pool executor lets this task run alongside the other tasks started here. On older
        // versions execute() already uses a pool.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        else
            asyncTask.execute();
    }

    /**
     * Uses the cached profile row when one exists and falls back to a server fetch when the table
     * is empty. The UI update is posted through mainmenuActivity, so it is skipped while the screen
     * is stopped; onResume shows the profile again.
     */
    public static void getMyOwnDataFromLocal() {

        // The read runs on the calling thread: the UI thread from the click and status handlers,
        // and the friend poller's thread from checkFriendRequestPeriodicly.
        alHmAllDataProfileUser = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");

        // A null or empty table falls back to getMyOwnData, whose UI post goes through ivProfile
        // and happens even while mainmenuActivity is null.
        if (alHmAllDataProfileUser != null) {
            if (alHmAllDataProfileUser.size() > 0) {

                // read once: onStop, on the UI thread, may clear it while a poller is here
                final Activity shown = mainmenuActivity;
                if (shown != null) {
                    shown.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable reads the static list when it runs, so if getMyOwnData
                            // has replaced the list in between, the replacement is what gets
                            // shown.
                            il.DisplayImage(GeneralTools.linkImage + alHmAllDataProfileUser.get(0).get("avatar"), ivProfile);
                            tvUpdateStatus.setText(Html.fromHtml(alHmAllDataProfileUser.get(0).get("status")));
                            etUpdateStatus.setHint(Html.fromHtml(alHmAllDataProfileUser.get(0).get("status")));
                        }
                    });
                }
            } else {
                getMyOwnData();
            }
        } else {
            getMyOwnData();
        }
    }

    /**
     * Maps a drawer row to a screen: 0 opens Homepage on its friend tab with "list" 1, 1 opens the
     * same tab with "list" 0, 2 opens InviteFriend and 3 opens BlockList. The profile list is read
     * only when null. Unlike the chat icon, this starts Homepage even with no profile row, just
     * without the avatar, thumb and status extras. The drawer closes for every position, including
     * ones outside 0 to 3.
     */
    private void displayView(int position) {

        if (alhmProfile == null) {
            alhmProfile = new ArrayList<HashMap<String, String>>();
            DatabaseHandler dbHand = new DatabaseHandler(this);
            alhmProfile = dbHand.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
        }

        switch (position) {
            case 0:
                Intent intent = new Intent(MainMenu.this, Homepage.class);
                intent.putExtra("tabfriend", true);
                intent.putExtra("list", 1);
                if (!alhmProfile.isEmpty()) {
                    intent.putExtra("avatar", alhmProfile.get(0).get("avatar"));
                    intent.putExtra("thumb", alhmProfile.get(0).get("thumb"));
                    intent.putExtra("status", alhmProfile.get(0).get("status"));
                }
                startActivity(intent);
                break;
            case 1:
                Intent intentReq = new Intent(MainMenu.this, Homepage.class);
                intentReq.putExtra("tabfriend", true);
                intentReq.putExtra("list", 0);
                if (!alhmProfile.isEmpty()) {
                    intentReq.putExtra("avatar", alhmProfile.get(0).get("avatar"));
                    intentReq.putExtra("thumb", alhmProfile.get(0).get("thumb"));
                    intentReq.putExtra("status", alhmProfile.get(0).get("status"));
                }
                startActivity(intentReq);
                break;
            case 2:
                Intent intentInvite = new Intent(MainMenu.this, InviteFriend.class);
                startActivity(intentInvite);
                break;
            case 3:
                Intent intentBB = new Intent(MainMenu.this, BlockList.class);
                startActivity(intentBB);
                break;
        }

        drawerLayout.closeDrawer(leftDrawer);
    }

    /**
     * Edit button inside the status dialog, with the public (View) signature that Android uses for
     * layout onClick handlers. When the status text is visible, it swaps to the edit field with
     * the current status as hint. Otherwise, typed text is posted to the server and an empty field
     * just swaps back to the text view. Each call also installs the shared press listener on the
     * button.
     */
    public void update_status_update_status_img_btn_edit_name(View v) {
        v.setOnTouchListener(GeneralTools.onTouchListenerChangeButton());
        // isShown is true only when the view and all its ancestors are visible, so the first
        // branch needs the dialog to be open with the text view showing.
        if (tvUpdateStatus.isShown()) {
            tvUpdateStatus.setVisibility(View.INVISIBLE);
            etUpdateStatus.setHint(tvUpdateStatus.getText());
            etUpdateStatus.setVisibility(View.VISIBLE);
        } else {
            if (etUpdateStatus.getText().length() > 0) {
                Logger.d("SENDYAYEN", "if etNameActionBar.getText().length() > 0");
                AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                    private ProgressDialog progDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The progress dialog is indeterminate and cannot be cancelled, so it
                        // blocks input until onPostExecute dismisses it.
                        progDialog = ProgressDialog.show(MainMenu.this, getString(R.string.profile), getString(R.string.dialog_update_status), true, false);
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        // Sends the user id, the typed status and the session as key/value pairs.
                        // The edit text is read here on the worker thread.
                        return APICall.post("recent/insert_status_application", "userid", String.valueOf(APICall.USERID),
                                "status", etUpdateStatus.getText().toString(), "session", APICall.SESSION);
                    }

                    protected void onPostExecute(String result) {
                        JSONObject obj = null;

                        try {
                            // A result that cannot be parsed, including a null one, leaves obj
                            // null, which leads to the retry prompt further down.
                            obj = new JSONObject(result);
                        } catch (Exception e) {
                        }

                        if (obj != null) {

                            // On code 200 the typed text moves into the text view and the hint,
                            // the edit field hides, and the status column of the own row is
                            // updated locally. The database write reads the edit text, so it must
                            // run before setText("") clears the field. getMyOwnDataFromLocal then
                            // rereads the row and shows the stored status.
                            if (obj.optInt("code", -1) == 200) {
                                tvUpdateStatus.setText(etUpdateStatus.getText());
                                etUpdateStatus.setHint(etUpdateStatus.getText());
                                etUpdateStatus.setVisibility(View.GONE);
                                tvUpdateStatus.setVisibility(View.VISIBLE);
                                db.updateTable(DatabaseHandler.TABLE_PROFILE_USER, DatabaseHandler.STATUS, etUpdateStatus.getText().toString(), "userid = " + APICall.USERID);
                                etUpdateStatus.setText("");
                                getMyOwnDataFromLocal();
                            } else {
                                // Any other code shows the server's message, or the try-again text
                                // when the message field is absent. A message that is present but
                                // empty shows no alert at all.
                                String message = obj.optString("message", getString(R.string.dialog_try_again));
                                if (message.length() > 0)
                                    DialogTools.showAlertOk(MainMenu.this, MainMenu.this, R.string.homepage_failed_upstat, message, R.drawable.icon_agendaku, null);
                            }
                        } else {
                            DialogTools.showAlertYesNo(MainMenu.this, MainMenu.this, R.string.login_login_button, R.string.dialog_try_again, R.drawable.icon_agendaku, null);
                        }

                        // Both dialogs close in all three outcomes: success, server error and
                        // unparsable response.
                        if (progDialog.isShowing()) {
                            progDialog.dismiss();
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
                else
                    asyncTask.execute();
            } else {
                tvUpdateStatus.setVisibility(View.VISIBLE);
                etUpdateStatus.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rebuilds the sticker catalog on each onCreate. onPreExecute, on the UI thread, calls
     * deleteRow on the sticker list and sticker type tables with their current row counts when
     * they hold rows. doInBackground fetches the type list. onPostExecute stores each type, starts
     * one thread per type to store its stickers, and finally checks the emoticon table.
     */
    private void getStickerType() {
        if (alHmStickerType != null || !alHmStickerType.isEmpty()) {
            alHmStickerType.clear();
        }

        if (alHmStickerList != null || !alHmStickerList.isEmpty()) {
            alHmStickerList.clear();
        }

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // The fields are replaced by the stored rows only to test whether there are any;
                // after the deletion they are cleared again, so alHmStickerType is empty when
                // onPostExecute starts filling it.
                alHmStickerList = db.getAllStickerListWithQuery("");
                if (alHmStickerList.size() > 0) {
                    db.deleteRow(db.getAllStickerListWithQuery("").size(), DatabaseHandler.TABLE_STICKER_LIST);
                    alHmStickerList.clear();
                }
                alHmStickerType = db.getAllStickerTypeWithQuery("");
                if (alHmStickerType.size() > 0) {
                    db.deleteRow(db.getAllStickerTypeWithQuery("").size(), DatabaseHandler.TABLE_STICKER_TYPE);
                    alHmStickerType.clear();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // Type "1" asks for the sticker types, while putStickerListToDatabase asks for
                // type "2" together with a sticker id.
                return APICall.get("sticker-list.php", "type", "1");
            }

            @Override
            protected void onPostExecute(String result) {

                JSONObject job = null;

                if (alHmStickerType != null && alHmStickerType.isEmpty()) {
                    alHmStickerType.clear();
                }

                try {
                    // The result passes through JSONCallBackRemover before parsing. A
                    // JSONException is logged and leaves job null, so nothing is stored and the
                    // tables stay as onPreExecute left them. A parsed object must carry a
                    // "sticker" array.
                    job = new JSONObject(GeneralTools.JSONCallBackRemover(result));
                } catch (JSONException e) {
                    Logger.e("HALAMAN RUMAH SENDY", "exception", e);
                }

                if (job != null) {
                    JSONArray jarr = job.optJSONArray("sticker");
                    for (int i = 0; i < jarr.length(); i++) {
                        HashMap<String, String> hMap = new HashMap<String, String>();
                        hMap.put("id", jarr.optJSONObject(i).optString("id"));
                        // The image path is prefixed with pathImageStickerEmote, so the stored and
                        // listed result is a full path.
                        hMap.put("result", GeneralTools.pathImageStickerEmote + jarr.optJSONObject(i).optString("result"));
                        hMap.put("name", jarr.optJSONObject(i).optString("name"));
                        db.addStickerType(hMap.get("id"), hMap.get("name"), hMap.get("result"));

                        alHmStickerType.add(hMap);

                        // Starts one thread per type while the loop is still running: a response
                        // with 5 types starts 5 concurrent downloads, each storing its own
                        // stickers.
                        putStickerListToDatabase(hMap.get("id"));
                    }

                    // Runs once after all types, on the UI thread; it starts its own download
                    // thread only when no emoticons are stored yet.
                    putEmoticonListToDatabase();
                }
                super.onPostExecute(result);
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        else
            asyncTask.execute();
    }

    /**
     * Downloads the stickers of one type on a new thread and stores each entry of its "list" array
     * with type, code, name, full image path, width, height and image count. A null result or a
     * JSONException stores nothing. tot_img is converted with Integer.valueOf, so an entry whose
     * tot_img is not a whole number throws NumberFormatException and ends the thread, with the
     * earlier entries already stored.
     */
    private void putStickerListToDatabase(final String stickerCode) {
        // Clears the in-memory list shared with getStickerType. The downloaded rows go straight to
        // the database, and the list is not refilled here.
        if (alHmStickerList != null || !alHmStickerList.isEmpty()) {
            alHmStickerList.clear();
        }

        new Thread(new Runnable() {
            JSONObject job = null;
            JSONArray jarr = null;
            String result = null;

            @Override
            public void run() {
                result = APICall.get("sticker-list.php", "type", "2", "sticker", stickerCode);

                if (result != null) {
                    try {
                        job = new JSONObject(GeneralTools.JSONCallBackRemover(result));
                    } catch (JSONException e) {
                        Logger.e("HALAMAN RUMAH SENDY", "exception", e);
                    }

                    if (job != null) {
                        jarr = job.optJSONArray("list");
                        for (int i = 0; i < jarr.length(); i++) {
                            db.addStickerList(jarr.optJSONObject(i).optString("type"),
                                    jarr.optJSONObject(i).optString("code"),
                                    jarr.optJSONObject(i).optString("name"),
                                    GeneralTools.pathImageStickerEmote + jarr.optJSONObject(i).optString("result"),
                                    jarr.optJSONObject(i).optString("width"),
                                    jarr.optJSONObject(i).optString("height"),
                                    Integer.valueOf(jarr.optJSONObject(i).optString("tot_img")));
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Unlike stickers, emoticons are downloaded only when the emoticon table is empty, so once
     * stored they stay across launches. Each entry of the "emoticon" array is stored with its code
     * and with its title and result paths, both prefixed with pathImageStickerEmote.
     */
    private void putEmoticonListToDatabase() {
        if (alHmEmoticonList != null || !alHmEmoticonList.isEmpty()) {
            alHmEmoticonList.clear();
        }

        // The field is replaced by the stored rows, and their count decides whether to download.
        alHmEmoticonList = db.getAllEmoticonListWithQuery("");

        if (alHmEmoticonList.size() == 0) {
            new Thread(new Runnable() {
                JSONObject job = null;
                JSONArray jarr = null;
                String result = null;

                @Override
                public void run() {
                    result = APICall.get("emoticon-list.php");

                    if (result != null) {
                        try {
                            job = new JSONObject(GeneralTools.JSONCallBackRemover(result));
                        } catch (JSONException e) {
                            Logger.e("HALAMAN RUMAH SENDY", "exception", e);
                        }

                        if (job != null) {
                            jarr = job.optJSONArray("emoticon");

                            for (int i = 0; i < jarr.length(); i++) {
                                db.addEmoticonList(jarr.optJSONObject(i).optString("code"), GeneralTools.pathImageStickerEmote + jarr.optJSONObject(i).optString("title"), GeneralTools.pathImageStickerEmote + jarr.optJSONObject(i).optString("result"));
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Starts the friend poller unless one is already alive; the thread is static, so a MainMenu
     * created again reuses the running one. In each round, while GeneralTools.setOLBoolean is
     * true, it fetches the friend data, updates the own profile row, rebuilds the friend-request
     * and friend-chat tables, reconciles the friend table and refreshes open screens. It then
     * sleeps 60 seconds whether or not it fetched.
     */
    void checkFriendRequestPeriodicly() {
        if (friendRequestThread == null || !friendRequestThread.isAlive()) {
            // One list is shared by all rounds of the thread and cleared before each reuse.
            final ArrayList<HashMap<String, String>> arrayProfile = new ArrayList<HashMap<String, String>>();

            friendRequestThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    boolean loopApi = true;
                    JSONObject obj = null;
                    JSONArray jarrFriendsChatList = null;
                    JSONArray jarrFriendList = null;

                    while (loopApi) {
                        if (GeneralTools.setOLBoolean) {
                            // a failed poll must not apply the previous response again
                            obj = null;
                            // Any failure here, including a null or unparsable response, is caught
                            // and leaves obj null, so the round does nothing but sleep.
                            try {
                                obj = new JSONObject(APICall.get("a_FriendList.php"));
                                Logger.d("SENDYHARUKA", "checkFriendReqPeriodic - obj: " + obj);
                                Logger.d("chatcheckfriendperiodicly", "checkFriendReqPeriodic - obj: " + obj);
                                Logger.d("chatVsdbHandler", "chat - json object: " + obj);
                                Logger.d("LeaveOutAllTheRest", "MainMenu obj checkFriendRequestPeriodicly(): " + obj);
                            } catch (Exception e) {
                                Logger.e("chatVsDbHandler", "exception 1", e);
                                Logger.e("LeaveOutAllTheRest", "exception 1", e);
                            }

                            // Only responses with code 200 change anything; any other code leaves
                            // every table as it was.
                            if (obj != null) {
                                if (obj.optInt("code", -1) == 200) {
                                    // my_data overwrites the name, status, avatar and thumb of the
                                    // own profile row through updateTableRow with an empty where
                                    // clause. Homepage and this screen then reload the profile,
                                    // this screen only while mainmenuActivity is set.
                                    JSONObject myData = obj.optJSONObject("my_data");
                                    if (myData != null) {
                                        Logger.d("LeaveOutAllTheRest", "MainMenu checkFriendRequestPeriodicly() name: " + myData.optString("name"));
                                        Logger.d("LeaveOutAllTheRest", "MainMenu checkFriendRequestPeriodicly() status: " + myData.optString("status"));
                                        Logger.d("LeaveOutAllTheRest", "MainMenu checkFriendRequestPeriodicly() avatar: " + myData.optString("avatar"));
                                        Logger.d("LeaveOutAllTheRest", "MainMenu checkFriendRequestPeriodicly() thumb: " + myData.optString("thumb"));

                                        ContentValues cv = new ContentValues();
                                        cv.put(DatabaseHandler.NAME, myData.optString("name"));
                                        cv.put(DatabaseHandler.STATUS, myData.optString("status"));
                                        cv.put(DatabaseHandler.AVATAR, myData.optString("avatar"));
                                        cv.put(DatabaseHandler.THUMB, myData.optString("thumb"));

                                        db.updateTableRow(DatabaseHandler.TABLE_PROFILE_USER, cv, "");

                                        Logger.d("LeaveOutAllTheRest", "MainMenu checkFriendRequestPeriodicly() db" + db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, ""));

                                        if (Homepage.homepageActvity != null) {
                                            Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt");
                                            Logger.d("LeaveOutAllTheRest", "MainMenu checkFriendRequestPeriodicly() Homepage.homepageActvity != null");
                                            Homepage.getMyOwnData();
                                        }

                                        if (MainMenu.mainmenuActivity != null) {
                                            getMyOwnDataFromLocal();
                                        }
                                    }


                                    // The field ends up holding this round's "friendRequest"
                                    // array, or null when the response has none. Runnables posted
                                    // below read the field when they run.
                                    if (jarrFriendsRequest == null || jarrFriendsRequest.length() == 0) {
                                    } else {
                                        jarrFriendsRequest = null;
                                    }

                                    jarrFriendsRequest = obj.optJSONArray("friendRequest");

                                    // deleteRow is called with the friend-request table's row
                                    // count whenever the table has rows, before the new array is
                                    // checked at all.
                                    if (db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, "").size() > 0) {
                                        db.deleteRow(db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, "").size(), DatabaseHandler.TABLE_FRIEND_REQ);
                                    }

                                    if (jarrFriendsRequest != null) {

                                        if (!arrayProfile.isEmpty()) {
                                            arrayProfile.clear();
                                        }
                                        Logger.v("NAKAGAWAARIANI", "jarrFriendsRequest != null");
                                        for (int i = 0; i < jarrFriendsRequest.length(); i++) {
                                            Logger.v("NAKAGAWAARIANI", "for (int i = 0; i < jarrFriendsRequest.length(); i++)");
                                            // A userid is inserted only when no row with it exists
                                            // yet, so a userid repeated within one response is
                                            // stored once.
                                            if (db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_REQ, " WHERE userid ='" + jarrFriendsRequest.optJSONObject(i).optInt("userid") + "'").isEmpty())
                                                db.addAllDataProfile(DatabaseHandler.TABLE_FRIEND_REQ,
                                                        jarrFriendsRequest.optJSONObject(i).optInt("userid"),
                                                        jarrFriendsRequest.optJSONObject(i).optString("username"),
                                                        jarrFriendsRequest.optJSONObject(i).optString("avatar"),
                                                        jarrFriendsRequest.optJSONObject(i).optString("thumb"),
                                                        jarrFriendsRequest.optJSONObject(i).optString("name"),
                                                        jarrFriendsRequest.optJSONObject(i).optString("status")
                                                );
                                        }

                                        // runOnUiThread here belongs to the MainMenu that started
                                        // the thread, which may no longer be the shown one.
                                        // FriendList and RecentlyChatList are refreshed only while
                                        // Homepage exists.
                                        if (Homepage.homepageActvity != null) {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt2");
                                                    FriendList.getMyDataFromSearch();
                                                    RecentlyChatList.getMyData();
                                                }
                                            });
                                        }

                                        // The MainMenu shown now, read once: onStop may clear
                                        // the field meanwhile, and this thread outlives the
                                        // instance that started it when MainMenu is recreated.
                                        final MainMenu shown = (MainMenu) mainmenuActivity;
                                        // All three references are checked on this thread before
                                        // posting; drawerAdapter stays null until onCreate assigns
                                        // it.
                                        if (shown != null && shown.drawerAdapter != null && shown.drawerAdapter.navDrawerItems != null) {
                                            shown.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The counter is the length of the response array,
                                                    // not the number of stored rows: an array of 3
                                                    // entries shows 3.
                                                    shown.drawerAdapter.navDrawerItems.get(1).setCount(jarrFriendsRequest.length());
                                                    shown.drawerAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }

                                    if (jarrFriendsChatList != null && jarrFriendsChatList.length() != 0) {

                                    }

                                    // The friend-chat table is rebuilt each round. deleteRow runs
                                    // when the table has rows, then every entry of "friend_chat"
                                    // is added with its user fields, last message, message type
                                    // and date.
                                    jarrFriendsChatList = obj.optJSONArray("friend_chat");

                                    if (db.getAllFriendChatListWithQuery("").size() != 0) {
                                        db.deleteRow(db.getAllFriendChatListWithQuery("").size(), DatabaseHandler.TABLE_FRIEND_CHAT);
                                    }

                                    if (jarrFriendsChatList != null) {

                                        for (int i = 0; i < jarrFriendsChatList.length(); i++) {
                                            db.addFriendChatList(
                                                    jarrFriendsChatList.optJSONObject(i).optInt("userid"),
                                                    jarrFriendsChatList.optJSONObject(i).optString("username"),
                                                    jarrFriendsChatList.optJSONObject(i).optString("avatar"),
                                                    jarrFriendsChatList.optJSONObject(i).optString("thumb"),
                                                    jarrFriendsChatList.optJSONObject(i).optString("name"),
                                                    jarrFriendsChatList.optJSONObject(i).optString("status"),
                                                    jarrFriendsChatList.optJSONObject(i).optString("message"),
                                                    jarrFriendsChatList.optJSONObject(i).optString("message_type"),
                                                    jarrFriendsChatList.optJSONObject(i).optString("message_date")
                                            );
                                        }
                                    }

                                    if (jarrFriendList != null && jarrFriendList.length() != 0) {

                                    }

                                    // Null when the response has no "friends" array, which leaves
                                    // the friend table and stored messages untouched this round.
                                    jarrFriendList = obj.optJSONArray("friends");

                                    Logger.d("RememberTheName", "jarrFriendList: " + jarrFriendList);

                                    if (jarrFriendList == null) {

                                    } else {
                                        Logger.v("NAKAGAWAARIANI", "jarrFriendList != null");
                                        Logger.v("NAKAGAWAARIANI", "jarrFriendList: " + jarrFriendList);
                                        Logger.v("FRIEND", "count: " + String.valueOf(jarrFriendList.length()));
                                        // Builds an SQL IN list of the server's friend userids:
                                        // ids 12, 34 and 56 give "(12,34,56)", and an empty array
                                        // gives "()". Rows with these userids are deleted from the
                                        // friend table, so any row that remains belongs to a user
                                        // missing from the server list.
                                        String set = "(";
                                        for (int i = 0; i < jarrFriendList.length(); i++) {
                                            if (i != 0) {
                                                set += ",";
                                            }
                                            set += jarrFriendList.optJSONObject(i).optInt("userid");
                                        }
                                        set += ")";
                                        Logger.d("QUERY", set);
                                        db.deleteRow(DatabaseHandler.TABLE_FRIEND_USER, " userid IN " + set);

                                        ArrayList<HashMap<String, String>> alhmTemenSementara = new ArrayList<>();
                                        // The leftover rows, read back after that deletion.
                                        alhmTemenSementara = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_USER, "");
                                        if (alhmTemenSementara.size() > 0) {
                                            Logger.v("NAKAGAWAARIANI", "if (alhmTemenSementara.size() > 0)");
                                            for (int k = 0; k < alhmTemenSementara.size(); k++) {
                                                Logger.v("NAKAGAWAARIANI", "for (int k = 0; k < alhmTemenSementara.size(); k++)");

                                                // A chat screen or friend profile screen open on a
                                                // removed user is finished with RESULT_OK. The open
                                                // screen's user id is compared as an int with the
                                                // parsed userid string of the stored row.
                                                if (ChatMessage.chatMessageActivity != null) {
                                                    Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame");
                                                    if (ChatMessage.chatMessageUserIdTemen == Integer.parseInt(alhmTemenSementara.get(k).get("userid"))) {
                                                        ChatMessage.chatMessageActivity.setResult(RESULT_OK);
                                                        ChatMessage.chatMessageActivity.finish();
                                                    }
                                                }

                                                if (ProfileFriend.profileFriendActivity != null) {
                                                    if (ProfileFriend.profileFriendUserId == Integer.parseInt(alhmTemenSementara.get(k).get("userid"))) {
                                                        ProfileFriend.profileFriendActivity.setResult(RESULT_OK);
                                                        ProfileFriend.profileFriendActivity.finish();
                                                    }
                                                }


                                                // Messages to and from the removed user, and its
                                                // friend row, are deleted only when the server list
                                                // is not empty. With an empty list every stored
                                                // friend is a leftover, but their rows and messages
                                                // are kept, while the screen checks above still run.
                                                if (jarrFriendList.length() > 0) {
                                                    db.deleteRow(
                                                            DatabaseHandler.TABLE_MESSAGES, " userid_from = " +
                                                                    alhmTemenSementara.get(k).get("userid")
                                                                    + " OR userid_to = " +
                                                                    alhmTemenSementara.get(k).get("userid")
                                                    );
                                                    db.deleteRow(DatabaseHandler.TABLE_FRIEND_USER, " userid = " +
                                                            alhmTemenSementara.get(k).get("userid"));
                                                }

                                            }

                                            alhmTemenSementara.clear();

                                            if (!arrayProfile.isEmpty()) {
                                                arrayProfile.clear();
                                            }


                                            // Both branches then add every server friend back,
                                            // with userid, username, avatar, thumb, name and
                                            // status, through addAllDataProfileProfileFriend.
                                            for (int j = 0; j < jarrFriendList.length(); j++) {
                                                Logger.v("NAKAGAWAARIANI", "for (int j = 0; j < jarrFriendList.length(); j++)");
                                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                                hashMap.put("userid", jarrFriendList.optJSONObject(j).optString("userid"));
                                                hashMap.put("username", jarrFriendList.optJSONObject(j).optString("username"));
                                                hashMap.put("avatar", jarrFriendList.optJSONObject(j).optString("avatar"));
                                                hashMap.put("thumb", jarrFriendList.optJSONObject(j).optString("thumb"));
                                                hashMap.put("name", jarrFriendList.optJSONObject(j).optString("name"));
                                                hashMap.put("status", jarrFriendList.optJSONObject(j).optString("status"));
                                                arrayProfile.add(hashMap);
                                            }

                                            db.addAllDataProfileProfileFriend(arrayProfile);
                                        } else {
                                            Logger.v("NAKAGAWAARIANI", "ELSE - if (alhmTemenSementara.size() > 0)");
                                            Logger.v("NAKAGAWAARIANI", "jarrFriendList.length(): " + jarrFriendList.length());

                                            if (!arrayProfile.isEmpty()) {
                                                arrayProfile.clear();
                                            }

                                            for (int j = 0; j < jarrFriendList.length(); j++) {
                                                Logger.v("NAKAGAWAARIANI", "for (int j = 0; j < jarrFriendList.length(); j++)");
                                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                                hashMap.put("userid", jarrFriendList.optJSONObject(j).optString("userid"));
                                                hashMap.put("username", jarrFriendList.optJSONObject(j).optString("username"));
                                                hashMap.put("avatar", jarrFriendList.optJSONObject(j).optString("avatar"));
                                                hashMap.put("thumb", jarrFriendList.optJSONObject(j).optString("thumb"));
                                                hashMap.put("name", jarrFriendList.optJSONObject(j).optString("name"));
                                                hashMap.put("status", jarrFriendList.optJSONObject(j).optString("status"));
                                                arrayProfile.add(hashMap);
                                            }

                                            db.addAllDataProfileProfileFriend(arrayProfile);
                                        }
                                    }

                                    // Final Homepage refresh at the end of every round with code
                                    // 200, posted through the instance that started the thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Homepage.homepageActvity != null) {
                                                Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt3");
                                                FriendList.getMyDataFromSearch();
                                                RecentlyChatList.getMyData();
                                            }
                                        }
                                    });
                                }
                            }

                        }
                        try {
                            // The sleep runs on every pass, also when polling is paused or the
                            // fetch failed; an interrupt is only logged and the loop goes on.
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            Logger.e("SENDY NGECHAT KE HARUKA TAPI ERROR", "InterruptedException", e);
                            Logger.e("chatVsDbHandler", "exception 2", e);
                        }
                    }
                }
            });
            friendRequestThread.start();
        }

    }

    /**
     * Static so that checkNewMessage, called from onCreate and onResume of any instance, can see
     * whether a message poller is already running.
     */
    static Thread newMessageThread = null;
    /**
     * Base id sent with each a_readMessage request. getLastMessageId sets it, and the poller moves
     * it forward.
     */
    static String lastMessageId;

    /**
     * Fetches the starting message id on a new thread. On code 200 it stores the id, resets
     * GeneralTools.totalMmessage to 0 and sets firstFinishGetLastMessageId, which lets the message
     * poller start fetching. With any other code nothing is set and no retry is made here, so the
     * poller keeps waiting; a JSONException is only logged.
     */
    private void getLastMessageId() {
        new Thread(new Runnable() {
            JSONObject obj;

            @Override
            public void run() {
                try {
                    obj = new JSONObject(APICall.get("a_lastChatId.php"));

                    if (obj.optInt("code") == 200) {
                        lastMessageId = obj.optString("messageId");
                        firstFinishGetLastMessageId = true;
                        GeneralTools.totalMmessage = 0;
                    }

                } catch (JSONException e) {
                    Logger.e("SENDY NGECHAT KE HARUKA TAPI ERROR", "JSONException", e);
                }

            }
        }).start();
    }

    /**
     * Friend-request array from the latest friend poll round; null before the first round and when
     * a response lacks it.
     */
    JSONArray jarrFriendsRequest = null;
    /**
     * Gate for the message poller, set by getLastMessageId of this instance; the poller reads the
     * flag of the instance that started it.
     */
    boolean firstFinishGetLastMessageId = false;
    /**
     * Own profile rows used by the click handlers and displayView. They are read from the profile
     * table and refreshed by reloadSessionAndProfile.
     */
    private ArrayList<HashMap<String, String>> alhmProfile = new ArrayList<HashMap<String, String>>();

    /**
     * Starts the message poller unless one is alive. Every 2 seconds, while setOLBoolean and
     * firstFinishGetLastMessageId are true, it asks for messages after lastMessageId and stores or
     * updates each new one in the message table. It also marks reported messages as read, moves
     * lastMessageId forward and refreshes the chat and Homepage screens. The fields on the
     * runnable hold the current message while it is stored.
     */
    private void checkNewMessage() {
        Logger.d("EmptySpace", "checkNewMessage()");
        Logger.d("EmptySpace", "newMessageThread: " + newMessageThread);
        if (newMessageThread == null || !newMessageThread.isAlive()) {
            Logger.d("EmptySpace", "checkNewMessage() - (newMessageThread == null) || (!newMessageThread.isAlive())");
            newMessageThread = new Thread(new Runnable() {
                int userIdNm, userToNm, messIdNm;
                String messNm, statusNm, typeNm, dateTime;

                @Override
                public void run() {

                    boolean state = true;

                    JSONObject job = null;

                    while (state) {
                        // Both flags are checked on each pass; while either is false the pass only
                        // sleeps.
                        if (GeneralTools.setOLBoolean) {
                            if (firstFinishGetLastMessageId) {
                                // a failed poll must not store the previous response again
                                job = null;
                                try {
                                    job = new JSONObject(APICall.get("a_readMessage.php", "messId", lastMessageId));
                                } catch (JSONException e1) {
                                    Logger.e("SENDY NGECHAT KE HARUKA TAPI ERROR", "JSONException", e1);
                                }

                                if (job != null) {
                                    Logger.d("LeaveOutAllTheRest", "MainMenu job checkNewMessage(): " + job);
                                    Logger.d("CHAT", "checkNewMessage job: " + job.toString());
                                    Logger.d("ELAINERS", "checkNewMessage job: " + job.toString());

                                    JSONArray jarr;
                                    HashMap<String, String> hmIsiMessage;

                                    // Entries of the messages array from index
                                    // GeneralTools.totalMmessage up to totalm - 1 are handled, and
                                    // none when totalm is not larger. With totalMmessage 0 and
                                    // totalm 3, entries 0, 1 and 2 are stored. The messages array
                                    // must have at least totalm entries.
                                    if (job.optInt("totalm", 0) > GeneralTools.totalMmessage) {
                                        GeneralTools.totalMTest = job.optInt("totalm");
                                        Logger.v("SendyNgecekPesenBaru if 1", "for (int i = GeneralTools.totalMmessage; i < job.optInt(totalm); i++)");

                                        jarr = job.optJSONArray("messages");

                                        for (int i = GeneralTools.totalMmessage; i < job.optInt("totalm"); i++) {
                                            userIdNm = jarr.optJSONObject(i).optInt("userid");
                                            userToNm = jarr.optJSONObject(i).optInt("to");
                                            messIdNm = jarr.optJSONObject(i).optInt("messageid");
                                            messNm = jarr.optJSONObject(i).optString("message");
                                            statusNm = jarr.optJSONObject(i).optString("status");
                                            typeNm = jarr.optJSONObject(i).optString("type");
                                            dateTime = jarr.optJSONObject(i).optString("datetime");

                                            // Messages from GeneralTools.deletedFriendUserId are
                                            // skipped.
                                            if (userIdNm != GeneralTools.deletedFriendUserId) {
                                                Logger.v("SendyNgecekPesenBaru if 2", "if != delete friend user");
                                                hmIsiMessage = new HashMap<String, String>();
                                                Logger.v("SendyNgecekPesenBaru if 3", "if db.getAllMessageWithQuery(");
                                                {
                                                    // Splits on commas, so result[0] is the text before
                                                    // the first comma: "a,b" gives "a", and a message
                                                    // without commas stays whole. Sticker messages are
                                                    // stored as result[0] and looked up by it; text
                                                    // messages are stored as the full messNm.
                                                    String[] result = messNm
                                                            .split(",");
                                                    Logger.d("CHAT", "RESULT: " + result.toString());


                                                    String imageIcon = "";

                                                    try {
                                                        // A missing friend row makes get(0) throw, and the
                                                        // catch leaves imageIcon as the empty string.
                                                        imageIcon = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_FRIEND_USER, " WHERE userid = " + userIdNm).get(0).get("image_friend");
                                                    } catch (Exception e) {

                                                    }

                                                    // hmIsiMessage collects the message fields with
                                                    // haveread set to "false"; the sticker sizes are
                                                    // added in the type branches below.
                                                    hmIsiMessage.put("userid", String.valueOf(userIdNm));
                                                    hmIsiMessage.put("to", String.valueOf(userToNm));
                                                    hmIsiMessage.put("messageid", String.valueOf(messIdNm));
                                                    hmIsiMessage.put("message", result[0]);
                                                    hmIsiMessage.put("datetime", dateTime);
                                                    hmIsiMessage.put("status", statusNm);
                                                    hmIsiMessage.put("type", typeNm);
                                                    hmIsiMessage.put("haveread", "false");

                                                    // Set for each message that passes the
                                                    // deleted-friend check.
                                                    GeneralTools.flagChat = true;

                                                    ArrayList<HashMap<String, String>> alStickerDesc = new ArrayList<HashMap<String, String>>();
                                                    // Doubling single quotes keeps the text a valid SQL
                                                    // string literal: it's becomes 'it''s'.
                                                    alStickerDesc = db.getAllStickerListWithQuery(" WHERE sticker_result = '"
                                                            + result[0].replace("'", "''") + "'");
                                                    // A sticker not in the local list yet has no size and a single image.
                                                    if (alStickerDesc.isEmpty()) {
                                                        HashMap<String, String> hmNoDesc = new HashMap<String, String>();
                                                        hmNoDesc.put("sticker_width", "0");
                                                        hmNoDesc.put("sticker_height", "0");
                                                        hmNoDesc.put("sticker_tot_img", "1");
                                                        alStickerDesc.add(hmNoDesc);
                                                    }

                                                    Logger.d("CHAT", "alStickerDesc: " + alStickerDesc.toString());

                                                    // typeNm must be numeric. Type 2, and any type of 0
                                                    // or below, takes the text path with zero sticker
                                                    // sizes; any other positive type, such as 1 or 3,
                                                    // takes the sticker path with sizes from
                                                    // alStickerDesc.
                                                    if (Integer.valueOf(typeNm) > 0) {
                                                        if (Integer.valueOf(typeNm) == 2) {
                                                            Logger.v("SendyNgecekPesenBaru else 4", "ini else dari if 4");
                                                            // A message id that is not stored yet is inserted;
                                                            // otherwise that row is overwritten, so a message
                                                            // handed again in a later poll is updated rather
                                                            // than duplicated. The new row gets IMAGE_FRIEND
                                                            // "-1" and zero sticker sizes, matching what the
                                                            // update branch writes.
                                                            if (db
                                                                    .getAllMessageWithQuery(" WHERE messageid = " + messIdNm).isEmpty()) {
                                                                Logger.w("ChatMessageVsChat", "CHAT: TEXT MESSAGE MESSAGE ID IS EMPTY!!!: " + messIdNm);
                                                                Logger.w("ChatDbNull", "else 2");
                                                                db.addMessage(userIdNm, userToNm, messIdNm, messNm, dateTime, statusNm,
                                                                        typeNm, -1, "-1", "0", "0", "0");
                                                                // ChatMessage is refreshed only when it is open and
                                                                // not uploading an image, and the Homepage lists
                                                                // only while Homepage exists. The same refresh is
                                                                // posted after each write in every branch below.
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (ChatMessage.chatMessageActivity != null) {
                                                                            Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame5");
                                                                            if (!ChatMessage.uploadingImage)
                                                                                ChatMessage.chatMessageActivity.refreshListForChat();
                                                                        }

                                                                        if (Homepage.homepageActvity != null) {
                                                                            Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt7");
                                                                            FriendList.getMyData();
                                                                            RecentlyChatList.getMyData();
                                                                        }
                                                                    }
                                                                });

                                                            } else {
                                                                Logger.w("ChatMessageVsChat", "CHAT: TEXT MESSAGE MESSAGE ID IS NOT EMPTY!!!: " + messIdNm);

                                                                ContentValues cv = new ContentValues();
                                                                cv.put(DatabaseHandler.USERID_FROM, userIdNm);
                                                                cv.put(DatabaseHandler.USERID_TO, userToNm);
                                                                cv.put(DatabaseHandler.MESSAGEID, messIdNm);
                                                                cv.put(DatabaseHandler.MESSAGE, messNm);
                                                                cv.put(DatabaseHandler.STATUS, statusNm);
                                                                cv.put(DatabaseHandler.TYPE, typeNm);
                                                                cv.put(DatabaseHandler.IMAGE_FRIEND, "-1");
                                                                cv.put(DatabaseHandler.STICKER_WIDTH, "0");
                                                                cv.put(DatabaseHandler.STICKER_HEIGHT, "0");
                                                                cv.put(DatabaseHandler.STICKER_TOT_IMG, "0");

                                                                db.updateTableRow(DatabaseHandler.TABLE_MESSAGES, cv, "messageid = " + messIdNm);
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (ChatMessage.chatMessageActivity != null) {
                                                                            Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame4");
                                                                            if (!ChatMessage.uploadingImage)
                                                                                ChatMessage.chatMessageActivity.refreshListForChat();
                                                                        }

                                                                        if (Homepage.homepageActvity != null) {
                                                                            Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt6");
                                                                            FriendList.getMyData();
                                                                            RecentlyChatList.getMyData();
                                                                        }
                                                                    }
                                                                });
                                                            }

                                                            // hmIsiMessage gets zero sizes here. This path posts
                                                            // one more refresh, so together with the write's own
                                                            // refresh and the one after the branches, one text
                                                            // message queues three refreshes.
                                                            hmIsiMessage.put("sticker_width", "0");
                                                            hmIsiMessage.put("sticker_height", "0");
                                                            hmIsiMessage.put("sticker_tot_img", "0");

                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (ChatMessage.chatMessageActivity != null) {
                                                                        Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame6");
                                                                        if (!ChatMessage.uploadingImage)
                                                                            ChatMessage.chatMessageActivity.refreshListForChat();
                                                                    }

                                                                    if (Homepage.homepageActvity != null) {
                                                                        Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt8");
                                                                        FriendList.getMyData();
                                                                        RecentlyChatList.getMyData();

                                                                    }
                                                                }
                                                            });

                                                        } else {
                                                            Logger.v("SendyNgecekPesenBaru if 4", "chat - if (jarr.optJSONObject(i).optInt(type, 0) > 0)");
                                                            // Sticker path: a new row stores result[0] with the
                                                            // width, height and image count from alStickerDesc,
                                                            // and an existing row is overwritten with the same
                                                            // values.
                                                            if (db
                                                                    .getAllMessageWithQuery(" WHERE messageid = " + messIdNm).isEmpty()) {
                                                                Logger.v("SendyNgecekPesenBaru else 5", "ini else dari if 5");
                                                                Logger.w("ChatMessageVsChat", "CHAT: STICKER MESSAGE ID IS EMPTY!!!: " + messIdNm);
                                                                Logger.w("ChatDbNull", "else 1");
                                                                // The sticker's size comes from the sticker_list row
                                                                // whose sticker_result equals the text before the
                                                                // first comma.
                                                                db.addMessage(userIdNm, userToNm, messIdNm, result[0], dateTime, statusNm,
                                                                        typeNm, -1, "-1", alStickerDesc.get(0).get("sticker_width"),
                                                                        alStickerDesc.get(0).get("sticker_height"), alStickerDesc.get(0).get("sticker_tot_img"));
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (ChatMessage.chatMessageActivity != null) {
                                                                            Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame3");
                                                                            if (!ChatMessage.uploadingImage) {
                                                                                ChatMessage.chatMessageActivity.refreshListForChat();
                                                                            }
                                                                        }

                                                                        if (Homepage.homepageActvity != null) {
                                                                            Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt5");
                                                                            FriendList.getMyData();
                                                                            RecentlyChatList.getMyData();
                                                                        }
                                                                    }
                                                                });
                                                            } else {
                                                                Logger.w("ChatMessageVsChat", "CHAT: STICKER MESSAGE ID IS NOT EMPTY!!!: " + messIdNm);
                                                                Logger.v("SendyNgecekPesenBaru if 5", "chat - if (jarr.optJSONObject(i).optInt(type, 0) > 0)");

                                                                ContentValues cv = new ContentValues();
                                                                cv.put(DatabaseHandler.USERID_FROM, userIdNm);
                                                                cv.put(DatabaseHandler.USERID_TO, userToNm);
                                                                cv.put(DatabaseHandler.MESSAGEID, messIdNm);
                                                                cv.put(DatabaseHandler.MESSAGE, result[0]);
                                                                cv.put(DatabaseHandler.STATUS, statusNm);
                                                                cv.put(DatabaseHandler.TYPE, typeNm);
                                                                cv.put(DatabaseHandler.IMAGE_FRIEND, "-1");
                                                                cv.put(DatabaseHandler.STICKER_WIDTH, alStickerDesc.get(0).get("sticker_width"));
                                                                cv.put(DatabaseHandler.STICKER_HEIGHT, alStickerDesc.get(0).get("sticker_height"));
                                                                cv.put(DatabaseHandler.STICKER_TOT_IMG, alStickerDesc.get(0).get("sticker_tot_img"));

                                                                db.updateTableRow(DatabaseHandler.TABLE_MESSAGES, cv, DatabaseHandler.MESSAGEID + " = " + messIdNm);
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (ChatMessage.chatMessageActivity != null) {
                                                                            Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame2");
                                                                            if (!ChatMessage.uploadingImage) {
                                                                                ChatMessage.chatMessageActivity.refreshListForChat();
                                                                            }
                                                                        }

                                                                        if (Homepage.homepageActvity != null) {
                                                                            Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt4");
                                                                            FriendList.getMyData();
                                                                            RecentlyChatList.getMyData();

                                                                        }
                                                                    }
                                                                });
                                                            }

                                                            // The sizes come from the matching sticker row or,
                                                            // when none matched, from the defaults of width 0,
                                                            // height 0 and one image.
                                                            hmIsiMessage.put("sticker_width", alStickerDesc.get(0).get("sticker_width"));
                                                            hmIsiMessage.put("sticker_height", alStickerDesc.get(0).get("sticker_height"));
                                                            hmIsiMessage.put("sticker_tot_img", alStickerDesc.get(0).get("sticker_tot_img"));
                                                        }
                                                    } else {
                                                        // Same text handling as type 2, for types of 0 or
                                                        // below.
                                                        Logger.v("SendyNgecekPesenBaru else 4", "ini else dari if 4");
                                                        if (db
                                                                .getAllMessageWithQuery(" WHERE messageid = " + messIdNm).isEmpty()) {
                                                            Logger.w("ChatMessageVsChat", "CHAT: TEXT MESSAGE MESSAGE ID IS EMPTY!!!: " + messIdNm);
                                                            Logger.w("ChatDbNull", "else 2");
                                                            db.addMessage(userIdNm, userToNm, messIdNm, messNm, dateTime, statusNm,
                                                                    typeNm, -1, "-1", "0", "0", "0");
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (ChatMessage.chatMessageActivity != null) {
                                                                        Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame5");
                                                                        if (!ChatMessage.uploadingImage)
                                                                            ChatMessage.chatMessageActivity.refreshListForChat();
                                                                    }

                                                                    if (Homepage.homepageActvity != null) {
                                                                        Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt7");
                                                                        FriendList.getMyData();
                                                                        RecentlyChatList.getMyData();
                                                                    }
                                                                }
                                                            });

                                                        } else {
                                                            Logger.w("ChatMessageVsChat", "CHAT: TEXT MESSAGE MESSAGE ID IS NOT EMPTY!!!: " + messIdNm);

                                                            ContentValues cv = new ContentValues();
                                                            cv.put(DatabaseHandler.USERID_FROM, userIdNm);
                                                            cv.put(DatabaseHandler.USERID_TO, userToNm);
                                                            cv.put(DatabaseHandler.MESSAGEID, messIdNm);
                                                            cv.put(DatabaseHandler.MESSAGE, messNm);
                                                            cv.put(DatabaseHandler.STATUS, statusNm);
                                                            cv.put(DatabaseHandler.TYPE, typeNm);
                                                            cv.put(DatabaseHandler.IMAGE_FRIEND, "-1");
                                                            cv.put(DatabaseHandler.STICKER_WIDTH, "0");
                                                            cv.put(DatabaseHandler.STICKER_HEIGHT, "0");
                                                            cv.put(DatabaseHandler.STICKER_TOT_IMG, "0");

                                                            db.updateTableRow(DatabaseHandler.TABLE_MESSAGES, cv, "messageid = " + messIdNm);
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (ChatMessage.chatMessageActivity != null) {
                                                                        Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame4");
                                                                        if (!ChatMessage.uploadingImage)
                                                                            ChatMessage.chatMessageActivity.refreshListForChat();
                                                                    }

                                                                    if (Homepage.homepageActvity != null) {
                                                                        Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt6");
                                                                        FriendList.getMyData();
                                                                        RecentlyChatList.getMyData();
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        hmIsiMessage.put("sticker_width", "0");
                                                        hmIsiMessage.put("sticker_height", "0");
                                                        hmIsiMessage.put("sticker_tot_img", "0");

                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (ChatMessage.chatMessageActivity != null) {
                                                                    Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame6");
                                                                    if (!ChatMessage.uploadingImage)
                                                                        ChatMessage.chatMessageActivity.refreshListForChat();
                                                                }

                                                                if (Homepage.homepageActvity != null) {
                                                                    Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt8");
                                                                    FriendList.getMyData();
                                                                    RecentlyChatList.getMyData();
                                                                }
                                                            }
                                                        });
                                                    }

                                                    // Posted once more for every stored message, after
                                                    // the type branches.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (ChatMessage.chatMessageActivity != null) {
                                                                Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame7");
                                                                if (!ChatMessage.uploadingImage) {
                                                                    ChatMessage.chatMessageActivity.refreshListForChat();
                                                                }
                                                            }
                                                            if (Homepage.homepageActvity != null) {
                                                                Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt9");
                                                                FriendList.getMyData();
                                                                RecentlyChatList.getMyData();
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                            Logger.v("SendyNgecekPesenBaru gak punya else 2", "if 2 gak punya else");

                                        }

                                        // Recording totalm here marks the entries just stored as
                                        // handled.
                                        GeneralTools.totalMmessage = job.optInt("totalm");
                                    }

                                    Logger.v("SendyNgecekPesenBaru gak punya else 1", "if 1 gak punya else");

                                    // Each "report" entry marks message msgid as read (hasread
                                    // "1"), and also every own message still at hasread '-1' with
                                    // a smaller id. With msgid 50, row 50 and own unread rows 48
                                    // and 49 become read; keupdate is the row count from the
                                    // second update. getReadMessageAsynctask repeats this for the
                                    // a_read response.
                                    jarr = job.optJSONArray("report");

                                    int keupdate;

                                    if (jarr != null && jarr.length() > 0) {
                                        for (int a = 0; a < jarr.length(); a++) {
                                            db.updateTable("message_table", "hasread", "1", "messageid = " + jarr.optJSONObject(a).optLong("msgid"));
                                            keupdate = db.updateTableInteger("message_table", "hasread", "1", "userid_from = " + APICall.USERID + " AND hasread = '-1' AND messageid < " + jarr.optJSONObject(a).optLong("msgid"));
                                            Logger.d("ELAINERS", "getLastMessageId keupdate: " + keupdate);

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ChatMessage.chatMessageActivity != null) {
                                                        Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame8");
                                                        if (!ChatMessage.uploadingImage)
                                                            ChatMessage.chatMessageActivity.refreshListForChat();
                                                    }
                                                    if (Homepage.homepageActvity != null) {
                                                        Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt10");
                                                        FriendList.getMyData();
                                                        RecentlyChatList.getMyData();
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    // The base id moves to the newest message this poll was
                                    // handed and totalMmessage goes back to 0, so the next
                                    // a_readMessage call counts from there. The server's newest id
                                    // would skip a message sent since this poll.
                                    JSONArray jarrHanded = job.optJSONArray("messages");
                                    // Example: messages with ids 101, 102 and 103 set
                                    // lastMessageId to "103", taking the last array entry as the
                                    // newest. With no messages array, or an empty one,
                                    // lastMessageId and totalMmessage both stay as they were.
                                    if (jarrHanded != null && jarrHanded.length() > 0) {
                                        lastMessageId = jarrHanded.optJSONObject(jarrHanded.length() - 1).optString("messageid");
                                        GeneralTools.totalMmessage = 0;
                                    }

                                    // Starts the read-report request on every pass that got a
                                    // parsed response, from this worker thread.
                                    getReadMessageAsynctask();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ChatMessage.chatMessageActivity != null) {
                                                Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame9");
                                                if (!ChatMessage.uploadingImage) {
                                                    ChatMessage.chatMessageActivity.refreshListForChat();
                                                }
                                            }
                                            if (Homepage.homepageActvity != null) {
                                                Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt11");
                                                FriendList.getMyDataFromSearch();
                                                RecentlyChatList.getMyData();
                                            }
                                            // Reached only while a MainMenu is shown; ivProfile is
                                            // static, so it refers to the avatar view of the most
                                            // recently created instance.
                                            if (MainMenu.mainmenuActivity != null) {
                                                Logger.d("EmptySpace", "ivProfile.getDrawable: " + ivProfile.getDrawable());
                                                // An empty avatar view is taken as a sign that the
                                                // screen state was lost, and reloadSessionAndProfile
                                                // of the MainMenu shown now reloads it (this thread
                                                // may have been started by an earlier one). This
                                                // runs only while mainmenuActivity is set.
                                                if (ivProfile.getDrawable() == null) {
                                                    Logger.d("EmptySpace", "ivProfile.getDrawable == null");
                                                    ((MainMenu) mainmenuActivity).reloadSessionAndProfile();
                                                }
                                            }
                                        }
                                    });
                                }
                            }

                        }
                        try {
                            // Two seconds between loop passes, whether or not this pass fetched.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Logger.e("SENDY NGECHAT KE HARUKA TAPI ERROR", "InterruptedException", e);
                        }
                    }

                }
            });
            newMessageThread.start();
        }
    }

    /**
     * Asks the a_read endpoint for read reports and marks messages read the same way as the
     * poller's report block, here on the UI thread in onPostExecute. An open ChatMessage gets
     * refreshList rather than refreshListForChat, and this is still skipped while an image
     * uploads.
     */
    private void getReadMessageAsynctask() {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... arg0) {

                return APICall.get("a_read.php");
            }


            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Logger.d("ELAINERS", "NGESET UDAH BACA BELUM result: " + result);
                JSONObject job = null;


                try {
                    // Both exception types are caught, so a null or malformed result leaves job
                    // null and nothing changes.
                    job = new JSONObject(GeneralTools.JSONCallBackRemover(result));
                } catch (JSONException e1) {
                    Logger.e("ELAINERS", "BUAT NGESET UDAH BACA BELUM JSONEXCEPTION: ", e1);
                } catch (Exception e) {
                    Logger.e("ELAINERS", "BUAT NGESET UDAH BACA BELUM EXEPTION: ", e);
                }

                if (job != null) {
                    JSONArray jarr;
                    int keupdate;
                    jarr = job.optJSONArray("report");


                    if (jarr == null || jarr.length() == 0) {
                    } else {
                        for (int a = 0; a < jarr.length(); a++) {
                            db.updateTable("message_table", "hasread", "1", "messageid = " + jarr.optJSONObject(a).optLong("msgid"));
                            keupdate = db.updateTableInteger("message_table", "hasread", "1", "userid_from = " + APICall.USERID + " AND hasread = '-1' AND messageid < " + jarr.optJSONObject(a).optLong("msgid"));
                            Logger.d("ELAINERS", "getLastMessageId keupdate: " + keupdate);
                            // The Homepage lists are refreshed once per report entry: through a
                            // posted runnable when ChatMessage is open, and directly otherwise,
                            // since onPostExecute already runs on the UI thread.
                            if (ChatMessage.chatMessageActivity != null) {
                                Logger.d("YouLikeToThinkYouNeverWrong", "ForfeitTheGame10");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!ChatMessage.uploadingImage)
                                            ChatMessage.chatMessageActivity.refreshList();
                                        if (Homepage.homepageActvity != null) {
                                            Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt12");
                                            FriendList.getMyDataFromSearch();
                                            RecentlyChatList.getMyData();
                                        }
                                    }
                                });

                            } else {
                                if (Homepage.homepageActvity != null) {
                                    Logger.d("YouLikeToThinkYouNeverWrong", "YouLiveWhatYouveLearnt13");
                                    FriendList.getMyDataFromSearch();
                                    RecentlyChatList.getMyData();
                                }
                            }
                        }
                    }
                }
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        else
            asyncTask.execute();
    }

    /**
     * Clearing the static reference makes getMyOwnDataFromLocal and the pollers' guarded UI
     * updates skip this screen while it is hidden; the threads keep running.
     */
    @Override
    protected void onStop() {
        mainmenuActivity = null;
        Logger.d("LeaveOutAllTheRest", "MainMenu onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Also cleared here, so a destroyed instance is not left as the shown screen.
        mainmenuActivity = null;
        Logger.d("LeaveOutAllTheRest", "MainMenu onDestroy()");
        super.onDestroy();
    }

    /**
     * Makes this the shown instance again, restores db and the profile list if they are null, and
     * turns polling back on after onBackPressed paused it. It then shows the stored profile,
     * reloads the session, ids and counters, and restarts the message poller if its thread has
     * ended. The friend poller is started only from onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("EmptySpace", "GeneralTools.setOLBoolean: " + GeneralTools.setOLBoolean);
        mainmenuActivity = this;
        if (db == null)
            db = new DatabaseHandler(this);
        if (alHmAllDataProfileUser == null)
            alHmAllDataProfileUser = new ArrayList<HashMap<String, String>>();
        // Re-enables both pollers, which stop fetching while the flag is false.
        if (!GeneralTools.setOLBoolean)
            GeneralTools.setOLBoolean = true;
        Logger.d("EmptySpace", "GeneralTools.setOLBoolean: " + GeneralTools.setOLBoolean);
        getMyOwnDataFromLocal();
        reloadSessionAndProfile();
        checkNewMessage();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves status edit mode when the edit field is showing. Otherwise polling is
        // paused and the task moves to the background instead of finishing, so this activity and
        // its threads stay alive until onResume sets the flag again.
        if (etUpdateStatus.isShown()) {
            etUpdateStatus.setVisibility(View.GONE);
            tvUpdateStatus.setVisibility(View.VISIBLE);
        } else {
            GeneralTools.setOLBoolean = false;
            this.moveTaskToBack(true);
        }
    }

    /**
     * Inflates the home menu and installs an inflater factory. For views named RelativeLayout, the
     * factory tries to create the view itself and apply the app font once its children exist. For
     * any other name, or when creation throws, it returns null, so the inflater builds the view
     * the normal way.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);

        getLayoutInflater().setFactory(new LayoutInflater.Factory() {

            @Override
            public View onCreateView(String name, final Context context, AttributeSet attrs) {
                Logger.d("JustLikeBefore", "name: " + name);
                if (name.equalsIgnoreCase("RelativeLayout")) {
                    try {
                        LayoutInflater li = LayoutInflater.from(context);
                        final View view = li.createView(name, null, attrs);
                        // The factory gets the view before its children are inflated, so the font
                        // is applied on a later pass of the message loop, when the whole
                        // RelativeLayout exists.
                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {
                                GeneralTools.setTypeFace((ViewGroup) view, getAssets());
                            }
                        });

                        return view;
                    } catch (InflateException e) {

                    } catch (ClassNotFoundException e) {
                    }
                }

                return null;
            }
        });

        return true;
    }

    // LOGOUT FUNCTION
    private void logoutGcm() {
        // Logs out on a new thread, sending the stored registration id. On success it deletes the
        // "unlak" and "pwlak" preferences, pauses polling and kills the process; on failure
        // nothing changes.
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean logout = APICall.logout(GeneralTools.loadPreferences(PROPERTY_REG_ID, "", MainMenu.this));
                if (logout) {
                    GeneralTools.deletePreferences("unlak", MainMenu.this.getApplicationContext(), false);
                    GeneralTools.deletePreferences("pwlak", MainMenu.this.getApplicationContext(), false);
                    GeneralTools.setOLBoolean = false;
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }).start();

    }

    /**
     * Restores the shared state this screen depends on. It marks this instance as shown, reassigns
     * the table and column names held in DatabaseHandler's static fields, and reloads the session
     * and user id from preferences when they are unset. It then rereads the own profile and friend
     * requests and puts them on the views and the drawer.
     */
    private void reloadSessionAndProfile() {
        mainmenuActivity = this;
        // These static names are reassigned on every call, so from here on the database methods
        // use exactly these table and column names.
        DatabaseHandler.TABLE_MESSAGES = "message_table";
        DatabaseHandler.TABLE_PROFILE_USER = "user_profile_table";
        DatabaseHandler.TABLE_FRIEND_USER = "friend_table";
        DatabaseHandler.TABLE_FRIEND_REQ = "friend_req_table";
        DatabaseHandler.TABLE_FRIEND_CHAT = "friend_chat_table";
        DatabaseHandler.TABLE_STICKER_LIST = "sticker_list_table";
        DatabaseHandler.TABLE_STICKER_TYPE = "sticker_type_table";
        DatabaseHandler.TABLE_EMOTICON_LIST = "emoticon_list_table";

        DatabaseHandler.USERID_FROM = "userid_from";
        DatabaseHandler.USERID_TO = "userid_to";
        DatabaseHandler.MESSAGEID = "messageid";
        DatabaseHandler.MESSAGE = "message";
        DatabaseHandler.IMAGE_FRIEND = "image_friend";
        DatabaseHandler.DATETIME = "datetime";
        DatabaseHandler.STATUS = "status";
        DatabaseHandler.TYPE = "type";
        DatabaseHandler.HASREAD = "hasread";

        DatabaseHandler.USERID = "userid";
        DatabaseHandler.USERNAME = "username";
        DatabaseHandler.AVATAR = "avatar";
        DatabaseHandler.THUMB = "thumb";
        DatabaseHandler.NAME = "name";
        DatabaseHandler.PROFILEID = "profileid";

        DatabaseHandler.CODE = "code";
        DatabaseHandler.RESULT = "result";
        DatabaseHandler.WIDTH = "width";
        DatabaseHandler.HEIGHT = "height";
        DatabaseHandler.TOT_IMG = "tot_img";

        DatabaseHandler.STICKER_TYPE = "sticker_type";
        DatabaseHandler.STICKER_CODE = "sticker_code";
        DatabaseHandler.STICKER_NAME = "sticker_name";
        DatabaseHandler.STICKER_RESULT = "sticker_result";
        DatabaseHandler.STICKER_WIDTH = "sticker_width";
        DatabaseHandler.STICKER_HEIGHT = "sticker_height";
        DatabaseHandler.STICKER_TOT_IMG = "sticker_tot_img";

        DatabaseHandler.STICKER_ID_TYPE = "sticker_id_type";
        DatabaseHandler.STICKER_NAME_TYPE = "sticker_name_type";
        DatabaseHandler.STICKER_RESULT_TYPE = "sticker_result_type";

        DatabaseHandler.EMOTICON_CODE = "emoticon_code";
        DatabaseHandler.EMOTICON_TITLE = "emoticon_title";
        DatabaseHandler.EMOTICON_RESULT = "emoticon_result";

        DatabaseHandler.TABLE_LOBILIST = "lobilist_table";

        DatabaseHandler.LOBI_IDUSER = "lobi_iduser";
        DatabaseHandler.LOBI_USERNAME = "lobi_username";
        DatabaseHandler.LOBI_AVATAR = "lobi_avatar";
        DatabaseHandler.LOBI_THUMB = "lobi_thumb";
        DatabaseHandler.LOBI_NAME = "lobi_name";
        DatabaseHandler.LOBI_CONTENT = "lobi_content";
        DatabaseHandler.LOBI_ID = "lobi_id";
        DatabaseHandler.LOBI_APP = "lobi_app";
        DatabaseHandler.LOBI_TITLE = "lobi_title";
        DatabaseHandler.LOBI_CID = "lobi_cid";
        DatabaseHandler.LOBI_CREATED = "lobi_created";

        Logger.d("EmptySpace", "Main Menu: Resume - mainmenuActivity:\n" + mainmenuActivity + "\n");
        Logger.d("EmptySpace", "Main Menu: Resume - APICall.SESSION present: " + (APICall.SESSION != null && APICall.SESSION.length() > 0) + "\n");
        Logger.d("EmptySpace", "Resume - APICall.USERID:\n" + APICall.USERID + "\n");
        Logger.d("EmptySpace", "Resume - db:\n" + db + "\n");
        Logger.d("EmptySpace", "Resume - alhmProfile:\n" + alhmProfile + "\n");
        Logger.d("EmptySpace", "Resume - TABLE_FRIEND_USER:\n" + DatabaseHandler.TABLE_FRIEND_USER + "\n");


        // A session of "-1" or empty is reloaded from the "user_session" preference, which falls
        // back to "-1" when absent. SESSION must not be null here.
        if (APICall.SESSION.equalsIgnoreCase("-1") || APICall.SESSION.length() < 1) {
            Logger.d("IdontKnowWhatStressedMeFirst", "APICall.SESSION.length()<1");
            APICall.SESSION = GeneralTools.loadPreferences("user_session", "-1", this);
            Logger.d("EmptySpace", "Resume - APICall.SESSION.equalsIgnoreCase(-1) - APICall.SESSION present: " + (APICall.SESSION != null && APICall.SESSION.length() > 0) + "\n");
        }
        // A user id of -1 is reloaded from the "user_id" preference, and the stored value must
        // parse as an int.
        if (String.valueOf(APICall.USERID).equalsIgnoreCase("-1") || String.valueOf(APICall.USERID).length() < 1) {
            Logger.d("IdontKnowWhatStressedMeFirst", "String.valueOf(APICall.USERID).equalsIgnoreCase(-1)");
            APICall.USERID = Integer.parseInt(GeneralTools.loadPreferences("user_id", "-1", this));
            Logger.d("EmptySpace", "Resume - APICall.USERID.equalsIgnoreCase(-1) - APICall.USERID:\n" + APICall.USERID + "\n");
        }
        Logger.d("LeaveOutAllTheRest", "MainMenu on resume");
        if (alhmProfile == null) {
            alhmProfile = new ArrayList<HashMap<String, String>>();
        }
        // With no shared handler, a local one serves both reads; the shared db is not assigned
        // here.
        if (db == null) {
            Logger.d("IdontKnowWhatStressedMeFirst", "db==null");
            DatabaseHandler dbhandler = new DatabaseHandler(this);
            if (!alhmProfile.isEmpty()) {
                alhmProfile.clear();
            }
            alhmProfile = dbhandler.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");
            Logger.d("EmptySpace", "Resume - TABLE_FRIEND_USER.length()<1 - TABLE_FRIEND_USER:\n" + DatabaseHandler.TABLE_FRIEND_USER + "\n");
            if (alHmAllDataProfileFriendReq == null || alHmAllDataProfileFriendReq.isEmpty()) {
            } else {
                alHmAllDataProfileFriendReq.clear();
            }
            alHmAllDataProfileFriendReq = dbhandler.getAllDataProfileWithQueryDistinct(DatabaseHandler.TABLE_FRIEND_REQ, "");
        } else {
            Logger.d("IdontKnowWhatStressedMeFirst", "db!=null");

            if (!alhmProfile.isEmpty()) {
                alhmProfile.clear();
            }

            alhmProfile = db.getAllDataProfileWithQuery(DatabaseHandler.TABLE_PROFILE_USER, "");

            Logger.d("EmptySpace", "Resume - db != null - alhmProfile:\n" + alhmProfile + "\n");

            if (alHmAllDataProfileFriendReq == null || alHmAllDataProfileFriendReq.isEmpty()) {
            } else {
                alHmAllDataProfileFriendReq.clear();
            }
            alHmAllDataProfileFriendReq = db.getAllDataProfileWithQueryDistinct(DatabaseHandler.TABLE_FRIEND_REQ, "");

        }
        if (!alhmProfile.isEmpty()) {
            // This runs directly on views, so reloadSessionAndProfile must be called on the UI
            // thread. onResume and the runOnUiThread block in checkNewMessage both satisfy that.
            il.DisplayImage(GeneralTools.linkImage + alhmProfile.get(0).get("avatar"), ivProfile);
            // The status may contain markup, which Html.fromHtml renders; the edit field's hint
            // shows the same text.
            tvUpdateStatus.setText(Html.fromHtml(alhmProfile.get(0).get("status")));
            etUpdateStatus.setHint(Html.fromHtml(alhmProfile.get(0).get("status")));
        }

        if (drawerAdapter != null && drawerAdapter.navDrawerItems != null) {
            // mainmenuActivity was set to this at the top of the method, so this posts through the
            // current instance. The count is the number of distinct request rows: 2 rows show 2.
            mainmenuActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawerAdapter.navDrawerItems.get(1).setCount(alHmAllDataProfileFriendReq.size());
                    drawerAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
