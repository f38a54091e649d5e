package com.mirivio.android.providers.api.shortcovers;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * An HTTP request of the older content API with the tag its timing is logged under.
 */
public class APIRequest {
    private final HttpUriRequest mRequest;
    private final String mLogTag;

    public APIRequest(HttpUriRequest request, String logTag) {
        mRequest = request;
        mLogTag = logTag;
    }

    public HttpUriRequest getRequest() {
        return mRequest;
    }

    public String getLogTag() {
        return mLogTag;
    }

    /**
     * The method, the URI and the headers, one a line.
     */
    public static String requestToString(HttpUriRequest request) {
        StringBuilder out = new StringBuilder();
        out.append(request.getMethod()).append(' ').append(request.getURI());
        for (Header header : request.getAllHeaders()) {
            out.append('\n').append(header.getName()).append(": ").append(header.getValue());
        }
        return out.toString();
    }
}
