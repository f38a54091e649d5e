/*
 * Groups library items under one grouping key and caches a top item, the one that sorts first
 * under the pile's sort type. That top item stands in for the whole pile through the holder
 * interface. Items are keyed by id, so adding an item whose id is already present replaces the old
 * one. Every add, and every removal that deletes something, recomputes the top item with a linear
 * scan. createPile picks a subclass that rejects non-magazine content.
 */
package com.mirivio.android.content;

import com.android.internal.util.Predicate;
import com.mirivio.android.content.library.item.LibraryItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContentPile<V extends Content> implements ContentHolderInterface<V> {

    private final Map<String, LibraryItem<V>> items;
    private LibraryItem<V> topContent;
    /**
     * Used when the constructor receives null; otherwise the shelf sort is narrowed to recently
     * read or title.
     */
    private SortType sortType = SortType.BY_RECENTLY_READ;
    private final String groupingKey;

    private ContentPile(SortType sortType, String groupingKey) {
        this.items = new HashMap<String, LibraryItem<V>>();
        if(sortType != null) {
            this.sortType = determineInnerSortType(sortType);
        }
        this.groupingKey = groupingKey;
    }

    public static <E extends Content> ContentPile<E> createPile(SortType sortType, String groupingKey, boolean isMagazine) {
         return isMagazine ? new MagazinePile<E>(sortType, groupingKey) : new ContentPile<E>(sortType, groupingKey);
    }

    // Pile that only accepts magazine content
    private static class MagazinePile<V extends Content> extends ContentPile<V> {
        private MagazinePile(SortType sortType, String groupingKey) {
            super(sortType, groupingKey);
        }

        @Override
        public void addContent(LibraryItem<V> content) {
            // Checks the wrapped content, not the item; null content also fails instanceof and is
            // rejected.
            if (!(content.getContent() instanceof Magazine)) {
                throw new IllegalArgumentException("Content should be of type MagazineListItem");
            }
            super.addContent(content);
        }
    }

    /**
     * Removes every matching item in one pass. The iterator's remove lets the map change during
     * the walk. The top item is recalculated only if something was removed.
     */
    public boolean removeContent(Predicate<ContentHolderInterface<? extends Content>> predicate) {
        boolean itemRemoved = false;
        Iterator<Map.Entry<String, LibraryItem<V>>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LibraryItem<V>> entry = iterator.next();
            if (predicate.apply(entry.getValue())) {
                iterator.remove();
                itemRemoved = true;
            }
        }
        if (itemRemoved) {
            calculateTopContent();
        }
        return itemRemoved;
    }

    public void addContent(LibraryItem<V> content) {
        // An item with an id that is already present overwrites the old one, so the pile size
        // stays the same.
        items.put(content.getId(), content);
        calculateTopContent();
    }

    private SortType determineInnerSortType(SortType shelfSortType) {
        // Any shelf sort other than BY_RECENTLY_READ becomes BY_TITLE inside the pile.
        return shelfSortType == SortType.BY_RECENTLY_READ ? SortType.BY_RECENTLY_READ : SortType.BY_TITLE;
    }

    /**
     * Keeps the item that compares lowest: a candidate replaces the current top only when
     * compare(top, item) > 0. On ties, whichever item comes first in HashMap iteration order wins.
     */
    private void calculateTopContent() {
        ArrayList<LibraryItem<V>> itemList = new ArrayList<LibraryItem<V>>(items.values());
        if (items.isEmpty()) {
            topContent = null;
        } else {
            topContent = itemList.get(0);
            for (int i = 1; i < itemList.size(); i++) {
                LibraryItem<V> item = itemList.get(i);
                if (sortType.compare(topContent, item) > 0) {
                    topContent = item;
                }
            }
        }
    }

    public LibraryItem<V> getTopContent() {
        return topContent;
    }

    public int getPileSize() {
        return items.size();
    }

    /**
     * Returns the map's live values view, so it reflects later adds and removals.
     */
    public Collection<LibraryItem<V>> getContents() {
        return items.values();
    }

    public ArrayList<String> getContentIds() {
        ArrayList<String> contentIds = new ArrayList<String>(items.size());
        for (LibraryItem<V> item : items.values()) {
            contentIds.add(item.getId());
        }
        return contentIds;
    }

    public SortType getSortType() {
        return sortType;
    }

    @Override
    public String getId() {
        return topContent.getId();
    }

    @Override
    public String getParentId() {
        return null;
    }

    @Override
    public V getContent() {
        return topContent.getContent();
    }

    /**
     * Recently read piles reuse the top item's timestamp. Other sort types scan every item for the
     * largest timestamp, which gives Long.MIN_VALUE if none is larger.
     */
    long getPriorityTimestamp() {
        long maxTimestamp;
        if (sortType == SortType.BY_RECENTLY_READ) {
            maxTimestamp = topContent.getPriorityTimestamp();
        } else {
            maxTimestamp = Long.MIN_VALUE;
            for (LibraryItem<V> item : items.values()) {
                long timestamp = item.getPriorityTimestamp();
                if (timestamp > maxTimestamp) {
                    maxTimestamp = timestamp;
                }
            }
        }
        return maxTimestamp;
    }

    public int getNumContents() {
        return items.size();
    }

}
