/*
 * OkHttp interceptor that, when a debug preference allows it, replaces the body of library sync
 * and book access responses with the contents of a local file. The real request still goes to the
 * network first; only afterwards is the request path tested against the two patterns and the
 * override file checked for existence. Library sync is tested first, so the access override
 * applies only to paths that are not library sync. A matching response keeps its status and
 * headers but gets a new JSON body read from the debug override directory.
 */
package com.mirivio.android.providers.api.utils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.debug.screens.OneStoreResponseOverrideDebugOptionsPage;
import com.mirivio.android.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OneStoreResponseOverrider implements Interceptor {
    private static final String TAG = OneStoreResponseOverrider.class.getSimpleName();

    private static final String JSON = "application/json";

    public static final String LIBRARY_SYNC_PATH = "/v1/library/sync";
    /**
     * Same text as LIBRARY_SYNC_PATH; matches() needs the whole path to equal it, so
     * /v1/library/sync/extra does not match.
     */
    private static final Pattern LIBRARY_SYNC_PATH_PATTERN = Pattern.compile("/v1/library/sync");

    /**
     * The .* segment matches any id, for example /v1/products/books/abc/access, including one that
     * contains slashes.
     */
    public static final String BOOKS_ACCESS_PATH = "/v1/products/books/.*/access";
    private static final Pattern BOOKS_ACCESS_PATH_PATTERN = Pattern.compile(BOOKS_ACCESS_PATH);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (shouldOverrideLibrarySyncResponse(request)) {
            response = overrideLibrarySyncResponse(response);
        } else if (shouldOverrideAccessResponse(request)) {
            response = overrideAccessResponse(response);
        }
        return response;
    }

    private boolean shouldOverrideLibrarySyncResponse(Request request) {
        return shouldOverrideResponse(request, LIBRARY_SYNC_PATH_PATTERN, "sync_override.json");
    }

    private boolean shouldOverrideAccessResponse(Request request) {
        return shouldOverrideResponse(request, BOOKS_ACCESS_PATH_PATTERN, "access.json");
    }

    private boolean shouldOverrideResponse(Request request, Pattern path, String filename) {
        // getPath excludes the query string, so query parameters never affect the match; the
        // preference is checked first and the file last.
        return DebugPrefs.getInstance().shouldOverrideApiResponses() && path.matcher(request.url().url().getPath()).matches() && exists(filename);
    }

    private Response overrideLibrarySyncResponse(Response response) {
        return overrideResponse(response, "sync_override.json");
    }

    private Response overrideAccessResponse(Response response) {
        return overrideResponse(response, "access.json");
    }

    private Response overrideResponse(Response response, String filename) {
        // The network body is closed before it is replaced, releasing the underlying connection
        // resources since it is never read.
        response.body().close();
        return response.newBuilder()
                .body(ResponseBody.create(MediaType.parse(JSON), getFile(filename)))
                .build();
    }

    private boolean exists(String filename) {
        // Only existence is checked here; the file is read again later in getFile, so a read
        // failure at that point is handled there.
        return new File(OneStoreResponseOverrideDebugOptionsPage.OVERRIDE_FILES_DIR, filename).exists();
    }

    private String getFile(String fileName) {
        File file = new File(OneStoreResponseOverrideDebugOptionsPage.OVERRIDE_FILES_DIR, fileName);
        String content;
        try {
            content = FileUtil.INSTANCE.readFileIntoStringBuilder(file, 0).toString();
        } catch (IOException e) {
            Log.e(TAG, "Error while reading library sync override file", e);
            // On a read failure the body becomes an empty string rather than an exception, so the
            // response is still returned.
            content = "";
        }
        return content;
    }
}
