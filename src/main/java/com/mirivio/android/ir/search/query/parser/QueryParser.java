/*
 * Reads the stream one character at a time, gathering word characters into a buffer and acting on
 * it at the first character outside a word: a bare OR outside quotes starts a new alternative, any
 * other word becomes a term, prefix-marked when that character is *. Quotes only switch whether OR
 * is literal; they add no grouping. groupTerms counts the terms of the current alternative and
 * quoteTerms those since the last quote mark, which is how empty phrases and empty quotes are
 * caught.
 */
package com.mirivio.android.ir.search.query.parser;

import com.mirivio.android.ir.search.analysis.input.WordExtractorTypeHelper;
import com.mirivio.android.ir.search.query.api.Query;
import com.mirivio.android.ir.search.query.model.QueryBuilderImpl;
import com.mirivio.android.ir.search.stream.CachedStream;
import com.mirivio.android.ir.search.stream.ParseException;

import java.util.regex.Pattern;

/**
 * The query syntax: alternatives separated by the word OR, each a phrase of words; a word ending
 * in * matches any word it begins; text in double quotes is taken word for word, OR included.
 * Other punctuation is left out.
 */
public class QueryParser {
    /**
     * Matches a quote mark, a *, or OR as a whole space-separated word, e.g. "cats OR dogs" but
     * not "ORegon".
     */
    private static final Pattern KEYWORDS = Pattern.compile("[\"*\u201C\u201D]|(^|\\s)OR(\\s|$)");

    private final CachedStream in;
    private final QueryBuilderImpl builder;

    public QueryParser(CachedStream in, QueryBuilderImpl builder) {
        this.in = in;
        this.builder = builder;
    }

    public static boolean hasKeywords(String query) {
        return query != null && KEYWORDS.matcher(query).find();
    }

    /**
     * Parses the whole stream; an unclosed or empty quote, a * with no word before it, or an OR
     * with no phrase on one side fails.
     */
    public Query strict() throws ParseException {
        StringBuilder word = new StringBuilder();
        boolean inQuote = false;
        int quoteTerms = 0;
        int groupTerms = 0;
        while (true) {
            int c = in.next();
            // End of stream acts as a space, so a final word is flushed before the loop breaks.
            int type = c < 0 ? WordExtractorTypeHelper.CHAR_SPACE : WordExtractorTypeHelper.charType((char) c);
            // An apostrophe joins a word only after a word character has started it; leading ones
            // are dropped.
            if (type == WordExtractorTypeHelper.CHAR_WORD
                    || (type == WordExtractorTypeHelper.CHAR_APOSTROPHE && word.length() > 0)) {
                word.append((char) c);
                continue;
            }
            if (word.length() > 0) {
                // OR counts only in capitals, outside quotes and not followed by *, so "OR*" is a
                // prefix term.
                if (!inQuote && c != '*' && "OR".contentEquals(word)) {
                    if (groupTerms == 0) {
                        throw new ParseException("OR without a phrase before it", in.position());
                    }
                    builder.or();
                    groupTerms = 0;
                    word.setLength(0);
                } else {
                    String w = word.toString();
                    word.setLength(0);
                    // Trailing apostrophes are cut, e.g. "dogs'" becomes "dogs".
                    while (w.length() > 0 && WordExtractorTypeHelper.charType(w.charAt(w.length() - 1)) == WordExtractorTypeHelper.CHAR_APOSTROPHE) {
                        w = w.substring(0, w.length() - 1);
                    }
                    builder.addTerm(w, c == '*');
                    groupTerms++;
                    quoteTerms++;
                    if (c == '*') {
                        continue;
                    }
                }
            } else if (c == '*') {
                // A * after anything but a word fails, e.g. the second star of "a**".
                throw new ParseException("* without a word before it", in.position());
            }
            if (c < 0) {
                break;
            }
            // Straight and curly marks all toggle, so opening and closing marks need not match.
            if (c == '"' || c == '\u201C' || c == '\u201D') {
                if (inQuote && quoteTerms == 0) {
                    throw new ParseException("empty quote", in.position());
                }
                inQuote = !inQuote;
                quoteTerms = 0;
            } else if (type == WordExtractorTypeHelper.CHAR_IDEOGRAPH) {
                builder.addTerm(String.valueOf((char) c), false);
                groupTerms++;
                quoteTerms++;
            }
        }
        if (inQuote) {
            throw new ParseException("unclosed quote", in.position());
        }
        // This also fails for a query with no terms at all, such as one of punctuation only.
        if (groupTerms == 0) {
            throw new ParseException("no phrase after OR", in.position());
        }
        return builder.build();
    }
}
