/*
 * Loads images by URL through three tiers: an LruCache of bitmaps shared by the whole process, the
 * FileCache on disk, and an HTTP download. The last two run on a shared pool of five threads.
 * Results return to the main thread through a Handler and are set only if the view still waits for
 * that URL. DisplayImagePortion cuts a strip into frames and plays them as an animation. As an
 * Html.ImageGetter it returns an empty drawable at once, fills it when the bitmap arrives, then
 * sets the text of the TextView given to setTextView again.
 */
package com.wellaria.agendaku.tools.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellaria.agendaku.tools.Logger;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images by URL: from memory, else from the file cache, else fetched off the UI thread. As
 * an Html.ImageGetter it loads the img tags of a message and shows them in the TextView given to
 * setTextView once they arrive.
 */
public class ImageLoader implements Html.ImageGetter {

	/** Told when an image has been set. */
	public interface ImageLoaderListener {
		void onFinished();
	}

	/**
	 * Called after each image is set, whether from memory or after a download; never called when a
	 * load fails or a result is dropped for a reused view.
	 */
	public ImageLoaderListener ill;

	private static final int FRAME_DURATION = 100;
	/**
	 * Static, so every ImageLoader shares these five threads and the bitmap cache below.
	 */
	private static final ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * The limit is an eighth of the heap's maximum, counted in bytes because sizeOf measures each
	 * bitmap in bytes: a 256 MB heap gives a 32 MB cache.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private final Context ctx;
	private final FileCache fileCache;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// the URL each view waits for, so a recycled row shows only its latest image
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private TextView textView;

	public ImageLoader(Context ctx) {
		this.ctx = ctx;
		fileCache = new FileCache(ctx);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void DisplayImage(String url, ImageView imageView) {
		show(url, imageView, 0, 0, 0);
	}

	/**
	 * Shows a sticker: its sheet holds totImg frames of width x height side by side, played in
	 * turn.
	 */
	public void DisplayImagePortion(String url, ImageView imageView, int width, int height, int totImg, Activity act) {
		show(url, imageView, width, height, totImg);
	}

	private void show(final String url, final ImageView imageView, final int width, final int height, final int totImg) {
		// Recorded first, so an older request still in flight for this view fails the check when
		// it is delivered.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			setImage(imageView, bitmap, width, height, totImg);
			return;
		}
		// Cleared so a reused view does not show the previous row's image while the new one loads.
		imageView.setImageDrawable(null);
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = getBitmap(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked against the view's latest URL, not the one at submit time: if
						// the row was rebound in the meantime the result is dropped here, though
						// it stays in the memory cache.
						if (loaded != null && url.equals(imageViews.get(imageView))) {
							setImage(imageView, loaded, width, height, totImg);
						}
					}
				});
			}
		});
	}

	private void setImage(ImageView imageView, Bitmap bitmap, int width, int height, int totImg) {
		if (totImg > 0 && width > 0 && height > 0) {
			AnimationDrawable frames = new AnimationDrawable();
			// Frames are cut left to right along the top and stop at the strip's edge: a 300x100
			// strip with width 100, height 100 and totImg 5 gives three frames.
			for (int i = 0; i < totImg && (i + 1) * width <= bitmap.getWidth() && height <= bitmap.getHeight(); i++) {
				frames.addFrame(new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(bitmap, i * width, 0, width, height)), FRAME_DURATION);
			}
			// When no frame fits, the whole strip is shown as a still image.
			if (frames.getNumberOfFrames() > 0) {
				imageView.setImageDrawable(frames);
				frames.start();
			} else {
				imageView.setImageBitmap(bitmap);
			}
		} else {
			imageView.setImageBitmap(bitmap);
		}
		if (ill != null) {
			ill.onFinished();
		}
	}

	@Override
	public Drawable getDrawable(final String source) {
		final LevelListDrawable drawable = new LevelListDrawable();
		// Captured now, so a later setTextView call does not send this image's refresh to another
		// view.
		final TextView target = textView;
		Bitmap bitmap = memoryCache.get(source);
		if (bitmap != null) {
			addLevel(drawable, bitmap);
			return drawable;
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = getBitmap(source);
				if (loaded == null) {
					// A failed load leaves the returned drawable empty.
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						addLevel(drawable, loaded);
						if (target != null) {
							// setting the same text again lays it out with the image's size
							target.setText(target.getText());
						}
					}
				});
			}
		});
		return drawable;
	}

	private void addLevel(LevelListDrawable drawable, Bitmap bitmap) {
		// Level 1 maps to the bitmap and setLevel(1) selects it; the bounds are the bitmap's pixel
		// size, so the text lays the image out unscaled.
		drawable.addLevel(1, 1, new BitmapDrawable(ctx.getResources(), bitmap));
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.setLevel(1);
	}

	private Bitmap getBitmap(String url) {
		try {
			// fetch may wait on the network, which is why getBitmap runs only inside the pool's
			// tasks; a file that cannot be decoded gives null and is not put in memory.
			Bitmap bitmap = BitmapFactory.decodeFile(fileCache.fetch(url).getPath());
			if (bitmap != null) {
				memoryCache.put(url, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			Logger.e("ImageLoader", "cannot load " + url, e);
			return null;
		}
	}
}
