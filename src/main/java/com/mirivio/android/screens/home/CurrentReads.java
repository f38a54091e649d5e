package com.mirivio.android.screens.home;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;

import java.util.List;

/**
 * Result of one split: the active reads, then the decayed ones, each kept in provider order.
 */
final class CurrentReads {
    final List<LibraryItem<Content>> active;
    final List<LibraryItem<Content>> decayed;

    CurrentReads(List<LibraryItem<Content>> active, List<LibraryItem<Content>> decayed) {
        this.active = active;
        this.decayed = decayed;
    }
}
