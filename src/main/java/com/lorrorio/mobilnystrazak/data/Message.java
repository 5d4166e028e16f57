/*
 * Describes one message as parsed from JSON and stored in messages_tab, with its table and column
 * names and an alert-flag enum.
 */
package com.lorrorio.mobilnystrazak.data;

import com.google.gson.annotations.SerializedName;

public class Message {

	/**
	 * One hour: 60 * 60 = 3600 seconds.
	 */
	public static final long ALERT_VALIDITY_SECONDS = 60 * 60;
	
	public static final String TABLE = "messages_tab";
	public static final String COL_ID = "_id";
	public static final String COL_CONTENT = "content";
	public static final String COL_DATE = "date";
	public static final String COL_TITLE = "title";
	public static final String COL_IS_ALERT = "is_alert";
	
	/**
	 * Gson maps JSON 0 and 1 to these constants; value() is what the is_alert column holds.
	 */
	public static enum Status {
		@SerializedName ("0")
		normal(0),
		
		@SerializedName ("1")
		alarm(1);
		
		
		private int mValue;
		
		public int value() {
			return mValue;
		}
		
		Status(int pValue) {
			mValue = pValue;
		}
	}
	
	public long id; // ID wiadomosci
	public String content;
	public long date;
	public String title;
	public Status is_alert;
	
}
