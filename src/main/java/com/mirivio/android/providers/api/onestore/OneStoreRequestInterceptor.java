/*
 * Adds an Accept header to each request and, when the flag is set, an Authorization header.
 */
package com.mirivio.android.providers.api.onestore;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class OneStoreRequestInterceptor implements Interceptor {
    private static final String JSON = "application/json";

    private final boolean includeAuthentication;

    OneStoreRequestInterceptor(boolean includeAuthentication) {
        this.includeAuthentication = includeAuthentication;
    }
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // header() replaces any existing Accept value rather than adding a second one.
        Request.Builder builder = request.newBuilder().header("Accept", JSON);

        if (includeAuthentication) {
            // Read on every request, so later calls pick up a refreshed credential.
            builder.header("Authorization", OneStore.getInstance().getAuthHeaderValue());
        }

        addOneStoreSlotIfNeeded(builder);

        return chain.proceed(builder.build());
    }

    private void addOneStoreSlotIfNeeded(Request.Builder builder) {
        // Currently adds nothing.
    }
}
