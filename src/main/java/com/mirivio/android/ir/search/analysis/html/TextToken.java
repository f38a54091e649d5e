package com.mirivio.android.ir.search.analysis.html;

/**
 * A token as the tokenizer hands it on: its place in read order (index), its text, the text
 * position just past it (offset) and its kind (see WordExtractorTypeHelper).
 */
public class TextToken {
    public final int index;
    public final String image;
    public final int offset;
    public final int kind;

    public TextToken(int index, String image, int offset, int kind) {
        this.index = index;
        this.image = image;
        this.offset = offset;
        this.kind = kind;
    }
}
