package com.lorrorio.mobilnystrazak;

import android.app.Application;
import android.content.IntentFilter;

/**
 * The application: knows whether one of its screens is visible, so that services and receivers
 * choose between an in-app broadcast and a notification or a new screen.
 */
public class Aapplication extends Application {

	public static final String ACTION_GCM_MESSAGE = "com.lorrorio.mobilnystrazak.ACTION_GCM_MESSAGE";
	public static final String ACTION_ALERT_RECEIVED = "com.lorrorio.mobilnystrazak.ACTION_ALERT_RECEIVED";
	public static final String ACTION_STATUS_CHANGED = "com.lorrorio.mobilnystrazak.ACTION_STATUS_CHANGED";

	private static boolean sActivityVisible;

	public static boolean isActivityVisible() {
		return sActivityVisible;
	}

	/** Called by every screen in onResume (true) and onPause (false). */
	public static void setActivityVisible(boolean pVisible) {
		sActivityVisible = pVisible;
	}

	/** The in-app broadcasts of push messages, alarms and status changes. */
	public static IntentFilter getBroadcastsIntentFilter() {
		IntentFilter filter = new IntentFilter(ACTION_GCM_MESSAGE);
		filter.addAction(ACTION_ALERT_RECEIVED);
		filter.addAction(ACTION_STATUS_CHANGED);
		return filter;
	}
}
