/*
 * Fills one AnnotationResponse from the end tags of the server's answer, after BaseResponseHandler
 * has collected each element's text. A field whose element is missing keeps its default, null or
 * 0, and a repeated element overwrites the earlier value.
 */
package com.mirivio.android.providers.responsehandlers;

import com.garridex.readerlibrary.util.DateUtil;

/**
 * Reads the AnnotationId, Version and LastModified the server gave a new annotation.
 */
public class CreateUserAnnotationResponseHandler extends BaseResponseHandler implements IResponseHandler<CreateUserAnnotationResponseHandler.AnnotationResponse> {

    /**
     * A plain holder handed out by getResult; its public fields are filled while parsing.
     */
    public static class AnnotationResponse {
        public String annotationId;
        public String version;
        public long lastModified;
    }

    private final AnnotationResponse response = new AnnotationResponse();

    @Override
    public AnnotationResponse getResult() {
        return response;
    }

    @Override
    protected void doEndElement(String uri, String localName, String name) {
        // The texts are stored untrimmed, just as they were collected.
        if ("AnnotationId".equals(localName)) {
            response.annotationId = characters.toString();
        } else if ("Version".equals(localName)) {
            response.version = characters.toString();
        } else if ("LastModified".equals(localName)) {
            response.lastModified = DateUtil.parseDateStringToLong(characters.toString());
        }
    }
}
