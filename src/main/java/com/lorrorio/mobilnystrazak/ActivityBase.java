package com.lorrorio.mobilnystrazak;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: the app's settings, the message and progress dialogs, and the
 * visibility that Aapplication reports.
 */
public class ActivityBase extends AppCompatActivity {

	/** The default SharedPreferences, where ConnectionService, the receivers and the services write. */
	protected SharedPreferences mPrefs;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Aapplication.setActivityVisible(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Aapplication.setActivityVisible(false);
	}

	public void messageDialog(String pMessage) {
		new AlertDialog.Builder(this).setMessage(pMessage).setPositiveButton(R.string.ok, null).show();
	}

	public void showProgressDialog(int pTextId, boolean pCancelable) {
		hideProgressDialog();
		mProgressDialog = ProgressDialog.show(this, null, getString(pTextId), true, pCancelable);
	}

	public void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
