/*
 * Exercises the settings screen reached through the main menu. It toggles the screen's checkboxes
 * and fields, then reads back the preferences, the started service, the receiver states and the
 * server. Setup signs in, grants location, phone-state and SMS permissions, and clicks the
 * settings menu item. It then builds the settings activity from the intent the main screen
 * started, pausing the main screen first so it stays in the background. Each test turns the
 * network and GPS providers on or off to decide whether a location can be found.
 */
package com.lorrorio.mobilnystrazak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings, opened from the main screen's menu. */
public class SettingsTest extends AppTest {

	private ActivityController<ActivitySettings> mSettings;

	@Before
	public void openSettings() {
		ActivityController<ActivityMainFiremenList> main = launch();
		signIn(main, "jan", "jan123");
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
		shadowOf(main.get()).clickMenuItem(R.id.menuItemSettings);
		// The started intent is reused, so the settings activity gets the same extras the app
		// would pass.
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		// The main screen is paused before settings is built, as it would be in the background.
		main.pause();
		mSettings = Robolectric.buildActivity(ActivitySettings.class, started).setup();
	}

	private void setProvidersEnabled(boolean pEnabled) {
		LocationManager lm = mApp.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, pEnabled);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, pEnabled);
	}

	@Test
	public void settingsAreKept_alarmingSwitchesTheReceivers_aBadDistanceGivesAToast() {
		setProvidersEnabled(true);
		ActivitySettings settings = mSettings.get();
		settings.findViewById(R.id.settingsCBUseLocation).performClick();
		settings.findViewById(R.id.settingsCBUseGps).performClick();
		((EditText) settings.findViewById(R.id.settingsETDistanceKm)).setText("3");
		// Each click flips a checkbox. Alarming reads false and the sound reads true after the
		// pause, so alarming began checked and the sound unchecked.
		settings.findViewById(R.id.settingsCBAlarming).performClick();
		settings.findViewById(R.id.settingsCBAlarmSound).performClick();
		// This checkbox opens a dialog showing the alarming_info text.
		settings.findViewById(R.id.settingsCBAlarmingInfo).performClick();
		assertEquals(mApp.getString(R.string.alarming_info), dialogText());
		// Values are saved on pause, which is why every assert below comes after it.
		mSettings.pause();

		assertTrue(mPrefs.getBoolean("pref_use_location", false));
		assertTrue(mPrefs.getBoolean("pref_use_gps", false));
		assertEquals(3, mPrefs.getInt("pref_distance_from_base_km", 0));
		assertFalse(mPrefs.getBoolean("pref_alarming", true));
		assertTrue(mPrefs.getBoolean("pref_alarm_sound", false));
		// Turning location use on starts ServiceLocation.
		assertEquals(ServiceLocation.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		PackageManager pm = mApp.getPackageManager();
		// With alarming off, both the call receiver and the SMS receiver are disabled in the
		// package manager.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			pm.getComponentEnabledSetting(new ComponentName(mApp, PhoneCallReceiver.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			pm.getComponentEnabledSetting(new ComponentName(mApp, SMSReceiver.class)));

		// A second resume and pause tries to save an unparsable distance. The toast appears and
		// the stored 3 is kept.
		mSettings.resume();
		((EditText) settings.findViewById(R.id.settingsETDistanceKm)).setText("trzy");
		mSettings.pause();
		assertEquals(mApp.getString(R.string.inproper_number_distance_not_set), ShadowToast.getTextOfLatestToast());
		assertEquals(3, mPrefs.getInt("pref_distance_from_base_km", 0));
	}

	@Test
	public void theCurrentLocationIsSentAsTheStationsPosition_withNoLocationItIsUnknown() {
		ActivitySettings settings = mSettings.get();
		// With both providers off, the click shows the unknown-location dialog at once.
		setProvidersEnabled(false);
		settings.findViewById(R.id.settingsBTSetLocation).performClick();
		assertEquals(mApp.getString(R.string.your_location_unknown_check_gps), dialogText());

		setProvidersEnabled(true);
		// With the providers on, the click waits for a fix, which simulateLocation then delivers.
		settings.findViewById(R.id.settingsBTSetLocation).performClick();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(50.0614);
		here.setLongitude(19.9366);
		shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(here);
		idle();
		runServices();
		assertEquals(mApp.getString(R.string.location_set), dialogText());
		// The position reaches the server as a double, checked to 1e-9, and the preferences as a
		// float, hence the looser 1e-4.
		assertEquals(50.0614, mServer.state().department.lat, 1e-9);
		assertEquals(19.9366f, mPrefs.getFloat("department_lon", 0), 1e-4f);
		mSettings.pause().stop().destroy();
	}
}
