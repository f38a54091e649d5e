package com.mirivio.android.providers.api.onestore.enums;

/**
 * Unit of the interval in a subscription's sync specification. Stored and read by constant name.
 */
public enum IntervalUnitType {
    Hours,
    Days,
    Weeks,
    Months
}
