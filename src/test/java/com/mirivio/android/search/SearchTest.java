/*
 * Submits store searches on SearchResultActivity and reads the outcome from its provider's size
 * and the visible texts. The texts come from MainNavTest.texts. The first test checks a hit, then
 * a miss with its empty-state message, and then that the first query is in the search history. The
 * second test sends two queries back to back, so the first reply can arrive after the second
 * request has been made; only the last query's results may remain.
 */
package com.mirivio.android.search;

import com.mirivio.android.providers.SearchHistoryProvider;
import com.mirivio.android.screens.MainNavTest;
import com.mirivio.android.screens.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    private static List<String> texts(SearchResultActivity activity) {
        return MainNavTest.texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    @Test
    public void aCatalogueTitleIsFoundAndAMissingOneShowsNoResults() throws Exception {
        SignedIn.start(false);
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
        // The trailing space is deliberate: the history lookup at the end expects the entry
        // without it.
        activity.onQueryTextSubmit("Seven Small Rivers ");
        SignedIn.settle(20);
        // mProvider holds the results of the last search, so exactly one store item matched.
        assertEquals(1, activity.mProvider.size());
        assertTrue(texts(activity).contains("Seven Small Rivers"));

        activity.onQueryTextSubmit("A Title Nobody Wrote");
        SignedIn.settle(20);
        assertEquals(0, activity.mProvider.size());
        assertTrue(texts(activity).contains("No results in the store"));
        // The prefix "Sev" is asked with a limit of 5 suggestions, and the earlier query must be
        // among them.
        assertTrue(SearchHistoryProvider.getInstance().getSearchSuggestionsFromHistory("Sev", 5).contains("Seven Small Rivers"));
    }

    @Test
    public void aSearchSubmittedWhileTheLastOneLoadsShowsOnlyItsOwnResults() throws Exception {
        SignedIn.start(false);
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
        activity.onQueryTextSubmit("Seven Small Rivers");
        // This is submitted before the first search is settled, so the first one's results are
        // still pending. The asserts below prove they do not replace these.
        activity.onQueryTextSubmit("A Title Nobody Wrote");
        SignedIn.settle(20);
        assertEquals(0, activity.mProvider.size());
        assertTrue(texts(activity).contains("No results in the store"));
    }
}
