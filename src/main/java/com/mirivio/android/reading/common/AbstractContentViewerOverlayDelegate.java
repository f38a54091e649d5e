package com.mirivio.android.reading.common;

import com.mirivio.android.settings.SettingView;
import com.mirivio.android.settings.SettingViewListener;

/**
 * Keeps a viewer's overlays (action bar, settings, scrubber) in step with each other.
 */
public abstract class AbstractContentViewerOverlayDelegate implements SettingViewListener, ScrubberDelegate {

    protected AbstractContentViewer viewer;

    public AbstractContentViewerOverlayDelegate(AbstractContentViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onScrubberActivated(Scrubber scrubber) {
    }

    @Override
    public void onScrubberDeactivated(Scrubber scrubber) {
    }

    @Override
    public void onShowSettings(SettingView settings) {
    }

    @Override
    public void onHideSettings(SettingView settings) {
    }

    @Override
    public boolean isSettingActionEnabled(SettingView settings) {
        return true;
    }

    @Override
    public void onSettingsRequestedScrubber(SettingView settings, boolean showScrubber) {
    }

    @Override
    public void onSettingsRequestedHideOverlays(SettingView settings) {
        viewer.hideOverlay();
    }

    /** A settings popup takes the screen: the action bar makes way, the status bar stays. */
    @Override
    public void requestScreenPriority() {
        viewer.hideOverlay(false);
    }

    @Override
    public void onPopupChange(boolean hasPopup, boolean isDialog) {
    }
}
