/*
 * Extends the brightness settings panel with a reading theme list and a Kobo styling checkbox.
 * After the inherited setup, onViewCreated fills the theme list from SettingsManager and binds the
 * styling toggle. It then caches the brightness section so setBrightnessSliderVisibility can hide
 * the section title while system brightness is selected. It hides the whole section when UIFactory
 * says brightness settings should not be shown. Picking a theme stores it and refreshes the
 * preview text and sepia.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.view.View;

import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.tw.R;

public class AppearanceSettingComponent extends BrightnessSettingComponent {

    private ListItemSettingView koboStyling;
    private ContainerSettingView brightnessSection;

    /**
     * Setting component holding the appearance-related setting controls
     * such as reading theme, Kobo styling and brightness.
     * @param ctx        App context that will show this appearance view.
     * @param controller SettingController instance that shows this component.
     * @param anchorID   View id whose position will anchor this popup.
     */
    public AppearanceSettingComponent(Context ctx, SettingController controller, int anchorID) {
        super(ctx, controller, anchorID);
    }


    @Override
    public void onViewCreated(View root) {
        // The inherited brightness setup runs before this class adds its own options.
        super.onViewCreated(root);
        final SettingsManager settingsManager = getSettingsManager();
        ListSettingView list = prepareOption(R.id.setting_brightness_reading_theme);
        // The stored appearance mode is passed as the current choice for the theme list.
        populateListFromEnum(list, settingsManager.getAppearanceModes(), true, settingsManager.getAppearanceMode(), !hasPreview(), new OnThemeClickListener());

        koboStyling = prepareOption(R.id.setting_brightness_use_kobo_styling);
        koboStyling.setRightAccessoryLayout(R.layout.setting_checkbox_button);
        final boolean koboStylingSelected = settingsManager.getUseKoboStyling();
        koboStyling.setSelected(koboStylingSelected);
        koboStyling.setOnClickListener(view -> {
            view.setSelected(!view.isSelected());
            settingsManager.setUseKoboStyling(view.isSelected());
        });
        View useKoboStylingList = root.findViewById(R.id.setting_brightness_use_kobo_styling_list);
        // The wrapper list copies the checkbox row's visibility, so a hidden row leaves no empty
        // container.
        useKoboStylingList.setVisibility(koboStyling.getVisibility());

        // Cached for setBrightnessSliderVisibility. It is null until this line runs.
        brightnessSection = (ContainerSettingView)getView().findViewById(R.id.setting_brightness_section);

        // Called here, once brightnessSection is set, because any earlier call finds it null and
        // skips the section updates.
        setBrightnessSliderVisibility();
    }

    @Override
    protected void setBrightnessSliderVisibility() {
        super.setBrightnessSliderVisibility();
        if (brightnessSection != null) {
            // With system brightness selected, the title is hidden (GONE) and the section itself
            // stays visible.
            brightnessSection.setTitleVisibility(systemBrightness.isSelected() ? View.GONE : View.VISIBLE);

            // This check runs after the title update and hides the whole section regardless of the
            // system brightness state.
            if (!UIFactory.shouldShowBrightnessSettings()) {
                brightnessSection.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.setting_appearance;
    }

    @Override
    public int getTitleID() {
        return R.string.appearance_title;
    }

    private class OnThemeClickListener implements SettingEnum.OnSettingEnumSelectedListener<EpubAppearance> {
        @Override
        public void onSettingEnumSelected(int listItemPosition, EpubAppearance selectedAppearance) {
            getSettingsManager().setAppearanceMode(selectedAppearance);
            // The new mode is stored before the preview is refreshed, so the refresh sees the
            // chosen theme.
            reloadPreviewTextAndSepia();
        }
    }
}
