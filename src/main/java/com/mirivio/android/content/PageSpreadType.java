package com.mirivio.android.content;

/**
 * Where a fixed-layout page sits in a two-page spread (its spine item's page-spread property).
 */
public enum PageSpreadType {
    NONE,
    LEFT,
    RIGHT,
    CENTER
}
