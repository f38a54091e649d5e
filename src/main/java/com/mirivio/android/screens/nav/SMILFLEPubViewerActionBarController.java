/*
 * Adds a play/pause button to the content viewer's action bar for SMIL fixed-layout viewers. The
 * button is registered with the viewer and forwards clicks to it only on devices whose smallest
 * width is at least 600dp; on other devices it is hidden.
 */
package com.mirivio.android.screens.nav;

import android.view.View;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.fixedlayout.media.SMILFLEPubViewer;
import com.mirivio.android.tw.R;

public class SMILFLEPubViewerActionBarController extends ContentViewerActionBarController {

    public SMILFLEPubViewerActionBarController(final SMILFLEPubViewer viewer) {
        super(viewer);

        final View playPauseButton = topNavigationOverlay.findViewById(R.id.reading_top_nav_button_play_pause);
        if (DeviceFactory.INSTANCE.isSmallestWidth600dp(viewer)) {
            playPauseButton.setVisibility(View.VISIBLE);
            viewer.registerPlayPauseButton(playPauseButton);
            playPauseButton.setOnClickListener(playPauseView -> {
                viewer.onPlayPauseButtonClicked();
            });
        } else {
            playPauseButton.setVisibility(View.GONE);
        }

    }
}
