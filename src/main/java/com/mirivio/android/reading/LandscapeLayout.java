/*
 * Lists the landscape page layouts, one page or two, each holding the drawable selector returned
 * by getIconResource.
 */
package com.mirivio.android.reading;

import com.mirivio.android.tw.R;

public enum LandscapeLayout {

    ONE_PAGE_LAYOUT(R.drawable.icon_settings_one_page_selector),
    TWO_PAGE_LAYOUT(R.drawable.icon_settings_two_page_selector);

    private int icon;

    private LandscapeLayout(int icon) {
        this.icon = icon;
    }

    public int getIconResource() {
        return icon;
    }
}
