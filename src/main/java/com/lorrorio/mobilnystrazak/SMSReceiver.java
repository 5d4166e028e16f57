package com.lorrorio.mobilnystrazak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import com.lorrorio.mobilnystrazak.data.Prefs;

/**
 * Raises an alert when an SMS arrives from one of up to five configured alarm numbers. Unlike
 * calls, every matching SMS alerts, with no time-based suppression.
 */
public class SMSReceiver extends BroadcastReceiver {
	/** Debugowanie - TAG (nazwa pliku) */
	private static final String TAG = "mobilnystrazaklog";

	/** Kod akcji (wywołanie) - odebranie nowej wiadomości SMS */
	private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
		boolean setting = prefs.getBoolean(Prefs.PREF_ALARMING, true);
		// Alarming is on when the preference is unset, and other actions are ignored.
		if (setting && pIntent.getAction().equals(ACTION_SMS_RECEIVED)) {
			Bundle bundle = pIntent.getExtras();
			if (bundle != null) {
				Object[] messages = (Object[])bundle.get("pdus");
				byte[] message = (byte[])messages[0];
				SmsMessage msg = SmsMessage.createFromPdu(message);
				/** Numer nadawcy */
				final String origNumber = msg.getOriginatingAddress();
				// Senders shorter than 9 characters are ignored, which guarantees sameNumbers can
				// compare the last 9.
				if (origNumber != null && origNumber.length() >= 9) {
					/** Treść wiadomości */
					// A long SMS arrives as several parts, in order; the text is all of them.
					String msgBody = "";
					for (Object part : messages) {
						msgBody += SmsMessage.createFromPdu((byte[])part).getMessageBody();
					}
					String alarmNumber1 = prefs.getString(Prefs.ALARM_NUMBER, null);
					String alarmNumber2 = prefs.getString(Prefs.ALARM_NUMBER2, null);
					String alarmNumber3 = prefs.getString(Prefs.ALARM_NUMBER3, null);
					String alarmNumber4 = prefs.getString(Prefs.ALARM_NUMBER4, null);
					String alarmNumber5 = prefs.getString(Prefs.ALARM_NUMBER5, null);
					try {
						if (sameNumbers(alarmNumber1, origNumber)
							|| sameNumbers(alarmNumber2, origNumber)
							|| sameNumbers(alarmNumber3, origNumber)
							|| sameNumbers(alarmNumber4, origNumber)
							|| sameNumbers(alarmNumber5, origNumber)) {
							alarmReceived(pContext, msgBody);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Check if incoming and alarm phone numbers are the same.
	 *
	 * @param pAlarmNumber    user's alarm phone number to compare.
	 * @param pIncomingNumber incoming SMS sender number.
	 * @return true if the numbers are considered the same.
	 */
	private boolean sameNumbers(String pAlarmNumber, String pIncomingNumber) {
		// Same rule as in PhoneCallStateListener: exact match for equal lengths, otherwise the
		// last 9 characters, so +48600100200 matches 600100200.
		if (pAlarmNumber != null && pAlarmNumber.length() >= 9) {
			if (pAlarmNumber.length() == pIncomingNumber.length()) {
				if (pAlarmNumber.equals(pIncomingNumber)) {
					return true;
				}
			} else {
				/**
				 * SMS numer przychodzący może nie zawierać prefiksu kraju, gdy numer alarmowy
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
	 * Performing needed actions on receiving alert (in SMS).
	 *
	 * @param pContext Context.
	 * @param pSMSText SMS text.
	 */
	private void alarmReceived(Context pContext, String pSMSText) {
		// The SMS text goes either to the visible Activity by broadcast or to a newly started
		// ActivityMainFiremenList as alert_text.
		if (Aapplication.isActivityVisible()) {
			Intent broadcastIntent = new Intent(Aapplication.ACTION_ALERT_RECEIVED);
			broadcastIntent.setPackage(pContext.getPackageName());
			broadcastIntent.putExtra("EXTRA_ALERT_TEXT", pSMSText);
			pContext.sendBroadcast(broadcastIntent);
		} else {
			// Create Intent to start ActivityMainFiremenList with an alarm message.
			Intent i = new Intent();
			i.setClassName("com.lorrorio.mobilnystrazak", "com.lorrorio.mobilnystrazak.ActivityMainFiremenList");
			// Required when starting an Activity from a non-Activity context such as a receiver's.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(ActivityMainFiremenList.EXTRA_ALERT_RECEIVED, true);
			i.putExtra(ActivityMainFiremenList.EXTRA_ALERT_TEXT, pSMSText);
			pContext.startActivity(i);
		}
	}
}
