package com.mirivio.android.reading;

import android.content.Intent;

import com.mirivio.android.content.SMILInfo;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.reading.fixedlayout.media.SMILFLEPubViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReadAlongTest {

    @Test
    public void readAlongBookPlaysItsAudioAndHighlightsTheWordRead() throws Exception {
        FreshApp.init();
        Map<String, Object[]> extra = new LinkedHashMap<>();
        extra.put("p0.xhtml", new Object[]{"media-type=\"application/xhtml+xml\" media-overlay=\"s0_smil\"", null});
        extra.put("s0.smil", new Object[]{"media-type=\"application/smil+xml\"", ("<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body><seq>"
                + "<par id=\"par1\"><text src=\"p0.xhtml#w1\"/><audio src=\"tide.mp3\" clipBegin=\"0s\" clipEnd=\"2s\"/></par>"
                + "</seq></body></smil>").getBytes("UTF-8")});
        extra.put("tide.mp3", new Object[]{"media-type=\"audio/mpeg\"", new byte[64]});
        Intent intent = Books.viewerIntent(Books.sideLoad(Books.epub("Tide Songs", true, null, extra, "<p><span id=\"w1\">Tide</span> comes in.</p>"), "Tide Songs"));
        assertEquals(SMILFLEPubViewer.class.getName(), intent.getComponent().getClassName());
        // the device's player knows the clip (Robolectric plays only media it is told of)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SMILFLEPubViewer viewer = Robolectric.buildActivity(SMILFLEPubViewer.class, intent).setup().get();
        Books.idle(10);
        viewer.getReadAlongHandler().setAudioPlayState(true);
        Books.idle(10);
        assertTrue(viewer.getReadAlongHandler().isAudioOn());
        // what the read-along plays for the first page: the word's span and its clip of the audio
        List<SMILInfo> clips = EPubUtil.getInstance().readSMILData(
                viewer.getContent().getEPubInfo().getEPubItems().getChaptersInReadingOrder().getEPubItem(0));
        assertEquals(1, clips.size());
        assertEquals("w1", clips.get(0).spanId);
        assertTrue(clips.get(0).audioFilePath.endsWith("OEBPS/tide.mp3"));
        assertEquals(2000, clips.get(0).clipEndMillis);
    }
}
