package com.mirivio.android.content;

/**
 * A list entry that stands for one piece of content (a book, a magazine, a pile of them).
 */
public interface ContentHolderInterface<T extends Content> extends ListItem {

    T getContent();
}
