package com.garridex.readerlibrary.util;

/**
 * Ordered from most to least urgent: a lower ordinal is loaded first.
 */
public enum ImageDownloadPriority {
    HIGHEST,
    MEDIUM,
    LOWEST
}
