package com.mirivio.android.ir.search.query.parser;

import com.mirivio.android.ir.search.analysis.input.WordExtractorTypeHelper;
import com.mirivio.android.ir.search.query.api.Query;
import com.mirivio.android.ir.search.query.model.QueryBuilderImpl;

/**
 * Reads the text literally: its words, in order, make one phrase; punctuation is left out.
 */
public final class PlainQueryParser {
    private PlainQueryParser() {
    }

    /** Returns null when the text holds no word. */
    public static Query parse(QueryBuilderImpl builder, String text) {
        StringBuilder word = new StringBuilder();
        int len = text == null ? 0 : text.length();
        for (int i = 0; i <= len; i++) {
            int type = i < len ? WordExtractorTypeHelper.charType(text.charAt(i)) : WordExtractorTypeHelper.CHAR_SPACE;
            if (type == WordExtractorTypeHelper.CHAR_WORD
                    || (type == WordExtractorTypeHelper.CHAR_APOSTROPHE && word.length() > 0)) {
                word.append(text.charAt(i));
                continue;
            }
            addWord(builder, word);
            if (type == WordExtractorTypeHelper.CHAR_IDEOGRAPH) {
                builder.addTerm(String.valueOf(text.charAt(i)), false);
            }
        }
        return builder.build();
    }

    /** Adds the word without trailing apostrophes, and empties the buffer. */
    private static void addWord(QueryBuilderImpl builder, StringBuilder word) {
        int end = word.length();
        while (end > 0 && WordExtractorTypeHelper.charType(word.charAt(end - 1)) == WordExtractorTypeHelper.CHAR_APOSTROPHE) {
            end--;
        }
        if (end > 0) {
            builder.addTerm(word.substring(0, end), false);
        }
        word.setLength(0);
    }
}
