/*
 * Opens FontDownloadScreen for Japanese and presses its download button, once with StubServer
 * serving the font package and once with no server running. The first test waits for the screen to
 * finish and checks that the fonts are unpacked and no longer need downloading. The second waits
 * for the prompt to change and checks that it shows the error text. tearDown stops the server and
 * marks the Japanese fonts undownloaded, so each test starts with them needing a download.
 */
package com.mirivio.android.fontdownload;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.mirivio.android.Application;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.tw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The font page offers the fonts of the book's language and installs them from the font host (stubs/hosts); a package that can't be fetched leaves them to download again. */
@RunWith(RobolectricTestRunner.class)
public class FontDownloadTest {

    @After
    public void tearDown() {
        StubServer.stop();
        // the settings outlive the test in this JVM
        FontDownloadInfo.JAPANESE.markAsUndownloaded();
    }

    @Test
    public void downloadInstallsTheFonts() throws Exception {
        StubServer.start(new File("stubs/books"), 8089);
        FreshApp.init();
        // Gives the packages directory 100000 blocks, 50000 of them free and available.
        ShadowStatFs.registerStats(Application.getPackagesDir(), 100000, 50000, 50000);
        // The screen takes its language from this extra, and "ja" selects
        // FontDownloadInfo.JAPANESE.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FontDownloadScreen.class).putExtra("FONT_DOWNLOAD_SCREEN_LANGUAGE", "ja");
        Activity page = Robolectric.buildActivity(FontDownloadScreen.class, intent).setup().get();
        page.findViewById(R.id.font_download_button).performClick();
        // The screen finishes itself after a successful install. waitFor returns whether that
        // happened in time, and the assertion checks that result.
        assertTrue(FreshApp.waitFor(page::isFinishing));
        assertFalse(FontDownloadInfo.JAPANESE.needsDownload());
        // The package was unzipped, so one of its files sits in the unzip directory.
        assertTrue(new File(FontDownloadInfo.JAPANESE.getUnzipDirectory(), "JPFonts-Fontworks.txt").exists());
    }

    @Test
    public void aFailedDownloadOffersToTryAgain() throws Exception {
        // No StubServer is started in this test, so the font package cannot be fetched.
        FreshApp.init();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FontDownloadScreen.class).putExtra("FONT_DOWNLOAD_SCREEN_LANGUAGE", "ja");
        Activity page = Robolectric.buildActivity(FontDownloadScreen.class, intent).setup().get();
        TextView prompt = page.findViewById(R.id.font_download_prompt);
        // Before the click, the prompt names the fonts by their display name.
        assertTrue(prompt.getText().toString().contains(FontDownloadInfo.JAPANESE.getDisplayName(page)));

        page.findViewById(R.id.font_download_button).performClick();
        // Waits until the prompt no longer asks "now?", that is, until it has been replaced by the
        // outcome of the download.
        assertTrue(FreshApp.waitFor(() -> !prompt.getText().toString().contains("now?")));
        // The new prompt is exactly the error string, formatted with the same display name.
        assertEquals(page.getString(R.string.font_download_screen_error, FontDownloadInfo.JAPANESE.getDisplayName(page)), prompt.getText().toString());
        // The failed fetch leaves the fonts marked as needing a download, so they can be fetched
        // again.
        assertTrue(FontDownloadInfo.JAPANESE.needsDownload());
    }
}
