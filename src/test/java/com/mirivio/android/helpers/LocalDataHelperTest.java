/*
 * Side-loads one EPUB through SideloadedVolumeTest, then calls LocalDataHelper.clearLocalData with
 * ContentFilter.SIDE_LOADED. It checks that the provider's side-loaded list and the book's library
 * item are gone, that the unpacked folder is deleted, and that the clear action was broadcast.
 */
package com.mirivio.android.helpers;

import android.content.Intent;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentFilter;
import com.mirivio.android.content.SideloadedVolumeTest;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.EPubUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Clearing the side-loaded data removes the side-loaded books and their files, and tells the
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataHelperTest {

    @Test
    public void clearingSideLoadedDataRemovesTheBooks() throws Exception {
        // sideLoad returns the loaded books keyed by title.
        Content book = SideloadedVolumeTest.sideLoad(new File("stubs/books/seven-small-rivers.epub")).get("Seven Small Rivers");
        // getEPubSavePath with the book's id and 3 gives the folder the book was unpacked into. It
        // must exist before clearing, so the later check shows the deletion.
        assertTrue(new File(EPubUtil.getInstance().getEPubSavePath(book.getId(), 3)).isDirectory());

        LocalDataHelper.INSTANCE.clearLocalData(ContentFilter.SIDE_LOADED);
        assertTrue(SaxLiveContentProvider.getInstance().getSideLoadedLibraryContents().isEmpty());
        // The book's library item is gone by id as well, not only dropped from the side-loaded
        // list.
        assertNull(SaxLiveContentProvider.getInstance().getLibraryItem(book.getId()));
        assertFalse(new File(EPubUtil.getInstance().getEPubSavePath(book.getId(), 3)).exists());
        // Robolectric keeps every broadcast the application sent, in the order they were sent.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, and it must carry CLEAR_LOCAL_DATA_ACTION.
        assertEquals(LocalDataHelper.CLEAR_LOCAL_DATA_ACTION, sent.get(sent.size() - 1).getAction());
    }
}
