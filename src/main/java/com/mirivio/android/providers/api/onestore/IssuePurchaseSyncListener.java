/*
 * Callback, run with a content ID, that looks up the matching library item and, only when it is a
 * magazine, adds the purchased issue to the library with downloading requested. A missing item or
 * any other content type is ignored. Errors from building the add context or adding the issue are
 * logged and not rethrown, so the caller never sees them.
 */
package com.mirivio.android.providers.api.onestore;

import android.app.Activity;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.adder.AddContentContextBuilder;
import com.mirivio.android.helpers.adder.AddContentToLibraryContext;
import com.mirivio.android.helpers.adder.BookAdder;
import com.mirivio.android.providers.content.SaxLiveContentProvider;

import rx.functions.Action1;

public class IssuePurchaseSyncListener implements Action1<String> {

    private final Activity context;

    public IssuePurchaseSyncListener(Activity context) {
        this.context = context;
    }

    @Override
    public void call(String contentId) {
        LibraryItem<Content> item = SaxLiveContentProvider.getInstance().getLibraryItem(contentId);
        if (item != null && item.getContent().getType() == ContentType.Magazine) {
            try {
                // The context is the activity passed to the constructor, which this listener holds
                // for its whole lifetime.
                AddContentToLibraryContext addContentContext = new AddContentContextBuilder(context, item.getContent(), 3)
                        .shouldDownload(true).build();
                BookAdder.INSTANCE.addPurchasedIssue(addContentContext);
            } catch (Exception e) {
                Log.e(IssuePurchaseSyncListener.class.getSimpleName(), "Could not get the content for id: " + item.getId(), e);
            }
        }
    }
}
