package com.mirivio.android.settings;

import android.content.Context;

/**
 * A bar button that runs an action when shown instead of opening content.
 */
public abstract class TaskComponent extends AnchoredSettingComponentImpl {

    public TaskComponent(Context context, SettingController controller, int anchorID, int barIconID, int menuIconID) {
        super(context, controller, anchorID, barIconID, menuIconID);
    }
}
