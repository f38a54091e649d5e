package com.mirivio.android.readinglife.synching;

import java.util.Map;

/**
 * Reads the comments of the threads a ThreadCommentsRequest asked for. The response has the form
 * of a social reading response, so it is read the same way.
 */
class ThreadCommentsResponseHandler extends SocialReadingResponseHandler {
    private final Map<String, ThreadCommentsRequest.ThreadCommentsRequestParams> requestParams;

    ThreadCommentsResponseHandler(Map<String, ThreadCommentsRequest.ThreadCommentsRequestParams> requestParams) {
        this.requestParams = requestParams;
    }

    Map<String, ThreadCommentsRequest.ThreadCommentsRequestParams> getRequestParams() {
        return requestParams;
    }
}
