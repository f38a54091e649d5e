/*
 * Base class for setting panels that may contain a styled text preview. The preview shows the
 * current font, size and sepia appearance. When the view is created, the preview is set up from
 * the settings manager. Each time the panel is shown, it flags the preview as active and redraws
 * it, and on close it clears that flag. Subclasses call the reload helpers after changing a
 * setting so the sample text keeps up.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.view.View;

import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.StyledTextPreview;

public abstract class TextPreviewSettingComponent extends ContentSettingComponentImpl {

    /**
     * Null when the panel's layout does not supply the preview view. Every method that uses it
     * checks hasPreview first.
     */
    private StyledTextPreview preview;

    public TextPreviewSettingComponent(Context context, SettingController controller, int anchorID, int barIconID, int menuIconID) {
        super(context, controller, anchorID, barIconID, menuIconID);
    }

    @Override
    public void onViewCreated(View view) {
        // Sets the initial font category, size and sepia state on the preview widget directly;
        // later updates go through reloadPreview instead.
        preview = (StyledTextPreview) prepareOption(R.id.setting_text_preview);

        if (preview != null) {
            final SettingsManager settingsManager = getSettingsManager();
            preview.getPreviewWebView().setFontCategory(settingsManager.getFontCategory());
            preview.getPreviewWebView().setFontSize(settingsManager.getFontSize());
            preview.setSepiaMode(EpubAppearance.SEPIA_MODE.equals(settingsManager.getAppearanceMode()));
        }
    }

    protected boolean hasPreview() {
        return preview != null;
    }

    /**
     * Reads the font family and size from the SettingsHelper singleton for the manager's current
     * font category, rather than from the manager's own getFontSize.
     */
    protected void reloadPreviewText() {
        if (hasPreview()) {
            final SettingsHelper settings = SettingsHelper.getInstance();
            preview.reloadPreview(settings.getFontFamily(getSettingsManager().getFontCategory()).getFontSpec(), settings.getFontSize(getSettingsManager().getFontCategory()));
        }
    }

    /**
     * Sepia is applied before the text reload, so the reloaded preview already has the current
     * appearance.
     */
    protected void reloadPreviewTextAndSepia() {
        if (hasPreview()) {
            final SettingsManager settingsManager = getSettingsManager();
            preview.setSepiaMode(EpubAppearance.SEPIA_MODE.equals(settingsManager.getAppearanceMode()));
            reloadPreviewText();
        }
    }

    @Override
    public void onShow(SettingComponent previousSetting) {
        super.onShow(previousSetting);
        if (hasPreview()) {
            getSettingsManager().setPreviewActive(true);
            // Shown panels may have been left while font or appearance changed in another panel,
            // so the preview is rebuilt each time.
            reloadPreviewTextAndSepia(); // reload the preview to account for changes in font/textsize/appearance in other menus
        }
    }

    @Override
    public void onClose(SettingComponent closingComponent) {
        // Cleared whether or not a preview exists, and before the parent class handles the close.
        getSettingsManager().setPreviewActive(false);
        super.onClose(closingComponent);
    }
}
