/*
 * Holds the publisher name read from the "Name" JSON field.
 */
package com.mirivio.android.providers.api.onestore.responses.metadata;

import com.google.gson.annotations.SerializedName;

class Publisher {
    @SerializedName("Name")
    String mName;
}
