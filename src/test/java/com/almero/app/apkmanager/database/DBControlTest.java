package com.almero.app.apkmanager.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download table as the download, install and status passes use it: through DBControl and the
 * DBProvider that the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class DBControlTest {

	/**
	 * A queued download's row from insert to delete, each call in the form its caller makes:
	 * StationProtocolControl.downloadPkg's insert, the download service's query by state,
	 * GetPkgDBInfo by package and version, the state and byte updates of StationDownloadThread,
	 * SetPkgState, the freeze of rows marked for deletion, and the install pass's delete. The
	 * progress screens' observer sees the changes, and the rows outlive the provider instance.
	 */
	@Test
	public void downloadRowFromInsertToDelete() {
		Context context = RuntimeEnvironment.getApplication();
		final int[] changes = { 0 };
		context.getContentResolver().registerContentObserver(DBProvider.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});

		assertTrue(DBControl.insertItem(context, new DBInfo(0, "Memo", "com.almero.sample.memo", "2", "1.1", 3000000000L,
				null, "1700000000000", 42, false, null, 100, 0L, 1)));
		assertTrue(DBControl.insertItem(context, new DBInfo(0, "Calc", "com.almero.sample.calc", "3", "2.0", 10L,
				null, "1700000000001", 42, true, null, 310, 0L, 1)));

		Cursor queued = DBControl.queryItemCursor(context, "_state == '100' or _state== '200'");
		assertEquals(1, queued.getCount());
		assertEquals("com.almero.sample.memo", DBControl.getDbInfoFromCursor(queued).packageName);
		queued.close();

		DBInfo memo = DBControl.GetPkgDBInfo(context, false, "com.almero.sample.memo", "2");
		assertNotNull(memo);
		assertEquals(3000000000L, memo.pkgSize);
		assertFalse(memo.isshortcut);
		assertEquals(42, memo.pid);
		assertNull(DBControl.GetPkgDBInfo(context, false, "com.almero.sample.memo", "3"));
		assertTrue(DBControl.GetPkgDBInfo(context, false, "com.almero.sample.calc", null).isshortcut);

		assertTrue(DBControl.updateItem(context, memo.id, "_state", 101));
		assertTrue(DBControl.updateItem(context, memo.id, "_savepath", "/data/station/com.almero.sample.memo.apk"));
		assertTrue(DBControl.updateItem(context, memo.id, "_currentbyte", 2500000000L));
		// an update download's progress only follows its request
		assertFalse(DBControl.updateItem(context, memo.id, "_state", 201));
		DBInfo read = DBControl.queryItem(context, memo.id);
		assertEquals(101, read.state);
		assertEquals("/data/station/com.almero.sample.memo.apk", read.savepath);
		assertEquals(2500000000L, read.currentbyte);

		assertEquals(101, DBControl.SetPkgState(context, false, "com.almero.sample.memo", "2", 110).state);
		assertEquals(110, DBControl.queryItem(context, memo.id).state);

		// a row marked for deletion takes no further keyed update
		DBControl.SetPkgState(context, false, "com.almero.sample.memo", null, 400);
		assertFalse(DBControl.updateItem(context, memo.id, "_state", 300));
		assertEquals(400, DBControl.queryItem(context, memo.id).state);

		assertTrue(DBControl.deleteItem(context, memo.id));
		assertNull(DBControl.queryItem(context, memo.id));
		assertNull(DBControl.GetPkgDBInfo(context, false, "com.almero.sample.memo", null));
		assertFalse(DBControl.deleteItem(context, memo.id));

		shadowOf(Looper.getMainLooper()).idle();
		// one notice a change: two inserts, five updates, one delete
		assertEquals(8, changes[0]);

		// the table lives in a database file: a new provider instance (the app restarted) reads it
		Robolectric.setupContentProvider(DBProvider.class, "com.almero.app.apkmanager.database.DBProvider");
		assertEquals(1, DBControl.getTotalCount(context));
		assertEquals(1, DBControl.getCount(context, true));
	}
}
