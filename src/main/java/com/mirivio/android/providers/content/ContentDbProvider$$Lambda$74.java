/*
 * Wraps a ContentDbProvider, a Where and a Func1 as a DbProviderImpl.DbQuery; run passes the
 * Where, the Func1 and the CursorContainer to _lambda$getContentsMap$96.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class ContentDbProvider$$Lambda$74 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final Where arg$2;
    private final Func1 arg$3;

    /**
     * The Func1 is stored but not applied here; any call to it happens inside the provider method,
     * so it must stay usable until run fires.
     */
    private ContentDbProvider$$Lambda$74(ContentDbProvider contentDbProvider, Where where, Func1 func1) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = where;
        this.arg$3 = func1;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, Where where, Func1 func1) {
        return new ContentDbProvider$$Lambda$74(contentDbProvider, where, func1);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The result of the provider method is returned unchanged.
        return this.arg$1._lambda$getContentsMap$96(this.arg$2, this.arg$3, cursorContainer);
    }
}
