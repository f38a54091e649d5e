package com.mirivio.android.screens;

import java.util.List;

/**
 * The items behind a BaseListAdapter, in the order the list shows them.
 */
public interface ListModel<T> extends Iterable<T> {

    int size();

    boolean isEmpty();

    T get(int position);

    List<T> getList();

    void setList(List<? extends T> list);

    void add(T item);

    void add(int index, T item);

    void addAll(List<? extends T> list);

    T remove(int position);

    boolean remove(T item);

    void clear();
}
