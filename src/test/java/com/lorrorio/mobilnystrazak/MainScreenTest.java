/*
 * Checks the signed-in main screen against the server's seeded data. It covers the firemen list's
 * order, icons and backgrounds, the ready toggle and status text that post to the server, refresh,
 * sign-out, the messages screen and the About dialog. Each test signs in afresh first. Rows are
 * rendered straight from the list adapter rather than from laid-out views, so the checks do not
 * depend on what is on screen.
 */
package com.lorrorio.mobilnystrazak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The firemen list and its menu, signed in as Jan (id 1, not ready). */
public class MainScreenTest extends AppTest {

	private ActivityController<ActivityMainFiremenList> mController;
	private ActivityMainFiremenList mMain;

	@Before
	public void signInAsJan() {
		mController = launch();
		mMain = mController.get();
		signIn(mController, "jan", "jan123");
	}

	/**
	 * getView with no view to recycle builds a fresh row for any position, even one off screen.
	 */
	private View row(int pPosition) {
		ListView list = mMain.findViewById(R.id.firemenList);
		return list.getAdapter().getView(pPosition, null, list);
	}

	private String rowText(int pPosition, int pViewId) {
		return ((TextView) row(pPosition).findViewById(pViewId)).getText().toString();
	}

	private int rowImage(int pPosition, int pViewId) {
		// Compares the resource id the drawable was created from, which the Robolectric shadow
		// records.
		return shadowOf(((ImageView) row(pPosition).findViewById(pViewId)).getDrawable()).getCreatedFromResId();
	}

	private String header() {
		return ((TextView) mMain.findViewById(R.id.firemenListTVDepartmentInfo)).getText().toString();
	}

