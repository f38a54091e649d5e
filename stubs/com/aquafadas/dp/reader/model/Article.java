/*
 * Stand-in for the magazine engine's article (the engine is not served): a title and one layout
 * of pages.
 */
package com.aquafadas.dp.reader.model;

import android.content.Context;

public class Article {
    private final String title;
    private final Layout layout;
    private final LayoutDescription description;

    public Article(String title, Layout layout, LayoutDescription description) {
        this.title = title;
        this.layout = layout;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public LayoutDescription getBestLayout(Context context) {
        return description;
    }

    public Layout getLayout(LayoutDescription description) {
        return layout;
    }

    /** The page at index, or null when there is none. */
    public Page getPage(Context context, int index) {
        return index >= 0 && index < layout.getPages().size() ? layout.getPages().get(index) : null;
    }
}
