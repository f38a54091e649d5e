package com.mirivio.android.reading.common;

import android.view.View;

import com.mirivio.android.reading.EPubScrubber;

/**
 * Moves an EPub viewer as its scrubber is dragged, and fills the scrubber's page toast.
 */
public interface EPubScrubberDelegate extends ScrubberDelegate {
    void scrubberStartedScrubbing(EPubScrubber scrubber, PageReference initialPageReference);

    void scrubberScrubbedOver(EPubScrubber scrubber, PageReference pageReference);

    /** @return false when the viewer could not go there and kept its place. */
    boolean scrubberFinishedScrubbing(EPubScrubber scrubber, PageReference pageReference);

    void onComponentNeedsToastUpdate(Object component, View toast, PageReference currentPage);

    int getToastDisplayTime(EPubScrubber scrubber);

    boolean isChapterLoading();

    void addPageToHistory(PageReference pageReference);
}
