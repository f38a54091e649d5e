package com.mirivio.android.content;

/**
 * An entry of a list screen, named by its id and the id of the item it belongs to (or null).
 */
public interface ListItem {

    String getId();

    String getParentId();
}
