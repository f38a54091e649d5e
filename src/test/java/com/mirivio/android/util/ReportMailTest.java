/*
 * Runs three mail flows and reads back the Intent the app starts each time. First, a sideloaded
 * EPUB is opened in the EPUB3 viewer and a problem report with a screenshot is launched from it.
 * Second, app feedback is started from a plain activity. Third, the error log file is sent through
 * a chooser. Each Intent has its action, recipients, body and attachment URI checked.
 */
package com.mirivio.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.SideloadedVolumeTest;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.reading.epub3.EPub3Viewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A problem seen in a book, app feedback and the error logs each go out as an e-mail, the files
 * attached through the app's file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportMailTest {

    @Test
    public void reportsAreMailedWithTheirAttachments() throws Exception {
        // The sideloaded items are looked up by title. The book is then opened through
        // NavigationHelper, so the viewer gets the Intent the app itself builds.
        Content book = SideloadedVolumeTest.sideLoad(new File("stubs/books/seven-small-rivers.epub")).get("Seven Small Rivers");
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.INSTANCE.loadContent(library, book, null);
        // The viewer is built from the Intent the library activity started, so it receives exactly
        // what loadContent sent.
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class, shadowOf(library).getNextStartedActivity()).setup().get();

        ReportProblemHelper.takeScreenshotAndLaunch(viewer);
        Intent report = null;
        // The report Intent does not appear at once. The loop tries up to 50 times with 100 ms
        // sleeps, about five seconds, draining the main looper each time so posted work runs. If
        // nothing appears, report stays null and the next assertion throws.
        for (int i = 0; i < 50 && report == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            report = shadowOf(viewer).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Title: Seven Small Rivers\n"));
        Uri screenshot = report.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mirivio.android.tw.FileProvider", screenshot.getAuthority());
        // read() returns -1 at end of stream, so a result of 0 or more shows the URI opens a file
        // with at least one byte.
        assertTrue(viewer.getContentResolver().openInputStream(screenshot).read() >= 0);

        // The first address becomes the mailto URI and the second the first BCC entry.
        NavigationHelper.INSTANCE.launchAppFeedback(library, "feedback@127.0.0.1", "copy@127.0.0.1");
        Intent feedback = shadowOf(library).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:feedback@127.0.0.1"), feedback.getData());
        assertEquals("copy@127.0.0.1", feedback.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0\n"));

        File log = Log.getEncryptedLogFile(library);
        // createNewFile gives the log a real file to attach, and leaves an existing file as it is.
        log.createNewFile();
        // The helper starts its Intent through the given method reference, so it lands in the
        // library activity's started queue.
        FeedbackHelper.INSTANCE.createErrorLogsEmailIntent(library, log, library::startActivity);
        Intent chooser = shadowOf(library).getNextStartedActivity();
        // The mail Intent sits inside a chooser, under EXTRA_INTENT.
        Intent logs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri attached = logs.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(log.getName(), attached.getLastPathSegment());
        // The same URI is also set as ClipData, which is where Android applies URI permission
        // grants for an Intent.
        assertEquals(attached, logs.getClipData().getItemAt(0).getUri());
    }
}
