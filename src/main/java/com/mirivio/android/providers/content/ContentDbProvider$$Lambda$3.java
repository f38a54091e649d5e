/*
 * Holds a raw Collection with a ContentDbProvider so _lambda$saveContents$28 can run later through
 * DbProviderImpl.DbQuery.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.Collection;

final class ContentDbProvider$$Lambda$3 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final Collection arg$2;

    private ContentDbProvider$$Lambda$3(ContentDbProvider provider, Collection collection) {
        this.arg$1 = provider;
        this.arg$2 = collection;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, Collection collection) {
        return new ContentDbProvider$$Lambda$3(provider, collection);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The collection passed is the caller's own reference, not a copy, and it is followed by
        // the cursor container. The method's result is returned unchanged.
        return this.arg$1._lambda$saveContents$28(this.arg$2, cursorContainer);
    }
}
