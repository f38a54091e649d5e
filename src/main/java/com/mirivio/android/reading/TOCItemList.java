package com.mirivio.android.reading;

import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.SpineItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chapters of a book in order, each with the spine item it came from when it came from the
 * spine.
 */
public class TOCItemList {
    private final List<EPubItem> items;
    private final List<SpineItem> spineItems;

    public TOCItemList() {
        this(10);
    }

    public TOCItemList(int capacity) {
        items = new ArrayList<>(capacity);
        spineItems = new ArrayList<>(capacity);
    }

    /** The items sorted by their NCX order, or by their navigation order. */
    public TOCItemList(List<EPubItem> epubItems, final boolean ncxOrder) {
        this(epubItems.size());
        List<EPubItem> sorted = new ArrayList<>(epubItems);
        Collections.sort(sorted, (a, b) -> ncxOrder ? Integer.compare(a.getNcxOrder(), b.getNcxOrder())
                : Integer.compare(a.getNavOrder(), b.getNavOrder()));
        for (EPubItem item : sorted) {
            add(item, null);
        }
    }

    public void add(EPubItem item, SpineItem spineItem) {
        items.add(item);
        spineItems.add(spineItem);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public EPubItem getEPubItem(int index) {
        return items.get(index);
    }

    public SpineItem getSpineItem(int index) {
        return spineItems.get(index);
    }

    public List<EPubItem> getEPubItems() {
        return items;
    }

    /** @return the byte size of all the chapters. */
    public long getContentByteSizeSum() {
        return getContentByteSizeSum(items.size() - 1);
    }

    /** @return the byte size of the chapters up to and with the given one. */
    public long getContentByteSizeSum(int lastChapter) {
        long sum = 0;
        for (int i = 0; i <= lastChapter && i < items.size(); i++) {
            sum += items.get(i).getSize();
        }
        return sum;
    }
}
