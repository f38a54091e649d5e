/*
 * Builds the advanced reading settings panel, which has orientation lock, page transition, several
 * checkbox options and a social section. onViewCreated looks up each option view, seeds it from
 * SettingsManager, and attaches a listener that writes the user's change back through the
 * controller's SettingsManager. Most checkbox rows flip the view's selected state and store that
 * value. Bubble detection also reloads the viewer when it is a ComicsViewer. Analytics are
 * recorded each time the panel is shown.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.view.View;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.reading.OrientationType;
import com.mirivio.android.reading.comics.ComicsViewer;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.epub3.transitions.PageTransitionType;
import com.mirivio.android.tw.R;

public class AdvancedSettingComponent extends ContentSettingComponentImpl {

    /**
     * Used only to reload the content after bubble detection changes, and only when it is a
     * ComicsViewer.
     */
    private AbstractContentViewer viewer;
    /**
     * If false, the social list is hidden whatever the user type. If true, it is still hidden for
     * child users.
     */
    private boolean showSocialSettings;
    private ListItemSettingView showBTB;
    private ListItemSettingView showComments;

    public AdvancedSettingComponent(Context ctx, SettingController settingController, int anchoredViewID, boolean showSocialSettings, AbstractContentViewer viewer) {
        super(ctx, settingController, anchoredViewID, R.drawable.reading_setting_bar_tool, R.drawable.settings_menu_level_list_tools);

        this.showSocialSettings = showSocialSettings;
        this.viewer = viewer;
    }

    @Override
    public void onShow(SettingComponent previous) {
        // The superclass show logic runs first; then an open event and a page view are recorded on
        // every show.
        super.onShow(previous);
        Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.OPEN_READING_SETTING_MENU_ADVANCED);
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.READING_SETTINGS);
    }

    @Override
    public void onViewCreated(View root) {
        final SettingsManager settingsManager = getSettingsManager();
        ListSettingView list = prepareOption(R.id.setting_adv_orientation_lock);
        // The stored orientation is passed as the current choice, so the list opens with it
        // preselected.
        populateListFromEnum(list, settingsManager.getOrientationTypeOptions(), false, settingsManager.getOrientationType(), getController().isTablet(), new OrientationClickListener());

        // The container is hidden with GONE, so it takes no layout space.
        if(!showSocialSettings || UserProvider.getInstance().isUserChild()) {
            View socialContainer = root.findViewById(R.id.setting_social_list);
            socialContainer.setVisibility(View.GONE);
        }

        showBTB = prepareOption(R.id.setting_show_btb);
        showBTB.setRightAccessoryLayout(R.layout.setting_checkbox_button);
        showBTB.setSelected(getSettingsManager().getShowBTB());
        showBTB.setOnClickListener(view -> {
            // The new value is the inverse of what the view shows. The view is updated before the
            // value is stored, so the checkbox and the setting agree after each click.
            boolean newValueForKey = !view.isSelected();
            view.setSelected(newValueForKey);
            getSettingsManager().setShowBTB(newValueForKey);
        });

        showComments = prepareOption(R.id.setting_comments_visibility);
        showComments.setRightAccessoryLayout(R.layout.setting_checkbox_button);
        showComments.setSelected(getSettingsManager().shouldDisplayComments());
        showComments.setOnClickListener(view -> {
            boolean newValueForKey = !view.isSelected();
            view.setSelected(newValueForKey);
            getSettingsManager().setShouldDisplayComments(newValueForKey);
        });

       ListItemSettingView suppressNotifications = prepareOption(R.id.setting_reading_options_suppress_notifications_in_rx);
        suppressNotifications.setRightAccessoryLayout(R.layout.setting_checkbox_button);
        suppressNotifications.setSelected(getSettingsManager().suppressNotificationsInRx());
        suppressNotifications.setOnClickListener(view -> {
            boolean newValueForKey = !view.isSelected();
            view.setSelected(newValueForKey);
            getSettingsManager().setSuppressNotificationsInRx(newValueForKey);
        });

        ListItemSettingView bubbleDetection = prepareOption(R.id.setting_reading_options_allow_bubble_detection);
        bubbleDetection.setRightAccessoryLayout(R.layout.setting_checkbox_button);
        bubbleDetection.setSelected(getSettingsManager().isBubbleDetectionEnabled());
        bubbleDetection.setOnClickListener(view -> {
            boolean statusToSet = !view.isSelected();
            // This compares against the stored value, not the view. A click that would not change
            // the setting does nothing, and the viewer is not reloaded needlessly.
            if (statusToSet != getSettingsManager().isBubbleDetectionEnabled()) {
                view.setSelected(statusToSet);
                getSettingsManager().setBubbleDetectionEnabled(statusToSet);
                // Other viewer types only get the stored flag, with no reload.
                if (viewer instanceof ComicsViewer) {
                    ((ComicsViewer)viewer).reload();
                }
            }
        });

        final ListItemSettingView pageWithVolumeKeys = prepareOption(R.id.setting_page_with_volume_keys);
        pageWithVolumeKeys.setRightAccessoryLayout(R.layout.setting_checkbox_button);
        final boolean pageWithVolumeKeysSelected = settingsManager.getPageWithVolumeKeys();
        pageWithVolumeKeys.setSelected(pageWithVolumeKeysSelected);
        pageWithVolumeKeys.setOnClickListener(view -> {
            // The value is flipped on the view first, then read back from it, so the stored value
            // is always the new state.
            view.setSelected(!view.isSelected());
            getSettingsManager().setPageWithVolumeKeys(view.isSelected());
        });

        final ListItemSettingView autoPageTurn = prepareOption(R.id.setting_auto_page_turn);
        // The selected state mirrors the stored auto page turn flag. A click toggles it and saves
        // it the same way as the checkbox rows.
        autoPageTurn.setSelected(getSettingsManager().isAutoPageTurn());
        autoPageTurn.setOnClickListener(view -> {
            view.setSelected(!view.isSelected());
            getSettingsManager().setAutoPageTurn(view.isSelected());
        });

        final ListSettingView pageTransitionList = prepareOption(R.id.setting_adv_page_transition);
        // Works like the orientation list: the stored transition is preselected, and a pick is
        // saved through TransitionClickListener.
        populateListFromEnum(pageTransitionList, settingsManager.getPageTransitionOptions(), false,
                settingsManager.getPageTransition(), getController().isTablet(), new TransitionClickListener());

        // Only prepared here. No selection or listener is set in this method.
        prepareOption(R.id.navigation_settings);
    }

    @Override
    public int getLayoutID() {
        return R.layout.setting_advanced_options;
    }

    @Override
    public int getTitleID() {
        return R.string.advanced_settings;
    }

    /**
     * Saves the chosen orientation as soon as it is picked. The list position is not used.
     */
    private class OrientationClickListener implements SettingEnum.OnSettingEnumSelectedListener<OrientationType> {
        @Override
        public void onSettingEnumSelected(int listItemPosition, OrientationType selectedOption) {
            getSettingsManager().setOrientationType(selectedOption);
        }
    }

    /**
     * Saves the chosen page transition as soon as it is picked. The list position is not used.
     */
    private class TransitionClickListener implements SettingEnum.OnSettingEnumSelectedListener<PageTransitionType> {
        @Override
        public void onSettingEnumSelected(int listItemPosition, PageTransitionType selectedOption) {
            getSettingsManager().setPageTransition(selectedOption);
        }
    }
}
