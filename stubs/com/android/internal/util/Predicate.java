/*
 * Stand-in for the platform's hidden com.android.internal.util.Predicate, which SDK 35 no longer
 * has: a test on one value, as the app's filters call it.
 */
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
