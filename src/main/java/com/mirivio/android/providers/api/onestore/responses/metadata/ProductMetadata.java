/*
 * Base for product metadata that Gson fills from a store response, holding the fields all product
 * kinds share. Subclasses provide a transformer, and toContent and toPrice delegate to it to build
 * the app's content and price objects.
 */
package com.mirivio.android.providers.api.onestore.responses.metadata;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Price;

import java.util.List;

public abstract class ProductMetadata<T extends Content> {

    @SerializedName ("RevisionId")
    public String mRevisionId;

    @SerializedName ("Title")
    public String mTitle;

    @SerializedName ("Slug")
    String mSlug;

    @SerializedName ("Publisher")
    Publisher mPublisher;

    @SerializedName ("Description")
    String mDescription;

    @SerializedName ("Contributors")
    List<String> mContributors;

    @SerializedName ("DownloadUrls")
    List<DownloadUrl> mDownloadUrls;

    @SerializedName ("CoverImageId")
    String mCoverImageId;

    @SerializedName ("CurrentDisplayPrice")
    LibrarySyncPrice mCurrentDisplayPrice;

    @SerializedName ("CurrentLoveDisplayPrice")
    LibrarySyncPrice mCurrentLoveDisplayPrice;

    @SerializedName ("CurrentLovePointsPrice")
    Long mCurrentLovePointsPrice;

    /**
     * Gson leaves this false when the JSON omits it.
     */
    @SerializedName ("IsEligibleForKoboLove")
    boolean mIsEligibleForKoboLove;

    /**
     * The shown subclass returns a new transformer on each call, so toContent and toPrice share no
     * state.
     */
    abstract MetadataTransformer<T, ? extends ProductMetadata<T>> getTransformer();

    public T toContent () {
        return getTransformer().toContent();
    }

    public Price toPrice () {
        return getTransformer().toPrice();
    }

}
