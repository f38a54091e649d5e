/*
 * Holds a ContentDbProvider and two Strings as a DbProviderImpl.DbQuery whose run method forwards
 * them, together with the supplied CursorContainer, to _lambda$getTitlesForAuthor$34.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$9 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider provider;
    private final String firstArgument;
    private final String secondArgument;

    private ContentDbProvider$$Lambda$9(ContentDbProvider contentDbProvider, String firstArgument, String secondArgument) {
        this.provider = contentDbProvider;
        this.firstArgument = firstArgument;
        this.secondArgument = secondArgument;
    }

    /**
     * This factory is the only way past the private constructor, and argument order is kept
     * throughout, so firstArgument reaches the target as its first parameter and secondArgument as
     * its second.
     */
    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String firstArgument, String secondArgument) {
        return new ContentDbProvider$$Lambda$9(contentDbProvider, firstArgument, secondArgument);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Returns whatever the provider method returns, typed as Object.
        return this.provider._lambda$getTitlesForAuthor$34(this.firstArgument, this.secondArgument, cursorContainer);
    }
}
