package com.garridex.readerlibrary.flow.model;

/**
 * An item that may take part in a multiple selection.
 */
public interface MultiSelectable {
    boolean isSelectable();
}
