/*
 * Binds a ContentDbProvider and a List into a DbProviderImpl.DbQuery object, so that the
 * provider's _lambda$updateContentRevisionIds$97 method can be handed to code that supplies a
 * CursorContainer later.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.List;

final class ContentDbProvider$$Lambda$75 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider provider;
    private final List list;

    private ContentDbProvider$$Lambda$75(ContentDbProvider contentDbProvider, List list) {
        this.provider = contentDbProvider;
        this.list = list;
    }

    /**
     * This factory is the only way to build an instance because the constructor is private, and
     * each call returns a new object.
     */
    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, List list) {
        return new ContentDbProvider$$Lambda$75(contentDbProvider, list);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.provider._lambda$updateContentRevisionIds$97(this.list, cursorContainer);
    }
}
