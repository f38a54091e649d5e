package com.mirivio.android.screens.home;

import com.mirivio.android.content.ListItem;

import java.util.List;

public interface CarouselContentsFilter<T extends ListItem> {

    /**
     * Changes the given list in place, since nothing is returned.
     */
    void filter(List<T> volumes);

    int size();

    void reset();

    void addToFilter(List<T> volumes);

}
