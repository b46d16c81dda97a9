/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves. It holds only
 * what the app calls. Push delivery is a device service that is not rebuilt here: with no Play
 * services on the host, register() fails as the real one does, and getMessageType() reads the type
 * of a broadcast that was handed in.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * This stub always throws SERVICE_NOT_AVAILABLE and ignores the sender ids, unlike GCM, which
	 * returns a registration id when Play services are present.
	 */
	public String register(String... senderIds) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}

	/** A broadcast without a message_type extra is a plain message. */
	public String getMessageType(Intent intent) {
		if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
