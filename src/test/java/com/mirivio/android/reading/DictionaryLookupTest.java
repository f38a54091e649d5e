/*
 * Drives the reflowable reader on a sample book through selections of a word the installed
 * dictionary defines and of one it does not, then checks the popup's contents, its layout and its
 * night colour. Each test starts from FreshApp.init, opens the viewer, and waits until the first
 * chapter's text has been handed to the web view. It then selects words through NoteTest.select by
 * node and offset positions in the chapter. The popup is found in the viewer's tree by id and its
 * parts are inspected. assertShown and assertReadable are the layout checks the second test
 * shares.
 */
package com.mirivio.android.reading;

import android.text.Layout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.mirivio.android.dictionary.DictionaryPopup;
import com.mirivio.android.dictionary.InstalledDictionary;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A word selected in the reader is looked up in the installed dictionary, in the popup under the selection. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryLookupTest {

    @Test
    public void selectedWordShowsItsDefinitionAndAnUnknownWordThatNoneIsFound() throws Exception {
        FreshApp.init();
        // The dictionary is installed before the viewer is built, so the first selection already
        // has a dictionary to look in; the second test installs it only midway, which is what
        // gives its first popup a download button.
        InstalledDictionary.install();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        // This runs after the chapter is shown and before the first selection, the order the other
        // reader tests keep too.
        Books.pageAnswers(viewer);
        // The range is node 2, offsets 10 to 15, five characters matching the text "river"; the
        // definition checked below is for that word.
        NoteTest.select(viewer, 2, 10, 2, 15, "river");
        DictionaryPopup popup = viewer.findViewById(R.id.dictionary_popup_view);
        WebView definition = popup.findViewById(R.id.definition_view);
        // The definition arrives as HTML loaded into the web view with a base URL, and until that
        // load is recorded there is nothing to check.
        assertTrue(Books.until(() -> shadowOf(definition).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(definition).getLastLoadDataWithBaseURL().data.contains("<b>river</b> a large natural stream of water"));
        // the popup shows once its definition page has loaded
        shadowOf(definition).getWebViewClient().onPageFinished(definition, "about:blank");
        assertEquals(View.VISIBLE, popup.getVisibility());

        // Back dismisses the popup and selection, so the next selection starts from a closed
        // popup.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        NoteTest.select(viewer, 4, 25, 4, 32, "morning");
        // For a word the dictionary lacks, the popup shows its message instead, while the
        // definition view and the download button are gone.
        assertTrue(Books.until(() -> popup.getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.dictionary_popup_message).getVisibility());
        assertEquals(View.GONE, definition.getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.dictionary_popup_download_button).getVisibility());
    }

    /** The download prompt, the no-result message and a definition: each fits the popup, buttons and all, in readable type. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachStateOfThePopupShowsWholeOnTheDefaultScreen() throws Exception {
        FreshApp.init();
        // No dictionary is installed at this point, so the first state the popup reaches is the
        // download prompt.
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        NoteTest.select(viewer, 4, 25, 4, 32, "morning");
        DictionaryPopup popup = viewer.findViewById(R.id.dictionary_popup_view);
        View message = popup.findViewById(R.id.dictionary_popup_message);
        View download = popup.findViewById(R.id.dictionary_popup_download_button);
        View buttons = popup.findViewById(R.id.dictionary_popup_button_container);
        // The test waits on the download button as well as the popup, since that button is what
        // marks this state.
        assertTrue(Books.until(() -> popup.getVisibility() == View.VISIBLE && download.getVisibility() == View.VISIBLE));
        assertShown(popup, message, download, buttons);
        assertReadable(message);

        // Installing now and reselecting the same word moves the popup to its no-result state: the
        // same message view is shown and the download button is gone.
        InstalledDictionary.install();
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        NoteTest.select(viewer, 4, 25, 4, 32, "morning");
        assertTrue(Books.until(() -> popup.getVisibility() == View.VISIBLE && download.getVisibility() == View.GONE));
        assertShown(popup, message, buttons);
        assertReadable(message);

        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // the popup fades out before the next word is selected
        Books.idle(5);
        // Last comes the definition state, reached with a word the now-installed dictionary holds.
        NoteTest.select(viewer, 2, 10, 2, 15, "river");
        WebView definition = popup.findViewById(R.id.definition_view);
        // The definition view must be visible and loaded before its page-finished callback is
        // fired by hand, as in the first test.
        assertTrue(Books.until(() -> definition.getVisibility() == View.VISIBLE && shadowOf(definition).getLastLoadDataWithBaseURL() != null));
        shadowOf(definition).getWebViewClient().onPageFinished(definition, "about:blank");
        assertShown(popup, definition, buttons);
    }

    /** In night mode the no-result message is drawn in the popup's night text colour. */
    @Test
    public void inNightModeTheNoResultMessageIsDrawnInTheNightColour() throws Exception {
        FreshApp.init();
        InstalledDictionary.install();
        // Night mode is set before the viewer is built, so the viewer opens with it.
        SettingsHelper.getInstance().setAppearance(EpubAppearance.NIGHT_MODE);
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        NoteTest.select(viewer, 4, 25, 4, 32, "morning");
        DictionaryPopup popup = viewer.findViewById(R.id.dictionary_popup_view);
        View message = popup.findViewById(R.id.dictionary_popup_message);
        assertTrue(Books.until(() -> popup.getVisibility() == View.VISIBLE && message.getVisibility() == View.VISIBLE));
        // The message's layout is read only once no layout is pending, so its paint matches the
        // state now shown.
        Books.until(() -> !popup.isLayoutRequested());
        // The TextView's private layout field is read by reflection, and its paint holds the
        // colour the text is actually drawn with.
        Layout drawn = ReflectionHelpers.getField(message, "layout");
        assertEquals(viewer.getResources().getColor(R.color.dictionary_popup_text_color_night), drawn.getPaint().getColor());
    }

    /**
     * Each view has height and lies within the popup, laid out as the screen shows it (by its measured height: the host's
     * web view takes no bounds of its own).
     */
    private static void assertShown(View popup, View... views) throws InterruptedException {
        Books.until(() -> !popup.isLayoutRequested());
        // at receives each view's window position and of receives the popup's; index 1 is the y
        // coordinate, and only the vertical extent is checked.
        int[] at = new int[2], of = new int[2];
        popup.getLocationInWindow(of);
        for (View view : views) {
            view.getLocationInWindow(at);
            assertTrue(view + " has no height", view.getMeasuredHeight() > 0);
            // For example, a popup at y 400 with height 300 holds a view at y 450 with measured
            // height 200 (650 ≤ 700) but not one at y 550 (750 > 700).
            assertTrue(view + " lies beyond the popup", at[1] >= of[1] && at[1] + view.getMeasuredHeight() <= of[1] + popup.getHeight());
        }
    }

    /** The message draws its text at the definition's size or larger, all of it within its bounds. */
    private static void assertReadable(View message) {
        android.text.Layout drawn = ReflectionHelpers.getField(message, "layout");
        // The paint's text size in pixels is compared with the definition text size dimension,
        // also resolved to pixels.
        assertTrue("text of " + drawn.getPaint().getTextSize() + "px", drawn.getPaint().getTextSize()
                >= message.getResources().getDimensionPixelSize(R.dimen.definition_text_size));
        // The text's height must fit the content area; for example, a view 120 px high with 10 px
        // padding top and bottom leaves 100 px.
        assertTrue(drawn.getHeight() <= message.getHeight() - message.getPaddingTop() - message.getPaddingBottom());
    }
}
