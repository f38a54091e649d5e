/*
 * Holds one article for the stack bar: its index, alignment, thumbnail width flag and title, fixed
 * at construction; a page list that callers fill through the returned list; and the index of the
 * page on top, the only value that can be changed afterwards.
 */
package com.mirivio.android.reading.zave.ui.stackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * One article of the stack bar: its pages, alignment and title, and the page shown on top.
 */
public class StackBarArticleModel {
    private final int articleIndex;
    private final int alignment;
    private final boolean wideThumbnails;
    private final String articleTitle;
    /**
     * getPagesModel returns this list itself, so callers add pages to it; this class never fills
     * it.
     */
    private final List<StackBarPageModel> pagesModel = new ArrayList<StackBarPageModel>();
    /**
     * Starts at 0; the setter stores any value without checking it against the page list.
     */
    private int topVisiblePageIndex;

    public StackBarArticleModel(int articleIndex, int alignment, boolean wideThumbnails, String articleTitle) {
        this.articleIndex = articleIndex;
        this.alignment = alignment;
        this.wideThumbnails = wideThumbnails;
        this.articleTitle = articleTitle;
    }

    public int getArticleIndex() {
        return articleIndex;
    }

    public int getAlignment() {
        return alignment;
    }

    public boolean hasWideThumbnails() {
        return wideThumbnails;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public List<StackBarPageModel> getPagesModel() {
        return pagesModel;
    }

    public int getTopVisiblePageIndex() {
        return topVisiblePageIndex;
    }

    public void setTopVisiblePageIndex(int index) {
        topVisiblePageIndex = index;
    }
}
