package com.mirivio.android.providers.api.onestore.responses.changes.tag;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the tag rename call.
 */
public final class TagRenameRequest {
    @SerializedName("Name")
    final String mName;

    public TagRenameRequest(String name) {
        mName = name;
    }
}
