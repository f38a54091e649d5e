/*
 * Extends the fixed-layout EPUB settings with media controls. After the parent's components, it
 * adds a play/pause anchor on devices below the 600dp smallest width and always adds a volume
 * anchor. It also re-enables the auto page turn field and keeps the viewer's read-along handler in
 * step with that setting.
 */
package com.mirivio.android.settings;

import android.content.Context;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.fixedlayout.media.SMILFLEPubViewer;
import com.mirivio.android.tw.R;

import java.util.List;

public class SMILFLEPubSettingsManager extends FLEPubSettingsManager {
    /**
     * Kept apart from the parent's field so that getContentViewer can return the narrower viewer
     * type.
     */
    private final SMILFLEPubViewer viewer;

    public SMILFLEPubSettingsManager(SMILFLEPubViewer viewer) {
        super(viewer);
        this.viewer = viewer;
    }

    @Override
    protected SMILFLEPubViewer getContentViewer() {
        return viewer;
    }

    @Override
    public void addComponents(Context ctx, SettingController controller, List<AnchoredSettingComponent> anchoredSettingComponents) {
        super.addComponents(ctx, controller, anchoredSettingComponents);
        if (!DeviceFactory.INSTANCE.isSmallestWidth600dp(viewer)) {
            anchoredSettingComponents.add(new PlayPauseSettingComponent(ctx, controller, R.id.setting_main_play_pause_button, getContentViewer()));
        }
        anchoredSettingComponents.add(new VolumeSettingComponent(ctx, controller, R.id.setting_main_volume_button).setAnchorToggle(true));
    }

    @Override
    public boolean canShowSetting(int anchorID, int fieldID) {
        // Auto page turn is shown again here for every anchor, while page transition stays hidden
        // by the parent rule.
        if (fieldID == R.id.setting_auto_page_turn) return true;
        return super.canShowSetting(anchorID, fieldID);
    }

    @Override
    public void store() {
        // The change is detected before super.store() runs, and the handler is told only when the
        // value changed, reading it back from the stored preference.
        boolean autoPageTurnChanged = active.autoPageTurn != stored.autoPageTurn;
        super.store();
        if (autoPageTurnChanged) {
            viewer.getReadAlongHandler().setAutoTurnOn(SettingsProvider.BooleanPrefs.SETTINGS_ENABLE_AUTO_PAGE_TURN.get());
        }
    }

    @Override
    public void setAutoPageTurn(boolean enabled) {
        super.setAutoPageTurn(enabled);
        // The value is saved and pushed to the handler right away instead of waiting for store().
        saveAutoPageTurn();
        viewer.getReadAlongHandler().setAutoTurnOn(enabled);
    }

}
