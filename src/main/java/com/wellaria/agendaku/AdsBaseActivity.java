/*
 * Shows a rotating banner ad inside the action bar's custom view of every subclass, using static
 * state that all instances share: one image view, one image loader, one handler and one polling
 * thread. onCreate creates these lazily and schedules the thread to start just before the next
 * half-hour slot of the day. onResume records the foreground activity and attaches the view to it;
 * onPause clears that record and detaches the view. While an activity is in front, the thread
 * fetches banner data once per interval and hands the image to the loader. The loader's onFinished
 * callback then shows the view for AD_DURATION and hides it again.
 */
package com.wellaria.agendaku;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellaria.agendaku.API.APICall;
import com.wellaria.agendaku.tools.image.ImageLoader;

import org.json.JSONObject;

public class AdsBaseActivity extends ActionBarActivity implements ImageLoader.ImageLoaderListener {

	/**
	 * Set in onResume and cleared in onPause; the ad thread only fetches while it is non-null.
	 */
	static AdsBaseActivity currentAdsActivity = null;
	static AdThread adThread = null;
	static ImageView adView = null;
	static ImageLoader imgLoader = null;
	static Handler handler = null;
	/**
	 * Base for banner image paths and the default click target when a banner has no link.
	 */
	static final String prefix = APICall.SERVER != null ? APICall.SERVER + "/" : "http://www.agendaku.com/";

	/**
	 * 30 minutes, so a day holds 48 banner slots.
	 */
	private final static long AD_INTERVAL = 1800000;
	private final static long AD_DURATION = 5000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handler == null) {
			handler = new Handler();
		}
		if (imgLoader == null) {
			imgLoader = new ImageLoader(this);
			// Only the first activity to get here is stored on the shared loader; later activities
			// reuse the loader without replacing it.
			imgLoader.ill = this;
		}
		if (adView == null) {
			adView = new ImageView(this);
			adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			adView.setPadding(0, 0, 0, 0);
			adView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The tag holds the URL a click opens; it stays the prefix until a fetched banner
			// supplies its own link.
			adView.setTag(prefix);
			adView.setVisibility(View.GONE);
			adView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = (String) adView.getTag();
					// Only the scheme check is made on the lowercased URL; the link opens as given.
					if (!url.toLowerCase().startsWith("http")) {
						url = "http://" + url;
					}
					if (url != null && url.length() > 0) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

						startActivity(browserIntent);
					}
				}
			});
		}

		if (adThread == null) {
			Time now = new Time();
			now.setToNow();
	  	// Milliseconds since local midnight.
	  	long millisSec = (now.hour * 3600 + now.minute * 60 + now.second) * 1000;
	  	// wait until the next ad slot boundary of the day
	  	long delta = AD_INTERVAL - ((millisSec + AD_DURATION) % AD_INTERVAL);
			// Example at 10:14:55: millisSec is 36895000, plus 5000 gives 36900000, which mod
			// 1800000 is 900000, so delta is 15 minutes and the thread starts at 10:29:55, five
			// seconds before the 10:30 slot.
			handler.postDelayed(new Runnable() {
				public void run() {
					// Several activities may post this runnable before the first one fires, so the
					// null check is repeated and only one thread is created.
					synchronized (handler) {
						if (adThread == null) {
							adThread = new AdThread();
							// Slot number 1 to 48, from the time captured in onCreate; for
							// 36895000 ms this gives 20 + 1 = 21.
							adThread.bannerId = (int) (millisSec / AD_INTERVAL) + 1;
							adThread.start();
						}
					}
				}
			}, delta);
		}

	}
	/**
	 * Adds the shared view to the current activity's custom action bar view, but only when that
	 * view is a ViewGroup. Call it only after currentAdsActivity is set, and only while the view
	 * has no parent, which onPause guarantees.
	 */
	void attachAds() {
		if (adView != null) {
			if (currentAdsActivity.getSupportActionBar() != null && currentAdsActivity.getSupportActionBar().getCustomView() != null && currentAdsActivity.getSupportActionBar().getCustomView() instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) currentAdsActivity.getSupportActionBar().getCustomView();
				vg.addView(adView);
			}
		}
	}

	protected void onResume() {
		super.onResume();
		currentAdsActivity = this;
		attachAds();
	}

	protected void onPause() {
		super.onPause();
		currentAdsActivity = null;
		// A view can have only one parent, so it must be detached here or the next activity's
		// attachAds would fail in addView.
		if(adView.getParent() != null) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
	}

	/**
	 * Stretches the container that holds the custom action bar view to match its parent; it has an
	 * effect only after setCustomView has given that view a parent.
	 */
	protected void expandActionBarCustomView() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && actionBar.getCustomView() != null && actionBar.getCustomView().getParent() != null && actionBar.getCustomView().getParent() instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) actionBar.getCustomView().getParent();
			ViewGroup.LayoutParams lp = vg.getLayoutParams();
			if ( lp!= null) {
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				vg.setLayoutParams(lp);
			}
		}
	}

  @Override
  public void onFinished() {
	  if (adView != null) {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(AD_DURATION);
				} catch (InterruptedException e) {
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(Void result) {
				adView.setVisibility(View.GONE);
				super.onPostExecute(result);
			}

		};

		// From Honeycomb on, execute() runs tasks one at a time, so the pool executor keeps this
		// sleep from delaying other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
		} else {
			asyncTask.execute();
		}
  	}
  }

	public class AdThread extends Thread {
		public int bannerId = 0;

		String imageUrl;
		String link;

		public void run() {
			// Loops forever, one iteration per interval; when no activity is in front it skips the
			// fetch but keeps advancing the slot.
			while (true) {
				long time = System.currentTimeMillis();

				if (currentAdsActivity != null) {
					String result = APICall.post(
							"banner/getBanner", "userid",
							String.valueOf(APICall.USERID),
							"session", APICall.SESSION,
							"banner_id", String.valueOf(this.bannerId));
					JSONObject obj = null;
					try {
						obj = new JSONObject(result);
					} catch (Exception e) {
					}
					// A reply counts only when status is true and code is 200; anything else
					// leaves the view, tag and fields unchanged.
					if (obj != null && obj.optBoolean("status", false) && obj.optInt("code", 0) == 200) {
						JSONObject objResult = obj
								.optJSONObject("result");
						if (objResult != null) {
							// The server's id replaces the slot number before the increment below,
							// so the next request follows from it.
							bannerId = objResult.optInt("id", 0);
							imageUrl = prefix + objResult.optString(
													"banner", "");
							link = objResult.optString(
													"link",
													prefix);

							// Checked again because the activity may have paused during the
							// network call; read once, as onPause may clear it between reads.
							AdsBaseActivity activity = currentAdsActivity;
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Runs on the UI thread and reads the fields this thread
										// wrote; they are not rewritten for another interval.
										imgLoader.DisplayImage(imageUrl, adView);
										adView.setTag(link);
									}
								});
							}
						}
					}
				}

				// one banner slot per half hour, 48 slots per day
				bannerId++;
				// Wraps slot 48 back to 1.
				if (bannerId > 48) {
					bannerId = 1;
				}
				try {
					// Subtracts the time this iteration took, so fetches start about 30 minutes
					// apart.
					Thread.sleep(AD_INTERVAL - (System.currentTimeMillis() - time));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
