/*
 * Links the page scrubber and its toast to a fixed-layout viewer. Scrubbing start and movement do
 * nothing, and releasing the scrubber jumps to the chosen page. The toast shows the book title and
 * a page label built from string resources.
 */
package com.mirivio.android.reading.fixedlayout;

import android.view.View;

import com.mirivio.android.reading.EPubScrubber;
import com.mirivio.android.reading.common.AbstractEPubViewerOverlayDelegate;
import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.tw.R;

public class FLEPubOverlayDelegate extends AbstractEPubViewerOverlayDelegate {

    private AbstractFLEPubViewer viewer;

    public FLEPubOverlayDelegate(AbstractFLEPubViewer viewer) {
        super(viewer);
        this.viewer = viewer;
    }

    @Override
    public void scrubberStartedScrubbing(EPubScrubber scrubber, PageReference initialPageReference) {
        //NOOP
    }

    @Override
    public boolean scrubberFinishedScrubbing(EPubScrubber scrubber, PageReference pageReference) {
        viewer.goToPage(pageReference);
        return true;
    }

    @Override
    public void onComponentNeedsToastUpdate(Object component, View toast, PageReference currentPage) {
        String titleText = viewer.getContent().getTitle();
        String pageText;
        // Page 0 is labeled as the cover rather than given a number.
        if (currentPage.page == 0) {
            pageText = toast.getContext().getString(R.string.flepub_page_cover);
        } else if (currentPage.pageCount == viewer.getSpreadCount()) {
            int firstChapterNum = viewer.getFirstChapterNumber(currentPage.page);
            if (viewer.isTwoPages(currentPage.page)) {
                pageText = toast.getContext().getString(R.string.flepub_page_range_of_number,
                                                        firstChapterNum,
                                                        firstChapterNum + 1,
                                                        viewer.getPageCount() - 1);
            } else {
                pageText = toast.getContext().getString(R.string.flepub_page_number_of_number,
                                                        firstChapterNum,
                                                        viewer.getPageCount() - 1);
            }
        } else {
            // Otherwise the reference's page is shown directly as the page number.
            pageText = toast.getContext().getString(R.string.flepub_page_number_of_number, currentPage.page, viewer.getPageCount() - 1);
        }
        updateToastText(toast, titleText, pageText);
    }

    @Override
    public int getToastDisplayTime(EPubScrubber epubScrubber) {
        return 3000;
    }

    @Override
    public boolean isChapterLoading() {
        return viewer.isChapterLoadingInProgress();
    }

    @Override
    public void scrubberScrubbedOver(EPubScrubber scrubber, PageReference pageReference) {
        //NOOP
    }
}
