/*
 * Drives the alarm paths end to end. A ringing call from a listed number, an SMS broadcast and the
 * app's own alarm broadcast must each open the alarm dialog on the main screen. Each test starts
 * from a signed-in main screen and first resets the static state of the phone-call classes, so an
 * earlier test cannot suppress an alarm or leave a listener behind. Answering an alarm is checked
 * against the server's record, the ready toggle and the main list.
 */
package com.lorrorio.mobilnystrazak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/** Alarms by call and SMS, and the answer to an alarm. */
public class AlarmTest extends AppTest {

	/** An SMS-DELIVER PDU from +48600100201 with the text "Pozar ul. Polna 5". */
	private static final String SMS_PDU = "00040B918406100002F100006212171200000011D0B73E2C07D5D92E10F4CD76874135";
	/** The two parts of a long SMS from +48600100201: "Pozar ul. Polna 5, " and "zastep 2 w drodze". */
	private static final String[] LONG_SMS_PDUS = {
		"00440B918406100002F10000621217120000001A050003070201A06F7D580EAAB35D20E89BED0E836A2C10",
		"00440B918406100002F100006212171200000018050003070202F4E139BD0C07C940771059FE26EBCB"};

	private ActivityController<ActivityMainFiremenList> mMain;

	@Before
	public void signInAsJan() {
		// Zeroing the last-call timestamp and dropping the kept listener makes each test start as
		// a fresh process would.
		ReflectionHelpers.setStaticField(PhoneCallStateListener.class, "sLastTimestamp", 0L);
		ReflectionHelpers.setStaticField(PhoneCallReceiver.class, "sListener", null);
		mMain = launch();
		signIn(mMain, "jan", "jan123");
	}

	@Test
	public void aCallFromAnAlarmNumberOpensTheAlarmDialog() {
		mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) mApp.getSystemService(TelephonyManager.class));
		PhoneStateListener listener = telephony.getListener();
		// A second phone-state broadcast must reuse the registered listener rather than add
		// another, which the assertSame below checks.
		mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		assertSame(listener, telephony.getListener());
		// The ring arrives through the listener the receiver registered, as the phone would
		// deliver it.
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "600100200");
		assertEquals(mApp.getString(R.string.alert_received), dialogText());
	}

	@Test
	public void alarmNumbersMatchExactlyOrByTheLastNineDigits_shorterNumbersAndRepeatsWithin5sAreIgnored() {
		mMain.pause();
		// Drains the activities that are already queued, so only the ones the calls below start
		// are seen.
		while (shadowOf(mApp).getNextStartedActivity() != null) {
			// the screens that signing in opened
		}
		PhoneCallStateListener listener = new PhoneCallStateListener(mApp);
		// Each row is a caller number and whether it must start the alarm screen, "1", or not,
		// "0".
		String[][] calls = {{"600100201", "1"}, {"600100200", "1"}, {"+48226001002", "1"}, {"+48600100299", "0"},
			{"00100200", "0"}};
		for (String[] call : calls) {
			// Resetting the timestamp before every call keeps the repeat guard from hiding the
			// later rows.
			ReflectionHelpers.setStaticField(PhoneCallStateListener.class, "sLastTimestamp", 0L);
			listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, call[0]);
			Intent started = shadowOf(mApp).getNextStartedActivity();
			// The number is the assertion message, so a failure names the call that went wrong.
			assertEquals(call[0], call[1].equals("1"), started != null);
			if (started != null) {
				assertTrue(started.getBooleanExtra(ActivityMainFiremenList.EXTRA_ALERT_RECEIVED, false));
			}
		}
		// Two rings in a row from the same number: the first starts the alarm screen, and the
		// second falls inside the repeat window and starts nothing, which the final null check
		// proves.
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "600100201");
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "600100201");
		shadowOf(mApp).getNextStartedActivity();
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void anSmsFromAnAlarmNumberOpensTheAlarmDialogWithItsText() {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {hex(SMS_PDU)});
		mApp.sendBroadcast(sms);
		assertEquals("Pozar ul. Polna 5", dialogText());

		// The first dialog is dismissed and any queued services are run before the long message
		// arrives.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		runServices();
		// Both parts arrive in one broadcast and must be joined in order into one text.
		sms.putExtra("pdus", new Object[] {hex(LONG_SMS_PDUS[0]), hex(LONG_SMS_PDUS[1])});
		mApp.sendBroadcast(sms);
		assertEquals("Pozar ul. Polna 5, zastep 2 w drodze", dialogText());
	}

	@Test
	public void goingSetsAndSendsTheStatusWithTheAlarm_thenTheOwnRowIsTheAlarmTaker() {
		// The alarm action is sent without text, so the dialog shows the default alarm string.
		mApp.sendBroadcast(new Intent(Aapplication.ACTION_ALERT_RECEIVED));
		assertEquals(mApp.getString(R.string.alert_received), dialogText());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		runServices();
		// Going marks the user as available on the server and as the alarm taker, turns the ready
		// toggle on, and gives the own top row the orange alarm-taker background.
		assertEquals("1", mServer.fireman(1).is_available);
		assertEquals(1, mServer.fireman(1).alert_taker);
		assertTrue(((ToggleButton) mMain.get().findViewById(R.id.firemenListTBReady)).isChecked());
		ListView list = mMain.get().findViewById(R.id.firemenList);
		assertEquals(mApp.getResources().getColor(R.color.orange_bright),
			((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());

		// A refused confirmation is shown, and the next alarm opens the dialog again.
		mApp.sendBroadcast(new Intent(Aapplication.ACTION_ALERT_RECEIVED));
		idle();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// A token the server rejects makes the status call fail; the server's error message must
		// then reach a dialog.
		mMain.get().mAccessToken = "expired";
		runServices();
		assertEquals("Sesja wygasła, zaloguj się ponownie.", dialogText());
		// After the refusal, a new alarm must still open the alarm dialog.
		mApp.sendBroadcast(new Intent(Aapplication.ACTION_ALERT_RECEIVED));
		assertEquals(mApp.getString(R.string.alert_received), dialogText());
	}

	private static byte[] hex(String pHex) {
		byte[] bytes = new byte[pHex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Two hex digits make each byte; with an odd length, the integer division above drops
			// the last digit.
			bytes[i] = (byte) Integer.parseInt(pHex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
