package com.mirivio.android.content;

import com.mirivio.android.content.library.item.LibraryItem;

/**
 * Questions about a content holder that depend on which kind of holder it is.
 */
public final class ContentHolderHelper {

    private ContentHolderHelper() {
    }

    /**
     * Only a library item knows its entitlement; any other holder is not a preview.
     */
    public static boolean isPreview(ContentHolderInterface<? extends Content> contentHolder) {
        return contentHolder instanceof LibraryItem && ((LibraryItem<?>) contentHolder).isPreview();
    }
}
