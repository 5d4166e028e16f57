package com.lorrorio.mobilnystrazak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lorrorio.mobilnystrazak.data.Prefs;

/**
 * Raises an alert when a ringing call comes from one of up to five configured alarm numbers.
 */
public class PhoneCallStateListener extends PhoneStateListener {
	/** Debugowanie - TAG (nazwa pliku) */
	private static final String TAG = "mobilnystrazaklog";

	/** Context aplikacji. */
	private Context mContext;

	/** last incoming call timestamp (in milliseconds). */
	private static long sLastTimestamp = 0;

	/** Minium incoming call time difference to call alert once only. */
	private static final long MIN_TIME_DIFFERENCE = 5000L;

	public PhoneCallStateListener(Context context) {
		mContext = context;
	}

	@Override
	public void onCallStateChanged(int pState, String pIncomingNumber) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean setting = prefs.getBoolean(Prefs.PREF_ALARMING, true);
		if (setting) {
			switch (pState) {
				case TelephonyManager.CALL_STATE_RINGING:
					// Only ringing is handled. Numbers shorter than 9 characters are ignored,
					// which also guarantees sameNumbers can compare 9 characters.
					if (pIncomingNumber != null && pIncomingNumber.length() >= 9) {
						// Dane alarmowe
						String alarmNumber1 = prefs.getString(Prefs.ALARM_NUMBER, null);
						String alarmNumber2 = prefs.getString(Prefs.ALARM_NUMBER2, null);
						String alarmNumber3 = prefs.getString(Prefs.ALARM_NUMBER3, null);
						String alarmNumber4 = prefs.getString(Prefs.ALARM_NUMBER4, null);
						String alarmNumber5 = prefs.getString(Prefs.ALARM_NUMBER5, null);

						try {
							if (sameNumbers(alarmNumber1, pIncomingNumber)
								|| sameNumbers(alarmNumber2, pIncomingNumber)
								|| sameNumbers(alarmNumber3, pIncomingNumber)
								|| sameNumbers(alarmNumber4, pIncomingNumber)
								|| sameNumbers(alarmNumber5, pIncomingNumber)) {
								// Sprawdzamy czy przypadkiem nie zaalarmowaliśmy połączenia przychodzącego
								// w tym samym czasie
								long presentTime = System.currentTimeMillis();
								// sLastTimestamp is static, so it outlives a listener. Starting at 0,
								// the first match always alerts, and another match within 5000 ms is
								// ignored: 4 s later no, 6 s later yes. The timestamp moves only
								// when alarmReceived returns normally.
								if (presentTime - sLastTimestamp > MIN_TIME_DIFFERENCE) {
									alarmReceived();
									sLastTimestamp = presentTime;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
			}
		}
		super.onCallStateChanged(pState, pIncomingNumber);
	}

	/**
	 * Check if incoming and alarm phone numbers are the same.
	 *
	 * @param pAlarmNumber    user's alarm phone number to compare.
	 * @param pIncomingNumber incoming phone call number.
	 * @return true if the numbers are considered the same.
	 */
	private boolean sameNumbers(String pAlarmNumber, String pIncomingNumber) {
		// Equal lengths need an exact match. Different lengths compare only the last 9 characters,
		// so +48600100200 and 600100200 match. Callers pass a non-null incoming number of at least
		// 9 characters.
		if (pAlarmNumber != null && pAlarmNumber.length() >= 9) {
			if (pAlarmNumber.length() == pIncomingNumber.length()) {
				if (pAlarmNumber.equals(pIncomingNumber)) {
					return true;
				}
			} else {
				/**
				 * Numer przychodzący może nie zawierać prefiksu kraju, gdy numer alarmowy
				 * go zawiera, więc porównuję ostatnie 9 cyferek.
				 */
				boolean same = true;
				for (int inc = pIncomingNumber.length() - 1, alarm = pAlarmNumber.length() - 1, i = 9;
					 i >= 1 && inc >= 0 && alarm >= 0 && same; i--, inc--, alarm--) {
					if (pIncomingNumber.charAt(inc) == pAlarmNumber.charAt(alarm)) {
						same = true;
					} else {
						same = false;
					}
				}
				if (same) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Performing needed actions on receiving alert.
	 */
	private void alarmReceived() throws Exception {
		if (Aapplication.isActivityVisible()) {
			Intent broadcastIntent = new Intent(Aapplication.ACTION_ALERT_RECEIVED);
			broadcastIntent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(broadcastIntent);
		} else {
			// Create Intent to start ActivityMainFiremenList with an alarm message.
			Intent i = new Intent();
			i.setClassName("com.lorrorio.mobilnystrazak", "com.lorrorio.mobilnystrazak.ActivityMainFiremenList");
			// Required when starting an Activity from a non-Activity context.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(ActivityMainFiremenList.EXTRA_ALERT_RECEIVED, true);
			mContext.startActivity(i);
		}
	}
}
