/*
 * Wraps a ContentDbProvider and one String as a DbProviderImpl.DbQuery, which defers the call to
 * _lambda$getAuthorWithMostVolumesInLibrary$33 until a CursorContainer is passed to run.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$8 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider provider;
    private final String argument;

    private ContentDbProvider$$Lambda$8(ContentDbProvider contentDbProvider, String argument) {
        this.provider = contentDbProvider;
        this.argument = argument;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String argument) {
        return new ContentDbProvider$$Lambda$8(contentDbProvider, argument);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Passes the captured String first and the container second, and returns the provider's
        // result unchanged as an Object.
        return this.provider._lambda$getAuthorWithMostVolumesInLibrary$33(this.argument, cursorContainer);
    }
}
