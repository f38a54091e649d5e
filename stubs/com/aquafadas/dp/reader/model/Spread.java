/*
 * Stand-in for the magazine engine's spread (the engine is not served): the pages shown side by
 * side; here every spread holds one page and stands for it.
 */
package com.aquafadas.dp.reader.model;

import java.util.Collections;
import java.util.List;

public class Spread extends Page {
    private final List<Page> pages;

    public Spread(int articleIndex, int pageIndex, String imagePath) {
        super(articleIndex, pageIndex, imagePath);
        pages = Collections.<Page>singletonList(this);
    }

    public List<Page> getPages() {
        return pages;
    }
}
