package com.mirivio.android.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A flat ListModel over an ArrayList.
 */
public class SimpleListModel<T> implements ListModel<T> {
    private final List<T> list = new ArrayList<>();

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public T get(int position) {
        return list.get(position);
    }

    @Override
    public List<T> getList() {
        return list;
    }

    @Override
    public void setList(List<? extends T> items) {
        list.clear();
        if (items != null) {
            list.addAll(items);
        }
    }

    @Override
    public void add(T item) {
        list.add(item);
    }

    @Override
    public void add(int index, T item) {
        list.add(index, item);
    }

    @Override
    public void addAll(List<? extends T> items) {
        list.addAll(items);
    }

    @Override
    public T remove(int position) {
        return list.remove(position);
    }

    @Override
    public boolean remove(T item) {
        return list.remove(item);
    }

    @Override
    public void clear() {
        list.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return list.iterator();
    }

    public void sortListbyComparator(Comparator<? super T> comparator) {
        Collections.sort(list, comparator);
    }
}
