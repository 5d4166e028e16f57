package com.lorrorio.mobilnystrazak;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorrorio.mobilnystrazak.data.DBAdapter;
import com.lorrorio.mobilnystrazak.data.Message;
import com.lorrorio.mobilnystrazak.data.Prefs;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Debugowanie - TAG (nazwa pliku).
	 */
	private static final String TAG = "mobilnystrazaklog";
	/**
	 * <pre>
	 * ID powiadomień notyfikacji (taskbara). W przypadku aplikacji, która posiada tylko 1 typ
	 * powiadomienia (w tym przypadku o alercie), zawsze powinno być 1.
	 * </pre>
	 */
	public static final int NOTIFICATION_ID = 1;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Runs on the IntentService worker thread. Every path, including failing or unrecognised
	 * messages, ends by releasing the wake lock taken by GcmBroadcastReceiver.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Bundle extras = intent.getExtras();
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		DBAdapter db = DBAdapter.getInstance(getApplicationContext());
		// Getting the message type
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Sometimes GCM server returns these types (send error, deleted messages).
			 * For now we do nothing in these cases, we just reset wakeful intent by:
			 * 		GcmBroadcastReceiver.completeWakefulIntent(intent);
			 * at the end of this method.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// Nothing to do.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// Nothing to do.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// If it's a regular GCM message, do some work.
				try {
					// A missing or non-numeric is_alert, id or time throws here, and the catch
					// below drops the whole message, so nothing is saved or shown.
					int isAlert = Integer.parseInt(extras.getString("is_alert"));
					long id = Long.parseLong(extras.getString("id"));
					String title = extras.getString("title");
					String message = extras.getString("content");
					long timestampSec = Long.parseLong(extras.getString("time"));
					// Both timestamps are in seconds. Example: sent at 1000 and now 4601 gives
					// 3601 > 3600, so an alert becomes a regular message. A difference of exactly
					// 3600 stays an alert.
					long systemTimestampSec = System.currentTimeMillis() / 1000L;
					// Alert older than an hour is treated as a regular message.
					if (systemTimestampSec - timestampSec > Message.ALERT_VALIDITY_SECONDS) {
						if (isAlert == 1) {
							isAlert = 0;
						}
					}
					// Save message to DB.
					db.saveMessage(id, title, message, timestampSec, isAlert);

					// When an Activity is visible it is told by broadcast and no notification is
					// posted. Otherwise the user gets a notification.
					if (Aapplication.isActivityVisible()) {
						// Przekazuję informację o otrzymanej wiadomości do Activity, aby wyświetliło
						// informację np. iż mamy nową wiadomość.
						Intent broadcastIntent = new Intent(Aapplication.ACTION_GCM_MESSAGE);
						// Restricts delivery to receivers in this package.
						broadcastIntent.setPackage(getPackageName());
						broadcastIntent.putExtra("EXTRA_GCM_IS_ALERT", isAlert);
						broadcastIntent.putExtra("EXTRA_ALERT_TITLE", title);
						broadcastIntent.putExtra("EXTRA_ALERT_TEXT", message);
						sendBroadcast(broadcastIntent);
					} else {
						// Create Intent to open recent messages or main view with alert.
						Intent aIntent = new Intent(this, ActivityMainFiremenList.class);
						// Tapping the notification opens the alert view for alerts and the message
						// list for everything else.
						if (isAlert > 0) {
							aIntent.putExtra(ActivityMainFiremenList.EXTRA_ALERT_RECEIVED, true);
							aIntent.putExtra(ActivityMainFiremenList.EXTRA_ALERT_TITLE, title);
							aIntent.putExtra(ActivityMainFiremenList.EXTRA_ALERT_TEXT, message);
						} else {
							aIntent.putExtra(ActivityMainFiremenList.EXTRA_GO_TO_MESSAGES, true);
						}
						sendNotification(isAlert, message, aIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Put the notification in the notification bar (taskbar) with the title and text read.
	 */
	private void sendNotification(int pIsAlert, final String msg, final Intent pIntent) {
		// All notifications share NOTIFICATION_ID, so each new one replaces the previous one in
		// the bar. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
		// its extras with the latest message's.
		final NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// PendingIntent to be launched when user click item in the notification bar (taskbar).
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				pIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Uri alarmSound;
		// The sound is chosen by comparing with Message.Status.alarm, while the tap target is
		// chosen by isAlert > 0. For alarms, the pref_alarm_sound setting picks a sound bundled in
		// this package over the system defaults.
		if (pIsAlert == Message.Status.alarm.value()) {
			boolean setting = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(Prefs.PREF_ALARM_SOUND, false);
			if (setting) {
				alarmSound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alarm);
			} else {
				alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				// Each fallback type is tried only when the previous one gave null.
				if (alarmSound == null) {
					alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					if (alarmSound == null) {
						alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					}
				}
			}
		} else {
			alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alarmSound == null) {
				alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				if (alarmSound == null) {
					alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}
			}
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(true) // "true" musi być żeby po kliknięciu znikła z taskbara
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(msg))
				.setContentTitle(getString(R.string.app_name))
				.setContentText(msg);

		// If every lookup gave null, the notification is posted without a custom sound.
		if (alarmSound != null) {
			mBuilder.setSound(alarmSound);
		}

		mBuilder.setContentIntent(contentIntent);

		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
