package com.mirivio.android.reading.zave.ui.guidednav;

/**
 * Told when the reader taps the guided view's resume button.
 */
public interface GuidedReadingControlListener {
    void resumeReading();
}
