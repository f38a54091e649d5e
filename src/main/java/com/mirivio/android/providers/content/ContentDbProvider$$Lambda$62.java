/*
 * Captures a ContentDbProvider, a boolean and a String as a DbProviderImpl.DbQuery; run forwards
 * the boolean, the String and the CursorContainer to _lambda$resetImagesOnlyStatus$86.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$62 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final boolean arg$2;
    private final String arg$3;

    /**
     * The boolean is copied by value when the object is built, so later changes to the caller's
     * variable do not affect what run passes on.
     */
    private ContentDbProvider$$Lambda$62(ContentDbProvider contentDbProvider, boolean flag, String str) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = flag;
        this.arg$3 = str;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, boolean flag, String str) {
        return new ContentDbProvider$$Lambda$62(contentDbProvider, flag, str);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Arguments go to the provider method in the order boolean, String, CursorContainer, and
        // its result is returned unchanged.
        return this.arg$1._lambda$resetImagesOnlyStatus$86(this.arg$2, this.arg$3, cursorContainer);
    }
}
