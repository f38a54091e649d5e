/*
 * Drives DownloadManager against StubServer on port 8089 for the first volume of a freshly
 * signed-in and synced library. Each test sets the block counts that StatFs reports for the app
 * root, then queues the download and polls its status until it leaves QUEUED and ACTIVE. After
 * that it checks the settled status, the EPUB folder and, on success, the notifications. The
 * server starts before and stops after every test, and pauseStopAndFailure stops it early to make
 * a download fail.
 */
package com.mirivio.android.download;

import android.app.NotificationManager;
import android.content.Context;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.mirivio.android.Application;
import com.mirivio.android.content.Volume;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.Helper;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Id of the volume under test, chosen in start after the sync.
     */
    private String id;

    @Before
    public void start() throws Exception {
        FreshApp.init();
        StubServer.start(new File("stubs/books"), 8089);
        FreshApp.signIn("token-d");
        FreshApp.forcedSync();
        // Takes the first library content that is a Volume, in recently-read order. get throws if
        // the synced library holds none.
        id = SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead().stream().filter(c -> c instanceof Volume).findFirst().get().getId();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * Queues the volume and blocks until its status is neither QUEUED nor ACTIVE, then returns
     * that settled status.
     */
    private DownloadStatus downloadAndWait() throws Exception {
        DownloadManager.getInstance().queueDownload(id, false);
        // Only QUEUED and ACTIVE count as still running. Any other status, including
        // PAUSED_OUT_OF_SPACE and FAILED, ends the wait.
        FreshApp.waitFor(() -> !Helper.equalsAny(DownloadManager.getInstance().getDownloadStatusForVolume(id),
                DownloadStatus.QUEUED, DownloadStatus.ACTIVE));
        // The status is read again after the wait, so the caller sees the status that ended it.
        return DownloadManager.getInstance().getDownloadStatusForVolume(id);
    }

    /** The user's book downloads into the EPUB folder with a notification, and its chapters are read into the database. */
    @Test
    public void bookDownloadsIntoTheEpubFolder() throws Exception {
        // 100000 blocks in all, 50000 free and 50000 available, which gives the book room to be
        // written.
        ShadowStatFs.registerStats(Application.ROOT_DIR, 100000, 50000, 50000);
        assertEquals(DownloadStatus.COMPLETE, downloadAndWait());
        assertTrue(DownloadManager.getInstance().isDownloadComplete(id));
        // The book unpacks into a folder named after the id with "-3" appended.
        // META-INF/container.xml inside it is the EPUB entry point.
        assertTrue(new File(Application.EPUBS_DIR, id + "-3/META-INF/container.xml").exists());
        Volume volume = (Volume) SaxLiveContentProvider.getInstance().getContentWithEPubData(id);
        // The downloaded book's chapters are parsed into the database: two of them, in reading
        // order.
        assertEquals(2, volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder().getEPubItems().size());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow NotificationManager records the notifications posted during the
        // download.
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** With no free space the download pauses as out of space, and nothing stays in the EPUB folder. */
    @Test
    public void noSpacePausesTheDownload() throws Exception {
        // Zero free and zero available blocks, so the download pauses instead of writing.
        ShadowStatFs.registerStats(Application.ROOT_DIR, 100000, 0, 0);
        assertEquals(DownloadStatus.PAUSED_OUT_OF_SPACE, downloadAndWait());
        // The paused download leaves no book folder behind.
        assertFalse(new File(Application.EPUBS_DIR, id + "-3").exists());
    }

    /** Paused it stays paused, removed it leaves the queue, and with the server gone the download fails. */
    @Test
    public void pauseStopAndFailure() throws Exception {
        ShadowStatFs.registerStats(Application.ROOT_DIR, 100000, 50000, 50000);
        // The volume was never queued in this test, yet pausing it still records PAUSED as its
        // status.
        DownloadManager.getInstance().pauseDownload(id, true);
        assertEquals(DownloadStatus.PAUSED, DownloadManager.getInstance().getDownloadStatusForVolume(id));
        // Removing the volume takes it out of the queue, so its status reads NOT_IN_QUEUE.
        DownloadManager.getInstance().removeDownload(id);
        assertEquals(DownloadStatus.NOT_IN_QUEUE, DownloadManager.getInstance().getDownloadStatusForVolume(id));

        // With the server stopped, the next download cannot fetch and settles on FAILED. The
        // @After stop then runs on a server that is already stopped.
        StubServer.stop();
        assertEquals(DownloadStatus.FAILED, downloadAndWait());
    }
}
