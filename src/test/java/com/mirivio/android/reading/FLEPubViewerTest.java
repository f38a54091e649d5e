package com.mirivio.android.reading;

import android.content.Intent;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.fixedlayout.FLEPubViewer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FLEPubViewerTest {

    @Test
    public void fixedLayoutBookOpensInTheFixedLayoutViewer() throws Exception {
        FreshApp.init();
        Intent intent = Books.viewerIntent(Books.sideLoad(Books.epub("Tide Tables", true, "<p>High water at six.</p>", "<p>Low water at noon.</p>"), "Tide Tables"));
        assertEquals(FLEPubViewer.class.getName(), intent.getComponent().getClassName());
        FLEPubViewer viewer = Robolectric.buildActivity(FLEPubViewer.class, intent).setup().get();
        Books.idle(10);
        assertFalse(viewer.isFinishing());
        // the spread's frames take their pages from the local content server
        String page = IOUtils.toString(new URL(Books.pageURL(viewer, 1)), StandardCharsets.UTF_8);
        assertTrue(page.contains("Low water at noon."));
    }
}
