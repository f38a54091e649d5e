/*
 * Checks that the preview loading page, opened for a book already side-loaded on the device,
 * finishes with RESULT_OK and starts the EPUB3 viewer for that book's id.
 */
package com.mirivio.android.reading;

import android.app.Activity;
import android.content.Intent;

import com.mirivio.android.content.Volume;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.preview.downloading.page.PreviewDownloadingPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewDownloadingPageTest {

    @Test
    public void aBookAlreadyOnTheDeviceGoesStraightToTheReader() throws Exception {
        FreshApp.init();
        Volume book = (Volume) Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers");
        // A bare Activity gives the navigation helper an activity to start from. Its recorded
        // start for result supplies the intent used below.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.INSTANCE.launchPreviewLoadingPage(from, book);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        Activity page = Robolectric.buildActivity(PreviewDownloadingPage.class, intent).setup().get();
        assertTrue(Books.until(page::isFinishing));
        // The reader is started with a plain start, not for a result, so it is read with
        // getNextStartedActivity.
        Intent reader = shadowOf(page).getNextStartedActivity();
        assertEquals(EPub3Viewer.class.getName(), reader.getComponent().getClassName());
        // The book is passed in the "ContentID" string extra, which must hold the side-loaded
        // volume's id.
        assertEquals(book.getId(), reader.getStringExtra("ContentID"));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }
}
