/*
 * Extends Entitlement with the revision, period and removal data read from an entitlements JSON
 * response, plus local access, status, origin and sync fields that Gson skips. Conversion to and
 * from ContentValues goes through ReadingEntitlementTransformer, and the predicate methods
 * classify the entitlement from mAccessibility and mOriginCategory.
 */
package com.mirivio.android.providers.api.onestore.responses.entitlements;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.api.onestore.enums.OriginCategory;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementStatus;
import com.mirivio.android.providers.api.onestore.responses.products.Period;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.util.Helper;

public final class ReadableEntitlement extends Entitlement {

	@SerializedName("ActivePeriod")
	public Period mActivePeriod;

	@SerializedName("CrossRevisionId")
	String mCrossRevisionId;
	
	@SerializedName("RevisionId")
	public String mRevisionId;
	
	@SerializedName("SubscriptionEntitlementId")
	String mSubscriptionEntitlementId;

	@SerializedName("IsRemoved")
	public Boolean mIsRemoved;

	public transient ReadableEntitlementStatus mStatus;
	public transient ReadableEntitlementAccessibility mAccessibility;
	public transient OriginCategory mOriginCategory;

	/**
	 * True for new instances, and fromContentValues overwrites it with the stored value.
	 */
	public transient boolean mIsSentToServer = true;
	public transient boolean mIsTransient;

	public ContentValues toContentValues() {
		return ReadingEntitlementTransformer.toContentValues(this);
	}

	public static ReadableEntitlement fromContentValues(ContentValues cv) {
		return ReadingEntitlementTransformer.fromContentValues(cv);
	}

	/**
	 * Subscribed access counts only while subscriptions are available. For example, a Subscribed
	 * entitlement that is not removed, locked or transient is in the library while they are
	 * available and drops out when they are not.
	 */
	public boolean isInLibrary() {
		
		ReadableEntitlementAccessibility[] accessibilities;
		
		if (SubscriptionProvider.getInstance().areSubsAvailable()) {
			accessibilities = new ReadableEntitlementAccessibility[]{
					ReadableEntitlementAccessibility.Full,
					ReadableEntitlementAccessibility.Preview,
					ReadableEntitlementAccessibility.Subscribed
			};
		} else {
			accessibilities = new ReadableEntitlementAccessibility[]{
					ReadableEntitlementAccessibility.Full,
					ReadableEntitlementAccessibility.Preview
			};
		}
		
		// A null IsRemoved or IsLocked is treated as false.
		return !(mIsRemoved != null && mIsRemoved)
				&& !(mIsLocked != null && mIsLocked)
				&& !mIsTransient
				&& Helper.equalsAny(mAccessibility, accessibilities);
	}
	
	public boolean isFullOrEquivalent() {
		// A null accessibility gives false, and otherwise the enum decides.
		return !(mAccessibility == null || !mAccessibility.isFullOrEquivalent());
	}

	public boolean isPreview() {
		return mAccessibility == ReadableEntitlementAccessibility.Preview;
	}

	public boolean isSubscriptionItem() {
		return mAccessibility == ReadableEntitlementAccessibility.Subscribed;
	}

	public boolean isPurchased() {
		return mOriginCategory == OriginCategory.Purchased;
	}

	public boolean isFree() {
		return mOriginCategory == OriginCategory.Free;
	}

}
