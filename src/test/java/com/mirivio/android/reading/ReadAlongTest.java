/*
 * Checks read-along in the fixed-layout media viewer. A book whose first page has a SMIL media
 * overlay opens in SMILFLEPubViewer. Once playback starts, each word span is highlighted while its
 * audio clip plays, and then the viewer moves to the next spread. The test adds the overlay and
 * audio to the book's manifest entries and tells Robolectric's media player how long the audio
 * lasts. It then advances the main looper one clip at a time.
 */
package com.mirivio.android.reading;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.fixedlayout.media.SMILFLEPubViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadAlongTest {

    @Test
    public void readAlongHighlightsEachWordAsItsClipPlaysThenTurnsThePage() throws Exception {
        FreshApp.init();
        Map<String, Object[]> extra = new LinkedHashMap<>();
        // Each map entry pairs a file name with its manifest attributes and its bytes. The
        // media-overlay attribute ties this page to the s0_smil overlay, and LinkedHashMap keeps
        // the entries in insertion order.
        extra.put("p0.xhtml", new Object[]{"media-type=\"application/xhtml+xml\" media-overlay=\"s0_smil\"", null});
        // Two one-second clips from tide.mp3: w1 plays from 0s to 1s and w2 from 1s to 2s.
        extra.put("s0.smil", new Object[]{"media-type=\"application/smil+xml\"", ("<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body><seq>"
                + "<par id=\"par1\"><text src=\"p0.xhtml#w1\"/><audio src=\"tide.mp3\" clipBegin=\"0s\" clipEnd=\"1s\"/></par>"
                + "<par id=\"par2\"><text src=\"p0.xhtml#w2\"/><audio src=\"tide.mp3\" clipBegin=\"1s\" clipEnd=\"2s\"/></par>"
                + "</seq></body></smil>").getBytes("UTF-8")});
        // The audio file is 64 zero bytes. Its duration comes from the media info provider below,
        // not from these bytes.
        extra.put("tide.mp3", new Object[]{"media-type=\"audio/mpeg\"", new byte[64]});
        Intent intent = Books.viewerIntent(Books.sideLoad(Books.epub("Tide Songs", true, null, extra,
                "<p><span id=\"w1\">Tide</span> <span id=\"w2\">comes</span> in.</p>", "<p>Gulls fly home.</p>"), "Tide Songs"));
        assertEquals(SMILFLEPubViewer.class.getName(), intent.getComponent().getClassName());
        // the device's player knows how long the book's audio lasts (Robolectric plays only media it is told of)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SMILFLEPubViewer viewer = Robolectric.buildActivity(SMILFLEPubViewer.class, intent).setup().get();
        Books.idle(10);
        WebView web = (WebView) ((ViewGroup) viewer.getWebviewController().getActiveWebView().getView()).getChildAt(0);
        // "Read to me": read-along on, and the page's clips play from the first
        viewer.getReadAlongHandler().setAudioPlayState(true);
        viewer.getReadAlongHandler().startPlayingChapter(0);
        Books.idle(1);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("highlight(\"w1\""));
        // After one second the first clip reaches its clipEnd of 1s, so the last script run should
        // highlight w2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("highlight(\"w2\""));
        // after the page's last clip the page turns
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, viewer.getCurrentSpreadNumber());
    }
}
