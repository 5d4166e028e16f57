/*
 * Stand-in for Google Play services' GoogleCloudMessaging (push messages). Registration makes a new
 * id for this app and sender here; a push reaches the phone as the broadcast
 * com.google.android.c2dm.intent.RECEIVE with the message's fields as string extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context mContext;

	private GoogleCloudMessaging(Context pContext) {
		mContext = pContext.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context pContext) {
		return new GoogleCloudMessaging(pContext);
	}

	/** Blocks like the real call; the id names this app and the sender. */
	public String register(String... pSenderIds) throws IOException {
		if (pSenderIds == null || pSenderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		return mContext.getPackageName() + ":" + pSenderIds[0] + ":" + UUID.randomUUID();
	}

	/** The intent's message_type, or a plain message when it has none. */
	public String getMessageType(Intent pIntent) {
		String type = pIntent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
