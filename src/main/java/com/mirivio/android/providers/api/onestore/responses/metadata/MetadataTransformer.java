/*
 * Shared base that turns parsed product metadata into app content and price objects. Subclasses
 * supply the concrete content instance through newContent, and toContent fills the fields common
 * to all products before a subclass adds its own.
 */
package com.mirivio.android.providers.api.onestore.responses.metadata;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.StringUtil;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.content.Price;

abstract class MetadataTransformer<K extends Content, T extends ProductMetadata<K>> {

    final T mMetadata;

    MetadataTransformer(T metadata) {
        this.mMetadata = metadata;
    }

    abstract K newContent();

    /**
     * mPublisher is dereferenced without a check, so it must be non-null. The contributors are
     * joined with ", " into a single author string, and the inverted form is trimmed after
     * StringUtil reorders it.
     */
    K toContent() {
        K content = newContent();

        content.setId(mMetadata.mRevisionId);
        content.setTitle(mMetadata.mTitle);
        content.setPublisher(mMetadata.mPublisher.mName);
        content.setDescription(mMetadata.mDescription);
        // An item whose cover id equals the fixed marker string is tagged with the archive origin
        // and uses its revision id as its image id instead of the cover id.
        if (isInternetArchive()) {
            content.setContentOrigin(ContentOrigin.INTERNET_ARCHIVE);
            content.setImageId(mMetadata.mRevisionId);
        } else {
            content.setImageId(mMetadata.mCoverImageId);
        }
        content.setSlug(mMetadata.mSlug);

        String authors = TextUtils.join(", ", mMetadata.mContributors);
        content.setAuthor(authors);
        content.setInvertedAuthor(StringUtil.invertName(authors).trim());

        return content;
    }

    /**
     * Default and love prices are each set only when present, so either or both may be missing
     * from the result. Love points are narrowed from Long to int by intValue.
     */
    Price toPrice() {
        Price price = new Price(mMetadata.mRevisionId);

        if (mMetadata.mCurrentDisplayPrice != null) {
            price.setValues(Price.Type.DEFAULT, mMetadata.mCurrentDisplayPrice.mCurrencyCode, mMetadata.mCurrentDisplayPrice.mTotalAmount);
        }

        if (mMetadata.mCurrentLoveDisplayPrice != null) {
            price.setValues(Price.Type.LOVE, mMetadata.mCurrentLoveDisplayPrice.mCurrencyCode, mMetadata.mCurrentLoveDisplayPrice.mTotalAmount);
        }

        if (mMetadata.mCurrentLovePointsPrice != null) {
            price.setLovePoints(mMetadata.mCurrentLovePointsPrice.intValue());
        }

        price.setIsEligibleForLoveDiscount(mMetadata.mIsEligibleForKoboLove);

        return price;
    }

    private boolean isInternetArchive() {
        return "c0ffee00-0000-0000-0000-000000000000".equals(mMetadata.mCoverImageId);
    }
}
