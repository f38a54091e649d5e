package com.mirivio.android.providers.api.onestore.enums;

/**
 * How an entitlement came into the library. Stored and read by constant name.
 */
public enum OriginCategory {
    Purchased,
    Free
}
