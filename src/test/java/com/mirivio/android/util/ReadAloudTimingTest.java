/*
 * Parses a SMIL overlay written into the Robolectric app's files directory with
 * EPubUtil.readSMILData, then phrases three time spans with ReaderDateUtil.getTimeDifference. The
 * overlay has one clip per par element. Each clip pairs the fragment of its text src with the
 * audio file and the clip bounds in milliseconds. Both parts run in the one test method, so the
 * app context is shared.
 */
package com.mirivio.android.util;

import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.SMILInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A media overlay gives each span its clip, whatever clock form its times take; elapsed times are
 * told in their largest whole unit.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTimingTest {

    @Test
    public void overlayClipsAndElapsedTimesAreRead() throws Exception {
        File smil = new File(RuntimeEnvironment.getApplication().getFilesDir(), "OEBPS/ch1.smil");
        // Files.write creates no missing folders, so the OEBPS folder is made first.
        smil.getParentFile().mkdirs();
        // Four clock forms are mixed on purpose. "0:00:01.5" is h:mm:ss.f and gives 1500 ms.
        // "2500ms" gives 2500. "2.5s" gives 2500. "1:03" is m:ss and gives 63000.
        Files.write(smil.toPath(), ("<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body><seq>"
                + "<par><text src=\"ch1.xhtml#s1\"/><audio src=\"audio/ch1.mp3\" clipBegin=\"0:00:01.5\" clipEnd=\"2500ms\"/></par>"
                + "<par><text src=\"ch1.xhtml#s2\"/><audio src=\"audio/ch1.mp3\" clipBegin=\"2.5s\" clipEnd=\"1:03\"/></par>"
                + "</seq></body></smil>").getBytes(StandardCharsets.UTF_8));
        EPubItem chapter = new EPubItem();
        // The chapter carries the XHTML path beside the overlay and the overlay's own path. These
        // are the two files the text and audio src values are read against.
        chapter.setFullPath(new File(smil.getParentFile(), "ch1.xhtml").getPath());
        chapter.setSMILPath(smil.getPath());

        List<SMILInfo> clips = EPubUtil.getInstance().readSMILData(chapter);
        assertEquals(2, clips.size());
        // The span id is the fragment after '#' in the text src, so "ch1.xhtml#s1" gives "s1".
        assertEquals("s1", clips.get(0).spanId);
        assertEquals(1500, clips.get(0).clipBeginMillis);
        assertEquals(2500, clips.get(0).clipEndMillis);
        // The audio src is relative, so it is expected resolved from the SMIL file's folder, as
        // OEBPS/audio/ch1.mp3 under the files directory.
        assertEquals(new File(smil.getParentFile(), "audio/ch1.mp3").getPath(), clips.get(0).audioFilePath);
        assertEquals("s2", clips.get(1).spanId);
        assertEquals(2500, clips.get(1).clipBeginMillis);
        assertEquals(63000, clips.get(1).clipEndMillis);

        long day = 86400000L;
        // 45 days comes out as "1 month", not as days, so the whole largest unit is shown.
        assertEquals("1 month", ReaderDateUtil.INSTANCE.getTimeDifference(RuntimeEnvironment.getApplication(), 0, 45 * day));
        // 3 h 59 min gives "3 hours": the minutes are dropped, not rounded up to 4.
        assertEquals("3 hours", ReaderDateUtil.INSTANCE.getTimeDifference(RuntimeEnvironment.getApplication(), 0, 3 * 3600000L + 59 * 60000L));
        // Equal start and end, a zero span, still gives "1 second" rather than zero.
        assertEquals("1 second", ReaderDateUtil.INSTANCE.getTimeDifference(RuntimeEnvironment.getApplication(), 5000, 5000));
    }
}
