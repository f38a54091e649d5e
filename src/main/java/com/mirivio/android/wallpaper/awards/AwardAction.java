/*
 * Lists what awards do on touch, mapping each constant to a display string resource and to a
 * stored preference string, which is its name. getEntries and getEntryValues return parallel
 * arrays in declaration order, and fromPrefValue turns a stored string back into a constant.
 */
package com.mirivio.android.wallpaper.awards;

import android.content.Context;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.tw.R;

public enum AwardAction {
    NONE(R.string.action_none),
    FLEE(R.string.action_flee),
    FOLLOW(R.string.action_follow);

    private final int displayTextId;

    private AwardAction(int displayTextId) {
        this.displayTextId = displayTextId;
    }

    public String getPrefValue() {
        return name();
    }

    public static String[] getEntries(Context context) {
        AwardAction[] values = values();
        String[] entries = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            entries[i] = context.getString(values[i].displayTextId);
        }
        return entries;
    }

    public static String[] getEntryValues() {
        AwardAction[] values = values();
        String[] entryValues = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            entryValues[i] = values[i].getPrefValue();
        }
        return entryValues;
    }

    public static AwardAction fromPrefValue(Context context, String prefValue) {
        AwardAction retVal;
        try {
            retVal = AwardAction.valueOf(prefValue);
        } catch (Exception e) {
            retVal = NONE;
            Log.w(AwardAction.class.getName(), "no AwardAction found for: " + prefValue + " so use " + retVal.name(), e);
        }
        return retVal;
    }
}
