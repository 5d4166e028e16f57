/*
 * Drives push messages through the app by sending the broadcast a real push arrives as, then
 * checks the stored message row, the menu icon, the alarm dialog and the posted notification. The
 * registration test polls shared preferences because the id is obtained in the background, and it
 * checks that the id only reaches the server after sign-in. The alarm tests depend on the push
 * timestamp in seconds: a push 3601 seconds old is stored as a normal message, while a current one
 * stays an alarm.
 */
package com.lorrorio.mobilnystrazak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.lorrorio.mobilnystrazak.data.DBAdapter;
import com.lorrorio.mobilnystrazak.data.Installation;
import com.lorrorio.mobilnystrazak.data.Message;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Push messages and the push registration. */
public class PushTest extends AppTest {

	/** A push as it reaches the phone. */
	private void push(long pId, String pContent, long pTimeSec, String pIsAlert) {
		// Every field, the id and time included, goes in as a string extra; pTimeSec is Unix
		// seconds, so callers pass currentTimeMillis() / 1000.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Setting the package limits delivery to this app's receivers.
		push.setPackage(mApp.getPackageName());
		push.putExtra("id", String.valueOf(pId));
		push.putExtra("title", "Tytuł " + pId);
		push.putExtra("content", pContent);
		push.putExtra("time", String.valueOf(pTimeSec));
		push.putExtra("is_alert", pIsAlert);
		mApp.sendBroadcast(push);
		// Both steps run before the method returns, so a caller can assert right after push().
		idle();
		runServices();
	}

	@Test
	public void registrationRunsInTheBackground_thenTheIdGoesToTheServerAfterSignIn() throws Exception {
		ActivityController<ActivityMainFiremenList> main = launch();
		// Polls at most 100 times at 50 ms, about five seconds, and stops at the first non-null
		// id, since registration finishes off the test thread.
		for (int i = 0; i < 100 && mPrefs.getString("gcm_reg_id", null) == null; i++) {
			Thread.sleep(50);
			idle();
		}
		String regId = mPrefs.getString("gcm_reg_id", null);
		// The id begins with the package name and a colon, and appVersion holds 1 once
		// registration is done.
		assertTrue(regId.startsWith("com.lorrorio.mobilnystrazak:"));
		assertEquals(1, mPrefs.getInt("appVersion", 0));
		// The id is sent only after sign-in: the server's fireman 1 then holds it with this
		// installation's id, and gcm_reg_id_sent turns true.
		signIn(main, "jan", "jan123");
		runServices();
		assertEquals(regId, mServer.fireman(1).gcm);
		assertEquals(Installation.id(mApp), mServer.fireman(1).device_id);
		assertTrue(mPrefs.getBoolean("gcm_reg_id_sent", false));

		// After an update the id is registered again while the user stays signed in, and is sent.
		mPrefs.edit().putInt("appVersion", 0).commit();
		// With appVersion reset to 0, the pause and resume cycle clears gcm_reg_id_sent at once,
		// before any new id is known.
		main.pause().resume();
		assertFalse(mPrefs.getBoolean("gcm_reg_id_sent", true));
		// Same five-second bound, but each turn calls runServices() instead of idle(), and the
		// flag turns true only after the id has been sent.
		for (int i = 0; i < 100 && !mPrefs.getBoolean("gcm_reg_id_sent", false); i++) {
			Thread.sleep(50);
			runServices();
		}
		// Compared with the freshly stored id rather than regId, because registering again can
		// give a different id.
		assertEquals(mPrefs.getString("gcm_reg_id", null), mServer.fireman(1).gcm);
		assertTrue(mPrefs.getBoolean("gcm_reg_id_sent", false));
	}

	@Test
	public void aPushIsStored_withTheAppVisibleAnAlarmShowsTheRedIconAndTheAlarmDialog() {
		ActivityController<ActivityMainFiremenList> main = launch();
		signIn(main, "jan", "jan123");
		// A current timestamp with is_alert "1" keeps the push an alarm.
		push(200, "Wypadek na drodze 7", System.currentTimeMillis() / 1000, "1");
		assertEquals(Message.Status.alarm.value(), column(DBAdapter.getInstance(mApp).getMessages(), 200, Message.COL_IS_ALERT));
		View icon = main.get().findViewById(R.id.menuItemNewMessage);
		assertNotNull(icon);
		// The icon is identified by the resource it was created from; the cast needs the item to
		// be shown as an action view.
		assertEquals(R.drawable.koperta_czerw, shadowOf(((android.support.v7.view.menu.ActionMenuItemView) icon).getItemData().getIcon()).getCreatedFromResId());
		assertEquals("Wypadek na drodze 7", dialogText());
	}

	@Test
	public void withTheAppHiddenANotificationOpensTheMessagesOrTheAlarm_anAlarmOlderThanAnHourIsAPlainMessage() {
		// No activity is launched here, so the app is hidden. At 3601 seconds the alarm is one
		// second past an hour, which stores it as a normal message.
		push(201, "Stary alarm", System.currentTimeMillis() / 1000 - 3601, "1");
		assertEquals(Message.Status.normal.value(), column(DBAdapter.getInstance(mApp).getMessages(), 201, Message.COL_IS_ALERT));
		Notification notification = shadowOf((NotificationManager) mApp.getSystemService(NotificationManager.class))
			.getNotification(GcmIntentService.NOTIFICATION_ID);
		// The notification's PendingIntent is unwrapped to its saved Intent to see which screen it
		// opens.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityMainFiremenList.class.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra(ActivityMainFiremenList.EXTRA_GO_TO_MESSAGES, false));

		// The alarm sound is turned on before the fresh alarm so that its notification carries a
		// sound URI.
		mPrefs.edit().putBoolean("pref_alarm_sound", true).commit();
		push(202, "Nowy alarm", System.currentTimeMillis() / 1000, "1");
		// The same NOTIFICATION_ID is read again, so the alarm's notification has replaced the
		// earlier one.
		notification = shadowOf((NotificationManager) mApp.getSystemService(NotificationManager.class))
			.getNotification(GcmIntentService.NOTIFICATION_ID);
		opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("Nowy alarm", opens.getStringExtra(ActivityMainFiremenList.EXTRA_ALERT_TEXT));
		assertTrue(opens.getBooleanExtra(ActivityMainFiremenList.EXTRA_ALERT_RECEIVED, false));
		// The app's own sound, by the id of this build.
		assertEquals(R.raw.alarm, Integer.parseInt(notification.sound.getLastPathSegment()));
	}
}
