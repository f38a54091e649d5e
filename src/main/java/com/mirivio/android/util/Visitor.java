package com.mirivio.android.util;

/**
 * Receives the items of a search one at a time.
 */
public interface Visitor<T> {

    void visit(T item);
}
