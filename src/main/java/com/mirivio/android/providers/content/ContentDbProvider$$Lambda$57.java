/*
 * Holds a ContentDbProvider, a ContentValues and two Strings as a DbProviderImpl.DbQuery; run
 * forwards the ContentValues, both Strings and the CursorContainer to
 * _lambda$setIsFrictionlessReadingEnabled$81.
 */
package com.mirivio.android.providers.content;

import android.content.ContentValues;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$57 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final ContentValues arg$2;
    private final String arg$3;
    private final String arg$4;

    /**
     * ContentValues is mutable and only its reference is kept, so values the caller puts into it
     * after building this query but before run fires are the ones the provider method receives.
     */
    private ContentDbProvider$$Lambda$57(ContentDbProvider contentDbProvider, ContentValues contentValues, String str, String str2) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = contentValues;
        this.arg$3 = str;
        this.arg$4 = str2;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, ContentValues contentValues, String str, String str2) {
        return new ContentDbProvider$$Lambda$57(contentDbProvider, contentValues, str, str2);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Parameter order is ContentValues, arg$3, arg$4, then the CursorContainer, matching the
        // factory's argument order.
        return this.arg$1._lambda$setIsFrictionlessReadingEnabled$81(this.arg$2, this.arg$3, this.arg$4, cursorContainer);
    }
}
