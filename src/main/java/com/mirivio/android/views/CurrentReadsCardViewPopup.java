/*
 * Card popup that passes its origin's string form as the final argument to BaseCardViewPopup, so
 * origin must not be null.
 */
package com.mirivio.android.views;

import android.app.Activity;
import android.view.View;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;

public class CurrentReadsCardViewPopup extends BaseCardViewPopup {

    public CurrentReadsCardViewPopup (Activity activity, View anchorView, ContentHolderInterface<Content> item, Origin origin) {
        super(activity, anchorView, item, origin, origin.toString());
    }
}
