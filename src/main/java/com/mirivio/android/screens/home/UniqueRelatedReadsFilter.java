/*
 * Removes from a carousel list every item whose ID was recorded earlier through addToFilter, so
 * another carousel does not repeat items already shown. IDs build up across calls until reset
 * clears them.
 */
package com.mirivio.android.screens.home;

import com.mirivio.android.content.ListItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class UniqueRelatedReadsFilter<T extends ListItem> implements CarouselContentsFilter<T> {
    private final Set<String> filterList = new HashSet<>();

    @Override
    public void addToFilter(List<T> visibleContents) {
        for (T content : visibleContents) {
            this.filterList.add(content.getId());
        }
    }

    @Override
    public void filter(List<T> contentsToFilter) {
        if (!this.filterList.isEmpty()) {
            // Walking backwards keeps the remaining indices valid after each removal; for example,
            // removing index 3 does not shift index 2.
            for (int i = contentsToFilter.size() - 1; i >= 0; i--) {
                if (this.filterList.contains(contentsToFilter.get(i).getId())) {
                    contentsToFilter.remove(i);
                }
            }
        }
    }

    @Override
    public int size() {
        return filterList.size();
    }

    @Override
    public void reset() {
        this.filterList.clear();
    }
}
