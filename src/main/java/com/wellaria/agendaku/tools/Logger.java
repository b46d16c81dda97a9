/*
 * Wraps android.util.Log so that debug output drops out of release builds while errors still reach
 * the log. appendLog copies text into a file at the root of external storage, also only in debug
 * builds. The uncaught-exception handler uses both before it passes the crash on. Each screen
 * calls startExceptionHandler from onCreate, and the flag makes every call after the first do
 * nothing.
 */
package com.wellaria.agendaku.tools;

import android.os.Environment;
import android.util.Log;

import com.wellaria.agendaku.BuildConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's log. Debug output (d, i, v, w, sysout, appendLog) is written only when
 * BuildConfig.DEBUG is set; errors are always logged.
 */
public class Logger {

	private static final String LOG_FILE = "agendaku_log.txt";
	private static boolean handlerStarted = false;

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		if (BuildConfig.DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.v(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void sysout(String msg) {
		if (BuildConfig.DEBUG) System.out.println(msg);
	}

	/** Appends the text to the log file on external storage. */
	public static void appendLog(String text) {
		if (!BuildConfig.DEBUG) return;
		try {
			// true opens the file for appending, so entries build up across runs; a failed write
			// is logged, not thrown.
			FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), LOG_FILE), true);
			writer.write(text);
			writer.close();
		} catch (IOException e) {
			Log.e("Logger", "appendLog", e);
		}
	}

	/**
	 * Logs an uncaught exception before the previous handler ends the process. Installed once, so
	 * every screen may call it.
	 */
	public static synchronized void startExceptionHandler() {
		if (handlerStarted) return;
		// Set inside the synchronized method before the handler is installed, so two screens
		// starting together cannot install it twice.
		handlerStarted = true;
		// Kept before the handler is replaced, so the platform's own handler still runs afterwards
		// and ends the process as usual.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				e("AGENDAKU", "uncaught exception in " + thread.getName(), ex);
				appendLog("uncaught exception in " + thread.getName() + ": " + Log.getStackTraceString(ex) + "\n");
				if (previous != null) previous.uncaughtException(thread, ex);
			}
		});
	}
}
