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

    @Override
    public PageReference getCurrentPageReference() {
        if (currentPageReference == null) {
            currentPageReference = new PageReference(locationDelegate.getCurrentPageNumber(),
                    locationDelegate.getPageCount(), locationDelegate.getChapterNumber());
        }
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
        return backPageReference != null && !backPageReference.equals(getCurrentPageReference());
    }

    @Override
    public PageReference getMaxPosition() {
        int pageCount = locationDelegate.getPageCount();
        return new PageReference(Math.max(0, pageCount - 1), pageCount, Math.max(0, locationDelegate.getChapterCount() - 1));
    }

    @Override
    public boolean isReversed() {
        return reversed;
    }
}
