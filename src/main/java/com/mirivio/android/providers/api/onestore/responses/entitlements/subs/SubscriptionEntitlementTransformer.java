/*
 * Converts a book subscription entitlement to and from a flat ContentValues row, using the same
 * column keys in both directions so a stored row rebuilds the object. Writing walks the nested
 * Phases, sliding-window policy and sync specification, skipping any part whose object is null.
 * Reading first builds the whole nested structure and then fills every field from its key, so
 * absent keys leave null fields rather than null parent objects. Enum fields are stored as strings
 * and matched back to constant names on the way in.
 */
package com.mirivio.android.providers.api.onestore.responses.entitlements.subs;

import android.content.ContentValues;

import com.google.common.base.Enums;
import com.mirivio.android.providers.api.onestore.enums.IntervalUnitType;
import com.mirivio.android.providers.api.onestore.enums.SubscriptionStatus;
import com.mirivio.android.providers.api.onestore.responses.products.Period;
import com.mirivio.android.util.ContentValuesHelper;

final class SubscriptionEntitlementTransformer {

    /**
     * Scalar fields are always passed to the helper; the nested parts and the status are added
     * only when their objects are non-null, so the row carries no such keys for a missing Phases
     * or status.
     */
    static ContentValues toContentValues(BookSubscriptionEntitlement bookSubscriptionEntitlement) {
        ContentValues values = new ContentValues();

        ContentValuesHelper.put(values, "SubscriptionId", bookSubscriptionEntitlement.mSubscriptionId);
        ContentValuesHelper.put(values, "Created", bookSubscriptionEntitlement.mDateCreated);
        ContentValuesHelper.put(values, "EndDate", bookSubscriptionEntitlement.mEndDate);
        ContentValuesHelper.put(values, "EntitlementId", bookSubscriptionEntitlement.mId);
        ContentValuesHelper.put(values, "CrossRevisionId", bookSubscriptionEntitlement.mCrossRevisionId);
        ContentValuesHelper.put(values, "IsLocked", bookSubscriptionEntitlement.mIsLocked);
        ContentValuesHelper.put(values, "LastModified", bookSubscriptionEntitlement.mDateLastModified);
        ContentValuesHelper.put(values, "NextBillingDate", bookSubscriptionEntitlement.mNextBillingDate);

        putPhases(bookSubscriptionEntitlement, values);

        // The status is stored as its toString text, and fromContentValues matches it back by
        // constant name, so the two must agree for the status to survive a round trip.
        if (bookSubscriptionEntitlement.mSubscriptionStatus != null) {
            ContentValuesHelper.put(values, "SubscriptionStatus", bookSubscriptionEntitlement.mSubscriptionStatus.toString());
        }

        ContentValuesHelper.put(values, "TierId", bookSubscriptionEntitlement.mTierId);

        return values;
    }

    /**
     * Both helpers dereference mPhases, so this null check guards them.
     */
    private static void putPhases(BookSubscriptionEntitlement bookSubscriptionEntitlement, ContentValues values) {
        if (bookSubscriptionEntitlement.mPhases != null) {

            putSlidingPolicy(bookSubscriptionEntitlement, values);
            putPeriod(bookSubscriptionEntitlement, values);
        }
    }

    private static void putPeriod(BookSubscriptionEntitlement bookSubscriptionEntitlement, ContentValues values) {
        if (bookSubscriptionEntitlement.mPhases.mPeriod != null) {
            ContentValuesHelper.put(values, "Phases_Period_From", bookSubscriptionEntitlement.mPhases.mPeriod.mStartDate);
            ContentValuesHelper.put(values, "Phases_Period_To", bookSubscriptionEntitlement.mPhases.mPeriod.mEndDate);
        }
    }

    private static void putSlidingPolicy(BookSubscriptionEntitlement bookSubscriptionEntitlement, ContentValues values) {
        if (bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy != null) {
            ContentValuesHelper.put(values, "DeferredReadingLimit", bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mDeferredReadingLimit);
            ContentValuesHelper.put(values, "OfflineReadingLimit", bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mOfflineReadingLimit);

            // The reading limits are written whenever the policy exists, but the three sync keys
            // only when both the sync specification and its unit type are non-null; a null unit
            // type also drops the unit count and the threshold.
            if (bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mSyncSpecifications != null
                    && bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mSyncSpecifications.mIntervalUnitType != null) {
                ContentValuesHelper.put(values, "SyncSpecifications_IntervalUnitType",
                        bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mSyncSpecifications.mIntervalUnitType.toString());
                ContentValuesHelper.put(values, "SyncSpecifications_IntervalUnits",
                        bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mSyncSpecifications.mIntervalUnits);
                ContentValuesHelper.put(values, "SyncThreshold",
                        bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mSyncSpecifications.mSyncThreshold);
            }
        }
    }

