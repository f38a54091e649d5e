package com.mirivio.android.reading.common;

/**
 * Told when a scrubber opens or closes.
 */
public interface ScrubberDelegate {
    void onScrubberActivated(Scrubber scrubber);

    void onScrubberDeactivated(Scrubber scrubber);
}
