package com.mirivio.android.settings;

import android.content.Context;
import android.view.View;

/**
 * Setting component tied to a view id. Clicking that view asks the controller to show this
 * component, anchored to the view.
 */
public abstract class AnchoredSettingComponentImpl extends AbstractSettingComponent implements AnchoredSettingComponent {
    private View anchoredView;
    private final int anchorID;
    private final SettingController controller;
    private int barIcon;
    private int menuIcon;
    private boolean anchorToggle;

    /**
     * Constructor.
     * @param ctx Android context.
     * @param settingController The SettingController that will show this component
     */
    public AnchoredSettingComponentImpl(Context ctx,
                                        SettingController settingController,
                                        int anchoredViewID,
                                        int barIconID,
                                        int menuIconID) {
        super();
        this.anchorID = anchoredViewID;
        this.controller = settingController;
        this.barIcon = barIconID;
        this.menuIcon = menuIconID;
    }

    @Override
    public final View getAnchoredView() {
        return anchoredView;
    }

    @Override
    public void setAnchoredView(View view) {
        this.anchoredView = view;
        // The view is dereferenced here, so it must not be null. This replaces any click listener
        // already on the view.
        this.anchoredView.setOnClickListener(v -> {
            // Clicks are ignored while the controller reports actions disabled.
            if(controller.isActionEnabled()) {
                showSelf();
            }
        });
    }

    @Override
    public void setAnchorSelected(boolean selected) {
        // The anchor may not be set yet, so selecting before setAnchoredView does nothing.
        if(anchoredView != null) {
            anchoredView.setSelected(selected);
        }
    }

    @Override
    public boolean doesAnchorToggle() {
        return anchorToggle;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public AnchoredSettingComponentImpl setAnchorToggle(boolean anchorToggle) {
        this.anchorToggle = anchorToggle;
        return this;
    }

    /**
     * Get the SettingController that shows this component.
     */
    public final SettingController getController() {
        return controller;
    }

    /**
     * Convenience method to get SettingsManager.
     */
    public final SettingsManager getSettingsManager() {
        return controller.getSettingsManager();
    }

    /**
     * Gets the R.id of the view this component is tied to.
     * @return The R.id of the attached view.
     */
    @Override
    public final int getAnchorID() {
        return anchorID;
    }

    /**
     * Shows this component through the controller, anchored to its view.
     */
    @Override
    public final void showSelf() {
        // Passes null as the anchor if setAnchoredView has not been called.
        controller.showSettings(getAnchoredView(), this);
    }

    @Override
    public int getBarIcon() {
        return barIcon;
    }

    @Override
    public int getMenuIcon() {
        return menuIcon;
    }
}
