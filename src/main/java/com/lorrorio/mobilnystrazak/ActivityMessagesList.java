/*
 * Lists the stored messages through a SimpleCursorAdapter that binds the title, date and text
 * columns. The adapter's cursor is replaced on each resume and on each incoming non-alarm push.
 * While the screen is in front it listens for the app's broadcasts. An alarm finishes the screen
 * and returns its title and text to the calling screen as a result, so that screen handles the
 * alarm.
 */
package com.lorrorio.mobilnystrazak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorrorio.mobilnystrazak.data.Message;
import com.lorrorio.mobilnystrazak.data.Prefs;

/**
 * The stored messages, newest first. An alarm that comes while it shows is handed back to
 * ActivityMainFiremenList as RESULT_CODE_ALERT_RECEIVED.
 */
public class ActivityMessagesList extends ActivityBaseWActionBar {

	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages_list);
		getSupportActionBar().setTitle(R.string.messages);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// onResume hands the adapter its cursor.
		mAdapter = new SimpleCursorAdapter(this, R.layout.messages_list_item, null,
			new String[] {Message.COL_TITLE, Message.COL_DATE, Message.COL_CONTENT},
			new int[] {R.id.messagesListItemTVTitle, R.id.messagesListItemTVDate, R.id.messagesListItemTVText}, 0);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View pView, Cursor pCursor, int pColumnIndex) {
				// Only the date column is formatted here; returning false lets the adapter bind
				// the title and text as plain text.
				if (pColumnIndex != pCursor.getColumnIndex(Message.COL_DATE)) {
					return false;
				}
				// Dates are kept in seconds.
				((TextView) pView).setText(DateFormat.format("yyyy-MM-dd HH:mm", pCursor.getLong(pColumnIndex) * 1000L));
				// true tells the adapter the view is already filled.
				return true;
			}
		});
		((ListView) findViewById(R.id.messagesList)).setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		// Cleared before super.onResume, so the base class reads the unread flag as false, and the
		// alarm flag drops with it.
		mPrefs.edit().putBoolean(Prefs.PREF_NEW_MESSAGE, false).apply();
		super.onResume();
		// Registered here and unregistered in onPause, so alarms are only intercepted while this
		// screen is in front.
		registerReceiver(mReceiver, Aapplication.getBroadcastsIntentFilter());
		// changeCursor closes the previous cursor, so reloading on every resume does not leave
		// cursors open.
		mAdapter.changeCursor(mDb.getMessages());
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the last cursor when the screen is destroyed.
		mAdapter.changeCursor(null);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			// An alarm is either the explicit alarm action or a push whose EXTRA_GCM_IS_ALERT
			// equals the alarm status; a push without that extra counts as normal.
			boolean alert = Aapplication.ACTION_ALERT_RECEIVED.equals(action) || (Aapplication.ACTION_GCM_MESSAGE.equals(action)
				&& pIntent.getIntExtra("EXTRA_GCM_IS_ALERT", Message.Status.normal.value()) == Message.Status.alarm.value());
			if (alert) {
				Intent data = new Intent();
				data.putExtra(ActivityMainFiremenList.EXTRA_ALERT_TEXT, pIntent.getStringExtra("EXTRA_ALERT_TEXT"));
				data.putExtra(ActivityMainFiremenList.EXTRA_ALERT_TITLE, pIntent.getStringExtra("EXTRA_ALERT_TITLE"));
				ActivityMessagesList.this.setResult(ActivityMainFiremenList.RESULT_CODE_ALERT_RECEIVED, data);
				// The caller receives RESULT_CODE_ALERT_RECEIVED with the alarm's text and title;
				// missing extras are passed on as null.
				finish();
			} else if (Aapplication.ACTION_GCM_MESSAGE.equals(action)) {
				// A normal push may have stored a new message, so the list is reloaded;
				// status-change broadcasts do nothing here.
				mAdapter.changeCursor(mDb.getMessages());
			}
		}
	};
}
