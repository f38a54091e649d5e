/*
 * Captures a ContentValues and a string with a ContentDbProvider so
 * _lambda$updateHighlightValues$49 can run later as a DbProviderImpl.DbQuery.
 */
package com.mirivio.android.providers.content;

import android.content.ContentValues;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$24 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final ContentValues arg$2;
    private final String arg$3;

    private ContentDbProvider$$Lambda$24(ContentDbProvider provider, ContentValues contentValues, String value) {
        this.arg$1 = provider;
        this.arg$2 = contentValues;
        this.arg$3 = value;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, ContentValues contentValues, String value) {
        return new ContentDbProvider$$Lambda$24(provider, contentValues, value);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Arguments go as values, string, cursor container. The ContentValues object is the
        // caller's own instance, so changes made to it before run are included.
        return this.arg$1._lambda$updateHighlightValues$49(this.arg$2, this.arg$3, cursorContainer);
    }
}
