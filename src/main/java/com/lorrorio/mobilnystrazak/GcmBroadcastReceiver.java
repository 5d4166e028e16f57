/*
 * Saves any non-empty registration_id carried by an incoming push intent to default
 * SharedPreferences under PREF_GCM_REG_ID. It then hands the same intent to GcmIntentService with
 * startWakefulService, which holds a wake lock while that service starts.
 */
package com.lorrorio.mobilnystrazak;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lorrorio.mobilnystrazak.data.Prefs;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {	

	private static final String TAG = "mobilnystrazaklog";
	
	@Override
    public void onReceive(Context pContext, Intent pIntent) {    	
		if (pContext != null && pIntent != null) {
			String regId = pIntent.getExtras().getString("registration_id");
			// A missing or empty id leaves the stored one unchanged, and the intent is still
			// forwarded.
			if (regId != null && !regId.equals("")) {
				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(pContext).edit();
				ed.putString(Prefs.PREF_GCM_REG_ID, regId);
				ed.commit();
			}

			// Explicitly specify that GcmIntentService will handle the intent.		    
			ComponentName comp = new ComponentName(pContext.getPackageName(), GcmIntentService.class.getName());		    
			// Start the service, keeping the device awake while it is launching.		    
			startWakefulService(pContext, pIntent.setComponent(comp));	
			// Marks the broadcast as handled for an ordered-broadcast sender.
			setResultCode(Activity.RESULT_OK);
		}
	}
}