    /**
     * Each key missing from values reads back as null, because the ContentValues getters return
     * null for absent keys. The result always has non-null Phases, policy, sync specification and
     * period objects, even for a row written without them.
     */
    static BookSubscriptionEntitlement fromContentValues(ContentValues values) {
        BookSubscriptionEntitlement bookSubscriptionEntitlement = initStructure();

        bookSubscriptionEntitlement.mSubscriptionId = values.getAsString("SubscriptionId");
        bookSubscriptionEntitlement.mDateCreated = values.getAsLong("Created");
        bookSubscriptionEntitlement.mEndDate = values.getAsLong("EndDate");
        bookSubscriptionEntitlement.mId = values.getAsString("EntitlementId");
        bookSubscriptionEntitlement.mCrossRevisionId = values.getAsString("CrossRevisionId");
        // getAsBoolean also converts a stored string such as "true" or a number, where non-zero
        // means true.
        bookSubscriptionEntitlement.mIsLocked = values.getAsBoolean("IsLocked");
        bookSubscriptionEntitlement.mDateLastModified = values.getAsLong("LastModified");
        bookSubscriptionEntitlement.mNextBillingDate = values.getAsLong("NextBillingDate");

        fillAccessPolicy(values, bookSubscriptionEntitlement);

        fillPeriod(values, bookSubscriptionEntitlement);

        // A string that names no SubscriptionStatus constant yields null rather than an exception.
        bookSubscriptionEntitlement.mSubscriptionStatus = Enums.getIfPresent(SubscriptionStatus.class, values.getAsString("SubscriptionStatus")).orNull();

        bookSubscriptionEntitlement.mTierId = values.getAsString("TierId");
        return bookSubscriptionEntitlement;
    }

    /**
     * Allocates every nested object up front so the fill helpers can assign fields without null
     * checks.
     */
    private static BookSubscriptionEntitlement initStructure() {
        BookSubscriptionEntitlement bookSubscriptionEntitlement = new BookSubscriptionEntitlement();
        bookSubscriptionEntitlement.mPhases = new Phases();
        bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy = new SlidingWindowDeviceContentAccessPolicy();
        bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mSyncSpecifications = new SyncSpecification();
        bookSubscriptionEntitlement.mPhases.mPeriod = new Period();
        return bookSubscriptionEntitlement;
    }

    private static void fillPeriod(ContentValues values, BookSubscriptionEntitlement bookSubscriptionEntitlement) {
        bookSubscriptionEntitlement.mPhases.mPeriod.mStartDate = values.getAsLong("Phases_Period_From");
        bookSubscriptionEntitlement.mPhases.mPeriod.mEndDate = values.getAsLong("Phases_Period_To");
    }

    private static void fillAccessPolicy(ContentValues values, BookSubscriptionEntitlement bookSubscriptionEntitlement) {
        // An unknown unit type string becomes null, as with the status.
        IntervalUnitType intervalUnitType = Enums.getIfPresent(IntervalUnitType.class, ContentValuesHelper.getAsString(values, "SyncSpecifications_IntervalUnitType")).orNull();

        Integer intervalUnits = values.getAsInteger("SyncSpecifications_IntervalUnits");

        bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mDeferredReadingLimit = values.getAsInteger("DeferredReadingLimit");
        bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mOfflineReadingLimit = values.getAsInteger("OfflineReadingLimit");
        // Interval units and the threshold are read whether or not the unit type resolved, so they
        // are restored whenever their keys are present.
        bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mSyncSpecifications.mIntervalUnits = intervalUnits;
        bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mSyncSpecifications.mIntervalUnitType = intervalUnitType;
        bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy.mSyncSpecifications.mSyncThreshold = values.getAsLong("SyncThreshold");
    }

    /**
     * Only static methods, so no instances.
     */
    private SubscriptionEntitlementTransformer(){}

}
