/*
 * Holds two places for a scrubber: the current place, and the back place where a drag started. The
 * last place is worked out again from the location delegate on each call, so it follows chapter
 * and page count changes without any reset. isPositionChanged compares the two places with
 * PageReference.equals, so a move counts only once a back place exists and differs in page, page
 * count or chapter.
 */
package com.mirivio.android.reading.common;

/**
 * Scrubber model over the viewer's current chapter location.
 */
public class DefaultScrubberModel implements ScrubberModel {
    private final CurrentChapterLocationDelegate locationDelegate;
    private final boolean reversed;
    private PageReference currentPageReference;
    private PageReference backPageReference;

    public DefaultScrubberModel(CurrentChapterLocationDelegate locationDelegate, boolean reversed) {
        this.locationDelegate = locationDelegate;
        this.reversed = reversed;
    }

    /** @return the place last set, or null before the scrubber was first moved to one. */
    @Override
    public PageReference getCurrentPageReference() {
        return currentPageReference;
    }

    @Override
    public void setCurrentPageReference(PageReference pageReference) {
        currentPageReference = pageReference;
    }

    @Override
    public PageReference getBackPageReference() {
        return backPageReference;
    }

    @Override
    public void setBackPageReference(PageReference pageReference) {
        backPageReference = pageReference;
    }

    @Override
    public boolean isPositionChanged() {
        // With no back place this is false, even if a current place is set. A back place of page 3
        // of 10 in chapter 0 with an equal current place gives false. With the same back place and
        // a null current place, equals returns false, so this gives true.
        return backPageReference != null && !backPageReference.equals(currentPageReference);
    }

    @Override
    public PageReference getMaxPosition() {
        int pageCount = locationDelegate.getPageCount();
        // With 10 pages and 5 chapters this gives page 9 of 10 in chapter 4. With no pages or no
        // chapters, the clamps hold page and chapter at 0 rather than -1, while the page count
        // stays 0.
        return new PageReference(Math.max(0, pageCount - 1), pageCount, Math.max(0, locationDelegate.getChapterCount() - 1));
    }

    @Override
    public boolean isReversed() {
        return reversed;
    }
}
