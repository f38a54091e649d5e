/*
 * Supplies the base controller with the chapter page count, current page and chapter name from the
 * reflowable viewer, and the book title from its content. Each value is read from the viewer when
 * asked, so it matches the viewer at that moment.
 */
package com.mirivio.android.reading.epub3;

import com.mirivio.android.reading.common.AbstractPageInformationViewController;
import com.mirivio.android.reading.common.PageInformationView;

/**
 * Header and footer page information of the reflowable viewer.
 */
public class EPub3PageInformationViewController extends AbstractPageInformationViewController {

    private final EPub3Viewer viewer;

    public EPub3PageInformationViewController(PageInformationView header, PageInformationView footer, EPub3Viewer viewer) {
        super(header, footer);
        this.viewer = viewer;
    }

    @Override
    protected int getChapterPageCount() {
        return viewer.getCurrentChapterPageCount();
    }

    @Override
    protected String getChapterTitle() {
        return viewer.getCurrentChapterName();
    }

    @Override
    protected int getChapterCurrentPage() {
        return viewer.getCurrentChapterPageNumber();
    }

    @Override
    protected String getBookTitle() {
        // Assumes the viewer already has content; a null from getContent would throw a
        // NullPointerException here.
        return viewer.getContent().getTitle();
    }
}
