/*
 * Checks that reading settings reach the EPUB3 viewer's page. One test stores a larger font size,
 * a sans-serif family, night mode and a brightness level through a settings manager, then waits
 * for the chapter to reload with them. The other drags the font size slider to its end and closes
 * the panel at once, then checks that the chosen size was still saved. Both tests open the fonts
 * panel from the overlay first. Both detect a reload by the shown object changing identity.
 */
package com.mirivio.android.reading;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.settings.EPub3SettingsManager;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.InteractionType;
import com.mirivio.android.util.FontCategory;
import com.mirivio.android.views.AbstractSeekbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static com.mirivio.android.reading.EPub3ViewerTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadingSettingsTest {

    @Test
    public void fontSizeThemeAndBrightnessReachThePage() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        // The text zoom before any change. The larger font is later checked as a larger zoom.
        int zoom = web(viewer).getSettings().getTextZoom();
        // the reader taps the page, opens the fonts panel of the settings bar, then chooses as its controls do
        viewer.toggleOverlay(InteractionType.TAP);
        Books.idle(10);
        viewer.findViewById(R.id.setting_main_fonts_button).performClick();
        Books.idle(5);
        // Kept by reference: a reload shows a different object, which the != check below detects.
        Object before = EPub3ViewerTest.shown(viewer);
        // A separate manager writes settings the way the panel's controls would. It is loaded
        // first so the size is raised by 4 from its current value.
        EPub3SettingsManager settings = new EPub3SettingsManager(viewer);
        settings.load();
        settings.setFontSize(settings.getFontSize() + 4);
        settings.setFontFamily(FontFamily.DROID_SANS_SERIF);
        settings.setAppearanceMode(EpubAppearance.NIGHT_MODE);
        settings.setBrightnessLevel(20);
        settings.store();
        // the font size reloads the chapter at once; the settings that come while it loads reload it once more
        assertTrue(Books.until(() -> EPub3ViewerTest.shown(viewer) != before));
        Books.pageAnswers(viewer);
        // The reloaded chapter must carry the chosen family as CSS. pageAnswers is called after
        // each reload so the new page's script answers again.
        assertTrue(Books.until(() -> chapterShown(viewer).contains("font-family: \"sans-serif\"")));
        Books.pageAnswers(viewer);
        assertTrue(web(viewer).getSettings().getTextZoom() > zoom);
        assertEquals(EpubAppearance.NIGHT_MODE, viewer.getAppearance());
        // Level 20 on a 0 to 255 scale becomes a window brightness of 20 / 255, about 0.078.
        assertEquals(20 / 255f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void fontSizeReleasedJustBeforeThePanelClosesIsKept() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        viewer.toggleOverlay(InteractionType.TAP);
        Books.idle(10);
        View fonts = viewer.findViewById(R.id.setting_main_fonts_button);
        fonts.performClick();
        Books.idle(5);
        Object before = EPub3ViewerTest.shown(viewer);
        // the reader drags the size thumb to the end, lets go and closes the panel within the 250 ms gap
        AbstractSeekbar bar = viewer.findViewById(R.id.setting_slider_seekbar);
        // An x of 10000 lies beyond the bar's end, which pushes the thumb to its maximum. The
        // release follows 50 ms after the press.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10000, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10000, 10, 0));
        fonts.performClick();
        // Idling 300 ms passes the 250 ms gap, so any delayed save has run by the time of the
        // check, even though the panel was closed first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The stored default size must equal the size that the slider's maximum index maps to.
        assertEquals(DeviceFactory.INSTANCE.getFontSizeFromIndex(FontCategory.DEFAULT, bar.getMax()),
                SettingsHelper.getInstance().getFontSize(FontCategory.DEFAULT));
        assertTrue(Books.until(() -> EPub3ViewerTest.shown(viewer) != before));
    }
}
