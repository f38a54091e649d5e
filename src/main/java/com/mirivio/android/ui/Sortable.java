/*
 * Exposes a current sort type, a way to change it, and the supported types.
 */
package com.mirivio.android.ui;

import com.mirivio.android.content.SortType;

import java.util.Set;

public interface Sortable {
    void changeSortType(SortType sortType);

    SortType getSortType();

    Set<SortType> getSupportedSortTypes();
}
