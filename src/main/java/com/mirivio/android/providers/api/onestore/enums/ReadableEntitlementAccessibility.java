/*
 * Levels of access to a readable item; isFullOrEquivalent counts Subscribed as Full and treats
 * every other level as not full.
 */
package com.mirivio.android.providers.api.onestore.enums;

public enum ReadableEntitlementAccessibility {
    None,
    Full,
    Preview,
    Preorder,
    Subscribed,
    Borrowed;

    public boolean isFullOrEquivalent() {
        return this == Full || this == Subscribed;
    }
}
