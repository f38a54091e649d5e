/*
 * Carries a raw Collection with a ContentDbProvider and, when run, hands it and the cursor
 * container to _lambda$updatePulseData$44.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.Collection;

final class ContentDbProvider$$Lambda$19 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final Collection arg$2;

    private ContentDbProvider$$Lambda$19(ContentDbProvider provider, Collection collection) {
        this.arg$1 = provider;
        // Only the reference is kept and the collection is not copied, so the method sees the
        // collection's contents as they are when run is called.
        this.arg$2 = collection;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, Collection collection) {
        return new ContentDbProvider$$Lambda$19(provider, collection);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$updatePulseData$44(this.arg$2, cursorContainer);
    }
}
