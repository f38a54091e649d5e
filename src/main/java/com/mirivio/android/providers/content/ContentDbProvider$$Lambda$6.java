/*
 * Binds a ContentDbProvider, a String and a Visitor into a DbProviderImpl.DbQuery; run passes the
 * String, the Visitor and the CursorContainer to _lambda$searchLibraryContents$31.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.util.Visitor;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$6 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final Visitor arg$3;

    /**
     * The Visitor is stored as given; it is not called here, and any use of it happens only inside
     * the provider method once run fires.
     */
    private ContentDbProvider$$Lambda$6(ContentDbProvider contentDbProvider, String str, Visitor visitor) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = visitor;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, Visitor visitor) {
        return new ContentDbProvider$$Lambda$6(contentDbProvider, str, visitor);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Returns the provider method's Object result unchanged, so the caller gets back exactly
        // what the provider method produces.
        return this.arg$1._lambda$searchLibraryContents$31(this.arg$2, this.arg$3, cursorContainer);
    }
}
