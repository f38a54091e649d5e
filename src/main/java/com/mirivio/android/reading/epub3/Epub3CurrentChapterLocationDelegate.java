/*
 * Adapts EPub3Viewer to the chapter location interface by forwarding each query. The page start
 * and end fractions are derived from the chapter page number, counted from zero as the +1 assumes.
 */
package com.mirivio.android.reading.epub3;

import com.mirivio.android.reading.common.CurrentChapterLocationDelegate;

public class Epub3CurrentChapterLocationDelegate implements CurrentChapterLocationDelegate{
    private EPub3Viewer viewer;

    public Epub3CurrentChapterLocationDelegate(EPub3Viewer viewer){
        this.viewer = viewer;
    }

    @Override
    public int getChapterCount() {
        return viewer.getTocSize();
    }

    @Override
    public int getChapterNumber() {
        return viewer.getCurrentTocPosition();
    }

    @Override
    public int getCurrentPageNumber() {
        return viewer.getCurrentChapterPageNumber();
    }

    @Override
    public int getPageCount() {
        return viewer.getCurrentChapterPageCount();
    }

    @Override
    public double getCurrentPageEndPercentage() {
        // Page 2 of 5 gives an end of 0.6 and a start of 0.4. A page count of zero yields a
        // non-finite double rather than an exception.
        return (viewer.getCurrentChapterPageNumber() + 1.0) / viewer.getCurrentChapterPageCount();
    }

    @Override
    public double getCurrentPageStartPercentage() {
        return ((double)viewer.getCurrentChapterPageNumber()) / ((double)viewer.getCurrentChapterPageCount());
    }

    @Override
    public double getProgress() {
        return viewer.getWebviewController().getCurrentProgress();
    }

    @Override
    public double getBookProgress() {
        return viewer.getBookProgress(viewer.getPageReference());
    }
}
