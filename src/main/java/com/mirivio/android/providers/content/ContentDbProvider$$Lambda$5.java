/*
 * Captures a String, a List and a SortType with a ContentDbProvider and, on run, passes them with
 * the cursor container to _lambda$getLibraryContents$30, returning its result.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.content.SortType;
import com.mirivio.android.providers.DbProviderImpl;

import java.util.List;

final class ContentDbProvider$$Lambda$5 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final List arg$3;
    /**
     * The SortType chosen at creation is fixed for this instance because the field is final, so
     * using a different SortType needs a new query from lambdaFactory$.
     */
    private final SortType arg$4;

    private ContentDbProvider$$Lambda$5(ContentDbProvider contentDbProvider, String str, List list, SortType sortType) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = list;
        this.arg$4 = sortType;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, List list, SortType sortType) {
        return new ContentDbProvider$$Lambda$5(contentDbProvider, str, list, sortType);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$getLibraryContents$30(this.arg$2, this.arg$3, this.arg$4, container);
    }
}
