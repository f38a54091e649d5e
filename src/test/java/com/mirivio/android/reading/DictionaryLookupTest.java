package com.mirivio.android.reading;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.mirivio.android.dictionary.DictionaryPopup;
import com.mirivio.android.dictionary.InstalledDictionary;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        InstalledDictionary.install();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        NoteTest.select(viewer, 2, 10, 2, 15, "river");
        DictionaryPopup popup = viewer.findViewById(R.id.dictionary_popup_view);
        WebView definition = popup.findViewById(R.id.definition_view);
        assertTrue(Books.until(() -> shadowOf(definition).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(definition).getLastLoadDataWithBaseURL().data.contains("<b>river</b> a large natural stream of water"));
        // the popup shows once its definition page has loaded
        shadowOf(definition).getWebViewClient().onPageFinished(definition, "about:blank");
        assertEquals(View.VISIBLE, popup.getVisibility());

        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        NoteTest.select(viewer, 4, 25, 4, 32, "morning");
        assertTrue(Books.until(() -> popup.getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.dictionary_popup_message).getVisibility());
        assertEquals(View.GONE, definition.getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.dictionary_popup_download_button).getVisibility());
    }
}
