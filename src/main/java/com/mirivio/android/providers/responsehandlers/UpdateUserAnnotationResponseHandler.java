package com.mirivio.android.providers.responsehandlers;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Highlight;

import org.xml.sax.Attributes;

/**
 * Reads the answer to an annotation update or deletion: the new Version and LastModified, or,
 * when the server holds another version, a Conflict element with the server's Annotation.
 */
public class UpdateUserAnnotationResponseHandler extends BaseResponseHandler implements IResponseHandler<UpdateUserAnnotationResponseHandler.AnnotationResponse> {

    public static class AnnotationResponse {
        public boolean isConflicting;
        public Highlight conflictingHighlight;
        public String version;
        public long lastModified;
    }

    private final AnnotationResponse response = new AnnotationResponse();
    private final AnnotationReader reader = new AnnotationReader();

    @Override
    public AnnotationResponse getResult() {
        return response;
    }

    @Override
    protected void doStartElement(String namespaceURI, String localName, String name, Attributes atts) {
        if ("Conflict".equals(localName)) {
            reader.start();
        }
    }

    @Override
    protected void doEndElement(String uri, String localName, String name) {
        if (reader.isReading()) {
            if ("Conflict".equals(localName)) {
                response.isConflicting = true;
                response.conflictingHighlight = reader.finish();
            } else {
                reader.read(localName, characters.toString());
            }
        } else if ("Version".equals(localName)) {
            response.version = characters.toString();
        } else if ("LastModified".equals(localName)) {
            response.lastModified = DateUtil.parseDateStringToLong(characters.toString());
        }
    }
}
