package com.mirivio.android.content;

/**
 * What a spotlight/widget entry shows of an item.
 */
public interface SpotlightItem {

    String getId();

    String getTitle();

    String getAuthor();

    String getDescription();

    String getImageId();

    int getRating();
}
