/*
 * Immutable holder of a category id, which the providers here use as the key for database rows and
 * for stored update times. Three shared instances are predefined.
 */
package com.mirivio.android.providers.storecategories;

public class Category {

    public static final Category TOP_50 = new Category("81844d90-8f90-40b0-98e4-f0cb6c3534e7");
    public static final Category FREE_EBOOKS = new Category("4366dcf0-6356-cdb8-7a3e-08d1b79539c6");
    public static final Category NEW_RELEASES = new Category("5257adf7-6c3b-4a53-b190-522d58ebad18");
    private final String mCategoryId;

    public Category(final String categoryId) {
        mCategoryId = categoryId;
    }

    public String getCategoryId() {
        return mCategoryId;
    }
}
