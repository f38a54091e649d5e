package com.mirivio.android.providers.api.onestore.responses.changes.tag;

/**
 * Kind of item a tag holds. Stored and read by constant name.
 */
public enum TagItemType {
    ProductRevisionTagItem
}
