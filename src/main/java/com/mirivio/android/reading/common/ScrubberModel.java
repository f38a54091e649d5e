package com.mirivio.android.reading.common;

/**
 * The places a scrubber shows: where the reader is, where a drag started, and the last page.
 */
public interface ScrubberModel {
    PageReference getCurrentPageReference();

    void setCurrentPageReference(PageReference pageReference);

    PageReference getBackPageReference();

    void setBackPageReference(PageReference pageReference);

    /** @return whether the current place differs from the place the drag started at. */
    boolean isPositionChanged();

    PageReference getMaxPosition();

    boolean isReversed();
}
