/*
 * Plain data holder that Gson fills from a store product JSON object, mapping each capitalised
 * JSON key onto a package-private field through its SerializedName annotation. Callers read the
 * result through getters. Only the description can be changed after parsing. Only getImageId
 * applies a rule; every other getter returns its field as parsed.
 */
package com.mirivio.android.providers.api.onestore.responses.products;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.api.onestore.responses.Price;

public class Product {
    /**
     * Gson matches JSON keys by these exact names, case included, so a renamed key in the response
     * leaves the field at its default: null for objects, false, 0 or 0f for primitives.
     */
    @SerializedName("Id")
    String id;
    @SerializedName("Title")
    String title;
    @SerializedName("Description")
    String description;
    @SerializedName("Contributors")
    String contributors;
    @SerializedName("ImageId")
    String imageId;
    @SerializedName("IsContentSharingEnabled")
    boolean isContentSharingEnabled;
    @SerializedName("IsFree")
    boolean isFree;
    @SerializedName("Language")
    String language;
    @SerializedName("Price")
    Price price;
    @SerializedName("ActivePrice")
    Price activePrice;
    @SerializedName("LovePrice")
    Price lovePrice;
    @SerializedName("ActiveLovePrice")
    Price activeLovePrice;
    /**
     * Plain int, unlike the Price objects above, so an absent value reads as 0, not null.
     */
    @SerializedName("LovePointsPrice")
    int lovePointsPrice;
    @SerializedName("ActiveLovePointsPrice")
    int activeLovePointsPrice;
    @SerializedName("EligibleForKoboLoveDiscount")
    boolean eligibleForKoboLoveDiscount;
    @SerializedName("PublisherName")
    String publisherName;
    @SerializedName("Rating")
    float rating;
    @SerializedName("Slug")
    String slug;
    /**
     * The JSON key "TotalRating" lands in a field named numRatings, so searching by key will not
     * find the getter name.
     */
    @SerializedName("TotalRating")
    int numRatings;
    @SerializedName("CrossRevisionId")
    String crossRevisionId;

    public String getId() {
        return id;
    }

    public String getContributors() {
        return contributors;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only mutator in the class, letting a caller replace the parsed description on an already
     * built Product.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The constant's equals is called with imageId as the argument, so a null imageId does not
     * throw and is returned as null.
     */
    public String getImageId() {
        // A placeholder image id falls back to the product id
        return "c0ffee00-0000-0000-0000-000000000000".equals(imageId) ? this.id : imageId;
    }

    public boolean isContentSharingEnabled() {
        return isContentSharingEnabled;
    }

    public boolean isFree() {
        return isFree;
    }

    public String getLanguage() {
        return language;
    }

    public Price getPrice() {
        return price;
    }

    public Price getActivePrice() {
        return activePrice;
    }

    public Price getLovePrice() {
        return lovePrice;
    }

    public Price getActiveLovePrice() {
        return activeLovePrice;
    }

    public int getLovePointsPrice() {
        return lovePointsPrice;
    }

    public int getActiveLovePointsPrice() {
        return activeLovePointsPrice;
    }

    public boolean isEligibleForKoboLoveDiscount() {
        return eligibleForKoboLoveDiscount;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public float getRating() {
        return rating;
    }

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public int getNumRatings() {
        return numRatings;
    }

    public String getCrossRevisionId() {
        return crossRevisionId;
    }
}
