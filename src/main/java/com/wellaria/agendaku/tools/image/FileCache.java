/*
 * Keeps downloaded images as files under the app's cache directory, each named from a hash of its
 * URL, so a URL is fetched over HTTP only once. fetch is the read-through path that ImageLoader
 * calls from its worker threads. It downloads into a .part file and renames it into place, so an
 * unfinished download is never taken for a cached image. saveFileCatch copies an image that is
 * already cached into the public pictures folder and asks the media scanner to index it.
 */
package com.wellaria.agendaku.tools.image;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.wellaria.agendaku.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The images ImageLoader has fetched, one file per URL in the app's cache folder.
 */
public class FileCache {

	private static final int TIMEOUT = 10000;

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * The hash of the URL, which keeps the URL's extension: "http://host/a/b.png" gives
	 * "<hash>.png".
	 */
	public String getFileName(String url) {
		// String.hashCode may be negative; swapping the minus sign for n keeps a plain file name,
		// so -12345 becomes n12345.
		String name = String.valueOf(url.hashCode()).replace('-', 'n');
		int dot = url.lastIndexOf('.');
		// The dot must come after the last slash and leave at most 5 characters counting the dot:
		// b.png keeps .png and b.jpeg keeps .jpeg, but a dot only in the host name, or a tail such
		// as .json5x, adds nothing.
		if (dot > url.lastIndexOf('/') && url.length() - dot <= 5) {
			name += url.substring(dot);
		}
		return name;
	}

	public File getFile(String url) {
		return new File(cacheDir, getFileName(url));
	}

	/**
	 * Downloads the image into the cache unless it is there already, and returns its file.
	 */
	public File fetch(String url) throws IOException {
		File file = getFile(url);
		// A non-empty file counts as cached; length is 0 for a file that does not exist.
		if (file.length() > 0) {
			return file;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setInstanceFollowRedirects(true);
		try {
			// Any status other than 200 fails the fetch, so an error answer is never stored as an
			// image.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			// Written beside the target and then renamed, so a failed or interrupted download
			// never sits under the real name.
			File part = new File(cacheDir, file.getName() + ".part");
			copy(conn.getInputStream(), part);
			if (!part.renameTo(file)) {
				throw new IOException("cannot store " + file);
			}
		} finally {
			conn.disconnect();
		}
		return file;
	}

	/**
	 * Saves a copy of the cached image in the pictures folder, where the gallery finds it. It runs
	 * on the UI thread, so an image that has not loaded yet is not fetched here.
	 */
	public void saveFileCatch(String url, Context ctx) throws IOException {
		File source = getFile(url);
		if (source.length() == 0) {
			throw new IOException("not loaded yet: " + url);
		}
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ctx.getString(R.string.app_name));
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		// The copy keeps the cache's file name, so saving the same URL again overwrites the
		// earlier copy.
		File target = new File(dir, getFileName(url));
		copy(new FileInputStream(source), target);
		// The scan lets the gallery list the new file now instead of at some later rescan of
		// storage.
		MediaScannerConnection.scanFile(ctx, new String[] { target.getPath() }, null, null);
	}

	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// Both streams are closed even when reading or writing fails, including the input
			// stream the caller passed in.
			in.close();
			out.close();
		}
	}
}
