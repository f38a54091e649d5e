/*
 * Binds a settings-bar anchor to the viewer's play/pause control. The anchored view is registered
 * with the viewer as its play/pause button, and each show of the component is forwarded as a
 * play/pause click.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.view.View;

import com.mirivio.android.reading.fixedlayout.media.SMILFLEPubViewer;
import com.mirivio.android.tw.R;

public class PlayPauseSettingComponent extends TaskComponent {
    private SMILFLEPubViewer viewer;

    public PlayPauseSettingComponent(Context ctx,
                                     SettingController controller,
                                     int anchorID,
                                     SMILFLEPubViewer viewer) {
        super(ctx, controller,
                anchorID,
                R.drawable.reading_settings_bar_smil_selector,
                R.drawable.reading_settings_bar_smil_selector);
        this.viewer = viewer;
    }

    @Override
    public void setAnchoredView(View anchoredView) {
        super.setAnchoredView(anchoredView);
        // Registration waits until the anchored view exists and the superclass has stored it.
        viewer.registerPlayPauseButton(anchoredView);
    }

    @Override
    public void onShow(SettingComponent prev) {
        viewer.onPlayPauseButtonClicked();
    }

    @Override
    public void onClose(SettingComponent next) {

    }
}
