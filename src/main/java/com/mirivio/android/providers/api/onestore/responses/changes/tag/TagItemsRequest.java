package com.mirivio.android.providers.api.onestore.responses.changes.tag;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Body of the calls that add items to a tag or remove them from it.
 */
public final class TagItemsRequest {
    @SerializedName("Items")
    final List<TagItem> mItems;

    public TagItemsRequest(Collection<TagItem> items) {
        mItems = new ArrayList<TagItem>(items);
    }
}
