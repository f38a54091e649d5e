/*
 * Holds a publication's Description text as Gson reads it from the server JSON.
 */
package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

public class PublicationDescriptionResponse {
    @SerializedName("Description") String description;

    public String getDescription() {
        return description;
    }
}
