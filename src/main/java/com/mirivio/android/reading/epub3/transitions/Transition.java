package com.mirivio.android.reading.epub3.transitions;

/**
 * A page turn animation: initialized before the page changes, run once the new page is shown,
 * then finished.
 */
public interface Transition {

    enum TransitionState {
        READY,
        INITIALIZED,
        ANIMATING,
        FINISHING
    }

    interface OnTransitionStateChangeListener {
        void onTransitionStateChanged(BaseTransition transition, TransitionState state);
    }

    void initializeTransition(boolean pageForward);

    void runTransition();

    void finishTransition(boolean success);

    void setOnTransitionStateChangeListener(OnTransitionStateChangeListener listener);

    boolean isBusy();

    void cleanUp();
}
