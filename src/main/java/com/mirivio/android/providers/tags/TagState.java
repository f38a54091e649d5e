package com.mirivio.android.providers.tags;

/**
 * State of a tag row in the Tags table, by name; SYNCED once the server has it.
 */
public enum TagState {
    CREATED,
    RENAMED,
    DELETED,
    SYNCED
}
