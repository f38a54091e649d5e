/*
 * Contract for reporting the supported and applied filter types and applying a new one.
 */
package com.mirivio.android.ui;

import com.mirivio.android.content.filters.FilterType;

import java.util.Set;

public interface Filterable {

    Set<FilterType> getSupportedFilters();

    FilterType getAppliedFilter();

    void applyFilter(FilterType filterType);

}
