package com.mirivio.android.providers.api.onestore.responses.changes.tag;

/**
 * System tags are known by name, user tags (shelves) by their server id.
 */
public enum TagType {
    SystemTag,
    UserTag
}
