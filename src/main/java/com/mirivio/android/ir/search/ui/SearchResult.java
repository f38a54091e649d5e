package com.mirivio.android.ir.search.ui;

/**
 * One hit: its chapter in reading order, its text in context (HTML) and its place in the
 * chapter's document (see HTMLNodeProviderImpl).
 */
public class SearchResult {
    public final int chapter;
    public final String match;
    public final String domStartPath;
    public final int startOffset;
    public final String domEndPath;
    public final int endOffset;

    public SearchResult(int chapter, String match, String domStartPath, int startOffset, String domEndPath,
            int endOffset) {
        this.chapter = chapter;
        this.match = match;
        this.domStartPath = domStartPath;
        this.startOffset = startOffset;
        this.domEndPath = domEndPath;
        this.endOffset = endOffset;
    }
}
