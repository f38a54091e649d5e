package com.mirivio.android.settings;

import android.view.View;

/**
 * A setting component shown from a button of the setting bar (its anchor).
 */
public interface AnchoredSettingComponent extends SettingComponent {
    View getAnchoredView();

    void setAnchoredView(View view);

    void setAnchorSelected(boolean selected);

    /** Whether the component stays active (its anchor selected) while shown. */
    boolean doesAnchorToggle();

    int getAnchorID();

    void showSelf();

    int getBarIcon();

    int getMenuIcon();
}
