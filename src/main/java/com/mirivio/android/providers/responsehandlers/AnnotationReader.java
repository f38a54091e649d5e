package com.mirivio.android.providers.responsehandlers;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Highlight;

/**
 * Reads one Annotation element of the annotation service's answers into a Highlight, with the
 * element names its requests use: AnnotationId, Version, VolumeId, ChapterFileName, ChapterTitle,
 * StartPath, StartChar, EndPath, EndChar, SpanContent, Body, LastModified and IsDeleted.
 */
class AnnotationReader {
    private Highlight highlight;

    boolean isReading() {
        return highlight != null;
    }

    void start() {
        highlight = new Highlight();
    }

    /**
     * Takes the text of one element of the annotation being read.
     */
    void read(String localName, String text) {
        if (highlight == null) {
            return;
        }
        if ("AnnotationId".equals(localName)) {
            highlight.setCloudID(text);
        } else if ("Version".equals(localName)) {
            highlight.setVersion(text);
        } else if ("VolumeId".equals(localName)) {
            highlight.setContentID(text);
        } else if ("ChapterFileName".equals(localName)) {
            highlight.setChapterPath(text);
        } else if ("ChapterTitle".equals(localName)) {
            highlight.setChapterTitle(text);
        } else if ("StartPath".equals(localName)) {
            highlight.setStartElementPath(text);
        } else if ("StartChar".equals(localName)) {
            highlight.setStartCharOffset(parseInt(text));
        } else if ("EndPath".equals(localName)) {
            highlight.setEndElementPath(text);
        } else if ("EndChar".equals(localName)) {
            highlight.setEndCharOffset(parseInt(text));
        } else if ("SpanContent".equals(localName)) {
            highlight.setHighlightText(text);
        } else if ("Body".equals(localName)) {
            highlight.setNoteText(text);
            highlight.setAnnotation(!TextUtils.isEmpty(text));
        } else if ("LastModified".equals(localName)) {
            highlight.setLastModified(DateUtil.parseDateStringToLong(text));
        } else if ("IsDeleted".equals(localName)) {
            highlight.setDeleted(Boolean.parseBoolean(text.trim()));
        }
    }

    /**
     * The annotation read, marked as coming from the server, with a new local id.
     */
    Highlight finish() {
        Highlight result = highlight;
        highlight = null;
        result.generateId();
        result.setSentToServer(true);
        return result;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
