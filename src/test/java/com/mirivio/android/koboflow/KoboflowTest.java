/*
 * Checks that a download-click broadcast for a signed-in user's first library book ends with that
 * book fully downloaded. The stub server is stopped after each test.
 */
package com.mirivio.android.koboflow;

import android.content.Intent;

import com.mirivio.android.content.ContentType;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KoboflowTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void aDownloadClickBroadcastDownloadsTheBook() throws Exception {
        SignedIn.start(true);
        String id = SaxLiveContentProvider.getInstance().getLibraryBookContentIds().iterator().next();
        // setPackage keeps the broadcast to this application's receivers. The extras give the
        // book's id, mark it a Volume and flag a download-button click.
        Intent click = new Intent("com.mirivio.android.tw.DownloadableItemClicked")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("ContentID", id).putExtra("ContentType", ContentType.Volume).putExtra("DOWNLOAD_BUTTON_CLICKED_PARAM", true);
        RuntimeEnvironment.getApplication().sendBroadcast(click);
        // Settles up to 100 times and leaves early once the download reports complete. The assert
        // below fails if it never does.
        for (int i = 0; i < 100 && !DownloadManager.getInstance().isDownloadComplete(id); i++) {
            SignedIn.settle(1);
        }
        assertTrue(DownloadManager.getInstance().isDownloadComplete(id));
    }
}
