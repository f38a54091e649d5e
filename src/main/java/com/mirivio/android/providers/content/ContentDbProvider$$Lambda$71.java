/*
 * Captures a ContentDbProvider, a Where and an int as a DbProviderImpl.DbQuery; run passes the
 * Where, the int and the CursorContainer to _lambda$getCurrentReads$95.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$71 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final Where arg$2;
    private final int arg$3;

    /**
     * The int is copied at construction, so a later change to the caller's variable has no effect,
     * while the Where is kept by reference.
     */
    private ContentDbProvider$$Lambda$71(ContentDbProvider contentDbProvider, Where where, int value) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = where;
        this.arg$3 = value;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, Where where, int value) {
        return new ContentDbProvider$$Lambda$71(contentDbProvider, where, value);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Returns whatever the provider method returns, with no conversion.
        return this.arg$1._lambda$getCurrentReads$95(this.arg$2, this.arg$3, cursorContainer);
    }
}
