package com.mirivio.android.ir.search.analysis.input;

/**
 * Character classes and token kinds shared by the text tokenizer and the query parsers. Letters,
 * digits and marks make words, an apostrophe only inside a word; each ideograph or kana is a token
 * of its own; every other visible character is a punctuation token.
 */
public final class WordExtractorTypeHelper {
    /** Token kinds; 0 is the end of the stream. */
    public static final int WORD = 1;
    public static final int IDEOGRAPH = 2;
    public static final int PUNC = 3;

    /** Character classes. */
    public static final int CHAR_SPACE = 0;
    public static final int CHAR_WORD = 1;
    public static final int CHAR_IDEOGRAPH = 2;
    public static final int CHAR_PUNC = 3;
    public static final int CHAR_APOSTROPHE = 4;

    private WordExtractorTypeHelper() {
    }

    public static boolean isPunc(int kind) {
        return kind == PUNC;
    }

    public static int charType(char c) {
        if (c == '\u00AD') {
            // a soft hyphen stays inside its word; comparisons leave it out
            return CHAR_WORD;
        }
        if (Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\u200B') {
            return CHAR_SPACE;
        }
        if (c == '\'' || c == '\u2019') {
            return CHAR_APOSTROPHE;
        }
        Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
        if (b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || b == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || b == Character.UnicodeBlock.HIRAGANA
                || b == Character.UnicodeBlock.KATAKANA
                || b == Character.UnicodeBlock.HANGUL_SYLLABLES) {
            return CHAR_IDEOGRAPH;
        }
        if (Character.isLetterOrDigit(c)) {
            return CHAR_WORD;
        }
        int t = Character.getType(c);
        if (t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK || t == Character.ENCLOSING_MARK) {
            return CHAR_WORD;
        }
        if (t == Character.FORMAT || t == Character.CONTROL) {
            return CHAR_SPACE;
        }
        return CHAR_PUNC;
    }
}
