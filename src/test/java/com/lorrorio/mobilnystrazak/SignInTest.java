/*
 * Covers sign-in both through the main screen and directly on ActivitySignIn. It checks the
 * session values saved to preferences, the firemen and messages stored locally, and the dialogs
 * shown for an empty field or a refused login. With remember_user, a login and a password stored,
 * the sign-in screen signs in by itself and finishes with RESULT_OK.
 */
package com.lorrorio.mobilnystrazak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrorio.mobilnystrazak.data.DBAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Signing in. */
public class SignInTest extends AppTest {

	@Test
	public void signInSavesTheSessionAndStoresTheFiremenAndMessages_thenTheListShows() {
		ActivityController<ActivityMainFiremenList> main = launch();
		signIn(main, "piotr", "piotr123");

		// piotr is user 2; the department, its coordinates and both alarm numbers come from the
		// sign-in reply.
		assertEquals(2, mPrefs.getInt("user_id", 0));
		assertEquals("piotr", mPrefs.getString("login", null));
		assertEquals(52.2297f, mPrefs.getFloat("department_lat", 0), 0.0001f);
		assertEquals("OSP Dąbrowa", mPrefs.getString("department_name", null));
		assertEquals("+48600100200", mPrefs.getString("alarm_number", null));
		assertEquals("600100201", mPrefs.getString("alarm_number2", null));
		// The main screen holds the same token and user id that the preferences hold.
		assertEquals(mPrefs.getString("access_token", null), main.get().mAccessToken);
		assertEquals(2, main.get().mUserId);
		// Three messages are stored and five firemen are listed. The header joins the department
		// name, the readys label and the count of 3.
		assertEquals(3, DBAdapter.getInstance(mApp).getMessages().getCount());
		assertEquals(5, ((ListView) main.get().findViewById(R.id.firemenList)).getAdapter().getCount());
		assertEquals("OSP Dąbrowa " + mApp.getString(R.string.readys) + " 3",
			((TextView) main.get().findViewById(R.id.firemenListTVDepartmentInfo)).getText().toString());
	}

	@Test
	public void anEmptyFieldOrARefusedLoginShowsADialog() {
		ActivitySignIn signIn = Robolectric.buildActivity(ActivitySignIn.class).setup().get();
		((EditText) signIn.findViewById(R.id.signInETUserName)).setText("jan");
		// Only the user name is filled in, so the dialog asks for both fields and no service is
		// started.
		signIn.findViewById(R.id.signInBTSignIn).performClick();
		assertEquals(mApp.getString(R.string.enter_name_password), dialogText());
		assertNull(shadowOf(mApp).getNextStartedService());

		((EditText) signIn.findViewById(R.id.signInETPassword)).setText("wrong");
		signIn.findViewById(R.id.signInBTSignIn).performClick();
		// A wrong password reaches the server; its error text becomes the dialog text and no
		// access token is saved.
		runServices();
		assertEquals("Nieprawidłowy login lub hasło.", dialogText());
		assertNull(mPrefs.getString("access_token", null));
	}

	@Test
	public void aRememberedUserIsSignedInAgainByItself() {
		// The remembered values are written before the screen is built, so it finds them when it
		// starts.
		mPrefs.edit().putBoolean("remember_user", true).putString("login", "jan").putString("password", "jan123").commit();
		ActivitySignIn signIn = Robolectric.buildActivity(ActivitySignIn.class).setup().get();
		runServices();
		// Once the service has run, the screen finishes with RESULT_OK and jan's user id 1 is
		// saved.
		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals(1, mPrefs.getInt("user_id", 0));
	}
}
