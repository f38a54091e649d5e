/*
 * Opens the full word look-up as a reader screen would, with a fresh app and an installed
 * dictionary, and checks the definition page it shows. lookUp launches from a bare Activity and
 * reads back the intent that was started. It then builds LookupActivity from that intent and polls
 * the main looper until the definition WebView has received data.
 */
package com.mirivio.android.lookup;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.mirivio.android.dictionary.InstalledDictionary;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.tw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full look-up of a selected word, as the dictionary pop-up opens it. */
@RunWith(RobolectricTestRunner.class)
public class LookupActivityTest {

    @Before
    public void setUp() throws Exception {
        // Done before each test, so every look-up starts from a reset app with the dictionary
        // installed.
        FreshApp.init();
        InstalledDictionary.install();
    }

    private LookupActivity lookUp(String word) throws Exception {
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        // Passes the language, the word, the book and the chapter file; the intent started from
        // the reader is then read back from its shadow.
        NavigationHelper.INSTANCE.launchLookupActivity(reader, "en", word, null, "book", "ch1.xhtml");
        LookupActivity lookup = Robolectric.buildActivity(LookupActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        WebView definition = lookup.findViewById(R.id.definition_view);
        // Polls up to 100 times, 50 ms apart, idling the main looper each time so posted work can
        // deliver the page: about five seconds at most. It returns either way, leaving the asserts
        // to fail if no page came.
        for (int i = 0; i < 100 && shadowOf(definition).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return lookup;
    }

    @Test
    public void selectedWordShowsItsDefinition() throws Exception {
        LookupActivity lookup = lookUp("River");
        WebView definition = lookup.findViewById(R.id.definition_view);
        assertEquals(View.VISIBLE, definition.getVisibility());
        assertTrue(shadowOf(definition).getLastLoadDataWithBaseURL().data.contains("a large natural stream of water"));
        // the page is transparent: the definition's text stands on the look-up's own background
        assertTrue(shadowOf(definition).getLastLoadDataWithBaseURL().data.contains("background-color: rgba(0,0,0,0.000)"));
        // this build (ebookasia) offers no encyclopedia look-up
        assertEquals(View.GONE, lookup.findViewById(R.id.wikipedia_search_result).getVisibility());
    }
}
