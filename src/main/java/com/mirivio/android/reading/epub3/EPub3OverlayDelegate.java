/*
 * Links the reader overlay's scrubber, toast, settings panels and popups to EPub3Viewer. During
 * scrubbing, pages in the current chapter are opened as the scrubber moves. Another chapter is
 * opened only when scrubbing finishes, and only if checkChapter accepts it. Opening collapsible
 * settings hides the note indicators and closing them brings them back, while a dialog popup hides
 * the banner.
 */
package com.mirivio.android.reading.epub3;

import android.view.View;

import com.mirivio.android.reading.EPubScrubber;
import com.mirivio.android.reading.common.AbstractEPubViewerOverlayDelegate;
import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.settings.CollapsibleSettingView;
import com.mirivio.android.settings.SettingView;
import com.mirivio.android.tw.R;

public class EPub3OverlayDelegate extends AbstractEPubViewerOverlayDelegate {

    private EPub3Viewer epub3Viewer;

    public EPub3OverlayDelegate(EPub3Viewer epubViewer) {
        super(epubViewer);
        this.epub3Viewer = epubViewer;
    }

    @Override
    public void onComponentNeedsToastUpdate(Object eventSource, View toastLayout,
                                            PageReference pageReference) {
        int currentChapterPageNumber = epub3Viewer.getCurrentChapterPageNumber();
        int currentChapterPageCount = epub3Viewer.getCurrentChapterPageCount();
        String desiredChapterTitle = epub3Viewer.getCurrentChapterName();
        updateToastText(toastLayout, desiredChapterTitle, getPageText(currentChapterPageNumber, currentChapterPageCount));
    }


    /**
     * The page index is zero-based, so index 4 of a 20-page chapter is formatted as 5 and 20.
     */
    private String getPageText(int currentPageInChapter, int chapterPageCount) {
        return String.format(epubViewer.getString(R.string.page), currentPageInChapter + 1, chapterPageCount);
    }

    @Override
    public int getToastDisplayTime(EPubScrubber scrubber) {
        // The toast lasts 2000 while the viewer is closing and 5000 otherwise, but 0 when the
        // viewer is not displayed or has no window focus.
        return epubViewer.isCurrentlyDisplayed() && epubViewer.hasWindowFocus() ?
                epub3Viewer.isClosing() ? 2000 : 5000 : 0;
    }

    @Override
    public boolean isChapterLoading() {
        return viewer.isChapterLoadingInProgress();
    }

    @Override
    public void scrubberScrubbedOver(EPubScrubber scrubber, PageReference pageReference) {
        // Only references in the current chapter move the page while dragging, so no other chapter
        // is opened mid-scrub.
        if (pageReference.chapter == epub3Viewer.getCurrentTocPosition()) {
            epub3Viewer.goToPage(pageReference);
        }
    }

    @Override
    public void scrubberStartedScrubbing(EPubScrubber scrubber, PageReference location) {
    }

    @Override
    public boolean scrubberFinishedScrubbing(EPubScrubber scrubber, PageReference location) {
        // Returns false when checkChapter rejects the target chapter, leaving the position
        // unchanged. For the current chapter it returns true without navigating, because
        // scrubberScrubbedOver has already moved there.
        if (location.chapter != epub3Viewer.getCurrentTocPosition()) {

            if ( epub3Viewer.checkChapter( location.chapter ) ) {
                epub3Viewer.goToPage(location);
            } else {
                return false;
            }

        }
        return true;
    }

    @Override
    public void onShowSettings(SettingView settings) {
        super.onShowSettings(settings);

        if(settings instanceof CollapsibleSettingView) {
            if( ( (EPub3Viewer) epubViewer).getAnnotationsController() != null ) {
                ((EPub3Viewer) epubViewer).getAnnotationsController().setNoteIndicatorsContainerVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onHideSettings(SettingView settings) {
        super.onHideSettings(settings);
        if(settings instanceof CollapsibleSettingView) {
            if( ( (EPub3Viewer) epubViewer).getAnnotationsController() != null ) {
                ((EPub3Viewer) epubViewer).getAnnotationsController().setNoteIndicatorsContainerVisibility(View.VISIBLE);
            }
        }
        // Closing any settings panel moves the page history view back to its primary position.
        epub3Viewer.getPageHistoryView().moveToPrimaryPosition();
    }

    @Override
    public void requestScreenPriority() {
        // The search bar is hidden before the base class handles the priority request.
        epub3Viewer.hideSearchBar();
        super.requestScreenPriority();
    }

    @Override
    public void onPopupChange(boolean hasPopup, boolean isDialog) {
        super.onPopupChange(hasPopup, isDialog);
        // Only a popup that is a dialog hides the banner; other popups leave it as it is.
        if( hasPopup && isDialog ) {
            BannerController bannerController = epub3Viewer.getBannerController();
            if (bannerController != null) {
                bannerController.hideView();
            }
        }
    }
}
