/*
 * Top-level dropdown destinations (home, library, store) exposed as list items. Each constant uses
 * its enum name as its ID and has no parent. toString looks up the label's string resource through
 * the application context, so the shown text follows the app's current resources.
 */
package com.mirivio.android.screens.nav;

import com.mirivio.android.Application;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.tw.R;

public enum ListNavItem implements ListItem {
    HOME(R.string.homepage_dropdown_home) {
        @Override
        public String getId() {
            return name();
        }

        @Override
        public String getParentId() {
            return null;
        }
    },
    LIBRARY(R.string.homepage_dropdown_library) {
        @Override
        public String getId() {
            return name();
        }

        @Override
        public String getParentId() {
            return null;
        }
    },
    STORE(R.string.homepage_dropdown_store) {
        @Override
        public String getId() {
            return name();
        }

        @Override
        public String getParentId() {
            return null;
        }
    },;

    /**
     * String resource ID of the label, looked up again on every toString call.
     */
    private int displayId;

    ListNavItem(int displayId) {
        this.displayId = displayId;
    }

    @Override
    public String toString() {
        return Application.getContext().getString(displayId);
    }
}
