/*
 * Builds OkHttp clients with shared defaults: 60-second connect and read timeouts, an optional
 * interceptor and authenticator, and three hook methods applied after them. Every public method
 * goes through getBuilder, and the no-redirect variant only turns off redirect following before
 * building. The hook methods have empty bodies, so they add nothing to the builder.
 */
package com.mirivio.android.providers.api.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class HttpClientsFactory {
    private HttpClientsFactory() {/* no instances */}

    public static OkHttpClient getHttpClient() {
        return getHttpClientWithInterceptor(null, null);
    }

    public static OkHttpClient getHttpClientWithInterceptor(Interceptor interceptor, Authenticator authenticator) {
        return getBuilder(interceptor, authenticator).build();
    }

    private static OkHttpClient.Builder getBuilder(Interceptor interceptor, Authenticator authenticator) {
        // 60_000 ms is 60 seconds for each timeout; the write timeout is left at OkHttp's default.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60_000, TimeUnit.MILLISECONDS)
                .readTimeout(60_000, TimeUnit.MILLISECONDS);
        // A null interceptor or authenticator leaves the builder's default, which is how
        // getHttpClient gets a plain client by passing both as null.
        if (interceptor != null) {
            builder.addInterceptor(interceptor);
        }
        if (authenticator != null) {
            builder.authenticator(authenticator);
        }
        // The hooks run after the caller's interceptor is added, so anything they added would sit
        // later in the interceptor chain.
        addOneStoreResponseOverrider(builder);
        addStethoInterceptor(builder);
        addLoggingInterceptor(builder);
        return builder;
    }

    public static OkHttpClient getHttpClientWithNoRedirects(Interceptor interceptor) {
        OkHttpClient.Builder builder = getBuilder(interceptor, null);
        // OkHttp follows redirects by default, so this is switched off on the fully configured
        // builder before build.
        builder.followRedirects(false);
        return builder.build();
    }

    @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
    private static void addOneStoreResponseOverrider(OkHttpClient.Builder builder) { }

    @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
    private static void addStethoInterceptor(OkHttpClient.Builder builder) { }

    @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
    private static void addLoggingInterceptor(OkHttpClient.Builder builder) { }
}
