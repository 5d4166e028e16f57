package com.lorrorio.mobilnystrazak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lorrorio.mobilnystrazak.data.Prefs;

/**
 * Registers a call state listener when alarming is enabled.
 */
public class PhoneCallReceiver extends BroadcastReceiver {
	/** The one call state listener, registered by the first broadcast. */
	private static PhoneCallStateListener sListener;

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		boolean setting = PreferenceManager.getDefaultSharedPreferences(pContext)
			.getBoolean(Prefs.PREF_ALARMING, true);
		// Alarming is on when the preference is unset. Only the first broadcast registers a
		// listener, and matching and repeat suppression happen in PhoneCallStateListener.
		if (setting && sListener == null) {
			TelephonyManager telephony = (TelephonyManager)pContext.getSystemService(Context.TELEPHONY_SERVICE);
			sListener = new PhoneCallStateListener(pContext);
			telephony.listen(sListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
}
