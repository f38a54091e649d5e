/*
 * Tests LookupUtil against the files InstalledDictionary writes. findWithTrie matches a word in
 * any case and falls back to a near word or an empty string, definition returns a word's whole
 * entry, and getHtmlBodyForDefinition prefixes a no-results note only when the found word differs
 * from the one asked for.
 */
package com.mirivio.android.dictionary;

import com.mirivio.android.dictionary.util.LookupUtil;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.tw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The look-up rules over the word index and the definition files. */
@RunWith(RobolectricTestRunner.class)
public class LookupRulesTest {
    private final LookupUtil lookup = LookupUtil.INSTANCE;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from a reset app and then gets the
        // dictionary files written afresh.
        FreshApp.init();
        InstalledDictionary.install();
    }

    @Test
    public void wordIsFoundInAnyCaseAndItsDefinitionRead() {
        assertEquals("river", lookup.findWithTrie("en", "River"));
        // a proper noun selected in a heading set in capitals
        assertEquals("Paris", lookup.findWithTrie("en", "PARIS"));
        // The definition is the entire <w> element for Paris, read back uncompressed from pa.html.
        assertEquals("<w><a name=\"Paris\"/><b>Paris</b> the capital of France</w>", lookup.definition("en", "Paris"));
    }

    @Test
    public void nearestWordWithinTwoEditsOrNothing() {
        // "rivers" is one deletion away from "river", so the nearest word is returned.
        assertEquals("river", lookup.findWithTrie("en", "rivers"));
        // "elephant" is farther than two edits from every listed word, so the look-up and the
        // definition both return an empty string rather than null.
        assertEquals("", lookup.findWithTrie("en", "elephant"));
        assertEquals("", lookup.definition("en", "elephant"));
    }

    @Test
    public void closestMatchIsAnnouncedBeforeItsDefinition() {
        // The word asked for is "rivers" and the word found is "river". Because they differ, the
        // body opens with the no-results string, formatted with the bold asked word and the
        // display name "English", and ends with the definition.
        String body = lookup.getHtmlBodyForDefinition(RuntimeEnvironment.getApplication(), "rivers", "river", "DEF", "en");
        String none = RuntimeEnvironment.getApplication().getString(R.string.dictionary_no_results_found_for_word, "<b>rivers</b>", "English");
        assertTrue(body, body.startsWith(none) && body.endsWith("DEF"));
        // "River" and "river" differ only in case, so they count as the same word and only the
        // definition comes back.
        assertEquals("DEF", lookup.getHtmlBodyForDefinition(RuntimeEnvironment.getApplication(), "River", "river", "DEF", "en"));
    }
}
