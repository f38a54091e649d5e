/*
 * Adapts the content viewer settings to an EPUB3 viewer: it adds the font, appearance and advanced
 * panels, hides entries that do not suit the content or app, and pushes each change straight to
 * the viewer. Setters that have already reloaded or restyled the content set byPassReload, and
 * store reads and then clears that flag so one save does not reload the chapter a second time.
 * store also tells the viewer about BTB and comment option changes.
 */
package com.mirivio.android.settings;

import android.app.Activity;
import android.content.Context;

import com.mirivio.android.Application;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.reading.FontFamily;
import com.mirivio.android.reading.OrientationType;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.transitions.PageTransitionType;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.LangUtil;

import java.util.List;

public class EPub3SettingsManager extends ContentViewerSettingsManager {

    private final EPub3Viewer viewer;
    /**
     * True when a setter has already reloaded or restyled the content since the last store; store
     * resets it to false on every call.
     */
    private boolean byPassReload = false;

    public EPub3SettingsManager(EPub3Viewer viewer) {
        this.viewer = viewer;
    }

    @Override
    protected EPub3Viewer getContentViewer() {
        return viewer;
    }

    @Override
    public void addComponents(Context context, SettingController controller, List<AnchoredSettingComponent> componentsList) {
        // The social reading button is offered only when the viewer allows it and the user is not
        // a child account.
        boolean showSocialReadingButton = viewer.allowsSocialReadingMode() && !UserProvider.getInstance().isUserChild();
        componentsList.add(new FontSettingComponent(context, controller, R.id.setting_main_fonts_button).setAnchorToggle(true));
        componentsList.add(new AppearanceSettingComponent(context, controller, R.id.setting_main_brightness_button).setAnchorToggle(true));
        componentsList.add(new AdvancedSettingComponent(context, controller, R.id.setting_main_tools_button, showSocialReadingButton, getContentViewer()).setAnchorToggle(true));
    }

    @Override
    public boolean canShowSetting(int groupFieldID, int itemFieldID) {
        // Automatic page turning is never offered; Kobo styling is hidden for Japanese content,
        // the landscape layout section for vertical text, and BTB outside the Japan app or for
        // child users.
        if (itemFieldID == R.id.setting_auto_page_turn) {
            return false;
        }
        if (itemFieldID == R.id.setting_brightness_use_kobo_styling) {
            return !LangUtil.isJapanese(getContentViewer().getContent().getLanguage());
        }
        if (itemFieldID == R.id.setting_reading_options_landscape_layout_section) {
            return !getContentViewer().getWebviewController().isVertical();
        }
        if (itemFieldID == R.id.setting_show_btb) {
            return Application.IS_JAPAN_APP && !UserProvider.getInstance().isUserChild();
        }
        return super.canShowSetting(groupFieldID, itemFieldID);
    }

    @Override
    public void store() {
        // All three flags are captured before super.store(), so any update that call makes to
        // stored cannot hide a change.
        boolean needsReloading = !byPassReload && active.needsChapterReload(stored);
        boolean hasShowBTBChanged = active.showBTB != stored.showBTB;
        boolean hasCommentFlagChanged = active.shouldDisplayComments != stored.shouldDisplayComments;

        super.store();
        if (hasShowBTBChanged) {
            viewer.onShowBTBChange();
        }
        if (hasCommentFlagChanged) {
            viewer.onCommentsOptionsChange();
        }
        if (needsReloading) {
            viewer.reloadCurrentContent();
        }
        // Cleared last, so the next store decides about reloading from scratch.
        byPassReload = false;
    }

    @Override
    public void setOrientationType(OrientationType type) {
        super.setOrientationType(type);
        viewer.onOrientationSettingChange();
    }

    @Override
    public void setPageTransition(PageTransitionType transition) {
        super.setPageTransition(transition);
        viewer.onPageTransitionChange();
    }

    @Override
    public void setBrightnessLevel(int value) {
        super.setBrightnessLevel(value);
        UIFactory.setScreenBrightness(viewer);
    }

    @Override
    public void setAppearanceMode(EpubAppearance value) {
        super.setAppearanceMode(value);
        // Outside preview the change is applied at once, by reload or restyle, and store is told
        // to skip reloading. In preview a restyle is applied at once, but a needed reload is left
        // to store by clearing byPassReload.
        if (!isPreviewActive()) {
            byPassReload = true;
            if (viewer.isAppearanceReloadRequired(value)) {
                viewer.reloadCurrentContent();
            } else {
                viewer.setAppearance();
            }
        } else if (!viewer.isAppearanceReloadRequired(value)) {
            byPassReload = true;
            viewer.setAppearance();
        } else {
            byPassReload = false;
        }
    }

    @Override
    public void setFontFamily(FontFamily fontFamily) {
        super.setFontFamily(fontFamily);
        if (!isPreviewActive()) {
            viewer.reloadCurrentContent();
            byPassReload = true;
        }
    }

    @Override
    public void setFontSize(int value) {
        // An unchanged size neither stores nor reloads anything.
        if (active.fontSize != value) {
            super.setFontSize(value);
            if (!isPreviewActive()) {
                viewer.reloadCurrentContent();
                byPassReload = true;
            }
        }
    }

    @Override
    public void setLandscapeLayout(int value) {
        super.setLandscapeLayout(value);
        // Reloads only while the device is in landscape, and does so even during preview; in
        // portrait byPassReload keeps its previous value.
        if (DeviceUtil.isLandscape()) {
            viewer.reloadCurrentContent();
            byPassReload = true;
        }
    }

    @Override
    public void setUseKoboStyling(boolean value) {
        super.setUseKoboStyling(value);
        if (!isPreviewActive()) {
            viewer.reloadCurrentContent();
            byPassReload = true;
        }
    }

    @Override
    public void setShowBTB(boolean showBTB) {
        super.setShowBTB(showBTB);
        // Notifies at once; store may notify again when it finds showBTB changed.
        viewer.onShowBTBChange();
    }

    @Override
    public void setShouldDisplayComments(boolean shouldDisplayComments) {
        super.setShouldDisplayComments(shouldDisplayComments);
        viewer.onCommentsOptionsChange();
    }

    @Override
    public Activity getHostActivity() {
        return viewer;
    }

}
