package com.mirivio.android.providers.tags;

/**
 * State of a tag item row in the Tags_Contents table, by name; SYNCED once the server has it.
 */
public enum TagContentState {
    ADDED,
    REMOVED,
    SYNCED
}
