/*
 * Shows a toast with the delivery result of a text message. It handles broadcasts whose action
 * matches the delivery PendingIntent that SmsTools.sendSMS attaches to each message part.
 */
package com.wellaria.agendaku.tools.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class DeliveryBroadcastReceiver extends BroadcastReceiver {

	static final String ACTION_SMS_DELIVERED = "DELIVERED_SMS_AGENDAKU";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals(ACTION_SMS_DELIVERED)) {
			int result = getResultCode();
			// Result codes other than RESULT_OK and RESULT_CANCELED fall through the switch and
			// show nothing.
			switch (result) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "D.B.R: RESULT_OK", Toast.LENGTH_SHORT).show();
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(context, "D.B.R: RESULT_CANCELED", Toast.LENGTH_SHORT).show();
					break;
			}
		}
		
	}
}
