/*
 * Adds a one-time bubble-detection first-time dialog for comics on top of the EPub viewer's own
 * first-time checks.
 */
package com.mirivio.android.reading.comics;

import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.callbacks.EPubContentViewerListener;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

public class ComicsContentViewerListener extends EPubContentViewerListener {

    @Override
    public boolean showFTEs(AbstractContentViewer<Volume> container) {
        // The base check runs first, and the `||` short-circuit means the bubble dialog is tried
        // only when the base shows nothing. The container must be a ComicsViewer when that
        // happens, or the cast throws ClassCastException.
        return super.showFTEs(container) || showBubbleDetectionFTE((ComicsViewer) container);
    }

    private boolean showBubbleDetectionFTE(ComicsViewer viewer) {
        boolean showFte = false;
        if (SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_BUBBLE_DETECTION.get()
                && SettingsProvider.BooleanPrefs.SETTINGS_IS_BUBBLE_DETECTION_ENABLED.get()
                && viewer.allowBubbleDetection()) {

            // The flag is cleared before the dialog is shown, so later calls skip it. It is only
            // cleared when all three conditions hold.
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_BUBBLE_DETECTION.put(false);
            UIHelper.INSTANCE.showDialogOnUIThread(viewer, R.id.fte_bubble_detection_dialog);
            showFte = true;
        }
        return showFte;
    }
}
