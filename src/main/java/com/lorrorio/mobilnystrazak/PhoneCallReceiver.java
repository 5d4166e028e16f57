package com.lorrorio.mobilnystrazak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Registers a call state listener when alarming is enabled.
 */
public class PhoneCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		boolean setting = PreferenceManager.getDefaultSharedPreferences(pContext)
			.getBoolean("pref_alarming", true);
		// Alarming is on when the preference is unset. Every broadcast registers a new listener,
		// and matching and repeat suppression happen in PhoneCallStateListener.
		if (setting) {
			TelephonyManager telephony = (TelephonyManager)pContext.getSystemService(Context.TELEPHONY_SERVICE);
			PhoneCallStateListener customPhoneListener = new PhoneCallStateListener(pContext);
			telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
}
