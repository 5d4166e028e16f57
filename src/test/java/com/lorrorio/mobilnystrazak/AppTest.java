package com.lorrorio.mobilnystrazak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.lorrorio.mobilnystrazak.data.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import brigade.BrigadeServer;

/** Runs the app on Robolectric against the stand-in server, as the phone joins its parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected BrigadeServer mServer;
	protected Application mApp;
	protected SharedPreferences mPrefs;

	@Before
	public void startServer() throws Exception {
		mServer = new BrigadeServer(BrigadeServer.DEFAULT_PORT, BrigadeServer.DEFAULT_SEED);
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	@After
	public void stopServer() {
		mServer.stop();
		DBAdapter.getInstance(mApp).close();
		Aapplication.setActivityVisible(false);
	}

	/** Hands each started IntentService its intent, as the phone would, then delivers the broadcasts. */
	protected void runServices() {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(ConnectionService.class.getName())) {
				Robolectric.buildIntentService(ConnectionService.class, intent).create().handleIntent();
			} else if (name.equals(GcmIntentService.class.getName())) {
				Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
			}
			idle();
		}
		idle();
	}

	/** The integer pColumn of the row whose _id is pId, or -1 without such a row. */
	protected static int column(Cursor pCursor, long pId, String pColumn) {
		while (pCursor.moveToNext()) {
			if (pCursor.getLong(pCursor.getColumnIndex("_id")) == pId) {
				return pCursor.getInt(pCursor.getColumnIndex(pColumn));
			}
		}
		return -1;
	}

	/** The text of the dialog shown last. */
	protected static String dialogText() {
		idle();
		android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message.getText().toString();
	}

	/** Clicks a button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the dialog shown last. */
	protected static void clickDialogButton(int pWhich) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(pWhich).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher activity, started as the phone starts it. */
	protected ActivityController<ActivityMainFiremenList> launch() {
		return Robolectric.buildActivity(ActivityMainFiremenList.class).setup();
	}

	/** Signs in (remember me ticked) on the sign-in screen that the main screen opened, and returns to it. */
	protected void signIn(ActivityController<ActivityMainFiremenList> pMain, String pLogin, String pPassword) {
		ActivityMainFiremenList main = pMain.get();
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ActivitySignIn.class.getName(), started.getComponent().getClassName());
		pMain.pause();
		ActivityController<ActivitySignIn> signIn = Robolectric.buildActivity(ActivitySignIn.class, started).setup();
		((android.widget.EditText) signIn.get().findViewById(R.id.signInETUserName)).setText(pLogin);
		((android.widget.EditText) signIn.get().findViewById(R.id.signInETPassword)).setText(pPassword);
		((android.widget.CheckBox) signIn.get().findViewById(R.id.signInCBRemember)).setChecked(true);
		signIn.get().findViewById(R.id.signInBTSignIn).performClick();
		runServices();
		assertEquals(true, signIn.get().isFinishing());
		signIn.pause().stop().destroy();
		shadowOf(main).receiveResult(started, shadowOf(signIn.get()).getResultCode(), null);
		pMain.resume();
		runServices();
	}
}
