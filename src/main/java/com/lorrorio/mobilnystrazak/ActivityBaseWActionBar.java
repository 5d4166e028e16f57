/*
 * Extends the base screen with the state that signed-in screens share. onCreate takes the shared
 * DBAdapter instance. Each onResume reloads the access token, user id and unread-message flag from
 * the preferences, then asks for the menu to be rebuilt so it reflects them. Helpers check
 * connectivity and running services, and show dialogs whose buttons either finish the screen or
 * open the system settings. The alarm sound lives in one static MediaPlayer, so any instance can
 * stop or query a sound another instance started.
 */
package com.lorrorio.mobilnystrazak;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.lorrorio.mobilnystrazak.data.DBAdapter;
import com.lorrorio.mobilnystrazak.data.Prefs;

/**
 * Base of the screens with the action bar: the signed-in user's data, the database, the dialogs
 * and the alarm sound.
 */
public class ActivityBaseWActionBar extends ActivityBase {

	private static final String TAG = "mobilnystrazaklog";

	/** Plays until stopAlertSound(), whichever screen instance started it. */
	private static MediaPlayer sAlertPlayer;

	protected String mAccessToken;
	/**
	 * 0 when no user id is stored in the preferences.
	 */
	protected int mUserId;
	protected DBAdapter mDb;
	/** A message came that the user has not seen yet. */
	protected boolean mNewMessage;
	/** That message is an alarm. */
	protected boolean mAlertMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = DBAdapter.getInstance(getApplicationContext());
	}

	/** Sign-in and the messages screen write these while this screen waits. */
	@Override
	protected void onResume() {
		super.onResume();
		mAccessToken = mPrefs.getString(Prefs.PREF_ACCESS_TOKEN, null);
		mUserId = mPrefs.getInt(Prefs.PREF_USER_ID, 0);
		mNewMessage = mPrefs.getBoolean(Prefs.PREF_NEW_MESSAGE, false);
		// The alarm flag can only stay true while an unseen message remains; once PREF_NEW_MESSAGE
		// is cleared it drops to false, and this class never sets it to true.
		mAlertMessage = mAlertMessage && mNewMessage;
		supportInvalidateOptionsMenu();
	}

	public boolean isOnline() {
		// A network that is still connecting counts as online; no active network at all gives
		// false.
		NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public void messageDialog(int pTextId) {
		messageDialog(getString(pTextId));
	}

	/** OK closes the screen. */
	public void messageDialogQuit(int pTextId) {
		// Not cancelable, so back or an outside tap cannot dismiss it; OK is the only way out, and
		// it finishes the screen.
		new AlertDialog.Builder(this).setCancelable(false).setMessage(pTextId)
			.setPositiveButton(R.string.ok, mQuitListener).show();
	}

	public void messageDialogGoToSettingsOrQuit(int pTextId) {
		new AlertDialog.Builder(this).setCancelable(false).setMessage(pTextId)
			.setPositiveButton(R.string.settings, mGoToSettingsListener)
			.setNegativeButton(R.string.quit, mQuitListener).show();
	}

	public void messageDialogGoToSettingsOrCancel(int pTextId) {
		new AlertDialog.Builder(this).setMessage(pTextId)
			.setPositiveButton(R.string.settings, mGoToSettingsListener)
			.setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Instance initializers run at construction, so these listeners are set before any dialog
	 * method can use them, although they appear below those methods.
	 */
	private final DialogInterface.OnClickListener mQuitListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface pDialog, int pWhich) {
			finish();
		}
	};

	private final DialogInterface.OnClickListener mGoToSettingsListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface pDialog, int pWhich) {
			startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
	};

	@SuppressWarnings("deprecation")
	public boolean isServiceRunning(String pClassName) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Matches the running services by full class name; getRunningServices is deprecated, hence
		// the suppression.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (pClassName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** The app's own sound when pref_alarm_sound is on, else the phone's alarm tone, as in GcmIntentService. */
	public void playAlertSound() {
		Uri sound;
		if (mPrefs.getBoolean(Prefs.PREF_ALARM_SOUND, false)) {
			// A raw-resource URI built from the package name and the resource id points
			// MediaPlayer at the bundled alarm file.
			sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
		} else {
			sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			// Falls back to the notification tone when no default alarm tone is set.
			if (sound == null) {
				sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		// Any earlier player is released first, so two looping sounds never overlap and the old
		// player is not left behind unreleased.
		stopAlertSound();
		try {
			sAlertPlayer = new MediaPlayer();
			// Must be set before prepare; the alarm stream follows the alarm volume rather than
			// the media volume.
			sAlertPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			sAlertPlayer.setDataSource(getApplicationContext(), sound);
			// Loops until stopAlertSound releases it.
			sAlertPlayer.setLooping(true);
			sAlertPlayer.prepare();
			sAlertPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "Alert sound: " + e.getMessage());
			// A failure part-way leaves a half-built player; releasing it and nulling the field
			// keeps isAlertSoundPlaying false.
			stopAlertSound();
		}
	}

	public void stopAlertSound() {
		if (sAlertPlayer != null) {
			sAlertPlayer.release();
			sAlertPlayer = null;
		}
	}

	public boolean isAlertSoundPlaying() {
		// A released player is always nulled, so null means silent.
		return sAlertPlayer != null && sAlertPlayer.isPlaying();
	}
}
