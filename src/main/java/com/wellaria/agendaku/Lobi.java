/*
 * Shows the user's recent activity feed as a list. Each fetch posts to the "recent/recent_mobile"
 * endpoint on a background AsyncTask, writes the returned activities into the local
 * DatabaseHandler, then re-reads every stored record and hands it to the LobiListAdapter. Three
 * flows share this pattern: the first load when the view is created, the refresh button in the
 * list header, and the load-more button in the list footer. Views, the adapter, the database and
 * the data list all live in static fields. newInstance must run before onCreateView because its
 * context is used to build the database and the adapter.
 */
package com.wellaria.agendaku;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.list.LobiListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Lobi extends Fragment{
	/**
	 * Only stores the context in the static ctx field and returns a plain instance, so every Lobi
	 * shares that context.
	 */
	public static Fragment newInstance(Context context)
	{
		Lobi f = new Lobi();
		ctx = context;
		return f;
	}
	
	/**
	 * Set by newInstance, then replaced with the application context in onResume.
	 */
	static Context ctx;
	static DatabaseHandler db;
	private static ViewGroup rootView;
    static RelativeLayout loadNProgress;
    static RelativeLayout refreshNProgress;
    
	static FragmentActivity activity; 
	
	static LobiListAdapter lobiListAdapter;
	static ListView lv;
	


	/**
	 * The list given to the adapter; after each fetch the field is reassigned to whatever the
	 * database returns.
	 */
	static ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	static String firstId = "0";
	static String lastId = "0";
	
	static Button loadMore;
	static ProgressBar progressBar;	//untuk Load More
	static ImageButton refresh;
	static ProgressBar progressBarRefresh;	//progress untuk refresh
	/**
	 * Last loadMore flag read by the load-more flow; it decides whether the footer stays visible.
	 */
	private static boolean boolLoadMore = false;
	/**
	 * List size captured when load-more is clicked.
	 */
	int posisiList; 

	@Override
	public View onCreateView(LayoutInflater inflater,
	ViewGroup container, Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.activity_lobi,null);
		// The footer starts hidden and is only shown when a server reply sets more.loadMore to
		// true.
		loadNProgress = (RelativeLayout)inflater.inflate(R.layout.section_lobi_loadandprogress,null);
		loadNProgress.setVisibility(View.GONE);
		
		loadMore = (Button)loadNProgress.findViewById(R.id.section_lobi_loadandprogress_button_load_more);
		progressBar = (ProgressBar)loadNProgress.findViewById(R.id.section_lobi_loadandprogress_progressbar_progress);
		
		refreshNProgress = (RelativeLayout)inflater.inflate(R.layout.section_lobi_refreshandprogress,null);
		refresh = (ImageButton)refreshNProgress.findViewById(R.id.section_lobi_refreshandprogress_img_btn_load_more);
		progressBarRefresh = (ProgressBar)refreshNProgress.findViewById(R.id.section_lobi_refreshandprogress_progressbar_progress);
		
		rootView = root;
		activity = getActivity();
		// Needs ctx from newInstance; a fragment created without it would have no context here.
		db = new DatabaseHandler(ctx);
 
		//inisialisasi Classlistview_adapter dengan ListView yang sudah ada di xml 
		lv = (ListView)root.findViewById(R.id.lobiListView);
		
		//bersihkan arraylist data sebelum dipakai -- biar ngga kebanyakan data.
		
		if(data != null)
	        data.clear();
		// Runs asynchronously, so createLobiList below builds the adapter first with the
		// just-cleared list; onPostExecute later swaps in the database contents through that
		// adapter.
		loadRecentActivity();
		//panggil method createLobiList untuk load semua list dan sekalian ngebuat ListView 
		createLobiList(data);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
	 
				// Position counts the header view, so position 0 is the refresh row, not a data
				// record.
				Object o = lv.getAdapter().getItem(position);
			}
		});
	 
		refresh.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View v) {
				refreshRecentlyActivity();
			}
		});
		
		loadMore.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View v) {
				loadMoreRecentlyActivity();
			}
		});
 
		// Remembers the top visible row so load-more can scroll back to it after the list reloads.
		lv.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// simpan posisi item teratas yang terlihat di intSetSelection
				intSetSelection=firstVisibleItem;
			}
		});
		
		
	 
		return root;
	}
	
	// load data history dari server ke db pertama kali masuk
	@SuppressLint("NewApi") 
	static void loadRecentActivity(){
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
		
		@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				// Sends USERID as both profileid and userid, with no id range, so the server
				// returns its latest page.
				return 
						APICall.post("recent/recent_mobile", "profileid", String.valueOf(APICall.USERID), "userid", String.valueOf(APICall.USERID), "session", APICall.SESSION);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				 
						// A parse error or a missing key lands in the catch, but the database is
						// still re-read afterwards, so the list shows whatever was already stored.
						try {
							JSONObject json_result = new JSONObject(result);
							Boolean status = json_result.getBoolean("status");
							// A false status returns before the reload, so the adapter keeps its
							// current data.
							if(!status) return;
				   
							JSONObject json_activities = json_result.getJSONObject("activities");
							List<JSONObject> list_result = GeneralTools.listFromJsonSorted(json_activities);
				 
							// The returned count is only logged; records come back to the screen
							// through getDataLobiFromDatabase.
							int count = db.addBatchLobbyActivity(list_result);
							Logger.d("L_O_J", "Writing "+count+" new activity record");
							
							Boolean load_more = json_result.getJSONObject("more").getBoolean("loadMore");
							Logger.d("L_O_J", "loadMore: "+load_more);
							loadNProgress.setVisibility(load_more?View.VISIBLE:View.GONE); 
				   
						} catch (Exception e) {
							e.printStackTrace();
						}
				
				
				//Ambil data dari database
				data = 
						getDataLobiFromDatabase();
				lobiListAdapter.refresh(data);
			}
 
		};
 
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
		// used to let these requests run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
		} else {
			asyncTask.execute();
		}
	}

	////////////////////////////////////////////////////////////
	static void createLobiList(ArrayList<HashMap<String, String>> data){
		// The header and footer go in before setAdapter, and the count checks keep them from being
		// added twice to the same ListView.
		if(lv.getHeaderViewsCount() == 0){
			lv.addHeaderView(refreshNProgress);
		}
		if(lv.getFooterViewsCount() == 0){
			lv.addFooterView(loadNProgress);
		}
		
		
	    // A new adapter is built on every call; the fetch flows reuse it through
	    // lobiListAdapter.refresh.
	    lobiListAdapter = new LobiListAdapter(ctx, data);
		lv.setAdapter(lobiListAdapter);
	}
	//////////////////////////////////////////////////////////////
	private static ArrayList<HashMap<String, String>> getDataLobiFromDatabase(){
		return db.getDataLobi();
	}
	
	private static void putDataLobiToDatabase(ArrayList<HashMap<String, String>> data){
		db.addDataLobi(data);
	}
	
	// refresh data history dari server saat tombol refresh diklik
	@SuppressLint("NewApi") 
	static void refreshRecentlyActivity()
	{	
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			// Id of the newest shown record, left at -1 when the list has no data row.
			int last_id=-1;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				HashMap<String,String> hmPositionListView;
				
			    // This adapter wraps the header and footer, so index 1 is the first data row. With
			    // only the header and footer present, index 1 is the footer, whose item is null,
			    // hence the null check.
			    if (lv != null && lv.getAdapter() != null && lv.getAdapter().getCount()>= 2) {
			        
			    	// Kondisi ketika size listview 2 : header + satu item
			    	hmPositionListView = (HashMap<String, String>) lv.getAdapter().getItem(1);
			        if (hmPositionListView != null)
			        	last_id=Integer.valueOf(hmPositionListView.get("id"));
			        
			        // The spinner replaces the button only when the list has at least two entries.
			        // onPostExecute resets both either way.
			        refresh.setVisibility(View.INVISIBLE);
			        progressBarRefresh.setVisibility(View.VISIBLE);
		        }
				
			}

			@Override
			protected String doInBackground(Void... params) {
				return 
						APICall.post("recent/recent_mobile", "profileid", String.valueOf(APICall.USERID), "userid", String.valueOf(APICall.USERID), "session", APICall.SESSION);
			}

			@Override
			protected void onPostExecute(String result) {
				
				// The button is restored before parsing, so a failed or false-status reply still
				// ends the spinner.
				refresh.setVisibility(View.VISIBLE);
				progressBarRefresh.setVisibility(View.INVISIBLE);
				
					try {
						JSONObject json_result = new JSONObject(result);
						Boolean status = json_result.getBoolean("status");
						if(!status) return;
						
						//Dapatkan data activities
						JSONObject json_activities = json_result.optJSONObject("activities");
						List<JSONObject> list_result = GeneralTools.listFromJsonSorted(json_activities);
						list_result.iterator();
						db.addBatchLobbyActivity(list_result);
						Boolean load_more = json_result.optJSONObject("more").getBoolean("loadMore");
						//Jika Load More menjadi true maka ditampilkan tombolnya
						loadNProgress.setVisibility(load_more?View.VISIBLE:View.GONE); 
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				 
				data = getDataLobiFromDatabase();
				 
				lobiListAdapter.refresh(data);
			}
			};
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
			} else {
				asyncTask.execute();
			}
	}
	
	// load more data history per klik 
		int intSetSelection = 0; 
		@SuppressLint("NewApi") 
		void loadMoreRecentlyActivity(){
			// With a header, 10 rows and the footer, this stores 12.
			posisiList = lv.getCount(); // posisi scroll untuk reload setelah onPostExecute dijalankan
			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
				HashMap<String,String> hmPositionListViewFirst = new HashMap<String,String>();
		        HashMap<String,String> hmPositionListViewLast = new HashMap<String, String>();
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Index 1 is the newest shown row, and getCount()-2 is the oldest, because the
					// last index is the footer. With 12 entries, index 10 is the tenth data row.
					hmPositionListViewFirst = (HashMap<String, String>) lv.getAdapter().getItem(1);
			        hmPositionListViewLast = (HashMap<String, String>) lv.getAdapter().getItem((lv.getCount()-2));
			        loadMore.setVisibility(View.INVISIBLE);
			        progressBar.setVisibility(View.VISIBLE);
				}
 
				@Override
				protected String doInBackground(Void... params) {
					return 
							APICall.post("recent/recent_mobile", "profileid", String.valueOf(APICall.USERID), "userid", String.valueOf(APICall.USERID), "firstId",  hmPositionListViewFirst.get("id"), "lastId", hmPositionListViewLast.get("id"), "session", APICall.SESSION);
					
				}
 
				@Override
				protected void onPostExecute(String result) {
					loadMore.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					 
					try {
						JSONObject obj = new JSONObject(result);
						JSONObject objActivities = new JSONObject();
						
						objActivities = obj.optJSONObject("activities");
						// optBoolean falls back to false when the key is missing, which hides the
						// footer.
						boolLoadMore = obj.optJSONObject("more").optBoolean("loadMore");
						Logger.d("RAKA statusnya DI LOBBY", String.valueOf(obj.getBoolean("status")));
						loadNProgress.setVisibility(boolLoadMore?View.VISIBLE:View.GONE);
						
						// hapus item yang id-nya lebih besar dari id item terbawah
						List<JSONObject> list_result = GeneralTools.listFromJsonSorted(objActivities);
						Iterator<JSONObject> iter_result = list_result.iterator();
						// With a bottom id of 50 and returned ids 52, 49 and 48, record 52 is
						// dropped and only 49 and 48 are stored.
						Integer bottom_id = Integer.valueOf(hmPositionListViewLast.get("id"));
						while(iter_result.hasNext()) {
							if(iter_result.next().getInt("id") > bottom_id)
								iter_result.remove();
						}
						db.addBatchLobbyActivity(list_result);
											
					}catch(Exception e){
						e.printStackTrace();
					}
					
					//Ambil data dari database
					data = getDataLobiFromDatabase();
					// The reload moves the list, so the next line scrolls back to the row that was
					// on top when the scroll listener last fired.
					lobiListAdapter.refresh(data);
					
					// ini untuk membuat position listview setelah reload berada pada posisi listview sebelum klik load more
					lv.setSelection(intSetSelection);
				}
			};
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
			} else {
				asyncTask.execute();
			}
	}
		
		@Override
		public void onResume() {
			super.onResume();
			
			// From here on, the static ctx holds the application context rather than the one
			// passed to newInstance.
			ctx = getActivity().getApplicationContext();

			Logger.d("LobiScreen", "Lobi onResume");
		}
	
}
