/*
 * Builds the About dialog from the running package's version name, read through the PackageManager
 * and appended after the localized version label. The caller shows the returned dialog.
 */
package com.lorrorio.mobilnystrazak;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

/**
 * The About dialog: the app's name and version.
 */
public class AboutAppAlertDialog {

	public static AlertDialog create(Activity pActivity) {
		String version;
		try {
			version = pActivity.getPackageManager().getPackageInfo(pActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On a failed lookup the message is the label followed by a space and nothing else.
			version = "";
		}
		return new AlertDialog.Builder(pActivity)
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.ic_launcher)
			.setMessage(pActivity.getString(R.string.version) + " " + version)
			.setPositiveButton(R.string.ok, null)
			.create();
	}
}
