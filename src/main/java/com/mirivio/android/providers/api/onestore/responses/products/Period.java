package com.mirivio.android.providers.api.onestore.responses.products;

/**
 * A span of time in milliseconds. The JSON carries "From" and "To" as date strings; PeriodAdapter
 * converts them.
 */
public class Period {
    public long mStartDate;
    public long mEndDate;
}
