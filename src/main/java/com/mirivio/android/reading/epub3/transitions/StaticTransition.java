package com.mirivio.android.reading.epub3.transitions;

import com.mirivio.android.reading.epub3.EPub3Viewer;

/**
 * Transition with no animation: the new page simply replaces the old one.
 */
public class StaticTransition extends BaseTransition {

    private final EPub3Viewer viewer;

    public StaticTransition(EPub3Viewer viewer) {
        this.viewer = viewer;
    }

    @Override
    protected void onInitializeTransition(boolean pageForward) {
    }

    @Override
    protected void onRunTransition() {
        // Posted so it runs once runTransition has moved the state to ANIMATING.
        viewer.getePubContainer().post(() -> finishTransition(true));
    }

    @Override
    protected void onFinishTransition(boolean success) {
    }

    @Override
    public void cleanUp() {
    }
}
