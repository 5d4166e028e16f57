/*
 * Keeps one shared SQLite database with a firemen table and a messages table, and offers bulk
 * store, query, update and delete calls on them. getInstance builds the adapter once and opens a
 * writable database through the inner helper. Every later call reuses that connection until close
 * clears the instance. The helper creates both tables on first open and, when the version changes,
 * drops and recreates them. Bulk stores run in one transaction that logs and skips failing rows,
 * so the other rows are still committed. Query methods return open cursors.
 */
package com.lorrorio.mobilnystrazak.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {

	private static final String TAG = "mobilnystrazak";

	private Context mContext;
	private DBHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "mobilnystrazak.db";
	/**
	 * Raising this number runs DBHelper.onUpgrade, which drops both tables, so all stored firemen
	 * and messages are lost.
	 */
	private static final int DATABASE_VERSION = 7;

	private static DBAdapter INSTANCE;

	/**
	 * Builds the adapter only on the first call. The Context passed then is kept, and Contexts
	 * passed later are ignored until close clears INSTANCE.
	 */
	public static DBAdapter getInstance(Context pContext) {
		if (INSTANCE == null) {
			INSTANCE = new DBAdapter(pContext);
		}
		return INSTANCE;
	}

	private DBAdapter(Context pContext) {
		this.mContext = pContext;
		mDbHelper = new DBHelper(pContext, DATABASE_NAME, null, DATABASE_VERSION);
		// Opening the database here means tables are created or upgraded during the first
		// getInstance call, not at the first query.
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		// Clearing INSTANCE makes the next getInstance open a fresh connection; an adapter
		// reference kept from before this call holds a closed database.
		mDbHelper.close();
		INSTANCE = null;
	}

	private class DBHelper extends SQLiteOpenHelper {

		/**
		 * _id is an integer primary key, so inserting an id that already exists throws from
		 * insertOrThrow.
		 */
		private static final String TABLE_FIREMEN_CREATE =
			"create table " + Fireman.TABLE + " (" +
				Fireman.COL_ID + " integer primary key, " +
				Fireman.COL_NAME + " text, " +
				Fireman.COL_LAST_NAME + " text, " +
				Fireman.COL_STATUS_TEXT + " text, " +
				Fireman.COL_GROUP + " integer, " +
				Fireman.COL_RANK + " integer, " +
				Fireman.COL_ALERT_TAKER + " integer, " +
				Fireman.COL_AVAILABLE + " integer);";

		private static final String TABLE_MESSAGES_CREATE =
			"create table " + Message.TABLE + " (" +
				Message.COL_ID + " integer primary key, " +
				Message.COL_CONTENT + " text, " +
				Message.COL_TITLE + " text, " +
				Message.COL_IS_ALERT + " integer, " +
				Message.COL_DATE + " integer);";

		public DBHelper(Context context, String dbname, SQLiteDatabase.CursorFactory factory,
				int dbversion) {
			super(context, dbname, factory, dbversion);
		}

		@Override
		public void onCreate(SQLiteDatabase pDb) {
			pDb.execSQL(TABLE_FIREMEN_CREATE);
			pDb.execSQL(TABLE_MESSAGES_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase pDb, int pOldVersion, int pNewVersion) {
			// The upgrade does not migrate data: rows are discarded whatever the old and new
			// versions are.
			pDb.execSQL("DROP TABLE IF EXISTS " + Fireman.TABLE);
			pDb.execSQL("DROP TABLE IF EXISTS " + Message.TABLE);
			onCreate(pDb);
		}
	}

	/* ===================================================== */



	public void storeFiremen(Fireman[] pData) {
		// One ContentValues is reused and cleared for each row, so no value carries over from the
		// previous fireman.
		ContentValues vals = new ContentValues();
		mDb.beginTransaction();
		for (int i = 0; i < pData.length; i++) {
			// A failure for one row, such as a duplicate _id or a null is_available, is caught
			// here; that row is skipped and the loop goes on.
			try {
				if (pData[i].group != null) { // daj ludzi tylko z grup 5-7
					vals.clear();
					vals.put(Fireman.COL_ID, pData[i].id);
					vals.put(Fireman.COL_NAME, pData[i].name);
					vals.put(Fireman.COL_LAST_NAME, pData[i].lastname);
					vals.put(Fireman.COL_STATUS_TEXT, pData[i].status_text);
					vals.put(Fireman.COL_STATUS_TEXT, pData[i].status_text);
					vals.put(Fireman.COL_GROUP, pData[i].group.value());
					vals.put(Fireman.COL_RANK, pData[i].rank);
					vals.put(Fireman.COL_AVAILABLE, pData[i].is_available.value());
					vals.put(Fireman.COL_ALERT_TAKER, pData[i].alert_taker);
					mDb.insertOrThrow(Fireman.TABLE, null, vals);
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception at storeFiremen() :" + e.getClass() + ", " + e.getMessage());
				e.printStackTrace();
			}
		}
		// This is reached even when some rows failed, so all rows that did insert are committed
		// together.
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}



	/**
	 * Returns every column of every fireman, and the cursor stays open for the caller to close.
	 */
	public Cursor getFiremen() {
		// available(1) sorts before unavailable(2), so ready firemen come first, each group then
		// ordered by rank.
		return mDb.query(Fireman.TABLE, null, null, null, null, null, Fireman.COL_AVAILABLE + " ASC , " + Fireman.COL_RANK + " ASC");
	}



	/**
	 * Reads all rows and matches pId in Java, not in SQL. It returns null when the table is empty
	 * or no row matches; for example, pId 42 with rows 3 and 7 gives null.
	 */
	public String getFiremenStatus(int pId) {
		String status = null;
		Cursor cursor = mDb.query(Fireman.TABLE, new String[]{Fireman.COL_STATUS_TEXT, Fireman.COL_ID}, null, null, null, null, null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()){
			if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(Fireman.COL_ID))) == pId) {
				status = cursor.getString(cursor.getColumnIndex(Fireman.COL_STATUS_TEXT));
				break;
			}
			cursor.moveToNext();
				
		}
		cursor.close();
		
		return status;
	}



	public void deleteFiremen() {
		// Removes all firemen. Without this, storing the same ids again fails on the primary key
		// and those rows are skipped.
		mDb.delete(Fireman.TABLE, null, null);
	}



	/**
	 * Counts rows whose available column equals Status.available's value, 1; rows with 2 are not
	 * counted. It returns 0 if the query yields no row.
	 */
	public int getNumberOfReadyFiremen() {
		Cursor cur = mDb.query(Fireman.TABLE, new String[] {"count(*)"}, Fireman.COL_AVAILABLE+"=?", new String[]{Fireman.Status.available.value() + ""}, null, null, null);
		int count = 0;
		if (cur.moveToFirst()) {
			count = cur.getInt(0);
		}
		cur.close();
		return count;
	}



	/**
	 * ContentValues writes the boolean into alert_taker as 1 or 0. Only the row with id pId
	 * changes, and an id with no row updates nothing.
	 */
	public void updateFiremanStatus(int pId, Fireman.Status pStatus, boolean pAlertTaker, String pStatusText) {
		if (pStatus == Fireman.Status.unavailable) { // jesli nie gotowy do akcji, to nie chce byc zawsze piker
			pAlertTaker = false;
		}
		ContentValues vals = new ContentValues();
		vals.put(Fireman.COL_AVAILABLE, pStatus.value());
		vals.put(Fireman.COL_ALERT_TAKER, pAlertTaker);
		vals.put(Fireman.COL_STATUS_TEXT, pStatusText);
		mDb.update(Fireman.TABLE, vals, Fireman.COL_ID + "=?", new String[]{pId + ""});
	}
	
	/**
	 * Takes the raw status number and leaves alert_taker as stored, while the enum overload may
	 * clear it.
	 */
	public void updateFiremanStatus(int pId, int pStatus, String pStatusText) {		
		ContentValues vals = new ContentValues();
		vals.put(Fireman.COL_AVAILABLE, pStatus);
		vals.put(Fireman.COL_STATUS_TEXT, pStatusText);
		mDb.update(Fireman.TABLE, vals, Fireman.COL_ID + "=?", new String[]{pId + ""});
	}



	/* ===================================================== */



	public void storeMessages(Message[] pData) {
		ContentValues vals = new ContentValues();
		mDb.beginTransaction();
		// As in storeFiremen, a null is_alert makes that row throw and be skipped without stopping
		// the rest.
		for (int i = 0; i < pData.length; i++) {
			try {
				vals.clear();
				vals.put(Message.COL_ID, pData[i].id);
				vals.put(Message.COL_CONTENT, pData[i].content);
				vals.put(Message.COL_DATE, pData[i].date);
				vals.put(Message.COL_TITLE, pData[i].title);
				vals.put(Message.COL_IS_ALERT, pData[i].is_alert.value());
				mDb.insertOrThrow(Message.TABLE, null, vals);
			} catch (Exception e) {
				Log.e(TAG, "Exception at storeMessages() :" + e.getClass() + ", " + e.getMessage());
				e.printStackTrace();
			}
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}



	public Cursor getMessages() {
		// Orders by the integer date column, newest first; the caller closes the cursor.
		return mDb.query(Message.TABLE, null, null, null, null, null, Message.COL_DATE + " DESC");
	}



	public void deleteMessages() {
		mDb.delete(Message.TABLE, null, null);
	}

	/**
	 * Inserts one message outside any transaction. pAlarm is stored as given, while storeMessages
	 * writes 0 or 1 from Message.Status. A duplicate pId is only logged, and nothing is inserted.
	 */
	public void saveMessage(long pId, String pTitle, String pMessage, long pTime, int pAlarm) {
		try {
			ContentValues vals = new ContentValues();
			vals.put(Message.COL_ID, pId);
			vals.put(Message.COL_CONTENT, pMessage);
			vals.put(Message.COL_DATE, pTime);
			vals.put(Message.COL_TITLE, pTitle);
			vals.put(Message.COL_IS_ALERT, pAlarm);
			mDb.insertOrThrow(Message.TABLE, null, vals);
		} catch (Exception e) {
			Log.e(TAG, "Exception at saveMessage() :" + e.getClass() + ", " + e.getMessage());
			e.printStackTrace();
		}
	}


}
