/*
 * A manual run rather than a check: it launches the main screen, signs in with credentials from
 * system properties, and prints the screen title, the department line, and each listed name with
 * its status. It overrides setup and teardown so that it uses a server that is already listening
 * instead of starting and stopping one. Nothing is asserted here apart from the checks inside
 * signIn.
 */
package com.lorrorio.mobilnystrazak;

import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrorio.mobilnystrazak.data.DBAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app from its launcher activity against the stand-in server that already runs (see
 * README): mvn -B test -Dtest=LaunchApp -Dlogin=jan -Dpassword=jan123. Not part of the test run.
 */
public class LaunchApp extends AppTest {

	/**
	 * Leaves mServer null, because no server is started here.
	 */
	@Override
	public void startServer() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	/**
	 * Closes only the database; with mServer null, the base teardown's stop call would throw.
	 */
	@Override
	public void stopServer() {
		DBAdapter.getInstance(mApp).close();
	}

	@Test
	public void startsTheAppAndSignsIn() {
		ActivityController<ActivityMainFiremenList> main = launch();
		System.out.println("Started " + main.get().getLocalClassName() + "; it opened "
			+ shadowOf(main.get()).peekNextStartedActivityForResult().intent.getComponent().getShortClassName());
		// When no property is given, it falls back to the same credentials the other tests use.
		signIn(main, System.getProperty("login", "jan"), System.getProperty("password", "jan123"));
		System.out.println(main.get().getSupportActionBar().getTitle().toString().trim() + ": "
			+ ((TextView) main.get().findViewById(R.id.firemenListTVDepartmentInfo)).getText());
		ListView list = main.get().findViewById(R.id.firemenList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.firemenListItemTVName)).getText() + "  "
				+ ((TextView) row.findViewById(R.id.firemenListItemTVStatus)).getText());
		}
	}
}
