package com.mirivio.android.settings;

import android.view.View;

/**
 * A component whose content is shown in the setting bubble under a title.
 */
public interface ContentSettingComponent extends AnchoredSettingComponent {
    int getTitleID();

    /** The content view, made again when the orientation changed. */
    View refreshView();
}
