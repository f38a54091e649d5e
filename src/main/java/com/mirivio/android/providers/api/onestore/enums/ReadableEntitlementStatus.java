package com.mirivio.android.providers.api.onestore.enums;

/**
 * Status of a readable entitlement. Stored and read by constant name.
 */
public enum ReadableEntitlementStatus {
    Active,
    Inactive
}
