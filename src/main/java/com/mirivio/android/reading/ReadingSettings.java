package com.mirivio.android.reading;

import android.content.res.Configuration;

import com.mirivio.android.Application;

/**
 * A snapshot of the reading settings: appearance, orientation, landscape layout, volume-key
 * paging and brightness. The reader asks it for the page layout to use.
 */
public class ReadingSettings {
    private final int landscapeLayout;

    public ReadingSettings(EpubAppearance appearance, int orientation, int landscapeLayout,
                           boolean turnPagesByVolumeButtons, int brightnessLevel) {
        this.landscapeLayout = landscapeLayout;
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
