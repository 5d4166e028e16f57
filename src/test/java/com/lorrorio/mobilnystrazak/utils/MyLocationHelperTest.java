/*
 * Simulates the helper's timeout without waiting. It calls getLocation with a timeout of 60, runs
 * a GetLastLocation task at once, then cancels the timer, so the single report comes from that
 * task. Each test counts the callbacks collected in mReports.
 */
package com.lorrorio.mobilnystrazak.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** At the timeout MyLocationHelper reports exactly once: the last known fix, or null without one. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationHelperTest {

	/**
	 * Every callback is collected, so a second report would show as a size of 2.
	 */
	private final List<Location> mReports = new ArrayList<>();
	private final MyLocationHelper mHelper = new MyLocationHelper();
	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Only the network provider is enabled; the first test gives it a last known fix.
		shadowOf(mApp.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private void timeOut() {
		mHelper.getLocation(mApp, new MyLocationHelper.LocationResult() {
			@Override
			public void gotLocation(Location pLocation) {
				mReports.add(pLocation);
			}
		}, 60);
		// The inner task is built on mHelper, the same instance getLocation was just called on.
		mHelper.new GetLastLocation().run();
		mHelper.cancelTimer();
	}

	@Test
	public void theLastKnownFixIsReportedOnce() {
		Location last = new Location(LocationManager.NETWORK_PROVIDER);
		shadowOf(mApp.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
		timeOut();
		assertEquals(1, mReports.size());
		// The identity of the provider string ties the report to the fix set above.
		assertSame(last.getProvider(), mReports.get(0).getProvider());
	}

	@Test
	public void withoutAFixNullIsReportedOnce() {
		timeOut();
		assertEquals(1, mReports.size());
		// Without a last known fix, the one report is null.
		assertEquals(null, mReports.get(0));
	}
}
