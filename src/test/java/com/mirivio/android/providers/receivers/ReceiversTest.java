/*
 * Checks the app's broadcast receivers by sending real broadcasts through the Robolectric
 * application. It then watches the effects on the download manager and on the broadcasts the app
 * sends in turn. Each test starts from a fresh app. Only the first test starts the stub server,
 * and teardown stops it after both.
 */
package com.mirivio.android.providers.receivers;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.mirivio.android.Application;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.content.SaxLiveContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Before
    public void start() throws Exception {
        FreshApp.init();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /** Back online, the download that waited for a connection is fetched; a locale change is passed on within the app. */
    @Test
    public void receiversActOnTheirBroadcasts() throws Exception {
        // The stub server and a forced sync fill the library, so a book id exists to download. The
        // registered storage stats give that download room.
        StubServer.start(new File("stubs/books"), 8089);
        ShadowStatFs.registerStats(Application.ROOT_DIR, 100000, 50000, 50000);
        FreshApp.signIn("token-n");
        FreshApp.forcedSync();
        // The first Volume among the library contents is taken and other content types are
        // skipped, since the download here is a book's.
        String id = SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead().stream().filter(c -> c instanceof com.mirivio.android.content.Volume).findFirst().get().getId();
        // Pausing until connected puts the book in WAITING_FOR_CONNECTION, the state checked for
        // below.
        DownloadManager.getInstance().pauseDownloadUntilConnected(id);
        assertEquals(DownloadStatus.WAITING_FOR_CONNECTION, DownloadManager.getInstance().getDownloadStatusForVolume(id));

        // This connectivity broadcast carries no extras. waitFor then polls until the download
        // manager reports the book complete.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(FreshApp.waitFor(() -> DownloadManager.getInstance().isDownloadComplete(id)));

        // Idling the main looper lets the locale receiver run. Its own LOCALE_CHANGED_ACTION must
        // then be among the intents the shadow application recorded.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> LocaleChangedReceiver.LOCALE_CHANGED_ACTION.equals(intent.getAction())));
    }

    /** A broadcast that says there is no connection leaves a waiting download waiting. */
    @Test
    public void noConnectivityLeavesDownloadsWaiting() throws Exception {
        // No server is started here. The id is only a name for the download manager to track.
        DownloadManager.getInstance().pauseDownloadUntilConnected("waiting");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Idling delivers the broadcast, and the half-second sleep leaves time for any work it
        // starts. If the status were going to change, the change would show before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(DownloadStatus.WAITING_FOR_CONNECTION, DownloadManager.getInstance().getDownloadStatusForVolume("waiting"));
    }
}
