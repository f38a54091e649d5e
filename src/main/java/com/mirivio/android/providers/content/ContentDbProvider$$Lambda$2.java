/*
 * Bundles a ContentValues, a string and a string array with a ContentDbProvider so
 * _lambda$updateContentValues$27 can execute later as a DbProviderImpl.DbQuery.
 */
package com.mirivio.android.providers.content;

import android.content.ContentValues;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$2 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final ContentValues arg$2;
    private final String arg$3;
    private final String[] arg$4;

    private ContentDbProvider$$Lambda$2(ContentDbProvider provider, ContentValues contentValues, String whereClause, String[] whereArgs) {
        this.arg$1 = provider;
        this.arg$2 = contentValues;
        this.arg$3 = whereClause;
        // All three are kept by reference; the ContentValues and the array are not copied, so
        // edits made to them before run are seen by the method.
        this.arg$4 = whereArgs;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, ContentValues contentValues, String whereClause, String[] whereArgs) {
        return new ContentDbProvider$$Lambda$2(provider, contentValues, whereClause, whereArgs);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Arguments go as values, string, array, then cursor container.
        return this.arg$1._lambda$updateContentValues$27(this.arg$2, this.arg$3, this.arg$4, cursorContainer);
    }
}
