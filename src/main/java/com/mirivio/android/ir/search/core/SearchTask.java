/*
 * Runs an HTMLTokenizer over the document and, for each word it hands to onToken, tests every
 * alternative backwards from that word, fetching earlier words from the tokenizer's history
 * through find. Query terms are normalized, stemmed and made phonetic once in the constructor, so
 * each comparison analyses only the document word. A matched phrase is located by the node
 * provider, recorded with context by the tokenizer and passed to the consumer. lastHitEnd is
 * written by hit and read by onToken, and keeps hits apart.
 */
package com.mirivio.android.ir.search.core;

import com.mirivio.android.ir.search.analysis.html.HTMLNodeProviderImpl;
import com.mirivio.android.ir.search.analysis.html.HTMLTokenConsumer;
import com.mirivio.android.ir.search.analysis.html.HTMLTokenizer;
import com.mirivio.android.ir.search.analysis.html.TextToken;
import com.mirivio.android.ir.search.analysis.input.WordExtractorTypeHelper;
import com.mirivio.android.ir.search.analysis.lang.NaturalLanguageAnalysis;
import com.mirivio.android.ir.search.query.api.Query;
import com.mirivio.android.ir.search.query.api.SearchState;
import com.mirivio.android.ir.search.stream.StreamToStoragePipe;
import com.mirivio.android.ir.search.stream.TokenProvider;
import com.mirivio.android.ir.search.ui.BookSearchConfig;

/**
 * Searches one HTML document for a query. Each word of the text is compared with the last term
 * of every alternative; on a match the words before it in history are compared with the terms
 * before, punctuation skipped. A hit is as strong as its weakest word (exact, stem, phonetic),
 * and hits do not overlap.
 */
public class SearchTask implements Runnable, HTMLTokenConsumer {
    private static final int PIPE_LIMIT = 512;
    private static final int HISTORY = 128;
    /**
     * Context passed to record for exact and stem hits; phonetic hits pass zeros and no character
     * limit, so their text is the matched words alone.
     */
    private static final int CONTEXT_BEFORE = 8;
    private static final int CONTEXT_AFTER = 12;
    private static final int MAX_CHARS_BEFORE = 60;

    private final HTMLNodeProviderImpl nodeProvider = new HTMLNodeProviderImpl();
    private final HTMLTokenizer tokenizer;
    private final NaturalLanguageAnalysis analysis;
    private final BookSearchConfig config;
    private final ResultHitConsumer consumer;
    private final String[][] terms;
    private final String[][] stems;
    private final String[][] sounds;
    private final boolean[][] prefixes;
    /**
     * Token index of the last word of the latest hit; an earlier word at or before it ends the
     * attempt, and -1 lets the first hit start anywhere.
     */
    private int lastHitEnd = -1;

    public SearchTask(java.io.Reader reader, NaturalLanguageAnalysis analysis, BookSearchConfig config, Query query,
            ResultHitConsumer consumer) {
        this.analysis = analysis;
        this.config = config;
        this.consumer = consumer;
        int alts = query.getAlternativeCount();
        terms = new String[alts][];
        stems = new String[alts][];
        sounds = new String[alts][];
        prefixes = new boolean[alts][];
        for (int a = 0; a < alts; a++) {
            int n = query.getTermCount(a);
            terms[a] = new String[n];
            stems[a] = new String[n];
            sounds[a] = new String[n];
            prefixes[a] = new boolean[n];
            for (int i = 0; i < n; i++) {
                // Stems and sounds are derived from the normalized term, and compare normalizes
                // each document word the same way.
                terms[a][i] = analysis.normalize(query.getTerm(a, i));
                stems[a][i] = analysis.stem(terms[a][i]);
                sounds[a][i] = analysis.phonetic(terms[a][i]);
                prefixes[a][i] = query.isPrefix(a, i);
            }
        }
        // Only the low 24 bits become six hex digits, e.g. 0x80FF8800 gives "FF8800"; the alpha
        // byte is dropped.
        String color = String.format("%06X", config.color & 0xFFFFFF);
        tokenizer = new HTMLTokenizer(PIPE_LIMIT, reader, this, nodeProvider, HISTORY, color);
    }

