/*
 * Stand-in for Google Play services' GooglePlayServicesUtil. The availability check needs the Play
 * services app on the phone, which this host lacks: it answers as a phone that has it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context pContext) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int pErrorCode) {
		return pErrorCode != ConnectionResult.SUCCESS;
	}

	/** A plain dialog naming the error; the real one offers to install or update Play services. */
	public static Dialog getErrorDialog(int pErrorCode, Activity pActivity, int pRequestCode) {
		return new AlertDialog.Builder(pActivity)
			.setMessage("Google Play services: " + pErrorCode)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
