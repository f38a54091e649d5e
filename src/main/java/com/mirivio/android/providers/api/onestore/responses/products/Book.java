/*
 * Book product fields that Gson reads from the server's JSON names, exposed through getters on top
 * of the Product base. The series number is kept as a string.
 */
package com.mirivio.android.providers.api.onestore.responses.products;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.api.onestore.responses.metadata.DownloadUrl;

import java.util.List;

public class Book extends Product {
    @SerializedName("ActiveId")
    String activeId;
    @SerializedName("Subtitle")
    String subtitle;
    @SerializedName("SeriesName")
    String seriesName;
    @SerializedName("SeriesNumber")
    String seriesNumber;
    @SerializedName("Isbn")
    String isbn;
    /**
     * Null when the JSON has no such list, because Gson leaves absent fields unset; the same holds
     * for the subscriptions below.
     */
    @SerializedName("RedirectPreviewUrls")
    List<DownloadUrl> redirectPreviewUrls;
    @SerializedName("ApplicableSubscriptions")
    List<String> applicableSubscriptions;

    public String getActiveId() {
        return activeId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getSeriesNumber() {
        return seriesNumber;
    }

    public String getIsbn() {
        return isbn;
    }

    public List<DownloadUrl> getRedirectPreviewUrls() {
        return redirectPreviewUrls;
    }

    public List<String> getApplicableSubscriptions() {
        return applicableSubscriptions;
    }
}
