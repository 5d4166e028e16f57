/*
 * Describes one fireman as parsed from JSON and as stored in firemen_tab, with the table and
 * column names DBAdapter uses and two enums that map JSON strings to stored integers.
 */
package com.lorrorio.mobilnystrazak.data;

import com.google.gson.annotations.SerializedName;

public class Fireman {
	
	public static final String TABLE = "firemen_tab";
	
	public static final String COL_ID = "_id";
	public static final String COL_NAME = "name";
	public static final String COL_LAST_NAME = "last_name";
	public static final String COL_STATUS_TEXT = "status_text";
	public static final String COL_GROUP = "_group";
	public static final String COL_RANK = "rank";
	public static final String COL_ALERT_TAKER = "alert_taker";
	public static final String COL_AVAILABLE = "available";
	

	/**
	 * Gson maps the JSON strings 5, 6 and 7 to these constants; value() gives the integer written
	 * to the _group column.
	 */
	public static enum Function {
		@SerializedName ("5")
		commander(5),
		
		@SerializedName ("6")
		rescuer(6),
		
		@SerializedName ("7")
		driver(7);

		private int mValue;

		public int value() {
			return mValue;
		}

		Function(int pValue) {
			mValue = pValue;
		}
	}
	
	/**
	 * Stored in the available column; 1 sorts before 2, and getFiremen's ascending order depends
	 * on that.
	 */
	public static enum Status {
		@SerializedName ("1")
		available(1),

		@SerializedName ("2")
		unavailable(2);

		private int mValue;

		public int value() {
			return mValue;
		}

		Status(int pValue) {
			mValue = pValue;
		}
	}
	
	public int id;
	public String name;
	public String lastname;
	public String status_text;
	public Status is_available;
	public Function group;
	public int rank;
	public int alert_taker;
}
