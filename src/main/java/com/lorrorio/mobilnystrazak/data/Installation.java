package com.lorrorio.mobilnystrazak.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This installation's id: made once, on first use, and kept until the app is removed.
 */
public class Installation {

	private static final String PREFS_NAME = "installation";
	private static final String KEY_ID = "id";

	public static synchronized String id(Context pContext) {
		SharedPreferences prefs = pContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}
}
