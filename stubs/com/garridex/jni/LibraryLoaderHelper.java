package com.garridex.jni;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the native library loader. The native renderer libraries are not part of this
 * build, so nothing is loaded; the names asked for are only remembered.
 */
public class LibraryLoaderHelper {
    private static final Set<String> sRequested = new HashSet<String>();

    private LibraryLoaderHelper() {
    }

    public static synchronized void loadLibrary(Context context, String library) {
        sRequested.add(library);
    }
}
