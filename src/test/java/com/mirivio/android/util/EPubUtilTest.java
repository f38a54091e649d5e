package com.mirivio.android.util;

import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.content.SaxLiveContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * An EPUB found on the storage is read where it lies: its container names the OPF, the OPF gives
 * the book's details, its cover and its spine.
 */
@RunWith(RobolectricTestRunner.class)
public class EPubUtilTest {

    @Test
    public void epubIsReadFromItsContainerOpfAndSpine() throws Exception {
        String path = new File("stubs/books/seven-small-rivers.epub").getAbsolutePath();
        assertEquals("OEBPS/content.opf", EPubUtil.getInstance().getOPFZipEntry(path));

        Volume volume = EPubUtil.getInstance().generateSideloadedContent(Volume.class);
        EPubUtil.getInstance().readEPubMetaData(volume, ".opf", path);
        assertEquals("Seven Small Rivers", volume.getTitle());
        assertEquals("Fernbrook Books", volume.getPublisher());
        assertEquals("OEBPS/toc.ncx", volume.getEPubInfo().getNCXPath());
        // The cover is named by its path in the archive, so the search can show it before import.
        assertEquals("OEBPS/cover.png", volume.getImageId());
        try (InputStream cover = ZipHelper.INSTANCE.getInputStream(path, volume.getImageId(), false)) {
            assertNotNull(cover);
        }
        assertEquals(3, SaxLiveContentProvider.getInstance().getSpineItemsForVolume(volume.getId()).size());
        assertEquals("ch2", SaxLiveContentProvider.getInstance().getSpineItemsForVolume(volume.getId()).get(1).getEPubItemIdRef());
    }
}
