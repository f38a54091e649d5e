/*
 * Three levels of access to content: none, a preview, or full.
 */
package com.garridex.readerlibrary.content;

public enum ContentAccessibility {
    NONE,
    PREVIEW,
    FULL
}
