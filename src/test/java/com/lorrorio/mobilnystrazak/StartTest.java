/*
 * Checks what the launcher activity does before it can show its list. With no access token it
 * opens sign-in for a result, and it defers an EXTRA_GO_TO_MESSAGES request until sign-in is done.
 * With no active network, it offers the phone's settings or quitting. It asks for four permissions
 * at start and answers a refusal with an info dialog while a rationale is due, and with a quit
 * dialog once it is not.
 */
package com.lorrorio.mobilnystrazak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start from the launcher activity. */
public class StartTest extends AppTest {

	@Test
	public void withNoAccessTokenTheSignInScreenOpens() {
		// A fresh app has no token, so sign-in is started for a result rather than plainly.
		ActivityMainFiremenList main = launch().get();
		assertEquals(ActivitySignIn.class.getName(),
			shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void withNoAccessTokenTheRequestedMessagesOpenOnlyAfterSignIn() {
		Intent request = new Intent(mApp, ActivityMainFiremenList.class).putExtra(ActivityMainFiremenList.EXTRA_GO_TO_MESSAGES, true);
		ActivityController<ActivityMainFiremenList> main = Robolectric.buildActivity(ActivityMainFiremenList.class, request).setup();
		// The extra survives sign-in; only then is the messages list started for a result.
		signIn(main, "jan", "jan123");
		assertEquals(ActivityMessagesList.class.getName(),
			shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void withNoNetworkADialogOffersThePhonesSettingsOrQuitting() {
		// A null active network counts as no connection.
		shadowOf((ConnectivityManager) mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ActivityMainFiremenList main = launch().get();
		assertEquals(mApp.getString(R.string.app_requires_network), dialogText());
		// The positive button opens Settings.ACTION_SETTINGS; the negative one finishes the
		// activity.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void refusedPermissionsGiveAnInfoDialogThenAQuitDialog() {
		ActivityController<ActivityMainFiremenList> controller = launch();
		ActivityMainFiremenList main = controller.get();
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS}, asked);
		int[] refused = new int[asked.length];
		// Every asked permission is refused in the result passed back below.
		java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);

		// While a rationale is still due for RECEIVE_SMS, a refusal gives the info dialog, and its
		// OK asks for the same four permissions again.
		shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS, true);
		main.onRequestPermissionsResult(1, asked, refused);
		assertEquals(mApp.getString(R.string.permissions_info), dialogText());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(asked, shadowOf(main).getLastRequestedPermission().requestedPermissions);

		// Once no rationale is due, as after a refusal the user asked not to be repeated, the quit
		// dialog appears and OK finishes the activity.
		shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS, false);
		main.onRequestPermissionsResult(1, asked, refused);
		assertEquals(mApp.getString(R.string.permissions_quit_info), dialogText());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
