package com.mirivio.android.reading;

/**
 * Finds the parent row a list item is shown under.
 */
public interface ParentResolver {
    /** @return the parent of the item, or null when it has none. */
    Object getParent(Object data);
}
