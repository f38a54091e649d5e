package com.mirivio.android.providers.api.onestore.enums;

/**
 * Status of a book subscription entitlement. Stored and read by constant name.
 */
public enum SubscriptionStatus {
    Active,
    Cancelled,
    Inactive
}
