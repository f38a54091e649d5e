/*
 * Lists the page transition styles, each tied to a string resource, and exposes them as settings.
 * Stored names are read back with a fallback to FADE.
 */
package com.mirivio.android.reading.epub3.transitions;

import com.mirivio.android.Application;
import com.mirivio.android.settings.SettingEnum;
import com.mirivio.android.tw.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Allowed transition types for the EPub3 viewer.
 */
public enum PageTransitionType implements SettingEnum {
    NONE(R.string.transition_none),
    FADE(R.string.transition_fade),
    SLIDE(R.string.transition_slide),

    CURL(R.string.transition_curl)
    ;

    private int displayString;

    /**
     * valueOf is case-sensitive, so "CURL" gives CURL while "curl" or an unknown name gives FADE.
     */
    public static PageTransitionType safeValueOf(String type) {
        try {
            return PageTransitionType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return FADE;
        }
    }

    /**
     * Returns a new list holding every constant in declaration order.
     */
    public static List<PageTransitionType> enabledValues() {
        List<PageTransitionType> enabledTypes = new ArrayList<>();
        for (PageTransitionType type: values()) {
            enabledTypes.add(type);
        }
        return enabledTypes;
    }

    PageTransitionType(int displayString) {
        this.displayString = displayString;
    }

    @Override
    public int getSettingIcon() {
        return 0;
    }

    @Override
    public CharSequence getSettingText() {
        return Application.getContext().getText(displayString);
    }

    /**
     * Returning name() keeps toString output readable by safeValueOf.
     */
    @Override
    public String toString() {
        return name();
    }
}
