package com.mirivio.android.screens;

/**
 * Where the data that an activity must refresh from came from: the local database or the server.
 */
public enum ContentSource {
    FROM_LOCAL, FROM_REMOTE
}
