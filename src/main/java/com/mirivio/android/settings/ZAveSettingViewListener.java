package com.mirivio.android.settings;

import com.mirivio.android.reading.common.AbstractContentViewerOverlayDelegate;
import com.mirivio.android.reading.zave.ZAveViewer;
import com.mirivio.android.ui.InteractionType;

/**
 * The magazine reader's listener: the overlays hidden for a settings popup come back when it
 * closes.
 */
public class ZAveSettingViewListener extends AbstractContentViewerOverlayDelegate {

    public ZAveSettingViewListener(ZAveViewer viewer) {
        super(viewer);
    }

    @Override
    public void onSettingsRequestedShowOverlays(SettingView settings) {
        viewer.showOverlay(InteractionType.TAP);
    }
}
