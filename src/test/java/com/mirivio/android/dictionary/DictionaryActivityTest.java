/*
 * Installs a dictionary into a fresh app, opens DictionaryActivity, types a word into its text
 * field and reads the HTML last loaded into its web view. Setting the text alone, with no looper
 * idling, must load the definition, and the inflected word rivers must give the entry for river.
 */
package com.mirivio.android.dictionary;

import android.webkit.WebView;
import android.widget.TextView;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A word typed on the dictionary page shows its definition from the installed dictionary. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryActivityTest {

    @Test
    public void typedWordShowsItsDefinition() throws Exception {
        FreshApp.init();
        InstalledDictionary.install();
        DictionaryActivity page = Robolectric.buildActivity(DictionaryActivity.class).setup().get();
        ((TextView) page.findViewById(R.id.dictionary_text)).setText("rivers");
        WebView web = page.findViewById(R.id.dictionary_webview);
        // Reads the data passed to the last loadDataWithBaseURL call that Robolectric recorded on
        // the web view.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>river</b> a large natural stream"));
    }
}