    @Override
    public void run() {
        tokenizer.run();
    }

    @Override
    public TokenProvider createTokenProvider(StreamToStoragePipe pipe) {
        return pipe;
    }

    @Override
    public boolean onToken(TextToken token) {
        if (WordExtractorTypeHelper.isPunc(token.kind)) {
            return true;
        }
        boolean phonetic = config.phonetics && consumer.needsPhonetic();
        for (int a = 0; a < terms.length; a++) {
            SearchState state = SearchState.MATCHED_EXACT;
            TextToken first = token;
            int n = terms[a].length;
            // Terms are matched last to first, e.g. for "red fox" the current word meets "fox",
            // then previousWord must yield a word matching "red"; a missing word, one inside the
            // last hit, or a failed compare gives null.
            for (int i = n - 1; i >= 0 && state != null; i--) {
                if (i < n - 1) {
                    first = previousWord(first);
                    if (first == null || first.index <= lastHitEnd) {
                        state = null;
                        break;
                    }
                }
                // The weakest state wins, so an exact word next to a stem-matched one makes a
                // MATCHED_STEM hit.
                state = weaker(state, compare(first.image, a, i, phonetic));
            }
            if (state != null) {
                hit(state, first, token);
                // Only the first matching alternative in query order reports the hit.
                break;
            }
        }
        return consumer.needsMore();
    }

    /**
     * Steps back by token index, skipping punctuation; null once find has nothing earlier.
     */
    private TextToken previousWord(TextToken t) {
        TextToken p = t;
        do {
            p = tokenizer.find(p.index - 1);
        } while (p != null && WordExtractorTypeHelper.isPunc(p.kind));
        return p;
    }

    private SearchState compare(String image, int a, int i, boolean phonetic) {
        String w = analysis.normalize(image);
        // A prefix term matches only by startsWith or by sound, never by stem.
        if (prefixes[a][i] ? w.startsWith(terms[a][i]) : w.equals(terms[a][i])) {
            return SearchState.MATCHED_EXACT;
        }
        if (!prefixes[a][i] && analysis.stem(w).equals(stems[a][i])) {
            return SearchState.MATCHED_STEM;
        }
        if (phonetic && sounds[a][i] != null && sounds[a][i].equals(analysis.phonetic(w))) {
            return SearchState.MATCHED_PHONETIC;
        }
        return null;
    }

    private static SearchState weaker(SearchState a, SearchState b) {
        // Ordinals rise from exact to stem to phonetic, so the larger one is the weaker match;
        // null on either side means no match.
        return a == null || b == null ? null : (a.ordinal() > b.ordinal() ? a : b);
    }

    private void hit(SearchState state, TextToken first, TextToken last) {
        // Set before locating, so a hit that cannot be placed still blocks overlapping ones.
        lastHitEnd = last.index;
        // Offsets are just past a word, so a word "fox" with offset 10 starts at 7.
        HTMLNodeProviderImpl.Location start = nodeProvider.locate(first.offset - first.image.length(), false);
        HTMLNodeProviderImpl.Location end = nodeProvider.locate(last.offset, true);
        // A hit that cannot be located never reaches the consumer.
        if (start == null || end == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (state == SearchState.MATCHED_PHONETIC) {
            tokenizer.record(first.index, last.index, 0, 0, Integer.MAX_VALUE, sb);
        } else {
            tokenizer.record(first.index, last.index, CONTEXT_BEFORE, CONTEXT_AFTER, MAX_CHARS_BEFORE, sb);
        }
        consumer.onHit(state, sb.toString(), start.path, start.offset, end.path, end.offset);
    }
}
