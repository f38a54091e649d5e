/*
 * Stand-in for the magazine engine's article layout (the engine is not served): its pages.
 */
package com.aquafadas.dp.reader.model;

import java.util.List;

public class Layout {
    private final List<Page> pages;

    public Layout(List<Page> pages) {
        this.pages = pages;
    }

    public List<Page> getPages() {
        return pages;
    }
}
