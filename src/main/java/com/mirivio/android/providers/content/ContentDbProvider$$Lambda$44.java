/*
 * Defers _lambda$getTasteProfileFeedback$68 on a ContentDbProvider, carrying a String, two
 * Collections and a List until run provides the cursor container; the provider's result is
 * returned as is.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.util.Collection;
import java.util.List;

final class ContentDbProvider$$Lambda$44 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final Collection arg$3;
    /**
     * Both Collections share a type, so their order matters: the first goes before the second in
     * the provider call, and swapping them at the factory would still compile but pass them in
     * swapped roles.
     */
    private final Collection arg$4;
    /**
     * Raw List kept by reference; this class never reads or changes it.
     */
    private final List arg$5;

    private ContentDbProvider$$Lambda$44(ContentDbProvider contentDbProvider, String str, Collection collection, Collection collection2, List list) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = collection;
        this.arg$4 = collection2;
        this.arg$5 = list;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, Collection collection, Collection collection2, List list) {
        return new ContentDbProvider$$Lambda$44(contentDbProvider, str, collection, collection2, list);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$getTasteProfileFeedback$68(this.arg$2, this.arg$3, this.arg$4, this.arg$5, container);
    }
}
