/*
 * Robolectric test of the shelf content contract on freshly initialised app state. It inserts a
 * shelf through the content resolver, then reads it back through the shelf list URI and the
 * shelf's book list URI. The insert runs on a worker thread while the test idles the main looper,
 * so any work the provider posts to the main thread can run.
 */
package com.garridex.readerlibrary.external;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.providers.FreshApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {

    @Before
    public void freshApp() throws Exception {
        // Fresh state is set up before each test, so the new shelf is the first row the list query
        // returns.
        FreshApp.init();
    }

    /** A shelf made through the shelf contract comes back in the app's shelf list, dated in the tablet JSON form. */
    @Test
    public void shelfMadeThroughTheContractIsListed() throws Exception {
        final ContentValues values = new ContentValues();
        values.put(ShelfDataContentContract.SHELF_DATA_NAME, "Holiday");
        values.put(ShelfDataContentContract.SHELF_DATA_VALUE_VOLUMEIDS, "book-1,book-2");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The insert runs on a worker thread, so this thread stays free to idle the main looper
        // while it waits.
        Future<Uri> made = executor.submit(() -> RuntimeEnvironment.getApplication().getContentResolver().insert(ShelfDataContentContract.SHELF_LIST_ALL_URI, values));
        // Waits up to 50 rounds of 100 ms; made.get() then blocks if the insert is still not done.
        for (int i = 0; i < 50 && !made.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The new shelf's id is the last path segment of the returned URI.
        String id = made.get().getLastPathSegment();
        executor.shutdown();

        Cursor shelves = RuntimeEnvironment.getApplication().getContentResolver().query(ShelfDataContentContract.SHELF_LIST_ALL_URI, null, null, null, null);
        assertTrue(shelves.moveToFirst());
        // Column 0 of the shelf list cursor holds the shelf id.
        assertEquals(id, shelves.getString(0));
        assertEquals("Holiday", shelves.getString(shelves.getColumnIndex(ShelfDataContentContract.SHELF_DATA_NAME)));
        long created = DateUtil.parseJsonDateString(shelves.getString(shelves.getColumnIndex(ShelfDataContentContract.SHELF_DATA_COLUMN_CREATE_DATE)));
        // The creation date must parse and fall within an hour of now, so only its form and rough
        // value are checked.
        assertTrue(Math.abs(System.currentTimeMillis() - created) < DateUtil.MILLISECONDS_IN_HOUR);
        shelves.close();

        Cursor books = RuntimeEnvironment.getApplication().getContentResolver().query(ShelfDataContentContract.getShelfBookListUri(id), null, null, null, null);
        // The two comma-separated volume ids must give two rows in the shelf's book list.
        assertEquals(2, books.getCount());
        books.close();
        // Fresh app state must have no child user.
        assertFalse(KoboContentContract.User.isChildUser(RuntimeEnvironment.getApplication()));
    }
}
