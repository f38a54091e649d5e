/*
 * Holds a ContentDbProvider, a ContentValues and a String as a DbProviderImpl.DbQuery; run
 * forwards the ContentValues, the String and the CursorContainer to _lambda$updateMagazineZoom$94.
 */
package com.mirivio.android.providers.content;

import android.content.ContentValues;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$70 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final ContentValues arg$2;
    private final String arg$3;

    /**
     * ContentValues is mutable and held only by reference, so the values it carries when run
     * fires, not when the query was built, are what the provider method gets.
     */
    private ContentDbProvider$$Lambda$70(ContentDbProvider contentDbProvider, ContentValues contentValues, String str) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = contentValues;
        this.arg$3 = str;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, ContentValues contentValues, String str) {
        return new ContentDbProvider$$Lambda$70(contentDbProvider, contentValues, str);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The ContentValues comes first, then the String; the provider method's result is returned
        // unchanged.
        return this.arg$1._lambda$updateMagazineZoom$94(this.arg$2, this.arg$3, cursorContainer);
    }
}
