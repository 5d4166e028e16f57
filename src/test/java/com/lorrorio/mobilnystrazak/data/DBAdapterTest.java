/*
 * Tests DBAdapter's firemen table through the singleton on Robolectric's application, closing it
 * after each test. The fireman helper builds a row named "F" plus the id, with the given group,
 * rank, status and alarm-taker flag.
 */
package com.lorrorio.mobilnystrazak.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the stored firemen list. */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	private DBAdapter mDb;

	@Before
	public void open() {
		mDb = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		mDb.close();
	}

	private static Fireman fireman(int pId, Fireman.Function pGroup, int pRank, Fireman.Status pStatus, int pAlertTaker) {
		Fireman f = new Fireman();
		f.id = pId;
		f.name = "F" + pId;
		f.group = pGroup;
		f.rank = pRank;
		f.is_available = pStatus;
		f.alert_taker = pAlertTaker;
		return f;
	}

	@Test
	public void firemenWithNoGroupAreSkipped_theListIsReadyFirstThenByRank_andTheReadyAreCounted() {
		// Fireman 3 has no group, so he is dropped and not counted. The rest come back available
		// first, then by rank: 4 (rank 2), 2 (rank 3), then unavailable 1. That leaves two ready.
		mDb.storeFiremen(new Fireman[] {
			fireman(1, Fireman.Function.driver, 1, Fireman.Status.unavailable, 0),
			fireman(2, Fireman.Function.commander, 3, Fireman.Status.available, 0),
			fireman(3, null, 0, Fireman.Status.available, 0),
			fireman(4, Fireman.Function.rescuer, 2, Fireman.Status.available, 0)});
		Cursor c = mDb.getFiremen();
		int[] order = {4, 2, 1};
		assertEquals(order.length, c.getCount());
		for (int id : order) {
			c.moveToNext();
			assertEquals(id, c.getInt(c.getColumnIndex(Fireman.COL_ID)));
		}
		assertEquals(2, mDb.getNumberOfReadyFiremen());
	}

	@Test
	public void settingUnavailableClearsTheAlarmTaker() {
		mDb.storeFiremen(new Fireman[] {fireman(1, Fireman.Function.driver, 1, Fireman.Status.available, 1)});
		// Setting unavailable resets alert_taker from 1 to 0 and saves the status text, which
		// getFiremenStatus reads back.
		mDb.updateFiremanStatus(1, Fireman.Status.unavailable, true, "w pracy");
		Cursor c = mDb.getFiremen();
		c.moveToFirst();
		assertEquals(0, c.getInt(c.getColumnIndex(Fireman.COL_ALERT_TAKER)));
		assertEquals("w pracy", mDb.getFiremenStatus(1));
	}
}
