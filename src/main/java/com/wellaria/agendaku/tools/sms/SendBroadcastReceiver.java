/*
 * Turns each sent-report broadcast requested by SmsTools.sendSMS into a toast naming the send
 * result. Every part of a long message carries the same sent PendingIntent, so a multipart message
 * can show one toast per part.
 */
package com.wellaria.agendaku.tools.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

/**
 * This class checks the result state after trying to send an SMS.
 */
public class SendBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Must equal the action of the Intent wrapped in SmsTools.sendSMS's sent PendingIntent, or
	 * onReceive ignores the broadcast.
	 */
	static final String ACTION_SMS_SENT = "SENT_SMS_AGENDAKU";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(ACTION_SMS_SENT)) {
			// The outcome comes as the broadcast's result code, set by the system when it fires
			// the PendingIntent, not as an Intent extra.
			int result = getResultCode();
			// Other result codes match no case and produce no toast.
			switch (result) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "S.B.R: RESULT_OK", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(context, "S.B.R: RESULT_ERROR_GENERIC_FAILURE", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(context, "S.B.R: RESULT_ERROR_NO_SERVICE", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(context, "S.B.R: RESULT_ERROR_NULL_PDU", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(context, "S.B.R: RESULT_ERROR_RADIO_OFF", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
}
