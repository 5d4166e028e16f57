/*
 * Runs the location service against simulated network fixes due north of the station and checks
 * the status it writes to preferences, the server and the local database. Setup signs jan in,
 * grants location permissions, enables only the network provider and sets a 5 km radius. Each test
 * then starts the service and moves the phone with moveTo: 1 km counts as ready and 20 km as not
 * ready.
 */
package com.lorrorio.mobilnystrazak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lorrorio.mobilnystrazak.data.DBAdapter;
import com.lorrorio.mobilnystrazak.data.Fireman;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The location service switches the status by the distance from the station (52.2297, 21.0122). */
public class ServiceLocationTest extends AppTest {

	/**
	 * Kept so that a test can pause the main screen to hide the app.
	 */
	private ActivityController<ActivityMainFiremenList> mMain;

	@Before
	public void signInAsJanWithLocationOn() {
		mMain = launch();
		signIn(mMain, "jan", "jan123");
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(mApp.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		mPrefs.edit().putBoolean("pref_use_location", true).putInt("pref_distance_from_base_km", 5).commit();
	}

	private ServiceController<ServiceLocation> startService() {
		// startCommand(0, 1) delivers onStartCommand with no flags and start id 1; a service with
		// location use off stops itself at this point.
		return Robolectric.buildService(ServiceLocation.class).create().startCommand(0, 1);
	}

	/** A fix pKm kilometres north of the station, 11 minutes after the last: the service asks for one each 10. */
	private void moveTo(double pKm) {
		// The clock moves first, so the fix comes after the service's next request is due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// One degree of latitude is about 111.2 km, so moveTo(1) adds about 0.009 degrees and
		// moveTo(20) about 0.18, both due north.
		location.setLatitude(52.2297 + pKm / 111.2);
		location.setLongitude(21.0122);
		shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(location);
		idle();
		runServices();
	}

	@Test
	public void withTheAppHiddenTheServiceSendsTheStatusAndUpdatesTheDatabase() {
		// Pausing the main screen hides the app before the service starts.
		mMain.pause();
		startService();
		moveTo(1);
		assertEquals(Fireman.Status.available.value(), mPrefs.getInt("status", 0));
		assertEquals("1", mServer.fireman(1).is_available);
		// The preferences, the server record and the database row must each show available.
		assertEquals(Fireman.Status.available.value(), column(DBAdapter.getInstance(mApp).getFiremen(), 1, Fireman.COL_AVAILABLE));
	}

	@Test
	public void insideTheDistanceAFiremanBecomesReady_beyondItNotReady_withoutLocationOnNothingHappens() {
		ServiceController<ServiceLocation> service = startService();
		moveTo(1);
		// The server keeps the status as a string: "1" inside the 5 km radius and "2" beyond it.
		assertEquals("1", mServer.fireman(1).is_available);
		moveTo(20);
		assertEquals("2", mServer.fireman(1).is_available);
		// The first service is destroyed so that only the new one can react to later fixes.
		service.destroy();

		// With location use off, the new service stops itself, and the later 1 km fix leaves the
		// server at "2".
		mPrefs.edit().putBoolean("pref_use_location", false).commit();
		service = startService();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		moveTo(1);
		assertEquals("2", mServer.fireman(1).is_available);
	}
}
