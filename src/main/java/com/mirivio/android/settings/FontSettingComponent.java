/*
 * Builds the reading-settings panel from a font family list, a font size slider and, where the
 * layout shows it, a landscape layout picker, each writing through the settings manager and
 * refreshing the preview text. While preview is active, slider drags are throttled: a thumb move
 * queues at most one delayed task that applies the slider's value when it runs, and releasing the
 * thumb reuses that path. Without preview, the size is applied on release. onShow uses the slider
 * that onViewCreated creates, so onViewCreated must run first.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.view.View;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.FontFamily;
import com.mirivio.android.reading.LandscapeLayout;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.views.AbstractSeekbar;

import java.util.concurrent.atomic.AtomicBoolean;

public class FontSettingComponent extends TextPreviewSettingComponent {
    private SliderSettingView fontSizeOption;
    /**
     * With a 250 ms gap, a continuous drag updates the preview at most about four times per
     * second, because a new task is posted only after the pending one clears its flag.
     */
    private final long TIME_GAP_ON_FONT_UPDATE = 250; // ms

    public FontSettingComponent(Context ctx, SettingController controller, int anchorID) {
        super(ctx, controller, anchorID, R.drawable.reading_setting_bar_fonts, R.drawable.settings_menu_level_list_fonts);
    }

    @Override
    public int getTitleID() {
        return R.string.reading_settings;
    }

    @Override
    public int getLayoutID() {
        return R.layout.setting_fonts;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        //Set the viewer language used for the font list
        SettingsManager manager = this.getSettingsManager();

        // The language is set on FontFamily before the list is populated from the manager's font
        // families.
        FontFamily.setViewerLanguage(UIHelper.INSTANCE.getViewerLanguage(manager.getViewerIfPossible()));
        ListSettingView fontList = (ListSettingView) prepareOption(R.id.setting_fonts_dropdown);
        populateListFromEnum(fontList, manager.getFontFamilies(), false, manager.getFontFamily(), !hasPreview(), new OnFontClickListener());

        fontSizeOption = (SliderSettingView) prepareOption(R.id.setting_fonts_size_slider);
        final AbstractSeekbar fontSizeSeekBar = fontSizeOption.getSeekBar();
        fontSizeSeekBar.setMax(manager.getFontSizeMax());
        // Progress is set before the listener is attached, so this initial value is not written
        // back to the manager.
        fontSizeSeekBar.setProgress(manager.getFontSize());

        // This flag keeps at most one delayed preview update queued while the thumb moves. Only
        // the task clears it.
        final AtomicBoolean updatePreviewPending = new AtomicBoolean();
        // The task reads the seek bar progress when it runs, not when it is posted, so the latest
        // thumb position is the one applied. If preview was closed meanwhile, setFontSize applies
        // the size to the content as a release without preview does.
        final Runnable updatePreviewTask = () -> {
            getSettingsManager().setFontSize(fontSizeSeekBar.getProgress());
            reloadPreviewText();
            updatePreviewPending.set(false);
            if (!getSettingsManager().isPreviewActive()) {
                // Stored now, since the settings popup may have closed and stored them before
                // this size was set.
                getSettingsManager().store();
            }
        };

        fontSizeSeekBar.setOnAbstractSeekbarChangeListener(new AbstractSeekbar.OnAbstractSeekbarChangeListener() {
            @Override
            public void onStopTrackingTouch(AbstractSeekbar seekBar) {
                if (getSettingsManager().isPreviewActive()) {
                    // This reuses the throttled path, so if a task is already queued nothing new
                    // is posted and that task reads the final thumb position.
                    onThumbMoved(seekBar, 0);
                } else {
                    getSettingsManager().setFontSize(seekBar.getProgress());
                    reloadPreviewText();
                }
                // Analytics gets the actual font size, derived from the slider index and the font
                // category, not the index itself.
                int fontSize = DeviceFactory.INSTANCE.getFontSizeFromIndex(getSettingsManager().getFontCategory(), seekBar.getProgress());
                Analytics.trackFontSizeChange(fontSize);
            }

            @Override
            public void onStartTrackingTouch(AbstractSeekbar seekBar) {
            }

            @Override
            public void onProgressChanged(AbstractSeekbar seekBar, int progress, boolean fromUser) {
                // Only changes made from code are applied here, while user drags go through
                // onThumbMoved and onStopTrackingTouch.
                if (!fromUser) {
                    getSettingsManager().setFontSize(seekBar.getProgress());
                    reloadPreviewText();
                }
            }

            @Override
            public void onThumbMoved(AbstractSeekbar seekbar, double inchesFromStart) {
                // compareAndSet lets only the first move after the flag clears post a task, so
                // later moves inside the 250 ms window are dropped.
                if (getSettingsManager().isPreviewActive() && updatePreviewPending.compareAndSet(false, true)) {
                    seekbar.postDelayed(updatePreviewTask, TIME_GAP_ON_FONT_UPDATE);
                }
            }
        });
        setupLandscapeLayout(manager);
    }

    @Override
    public void onShow(SettingComponent prev) {
        super.onShow(prev);
        // The slider is resynced with the manager's size each time the panel is shown.
        fontSizeOption.getSeekBar().setProgress(getSettingsManager().getFontSize());
        Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.OPEN_READING_SETTING_MENU_READING);
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.READING_SETTINGS);
    }

    /**
     * Returns early when the section or its choice view is absent or the section is not visible.
     * The stored landscape layout is used directly as the selected index, so it has to index into
     * getLandscapeLayoutOptions.
     */
    protected void setupLandscapeLayout(SettingsManager manager) {
        ContainerSettingView landscape = (ContainerSettingView) prepareOption(R.id.setting_reading_options_landscape_layout_section);
        if (landscape == null) return;
        if (landscape.getVisibility() != View.VISIBLE) return;
        ChoiceSettingView choice = (ChoiceSettingView) prepareOption(R.id.setting_reading_options_landscape_layout);
        if (choice == null) return;
        LandscapeLayout[] values = manager.getLandscapeLayoutOptions();
        int[] images = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            images[i] = values[i].getIconResource();
        }
        choice.populate(images);
        int current = manager.getLandscapeLayout();
        choice.setSelectedIndex(current);
        // Only user selections are stored, so setting the selection from code never writes back.
        choice.setOnSelectionChangedListener((view, position, fromUser) -> {
            if (fromUser) getSettingsManager().setLandscapeLayout(position);
        });
    }

    private class OnFontClickListener implements SettingEnum.OnSettingEnumSelectedListener<FontFamily> {
        @Override
        public void onSettingEnumSelected(int index, FontFamily selection) {
            // The chosen family is stored and then the preview is redrawn with it.
            getSettingsManager().setFontFamily(selection);
            reloadPreviewText();
        }
    }

}
