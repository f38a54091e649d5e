/*
 * Book-specific product metadata parsed by Gson, adding language, ISBN, subtitle, series and
 * applicable subscription ids to the shared product fields.
 */
package com.mirivio.android.providers.api.onestore.responses.metadata;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.content.Volume;

import java.util.List;

public class BookMetadata extends ProductMetadata<Volume> {

    @SerializedName ("Language")
    String mLanguage;

    @SerializedName ("Isbn")
    String mIsbn;

    @SerializedName ("Subtitle")
    String mSubtitle;

    @SerializedName ("Series")
    Series mSeries;

    @SerializedName ("ApplicableSubscriptions")
    List<String> mApplicableSubscriptions;

    /**
     * Each call wraps this object in a fresh transformer.
     */
    @Override
    MetadataTransformer<Volume, BookMetadata> getTransformer() {
        return new BookMetadataTransformer(this);
    }
}
