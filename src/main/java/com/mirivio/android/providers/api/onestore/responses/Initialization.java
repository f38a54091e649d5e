package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

/**
 * The initialization response. Resources starts non-null, so an empty Initialization answers its
 * getters with nulls rather than throwing.
 */
public class Initialization {
    @SerializedName("Resources") Resources resources = new Resources();

    public Resources getResources() {
        return resources;
    }
}
