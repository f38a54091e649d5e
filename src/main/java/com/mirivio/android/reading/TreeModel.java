/*
 * Keeps the raw items in one list and the shown rows, parent rows included, in another. Every
 * change to the items re-sorts them and rebuilds the rows. All reads (size, get, getList,
 * iterator) go to the rows. A parent that is a ListItem is compared by its id, and any other
 * parent by equals.
 */
package com.mirivio.android.reading;

import com.mirivio.android.content.ListItem;
import com.mirivio.android.screens.ListModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A two-level ListModel: the items sorted by the comparator, each run of items with the same
 * parent shown under one row for that parent. Parent rows are made by the resolver and are not
 * items themselves.
 */
public class TreeModel<T> implements ListModel<T> {
    private final ParentResolver resolver;
    private final Comparator<T> comparator;
    private final List<T> items = new ArrayList<>();
    private final List<T> rows = new ArrayList<>();

    public TreeModel(ParentResolver resolver, Comparator<T> comparator) {
        this.resolver = resolver;
        this.comparator = comparator;
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        // Items with the same parent form one run only if the comparator puts them next to each
        // other; otherwise their parent row appears again at each run.
        Collections.sort(items, comparator);
        rows.clear();
        Object lastKey = null;
        for (T item : items) {
            Object parent = resolver.getParent(item);
            // Comparing ListItem ids lets two separate parent objects for the same item collapse
            // into one row.
            Object key = parent instanceof ListItem ? ((ListItem) parent).getId() : parent;
            if (parent != null && (lastKey == null || !lastKey.equals(key))) {
                rows.add((T) parent);
            }
            // This is set even when the parent is null. With items a and b under parent p, then c
            // with none, then d under p, the rows come out as p, a, b, c, p, d.
            lastKey = key;
            rows.add(item);
        }
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public T get(int position) {
        return rows.get(position);
    }

    @Override
    public List<T> getList() {
        return rows;
    }

    @Override
    public void setList(List<? extends T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        rebuild();
    }

    @Override
    public void add(T item) {
        items.add(item);
        rebuild();
    }

    /** Items keep the comparator's order, so the index is not used. */
    @Override
    public void add(int index, T item) {
        add(item);
    }

    @Override
    public void addAll(List<? extends T> list) {
        items.addAll(list);
        rebuild();
    }

    @Override
    public T remove(int position) {
        // The position indexes rows, so it may point at a parent row; that row is not in items, so
        // nothing is removed, and the row is still returned.
        T row = rows.get(position);
        if (items.remove(row)) {
            rebuild();
        }
        return row;
    }

    @Override
    public boolean remove(T item) {
        boolean removed = items.remove(item);
        if (removed) {
            rebuild();
        }
        return removed;
    }

    @Override
    public void clear() {
        // Rows are cleared directly, since rebuilding from an empty item list would only give an
        // empty row list.
        items.clear();
        rows.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return rows.iterator();
    }
}
