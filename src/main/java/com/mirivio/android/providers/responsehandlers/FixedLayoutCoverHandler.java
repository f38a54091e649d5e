package com.mirivio.android.providers.responsehandlers;

import com.garridex.readerlibrary.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the viewport a fixed layout XHTML page declares in its
 * {@code <meta name="viewport" content="width=1200, height=1600">}.
 */
public class FixedLayoutCoverHandler extends DefaultHandler {
    private int viewportWidth = -1;
    private int viewportHeight = -1;

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    /**
     * Returns whether a viewport with both sizes was found; a page that can't be read gives false.
     */
    public boolean parse(byte[] data) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception e) {
                // a parser without the feature loads no DTD anyway
            }
            factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(data)), this);
        } catch (Exception e) {
            Log.e(FixedLayoutCoverHandler.class.getSimpleName(), "Could not read the page's viewport", e);
        }
        return viewportWidth > 0 && viewportHeight > 0;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName != null && localName.length() > 0 ? localName : qName;
        if ("meta".equalsIgnoreCase(name) && "viewport".equalsIgnoreCase(attributes.getValue("name"))) {
            String content = attributes.getValue("content");
            if (content == null) {
                return;
            }
            for (String part : content.split("[,;]")) {
                String[] pair = part.split("=");
                if (pair.length != 2) {
                    continue;
                }
                try {
                    int value = (int) Double.parseDouble(pair[1].trim());
                    if ("width".equalsIgnoreCase(pair[0].trim())) {
                        viewportWidth = value;
                    } else if ("height".equalsIgnoreCase(pair[0].trim())) {
                        viewportHeight = value;
                    }
                } catch (NumberFormatException e) {
                    // device-width and the like are no size
                }
            }
        }
    }
}
