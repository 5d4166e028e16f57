/*
 * Holds string keys for stored settings and session values, plus one default value, so every
 * reader and writer uses the same key.
 */
package com.lorrorio.mobilnystrazak.data;

public class Prefs {

	public static final String PREF_APP_VERSION = "appVersion";
	public static final String PREF_GCM_REG_ID_SENT = "gcm_reg_id_sent";
	public static final String PREF_GCM_REG_ID = "gcm_reg_id";
	public static final String PREF_ACCESS_TOKEN = "access_token";
	
	public static final String DEPARTMENT_LAT = "department_lat";
	public static final String DEPARTMENT_LON = "department_lon";
	public static final String DEPARTMENT_NAME = "department_name";

	/**
	 * Five numbered keys, one for each of SignInData's alert_number to alert_number5 fields.
	 */
	public static final String ALARM_NUMBER = "alarm_number";
	public static final String ALARM_NUMBER2 = "alarm_number2";
	public static final String ALARM_NUMBER3 = "alarm_number3";
	public static final String ALARM_NUMBER4 = "alarm_number4";
	public static final String ALARM_NUMBER5 = "alarm_number5";
	
	public static final String PREF_LOGIN = "login";
	public static final String PREF_REMEMBER_USER = "remember_user";
	public static final String PREF_USER_ID = "user_id";
	public static final String PREF_PASSWORD = "password";
	
	public static final String PREF_NEW_MESSAGE = "new_message";
	
	public static final String PREF_ALARMING = "pref_alarming";
	public static final String PREF_ALARM_SOUND = "pref_alarm_sound";
	public static final String PREF_REMINDERS = "pref_reminders";
	public static final String PREF_USE_GPS = "pref_use_gps";
	public static final String PREF_USE_LOCATION = "pref_use_location";
	public static final String PREF_TIME_STATUSES = "pref_time_statuses";
	public static final String PREF_LOG = "pref_log";
	public static final String PREF_EXIT_CONFIRM = "pref_exit_confirm";
	public static final String PREF_DISTANCE_FROM_BASE_KM = "pref_distance_from_base_km";
	
	
	/**
	 * Paired by name with DEFAULT_GPS_FREQUENCY_MINS, which is 10.
	 */
	public static final String PREF_GPS_FREQ = "gps_freq";
	public static final int DEFAULT_GPS_FREQUENCY_MINS = 10;
	
	
	public static final String PREF_STATUS = "status";
	/**
	 * This key string differs from the constant's name. Changing any key string here makes values
	 * saved under the old string unreachable.
	 */
	public static final String PREF_STATUS_TEXT = "status_opisowy";
	
}
