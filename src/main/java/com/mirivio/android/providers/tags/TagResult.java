/*
 * Outcomes of a shelf operation: success, or why it failed.
 */
package com.mirivio.android.providers.tags;

public enum TagResult {
    Success,
    DuplicateName,
    InvalidShelfId
}
