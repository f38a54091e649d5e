package com.mirivio.android.reading.epub3.transitions;

/**
 * Moves a page turn with the reader's finger.
 */
public interface FingerTracker {
    void startTracking(float x, float y, boolean forward);

    void startAnimating();

    void setTarget(float x, float y);

    boolean isForward();

    void stopTracking(boolean success, Runnable callback);

    void cancelTracking();

    boolean isTracking();

    boolean hasStarted();
}
