package com.mirivio.android.content;

import android.content.res.Configuration;
import android.os.Environment;

import com.mirivio.android.providers.content.SaxLiveContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A side-loaded fixed-layout book lists its pages by spread where it shows two at once.
 */
@RunWith(RobolectricTestRunner.class)
public class FixedLayoutSpreadsTest {

    @Test
    public void fixedLayoutPagesAreListedBySpread() throws Exception {
        File epub = new File(Environment.getExternalStorageDirectory(), "Books/pictures.epub");
        SideloadedVolumeTest.writeFixedLayoutEpub(epub, "Pictures", 4);
        Volume volume = (Volume) SideloadedVolumeTest.sideLoad(epub).get("Pictures");
        volume = (Volume) SaxLiveContentProvider.getInstance().getLibraryItem(volume.getId()).getContent();
        assertTrue(volume.getEPubInfo().isFLEPubOrComic());
        // Cover alone, pages 1 and 2 side by side, page 3 alone on its spread.
        assertEquals("[Cover, Pages 1–2, Page 3]", SideloadedVolumeTest.titles(volume.getChaptersForTOC(Configuration.ORIENTATION_LANDSCAPE, false)));
        assertEquals("[Cover, Page 1, Page 2, Page 3]", SideloadedVolumeTest.titles(volume.getChaptersForTOC(Configuration.ORIENTATION_PORTRAIT, false)));
    }

}
