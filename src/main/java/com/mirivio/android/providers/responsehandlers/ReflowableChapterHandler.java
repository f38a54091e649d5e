package com.mirivio.android.providers.responsehandlers;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a reflowable chapter's XHTML: it is an image wrapped in XHTML when its body holds an img,
 * image or svg and no text of its own.
 */
public class ReflowableChapterHandler extends DefaultHandler {
    private boolean inBody;
    private int svgDepth;
    private boolean hasImage;
    private boolean hasText;

    public boolean isImageInXHTML() {
        return hasImage && !hasText;
    }

    private static String name(String localName, String qName) {
        String name = localName != null && localName.length() > 0 ? localName : qName;
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = name(localName, qName);
        if ("body".equals(name)) {
            inBody = true;
        } else if (inBody && ("img".equals(name) || "image".equals(name) || "svg".equals(name))) {
            hasImage = true;
        }
        if ("svg".equals(name)) {
            svgDepth++;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        if ("body".equals(name)) {
            inBody = false;
        } else if ("svg".equals(name) && svgDepth > 0) {
            svgDepth--;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inBody && svgDepth == 0 && new String(ch, start, length).trim().length() > 0) {
            hasText = true;
        }
    }
}
