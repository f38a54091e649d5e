package com.mirivio.android.content;

/**
 * A fixed-layout book's rendition:spread property; UNKNOWN until the package document was read.
 */
public enum RenditionSpreadType {
    UNKNOWN,
    NONE,
    LANDSCAPE,
    PORTRAIT,
    BOTH,
    AUTO;

    public static RenditionSpreadType getDefaultSpreadType() {
        return UNKNOWN;
    }

    /**
     * Reads a stored name or a package document value ("landscape", "auto", ...) in any case;
     * anything else is UNKNOWN.
     */
    public static RenditionSpreadType fromText(String text) {
        if (text != null) {
            for (RenditionSpreadType type : values()) {
                if (type.name().equalsIgnoreCase(text.trim())) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
