/*
 * Signs a reader in while StubServer runs, waits until the free book is in the library, then adds
 * the for-sale book twice through BookAdder. The first add is checked through the library item and
 * the latest toast. The second add is checked through the message of the latest dialog. waitFor
 * polls a condition and runs pending main-looper tasks between checks.
 */
package com.mirivio.android.helpers.adder;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.User;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in reader adds a book of the store to the library: its preview comes into the library
 * and a second add is refused. Needs the stand-in server's port (run under /tmp/port8089.lock).
 */
@RunWith(RobolectricTestRunner.class)
public class BookAdderTest {

    /** The ids the stand-in server gives its two books: the almanac is free, the rivers are for sale. */
    private static final String FREE = "4f57c1e0-0ce2-3db2-8da1-67f3e855ab70";
    private static final String FOR_SALE = "b25d5664-8265-38d5-aab5-3001c2387f11";

    @Test
    public void addedBookComesIntoTheLibraryOnce() throws Exception {
        StubServer.start(new File("stubs/books"), 8089);
        try {
            // Logs in through SessionManager with a non-premium user built from fixed credentials.
            SessionManager.getInstance().login(new User("reader-1", "key-1", "reader@127.0.0.1", false), AnalyticsConstants.LoginType.Default);
            // The free book appearing in the library is taken as the sign that the login has
            // reached the library.
            waitFor(() -> SaxLiveContentProvider.getInstance().getLibraryItem(FREE) != null);

            Activity details = Robolectric.buildActivity(Activity.class).setup().get();
            // The for-sale book is fetched as content from the provider. It is not in the library
            // yet.
            Content book = SaxLiveContentProvider.getInstance().getContent(FOR_SALE);
            // Adding through the path with the 3G confirmation dialog ends in a toast, which the
            // next wait watches for.
            BookAdder.INSTANCE.addBookWith3gConfirmationDialog(new AddContentContextBuilder(details, book, 2).build());
            // Any toast ends the wait. Its text is checked below.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            LibraryItem<Content> added = SaxLiveContentProvider.getInstance().getLibraryItem(FOR_SALE);
            assertTrue(added.isInLibrary());
            // A for-sale book comes into the library as a preview, not as an owned copy.
            assertTrue(added.isPreview());
            assertEquals(details.getString(R.string.bookmarking_preview_success_reading_list), ShadowToast.getTextOfLatestToast());

            // A second add of the same book goes through the error-dialog path and is refused.
            BookAdder.INSTANCE.addBookOrShowErrorDialog(new AddContentContextBuilder(details, book, 2).build());
            // Runs the main-looper tasks so the refusal dialog exists before the latest dialog is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(details.getString(R.string.you_have_already_bookmarked_this_book),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        } finally {
            // Stopped in finally, so a failed assertion does not leave port 8089 held.
            StubServer.stop();
        }
    }

    /**
     * Checks done up to 100 times, and after each false answer sleeps 100 ms and runs pending
     * main-looper tasks, so the wait lasts about 10 seconds at most. On timeout it returns
     * quietly, and the assertions that follow catch a condition that never came true.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
