package com.mirivio.android.reading;

import android.content.res.Configuration;

import com.mirivio.android.Application;

/**
 * A snapshot of the reading settings: appearance, orientation, landscape layout, volume-key
 * paging and brightness.
 */
public class ReadingSettings {
    private final EpubAppearance appearance;
    private final int orientation;
    private final int landscapeLayout;
    private final boolean turnPagesByVolumeButtons;
    private final int brightnessLevel;

    public ReadingSettings(EpubAppearance appearance, int orientation, int landscapeLayout,
                           boolean turnPagesByVolumeButtons, int brightnessLevel) {
        this.appearance = appearance;
        this.orientation = orientation;
        this.landscapeLayout = landscapeLayout;
        this.turnPagesByVolumeButtons = turnPagesByVolumeButtons;
        this.brightnessLevel = brightnessLevel;
    }

    /**
     * @return the landscape layout (the ordinal of LandscapeLayout) while the screen is in
     * landscape; in portrait always the one-page layout.
     */
    public int getLandscapeLayoutForOrientation() {
        int current = Application.getContext().getResources().getConfiguration().orientation;
        return current == Configuration.ORIENTATION_LANDSCAPE ? landscapeLayout : LandscapeLayout.ONE_PAGE_LAYOUT.ordinal();
    }
}
