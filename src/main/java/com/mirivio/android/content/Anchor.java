/*
 * A plain serializable holder for one table-of-contents anchor: the fragment value, its title, its
 * nesting level, whether the contents list shows it, and its navigation order. Each is set and
 * read through its own accessor.
 */
package com.mirivio.android.content;

import java.io.Serializable;

/**
 * A named place (fragment id) inside a chapter file, as the table of contents lists it.
 */
public class Anchor implements Serializable {

    private String value;
    private String title;
    private int level;
    private boolean showInTOC;
    private int navOrder;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getShowInTOC() {
        return showInTOC;
    }

    public void setShowInTOC(boolean showInTOC) {
        this.showInTOC = showInTOC;
    }

    public int getNavOrder() {
        return navOrder;
    }

    public void setNavOrder(int navOrder) {
        this.navOrder = navOrder;
    }

    @Override
    public String toString() {
        // Only value, title and level are printed; the contents flag and the navigation order are
        // left out.
        return "Anchor [value=" + value + ", title=" + title + ", level=" + level + "]";
    }
}
