/*
 * Static helpers that build and show an AlertDialog with either an OK button or Yes/No buttons,
 * then apply the app typeface to the dialog's views through GeneralTools.setTypeFace. The two
 * Yes/No overloads differ only in whether the message is a string resource id or a String.
 */
package com.wellaria.agendaku.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.wellaria.agendaku.R;

public class DialogTools {

	public static void onProgressDialogStart() {

	}

	public static void onProgressDialogStop() {

	}

	/**
	 * ctx builds the dialog, while act is used only to reach the assets for the typeface.
	 */
	public static void showAlertOk(Activity act, Context ctx, int title,
			String message, int icon, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertDB = new AlertDialog.Builder(ctx);
		alertDB.setTitle(title).setMessage(message).setIcon(icon)
				.setPositiveButton(R.string.ok, listener);

		AlertDialog alertDialog = alertDB.create();
		// show() must come first, because the decor view and its content exist only once the
		// dialog has been shown.
		alertDialog.show();
		// getRootView climbs to the window's top view, so the title, message and buttons all
		// receive the typeface.
		ViewGroup group = (ViewGroup) alertDialog.getWindow().getDecorView()
				.findViewById(android.R.id.content).getRootView();
		GeneralTools.setTypeFace(group, act.getAssets());
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument:
	 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public static void showAlertYesNo(Activity act, Context ctx, int title,
			int message, int icon, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertDB = new AlertDialog.Builder(ctx);
		alertDB.setTitle(title).setMessage(message).setIcon(icon)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener);

		AlertDialog alertDialog = alertDB.create();
		alertDialog.show();
		ViewGroup group = (ViewGroup) alertDialog.getWindow().getDecorView()
				.findViewById(android.R.id.content).getRootView();
		GeneralTools.setTypeFace(group, act.getAssets());
	}

	/**
	 * Same as the overload above, but the message text is passed directly instead of as a resource
	 * id.
	 */
	public static void showAlertYesNo(Activity act, Context ctx, int title,
			String message, int icon, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertDB = new AlertDialog.Builder(ctx);
		alertDB.setTitle(title).setMessage(message).setIcon(icon)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener);

		AlertDialog alertDialog = alertDB.create();
		alertDialog.show();
		ViewGroup group = (ViewGroup) alertDialog.getWindow().getDecorView()
				.findViewById(android.R.id.content).getRootView();
		GeneralTools.setTypeFace(group, act.getAssets());
	}

}
