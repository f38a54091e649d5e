/*
 * Checks two utilities under Robolectric. The first is that a download-progress broadcast for one
 * book reaches a status listener registered for that book on the DownloadListenerManager. The
 * second is that DateUtil's time-zone offset equals the platform's offset for the current instant
 * in zones that use summer time. Setup clears the manager's static singleton before each test, so
 * the app's init builds a new one bound to this test's Application.
 */
package com.garridex.readerlibrary.util;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.mirivio.android.providers.FreshApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Before
    public void freshApp() throws Exception {
        // A new process starts with no manager, so the app's init registers it with this test's Application.
        Field instance = DownloadListenerManager.class.getDeclaredField("instance");
        // The field is private, so reflection must open it first; a static field takes null as its
        // owning object.
        instance.setAccessible(true);
        instance.set(null, null);
        FreshApp.init();
    }

    @Test
    public void downloadProgressBroadcastReachesTheBooksListener() {
        // The anonymous listener hands back the status and the progress text through these array
        // slots, because locals it captures must be effectively final.
        final Object[] seen = new Object[2];
        DownloadListenerManager.getInstance().addDownloadStatusListener(new DownloadStatusListener() {
            public void onStatusChanged(String volumeId, DownloadStatus status, DownloadProgress progress) {
                seen[0] = status;
                seen[1] = progress.toString();
            }

            public void onOpenableChanged(String volumeId, boolean isOpenable) {
            }
        }, "book-1");
        BookDataContentChangedNotifier.notifyBookDownloadProgressChanged(RuntimeEnvironment.getApplication(), "book-1", new DownloadProgress(30, 120));
        // Idling runs the queued delivery so that seen is filled before the assertions; otherwise
        // both slots would still hold null.
        ShadowLooper.idleMainLooper();
        assertEquals(DownloadStatus.ACTIVE, seen[0]);
        // A progress of 30 out of 120 must print as 30/120.
        assertEquals("30/120", seen[1]);
    }

    /** Reading days split at local midnight, summer time included: one of these zones keeps summer time now. */
    @Test
    public void timeZoneOffsetIncludesSummerTime() {
        TimeZone saved = TimeZone.getDefault();
        try {
            for (String id : new String[] {"America/Toronto", "Australia/Sydney"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // Each zone's own getOffset at the current instant includes any summer shift in
                // force now, so it is the reference DateUtil must match. The zone id is the
                // failure message.
                assertEquals(id, TimeZone.getTimeZone(id).getOffset(System.currentTimeMillis()), DateUtil.getTimeZoneOffset());
            }
        } finally {
            // Restores the JVM-wide default even when an assertion fails, so later tests in the
            // same process see the original zone.
            TimeZone.setDefault(saved);
        }
    }
}
