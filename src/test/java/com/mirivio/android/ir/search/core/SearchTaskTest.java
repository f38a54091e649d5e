/*
 * Runs SearchTask synchronously over one XHTML chapter with an English analyser and a consumer
 * that records each hit. A hit is recorded as its state and its start and end positions, each a
 * CSS-like element path plus a character offset, and its match text is kept separately. The tests
 * cover exact phrases across an inline element, stem, phonetic and prefix matches, OR queries,
 * strict parse failure, and how long context before a hit is cut.
 */
package com.mirivio.android.ir.search.core;

import com.mirivio.android.ir.search.analysis.lang.NaturalLanguageAnalysisImpl;
import com.mirivio.android.ir.search.query.api.Query;
import com.mirivio.android.ir.search.query.api.SearchState;
import com.mirivio.android.ir.search.query.model.QueryBuilderImpl;
import com.mirivio.android.ir.search.query.parser.PlainQueryParser;
import com.mirivio.android.ir.search.query.parser.QueryParser;
import com.mirivio.android.ir.search.stream.CachedStream;
import com.mirivio.android.ir.search.stream.ParseException;
import com.mirivio.android.ir.search.ui.BookSearchConfig;

import org.junit.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The in-book search engine over one chapter: phrases, stems, sounds, the query syntax, no match. */
public class SearchTaskTest {
    /**
     * Paragraph one has "the wheel" split by an <i> element. Paragraph two has an id, so its paths
     * read p#p2.
     */
    private static final String CHAPTER = "<?xml version=\"1.0\"?><html><head><title>The Mill</title></head><body>"
            + "<h1>The Mill</h1><p>The third river turned a wheel once. Now the <i>wheel</i> stands still.</p>"
            + "<p id=\"p2\">She keeps a boat in the attic.</p></body></html>";

    /**
     * Hits and match texts build up across search calls within one test. JUnit makes a new
     * instance per test, so each test starts with both empty.
     */
    private final List<String> hits = new ArrayList<String>();
    private final List<String> matches = new ArrayList<String>();

    private List<String> search(Query query) {
        return search(CHAPTER, query);
    }

    /**
     * Returns the hits list itself, so a second call in the same test appends to the first call's
     * results.
     */
    private List<String> search(String chapter, Query query) {
        ResultHitConsumer consumer = new ResultHitConsumer() {
            @Override
            public void onHit(SearchState state, String match, String startPath, int start, String endPath, int end) {
                hits.add(state + " " + startPath + " " + start + " " + endPath + " " + end);
                matches.add(match);
            }

            @Override
            public boolean needsMore() {
                // Always asks for more hits, so every match in the chapter is reported.
                return true;
            }

            @Override
            public boolean needsPhonetic() {
                // Always asks for phonetic matches as well.
                return true;
            }
        };
        BookSearchConfig config = new BookSearchConfig(true, true, false, BookSearchConfig.ChapterRange.ALL, 0, 0);
        // run is called directly, so every hit has been recorded when it returns.
        new SearchTask(new StringReader(chapter), new NaturalLanguageAnalysisImpl("en"), config, query, consumer).run();
        return hits;
    }

    private static Query plain(String text) {
        // Parses text leniently, unlike the strict QueryParser used for the OR and quote tests.
        return PlainQueryParser.parse(new QueryBuilderImpl(), text);
    }

    @Test
    public void phraseIsFoundWhereItStandsAcrossInlineElements() {
        // A doubled space and a capital letter still match exactly, giving one hit.
        search(plain("the  Wheel"));
        assertEquals(1, hits.size());
        String p = "html > body:nth-of-type(1) > p:nth-of-type(1)";
        // "the" starts at offset 41 in paragraph one's own text ("The third river turned a wheel
        // once. Now " is 41 characters), and the hit ends at offset 5 inside the <i>, after
        // "wheel".
        assertEquals("MATCHED_EXACT " + p + " 41 " + p + " > i:nth-of-type(1) 5", hits.get(0));
    }

    @Test
    public void stemAndIdMatches() {
        search(plain("boats"));
        // "boats" matches "boat" by stem: offsets 12 to 16 in "She keeps a boat", with the path
        // taken from the paragraph's id.
        assertEquals("[MATCHED_STEM p#p2 12 p#p2 16]", hits.toString());
    }

    @Test
    public void wordNotInTheChapterFindsNothingAndSoundAlikeIsPhonetic() {
        // "elephant" leaves hits empty, so both hits counted next come from "weal".
        assertTrue(search(plain("elephant")).isEmpty());
        search(plain("weal"));
        // "weal" matches each "wheel" by sound, and the first hit is phonetic.
        assertEquals(2, hits.size());
        assertTrue(hits.get(0).startsWith("MATCHED_PHONETIC"));
    }

    @Test
    public void queryOrAndPrefix() throws ParseException {
        search(new QueryParser(new CachedStream("attic OR thi*"), new QueryBuilderImpl()).strict());
        List<String> exact = new ArrayList<String>();
        for (String hit : hits) {
            if (hit.startsWith("MATCHED_EXACT")) {
                // Cuts off "MATCHED_EXACT " (14 characters) and the trailing end offset, leaving
                // the start path, start offset and end path. Non-exact hits are skipped.
                exact.add(hit.substring(14, hit.lastIndexOf(' ')));
            }
        }
        // "thi*" matches "third" at offset 4 in paragraph one, and "attic" starts at offset 24 in
        // p#p2. The hits come in document order.
        assertEquals("[html > body:nth-of-type(1) > p:nth-of-type(1) 4 html > body:nth-of-type(1) > p:nth-of-type(1), p#p2 24 p#p2]", exact.toString());
    }

    @Test(expected = ParseException.class)
    public void unclosedQuoteFailsStrictParsing() throws ParseException {
        // A quote left open makes strict parsing throw ParseException.
        new QueryParser(new CachedStream("\"wheel"), new QueryBuilderImpl()).strict();
    }

    @Test
    public void aWordLongerThanTheContextLimitBeforeTheHitKeepsItsEndNextToTheHit() {
        // The word is longer than the context kept before a hit.
        String word = "Donaudampfschifffahrtselektrizit\u00e4tenhauptbetriebswerkbauunterbeamtengesellschaft";
        search("<?xml version=\"1.0\"?><html><body><p>The sign read " + word + " station and the wheel turned.</p></body></html>", plain("station"));
        assertEquals(1, matches.size());
        // The match text starts with an ellipsis, then the word's last 60 characters, then the
        // bold hit, so the context is cut at its start and its end stays next to the hit.
        assertTrue(matches.get(0), matches.get(0).startsWith("\u2026" + word.substring(word.length() - 60) + "<b>"));
    }
}
