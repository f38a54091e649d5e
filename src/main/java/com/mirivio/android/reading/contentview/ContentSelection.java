/*
 * Immutable record of a selection as two node-index and offset pairs plus its text. Nothing here
 * checks that the start comes before the end, or that the text is non-null.
 */
package com.mirivio.android.reading.contentview;

/**
 * A text selection in a chapter: start and end node indexes with their offsets, and its text.
 */
public class ContentSelection {
    private final int startNodeIndex;
    private final int startOffset;
    private final int endNodeIndex;
    private final int endOffset;
    private final String text;

    public ContentSelection(int startNodeIndex, int startOffset, int endNodeIndex, int endOffset, String text) {
        this.startNodeIndex = startNodeIndex;
        this.startOffset = startOffset;
        this.endNodeIndex = endNodeIndex;
        this.endOffset = endOffset;
        this.text = text;
    }

    public int getStartNodeIndex() {
        return startNodeIndex;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndNodeIndex() {
        return endNodeIndex;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getText() {
        return text;
    }

    /**
     * Debug string: a start of node 2 offset 5, an end of node 3 offset 0 and text "Hi" give "[2:5
     * - 3:0] Hi". A null text prints as "null".
     */
    public String print() {
        return "[" + startNodeIndex + ":" + startOffset + " - " + endNodeIndex + ":" + endOffset + "] " + text;
    }
}
