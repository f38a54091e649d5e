/*
 * Maps a ReadableEntitlement to a ContentValues row and back, column by column, with enums stored
 * under their toString names and the revision id stored under ProductId. The two methods must stay
 * in step, since every column that toContentValues writes is read back by fromContentValues under
 * the same name. The active period is split into separate start and end date columns.
 */
package com.mirivio.android.providers.api.onestore.responses.entitlements;

import android.content.ContentValues;

import com.google.common.base.Enums;
import com.mirivio.android.providers.api.onestore.enums.OriginCategory;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementStatus;
import com.mirivio.android.providers.api.onestore.responses.products.Period;
import com.mirivio.android.util.ContentValuesHelper;

final class ReadingEntitlementTransformer {

	static ContentValues toContentValues(ReadableEntitlement e) {		
		ContentValues cv = new ContentValues();
		
		ContentValuesHelper.put(cv, "EntitlementId", 	e.mId);
		// The null check avoids calling toString on a null enum.
		ContentValuesHelper.put(cv, "Accessibility", 	(e.mAccessibility != null) ? e.mAccessibility.toString() : null);
		ContentValuesHelper.put(cv, "Status", 			(e.mStatus != null) ? e.mStatus.toString() : null);
		ContentValuesHelper.put(cv, "SubscriptionEntitlementId", 	e.mSubscriptionEntitlementId);
		// The revision id goes under ProductId, and fromContentValues reads it back from that same
		// key.
		ContentValuesHelper.put(cv, "ProductId", 		e.mRevisionId);
		ContentValuesHelper.put(cv, "CrossRevisionId", e.mCrossRevisionId);
		
		// When there is no active period, neither date column is written.
		if (e.mActivePeriod != null) {
			ContentValuesHelper.put(cv, "ActivePeriodStartDate", e.mActivePeriod.mStartDate);
			ContentValuesHelper.put(cv, "ActivePeriodEndDate", 	e.mActivePeriod.mEndDate);
		}
		
		ContentValuesHelper.put(cv, "LastModifiedDate", 	e.mDateLastModified);
		ContentValuesHelper.put(cv, "CreationDate", 		e.mDateCreated);
		ContentValuesHelper.put(cv, "IsRemoved", 			e.mIsRemoved);
		ContentValuesHelper.put(cv, "IsLocked", 			e.mIsLocked);

		// The two primitive flags are put directly because they cannot be null.
		cv.put("IsSentToServer", e.mIsSentToServer);
		cv.put("IsTransient", e.mIsTransient);
		ContentValuesHelper.put(cv, "OriginCategory", e.mOriginCategory != null ? e.mOriginCategory.toString() : null);
		
		return cv;
	}

	static ReadableEntitlement fromContentValues(ContentValues cv) {
		ReadableEntitlement e = new ReadableEntitlement();
		e.mId = 							ContentValuesHelper.getAsString(cv, "EntitlementId");
		e.mDateCreated = 					ContentValuesHelper.getAsLong(cv, 	"CreationDate");
		e.mDateLastModified = 				ContentValuesHelper.getAsLong(cv, 	"LastModifiedDate");
		// mActivePeriod is always non-null after loading, even when toContentValues skipped the
		// dates because the period was null, so a round trip does not keep a null period.
		e.mActivePeriod = 					createPeriodFromValues(cv);
		e.mIsRemoved = 						ContentValuesHelper.getAsBoolean(cv, 	"IsRemoved");
		e.mIsLocked = 						ContentValuesHelper.getAsBoolean(cv, 	"IsLocked");
		// Unrecognised enum names become null through orNull with no default, unlike the state
		// fields in the tag transformer.
		e.mAccessibility = 					Enums.getIfPresent(ReadableEntitlementAccessibility.class, 	ContentValuesHelper.getAsString(cv, "Accessibility")).orNull();
		e.mStatus = 						Enums.getIfPresent(ReadableEntitlementStatus.class, 		ContentValuesHelper.getAsString(cv, "Status")).orNull();
		e.mSubscriptionEntitlementId = 		ContentValuesHelper.getAsString(cv, "SubscriptionEntitlementId");
		e.mCrossRevisionId = 				ContentValuesHelper.getAsString(cv, "CrossRevisionId");
		e.mRevisionId = 					ContentValuesHelper.getAsString(cv, "ProductId");
		
		e.mIsSentToServer = ContentValuesHelper.getAsBoolean(cv, "IsSentToServer");
		e.mIsTransient = ContentValuesHelper.getAsBoolean(cv, "IsTransient");		
		e.mOriginCategory = Enums.getIfPresent(OriginCategory.class, ContentValuesHelper.getAsString(cv, "OriginCategory")).orNull();

		return e;
	}
	
	private static Period createPeriodFromValues(ContentValues cv) {
		Period period = new Period();
		period.mStartDate = ContentValuesHelper.getAsLong(cv, "ActivePeriodStartDate");
		period.mEndDate = 	ContentValuesHelper.getAsLong(cv, "ActivePeriodEndDate");
		return period;
	}

	private ReadingEntitlementTransformer() {
	}
}
