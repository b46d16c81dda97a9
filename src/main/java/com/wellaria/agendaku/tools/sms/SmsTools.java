/*
 * Sends a text through the default SmsManager with sent and delivered reports that this package's
 * two receivers turn into toasts. It also finds a phone's position in a list, either by value or
 * by its "name" entry.
 */
package com.wellaria.agendaku.tools.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SmsTools {

	public static void sendSMS(Context context,String phoneNumber, String message) {
		// With request code 0 and flags 0, equal intents yield the same PendingIntent on every
		// call, so all messages report through one broadcast action each.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,new Intent(SendBroadcastReceiver.ACTION_SMS_SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context,0,new Intent(DeliveryBroadcastReceiver.ACTION_SMS_DELIVERED), 0);
		SmsManager sms = SmsManager.getDefault();

		// A message longer than one SMS goes in parts, each with the same sent and delivered reports.
		ArrayList<String> parts = sms.divideMessage(message);
		ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>(), deliveredPIs = new ArrayList<PendingIntent>();
		for (int i = 0; i < parts.size(); i++) {
			sentPIs.add(sentPI);
			deliveredPIs.add(deliveredPI);
		}
		// A null service centre address makes SmsManager use the default SMSC.
		sms.sendMultipartTextMessage(phoneNumber, null, parts, sentPIs, deliveredPIs);
	}
	
	/**
	 * Returns the index of the first entry that equals data under String.equals.
	 */
	public static int checkDefaultPhone(String data, ArrayList<String> phones){
		for(int i = 0; i < phones.size(); i++) {
			if(data.equals(phones.get(i))){
				return i;
			}
		}
		// An absent value also returns 0, the same result as a match on the first entry.
		return 0;
	}
	
	/**
	 * Compares against each map's "name" value; a map without that key yields null, which never
	 * matches.
	 */
	public static int checkPhone(String nameToCheck, ArrayList<HashMap<String, String>> phones){
		for(int i = 0; i < phones.size(); i++) {
			if(nameToCheck.equals(phones.get(i).get("name"))){
				return i;
			}
		}
		return 0;
	}
	
}
