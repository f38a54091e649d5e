/*
 * Holds one thumbnail's fixed data (its article, image path, page index and reader page), set once
 * by the constructor, plus a highlight state that changes as reading moves. setHighlighted writes
 * the highlight flag and the position within the spread together.
 */
package com.mirivio.android.reading.zave.ui.stackbar;

import com.aquafadas.dp.reader.model.Page;

/**
 * One page thumbnail of the stack bar, and whether it is the page being read.
 */
public class StackBarPageModel {
    private final StackBarArticleModel articleModel;
    private final String thumbnailPath;
    private final int pageIndex;
    private final Page page;
    /**
     * These two are false and 0 until setHighlighted is first called.
     */
    private boolean highlighted;
    private int pageInSpread;

    public StackBarPageModel(StackBarArticleModel articleModel, String thumbnailPath, int pageIndex, Page page) {
        this.articleModel = articleModel;
        this.thumbnailPath = thumbnailPath;
        this.pageIndex = pageIndex;
        this.page = page;
    }

    public StackBarArticleModel getArticleModel() {
        return articleModel;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public Page getPage() {
        return page;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public int getPageInSpread() {
        return pageInSpread;
    }

    /**
     * pageInSpread is stored even when highlighted is false.
     */
    public void setHighlighted(boolean highlighted, int pageInSpread) {
        this.highlighted = highlighted;
        this.pageInSpread = pageInSpread;
    }
}
