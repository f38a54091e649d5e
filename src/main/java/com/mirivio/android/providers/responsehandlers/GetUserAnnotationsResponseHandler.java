/*
 * Parses an annotation listing with AnnotationReader: an Annotation start tag opens a Highlight,
 * the end tags inside it go to the reader, and the Annotation end tag finishes it and files it by
 * its deleted flag. Outside an annotation, only SyncTime is read. Both lists and syncTime fill up
 * during parsing, so read them after the parse.
 */
package com.mirivio.android.providers.responsehandlers;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Highlight;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the annotations changed on the server: each Annotation element, split into the ones
 * still there (the result) and the deleted ones, and the SyncTime of the answer.
 */
public class GetUserAnnotationsResponseHandler extends BaseResponseHandler implements IResponseHandler<List<Highlight>> {
    private final List<Highlight> highlights = new ArrayList<Highlight>();
    private final List<Highlight> deleted = new ArrayList<Highlight>();
    private final AnnotationReader reader = new AnnotationReader();
    /**
     * Stays 0 when the answer has no SyncTime outside an annotation.
     */
    private long syncTime;

    @Override
    public List<Highlight> getResult() {
        return highlights;
    }

    public List<Highlight> getDeletedList() {
        return deleted;
    }

    public long getSyncTime() {
        return syncTime;
    }

    @Override
    protected void doStartElement(String namespaceURI, String localName, String name, Attributes atts) {
        if ("Annotation".equals(localName)) {
            reader.start();
        }
    }

    @Override
    protected void doEndElement(String uri, String localName, String name) {
        // Checked first, so the closing Annotation tag finishes the highlight instead of being
        // passed to read.
        if ("Annotation".equals(localName) && reader.isReading()) {
            Highlight highlight = reader.finish();
            (highlight.isDeleted() ? deleted : highlights).add(highlight);
        } else if (reader.isReading()) {
            // Inside an annotation even a SyncTime element goes to the reader, which ignores names
            // it does not know.
            reader.read(localName, characters.toString());
        } else if ("SyncTime".equals(localName)) {
            syncTime = DateUtil.parseDateStringToLong(characters.toString());
        }
    }
}