	@Test
	public void theListShowsReadyFiremenFirstByRankWithIconsAndTheAlarmTaker() {
		ListAdapter adapter = ((ListView) mMain.findViewById(R.id.firemenList)).getAdapter();
		assertEquals(5, adapter.getCount());
		String[] names = {"Anna Wiśniewska", "Piotr Nowak", "Tomasz Wójcik", "Jan Kowalski", "Marek Zieliński"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], rowText(i, R.id.firemenListItemTVName));
		}
		assertEquals(R.drawable.icon2, rowImage(0, R.id.firemenListItemIMGFunction));
		assertEquals(R.drawable.green, rowImage(0, R.id.firemenListItemIMGStatus));
		assertEquals("w domu", rowText(1, R.id.firemenListItemTVStatus));
		assertEquals(R.drawable.icon3, rowImage(2, R.id.firemenListItemIMGFunction));
		// The own user is not ready, so that row gets the inactive function icon and the red
		// inactive status.
		assertEquals(R.drawable.icon1_nonactive, rowImage(3, R.id.firemenListItemIMGFunction));
		assertEquals(R.drawable.red_nonactive, rowImage(3, R.id.firemenListItemIMGStatus));
		// The alarm taker's row is orange; other rows have a colour of 0, which is transparent.
		assertEquals(mApp.getResources().getColor(R.color.orange_bright), ((ColorDrawable) row(2).getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) row(1).getBackground()).getColor());
		// The header is the department name, the ready label and the number of firemen who are
		// ready.
		assertEquals("OSP Dąbrowa " + mApp.getString(R.string.readys) + " 3", header());
	}

	@Test
	public void theReadyToggleSendsTheStatus_thenTheOwnRowAndTheCountFollow() {
		// Toggling ready posts the status; once the services run, the own row moves to the top
		// with the active icon, and the ready count rises from 3 to 4.
		mMain.findViewById(R.id.firemenListTBReady).performClick();
		runServices();
		assertEquals("1", mServer.fireman(1).is_available);
		assertEquals("Jan Kowalski", rowText(0, R.id.firemenListItemTVName));
		assertEquals(R.drawable.icon1, rowImage(0, R.id.firemenListItemIMGFunction));
		assertEquals("OSP Dąbrowa " + mApp.getString(R.string.readys) + " 4", header());
		// The new status is also kept in the preferences under "status".
		assertEquals(1, mPrefs.getInt("status", 0));
	}

	@Test
	public void theStatusTextIsSent_andCancelClearsIt() {
		mMain.findViewById(R.id.firemenListBTStatusText).performClick();
		idle();
		// The dialog's input field is the first child of its custom view container.
		EditText input = (EditText) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
		input.setText("w drodze");
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		runServices();
		assertEquals("w drodze", mServer.fireman(1).status_text);
		assertEquals("w drodze", mPrefs.getString("status_opisowy", null));

		mMain.findViewById(R.id.firemenListBTStatusText).performClick();
		idle();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		runServices();
		// Cancel sends an empty status text to the server and removes the saved one from the
		// preferences.
		assertEquals("", mServer.fireman(1).status_text);
		assertNull(mPrefs.getString("status_opisowy", null));
	}

	@Test
	public void refreshDownloadsTheFiremenAgain_aFailureShowsADialog() {
		// Changes fireman 3's availability on the server only; after the refresh, the list order
		// and the count must follow the server.
		mServer.fireman(3).is_available = "2";
		shadowOf(mMain).clickMenuItem(R.id.menuItemRefresh);
		runServices();
		assertEquals("Piotr Nowak", rowText(0, R.id.firemenListItemTVName));
		assertEquals("OSP Dąbrowa " + mApp.getString(R.string.readys) + " 2", header());

		// With the server stopped, the refresh fails and an error dialog must appear.
		mServer.stop();
		shadowOf(mMain).clickMenuItem(R.id.menuItemRefresh);
		runServices();
		assertEquals(mApp.getString(R.string.error_loading_data), dialogText());
	}

	@Test
	public void signOutAfterConfirmationClearsTheLoginStopsTheLocationServiceAndOpensSignIn() {
		shadowOf(mMain).clickMenuItem(R.id.menuItemSignOut);
		assertEquals(mApp.getString(R.string.are_you_sure_sign_out), dialogText());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Confirming clears the token, the login and the remember flag, stops the location service
		// and opens the sign-in screen again.
		assertNull(mPrefs.getString("access_token", null));
		assertNull(mPrefs.getString("login", null));
		assertFalse(mPrefs.getBoolean("remember_user", true));
		assertEquals(ServiceLocation.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		assertEquals(ActivitySignIn.class.getName(),
			shadowOf(mMain).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void messagesShowTheStoredMessagesNewestFirst() {
		shadowOf(mMain).clickMenuItem(R.id.menuItemMessages);
		Intent started = shadowOf(mMain).getNextStartedActivityForResult().intent;
		// The messages screen is built from the intent the main screen started, as the system
		// would build it.
		ActivityMessagesList messages = Robolectric.buildActivity(ActivityMessagesList.class, started).setup().get();
		ListView list = messages.findViewById(R.id.messagesList);
		String[] titles = {"ALARM", "Ćwiczenia", "Zbiórka"};
		for (int i = 0; i < titles.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.messagesListItemTVTitle)).getText().toString());
		}
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Pożar stodoły, ul. Polna 5.", ((TextView) first.findViewById(R.id.messagesListItemTVText)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.messagesListItemTVDate)).getText().toString().startsWith("2025-12-"));

		// An alarm while the messages show goes back to the main screen's alarm dialog.
		mApp.sendBroadcast(new Intent(Aapplication.ACTION_ALERT_RECEIVED).putExtra("EXTRA_ALERT_TEXT", "Pożar lasu"));
		idle();
		assertTrue(messages.isFinishing());
		// The result is passed to the main screen by hand, and the main screen then opens its
		// alarm dialog with the text.
		shadowOf(mMain).receiveResult(started, shadowOf(messages).getResultCode(), shadowOf(messages).getResultIntent());
		assertEquals("Pożar lasu", dialogText());
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() {
		shadowOf(mMain).clickMenuItem(R.id.menuItemAboutApp);
		// The version read from the package is expected to be 1.0 in the test build.
		assertEquals(mApp.getString(R.string.version) + " 1.0", dialogText());
	}
}
