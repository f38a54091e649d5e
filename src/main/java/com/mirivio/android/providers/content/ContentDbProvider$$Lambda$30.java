/*
 * Captures two strings and a raw Map with a ContentDbProvider. Run hands all three, plus the
 * cursor container, to _lambda$getTableAsJSON$55 and returns its result.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.Map;

final class ContentDbProvider$$Lambda$30 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String arg$3;
    private final Map arg$4;

    private ContentDbProvider$$Lambda$30(ContentDbProvider provider, String firstValue, String secondValue, Map map) {
        this.arg$1 = provider;
        this.arg$2 = firstValue;
        this.arg$3 = secondValue;
        // The Map is stored by reference, so the method receives any entries added or removed
        // before run is called.
        this.arg$4 = map;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, String firstValue, String secondValue, Map map) {
        return new ContentDbProvider$$Lambda$30(provider, firstValue, secondValue, map);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$getTableAsJSON$55(this.arg$2, this.arg$3, this.arg$4, cursorContainer);
    }
}
