/*
 * Builds three comparison forms for a word: a folded form for every language, and for English
 * only, a stem made by cutting one known ending and a four-character sound code. The language is
 * fixed at construction; for other languages stem returns its input and phonetic returns null.
 */
package com.mirivio.android.ir.search.analysis.lang;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Folds case, accents, soft hyphens and character width for every language. English words are also stemmed by
 * their common endings and compared by sound (Soundex); other languages compare the folded word.
 */
public class NaturalLanguageAnalysisImpl implements NaturalLanguageAnalysis {
    /**
     * After NFKD splits "é" into "e" and a combining accent, this removes the accent; NFKD also
     * turns width forms such as a fullwidth "Ａ" into "A".
     */
    private static final Pattern MARKS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    /**
     * Tried in order and the first match wins, so longer endings come before their tails:
     * "classes" matches "sses" and becomes "cla" + "ss" = "class".
     */
    private static final String[][] SUFFIXES = {
            {"'s", ""}, {"ies", "y"}, {"sses", "ss"}, {"ness", ""}, {"ing", ""}, {"ed", ""},
            {"ly", ""}, {"es", ""}, {"s", ""}};
    private static final String SOUNDEX = "01230120022455012623010202";

    private final boolean english;

    public NaturalLanguageAnalysisImpl(String lang) {
        // No language at all counts as English.
        english = lang == null || lang.length() == 0 || lang.toLowerCase(Locale.ROOT).startsWith("en");
    }

    @Override
    public String normalize(String word) {
        String s = MARKS.matcher(Normalizer.normalize(word, Normalizer.Form.NFKD)).replaceAll("");
        return s.replace("\u00AD", "").replace('\u2019', '\'').toLowerCase(Locale.ROOT);
    }

    @Override
    public String stem(String normalized) {
        if (!english) {
            return normalized;
        }
        for (String[] s : SUFFIXES) {
            // At least three characters must stay before the replacement, so "is" keeps its "s"; a
            // final "s" after another "s" stays, keeping "glass".
            if (normalized.endsWith(s[0]) && normalized.length() - s[0].length() >= 3
                    && !(s[0].equals("s") && normalized.endsWith("ss"))) {
                String stem = normalized.substring(0, normalized.length() - s[0].length()) + s[1];
                int n = stem.length();
                // running, stopped: the doubled consonant goes too
                if ((s[0].equals("ing") || s[0].equals("ed")) && stem.charAt(n - 1) == stem.charAt(n - 2)
                        && "bdgmnprt".indexOf(stem.charAt(n - 1)) >= 0) {
                    stem = stem.substring(0, n - 1);
                }
                return stem;
            }
        }
        return normalized;
    }

    @Override
    public String phonetic(String normalized) {
        if (!english || normalized.length() < 2) {
            return null;
        }
        char first = normalized.charAt(0);
        if (first < 'a' || first > 'z') {
            return null;
        }
        StringBuilder code = new StringBuilder(4).append(first);
        char last = SOUNDEX.charAt(first - 'a');
        for (int i = 1; i < normalized.length() && code.length() < 4; i++) {
            char c = normalized.charAt(i);
            if (c < 'a' || c > 'z') {
                continue;
            }
            char d = SOUNDEX.charAt(c - 'a');
            // A '0' entry writes nothing, and the same digit twice in a row is written once; short
            // codes are padded with '0' below.
            if (d != '0' && d != last) {
                code.append(d);
            }
            // h and w do not separate letters of one code
            if (c != 'h' && c != 'w') {
                last = d;
            }
        }
        while (code.length() < 4) {
            code.append('0');
        }
        return code.toString();
    }
}
