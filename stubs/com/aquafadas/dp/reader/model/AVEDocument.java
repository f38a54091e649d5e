/*
 * Stand-in for the magazine engine's document (the engine is not served): its articles.
 */
package com.aquafadas.dp.reader.model;

import android.content.Context;

import java.util.List;

public class AVEDocument {
    private final List<Article> articles;
    private final LayoutDescription layout;

    public AVEDocument(List<Article> articles, LayoutDescription layout) {
        this.articles = articles;
        this.layout = layout;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public Article getArticle(int index) {
        return articles.get(Math.max(0, Math.min(index, articles.size() - 1)));
    }

    public LayoutDescription getBestLayout(Context context) {
        return layout;
    }

    public Constants.AVEDocumentType getDocumentType() {
        return Constants.AVEDocumentType.AVEDocumentTypeMag;
    }
}
