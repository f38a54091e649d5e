package com.mirivio.android.providers.responsehandlers;

import android.graphics.Point;

import com.mirivio.android.factories.DeviceFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the size of a fixed layout page (an XHTML or SVG chapter): the width and height of its
 * svg root (or of its viewBox), else of its first image, and that image's source. Sizes not found
 * are -1. The measured size is the window's, taken as portrait, for pages that give none.
 */
public class CoverHandler extends DefaultHandler {
    private int width = -1;
    private int height = -1;
    private String src;
    private final int measuredWidth;
    private final int measuredHeight;

    public CoverHandler() {
        Point size = DeviceFactory.INSTANCE.getRealWindowSize();
        measuredWidth = Math.min(size.x, size.y);
        measuredHeight = Math.max(size.x, size.y);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getSrc() {
        return src;
    }

    public int getMeasuredwidth() {
        return measuredWidth;
    }

    public int getMeasuredheight() {
        return measuredHeight;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName != null && localName.length() > 0 ? localName : qName;
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(colon + 1);
        }
        if ("svg".equals(name) && width < 0) {
            width = parseSize(attributes.getValue("width"));
            height = parseSize(attributes.getValue("height"));
            String viewBox = attributes.getValue("viewBox");
            if ((width <= 0 || height <= 0) && viewBox != null) {
                String[] box = viewBox.trim().split("[\\s,]+");
                if (box.length == 4) {
                    width = parseSize(box[2]);
                    height = parseSize(box[3]);
                }
            }
        } else if (("img".equals(name) || "image".equals(name)) && src == null) {
            src = attributes.getValue("src");
            if (src == null) {
                src = attributes.getValue("xlink:href");
            }
            if (src == null) {
                src = attributes.getValue("href");
            }
            if (width <= 0 || height <= 0) {
                width = parseSize(attributes.getValue("width"));
                height = parseSize(attributes.getValue("height"));
            }
        }
    }

    /**
     * "1200", "1200px" and "1200.5" give 1200; anything else, percentages included, gives -1.
     */
    private static int parseSize(String value) {
        if (value == null) {
            return -1;
        }
        String number = value.trim();
        if (number.endsWith("px")) {
            number = number.substring(0, number.length() - 2);
        }
        try {
            return (int) Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
