/*
 * Maps the CSS writing-mode keywords to constants. UNDEFINED carries an empty value and
 * fromCssValue skips it when matching, so it is returned only as the fallback.
 */
package com.mirivio.android.reading.common;

/**
 * The CSS writing-mode of a chapter.
 */
public enum WritingMode {
    HORIZONTAL_TB("horizontal-tb"),
    VERTICAL_RL("vertical-rl"),
    VERTICAL_LR("vertical-lr"),
    UNDEFINED("");

    private final String cssValue;

    WritingMode(String cssValue) {
        this.cssValue = cssValue;
    }

    public String getCssValue() {
        return cssValue;
    }

    /** Unknown or empty values give UNDEFINED. */
    public static WritingMode fromCssValue(String value) {
        if (value != null) {
            // Trimming and lowercasing with a fixed locale lets " Vertical-RL " match VERTICAL_RL
            // whatever the device language.
            String trimmed = value.trim().toLowerCase(java.util.Locale.US);
            for (WritingMode mode : values()) {
                if (mode != UNDEFINED && mode.cssValue.equals(trimmed)) {
                    return mode;
                }
            }
        }
        return UNDEFINED;
    }
}
