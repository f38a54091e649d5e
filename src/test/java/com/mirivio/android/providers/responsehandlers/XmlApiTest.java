/*
 * Round-trips a highlight through the stub server's XML annotation API. The highlight is saved
 * locally, sent up, wiped from the local table and then fetched back. The rule gives the test a
 * fresh app and a running server, and waitFor covers both the sending and the fetching.
 */
package com.mirivio.android.providers.responsehandlers;

import com.mirivio.android.content.Highlight;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.content.ContentDbProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XmlApiTest {

    @Rule
    public final StandInServer server = new StandInServer();

    /** A highlight goes up in the XML request, and the annotations answer, parsed by the handler, brings it back into the database. */
    @Test
    public void highlightGoesUpAndComesBack() throws Exception {
        FreshApp.signIn("token-x");
        FreshApp.forcedSync();
        SaxLiveContentProvider provider = SaxLiveContentProvider.getInstance();
        // Any synced book will do. The first one by recent read supplies the id the highlight is
        // tied to.
        String id = provider.getLibraryContentsByRecentRead().get(0).getId();
        Highlight highlight = new Highlight(id, 1, "OEBPS/ch1.xhtml", "One", "the lamp was lit");
        // The dot in the span id is escaped, as a CSS selector needs. Start and end are the same
        // span, and the end offset 16 is the length of "the lamp was lit".
        highlight.setStartElementPath("span#kobo\\.1\\.1");
        highlight.setEndElementPath("span#kobo\\.1\\.1");
        highlight.setEndCharOffset(16);
        provider.saveHighlight(highlight, false);

        // A cloud id on the stored highlight shows that the send was answered.
        SocialRequestHelper.getInstance().sendUnsentHighlights();
        assertTrue(FreshApp.waitFor(() -> provider.getHighlight(highlight.getId()).getCloudID() != null));
        // Clearing the table first means any highlight found afterwards can only have come from
        // the parsed annotations answer.
        provider.clearHighlightsTable();
        SocialRequestHelper.getInstance().getUserAnnotations();
        assertTrue(FreshApp.waitFor(() -> !provider.getHighlightList(id, ContentDbProvider.HighlightFilter.ALL).isEmpty()));
        List<Highlight> back = provider.getHighlightList(id, ContentDbProvider.HighlightFilter.ALL);
        assertEquals("the lamp was lit", back.get(0).getHighlightText());
        assertNotNull(back.get(0).getCloudID());
    }
}
