/*
 * Pauses read-along audio while settings or the scrubber are in front and resumes it when they
 * close, wrapping each inherited overlay callback. Resuming goes through shouldResumeAudio, so
 * audio plays only when the window has focus, no overlay is active and the handler exists.
 */
package com.mirivio.android.reading.fixedlayout.media;

import com.mirivio.android.reading.EPubScrubber;
import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.reading.common.Scrubber;
import com.mirivio.android.reading.fixedlayout.FLEPubOverlayDelegate;
import com.mirivio.android.settings.SettingView;

public class SMILFLEPubOverlayDelegate extends FLEPubOverlayDelegate {

    /**
     * Same object as the one passed to super, kept with its subtype so the read-along handler can
     * be reached.
     */
    private SMILFLEPubViewer viewer;

    public SMILFLEPubOverlayDelegate(SMILFLEPubViewer viewer) {
        super(viewer);
        this.viewer = viewer;
    }

    @Override
    public void onHideSettings(SettingView activeSettingView) {
        super.onHideSettings(activeSettingView);
        if (viewer.shouldResumeAudio()) {
            viewer.getReadAlongHandler().playAudio();
        }
    }

    @Override
    public void onScrubberActivated(Scrubber scrubber) {
        super.onScrubberActivated(scrubber);
        viewer.getReadAlongHandler().pauseAudio();
    }

    @Override
    public void onScrubberDeactivated(Scrubber scrubber) {
        super.onScrubberDeactivated(scrubber);
        if (viewer.shouldResumeAudio()) {
            viewer.getReadAlongHandler().playAudio();
        }
    }

    @Override
    public void onShowSettings(SettingView activeSettingView) {
        super.onShowSettings(activeSettingView);
        viewer.getReadAlongHandler().pauseAudio();
    }

    @Override
    public boolean scrubberFinishedScrubbing(EPubScrubber scrubber, PageReference pageReferenceSelected) {
        boolean success = super.scrubberFinishedScrubbing(scrubber, pageReferenceSelected);
        // The next playAudio starts the new position's chapter from the start SMIL index instead
        // of resuming where the old spread stopped.
        viewer.getReadAlongHandler().restartAudioOnResume();
        return success;
    }
}
