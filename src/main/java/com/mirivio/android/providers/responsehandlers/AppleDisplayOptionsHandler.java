/*
 * Collects the text of each option element whose name attribute is "fixed-layout" and sets the
 * flag from it at that element's end. startElement decides whether text is kept, characters
 * appends it and endElement reads it. Any other start tag stops collecting. When several such
 * options appear, the last one read decides the result, which is false when there are none.
 */
package com.mirivio.android.providers.responsehandlers;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a display options file (display_options/platform/option): the book is fixed layout when
 * its option named "fixed-layout" is "true".
 */
public class AppleDisplayOptionsHandler extends DefaultHandler {
    private boolean fixedLayout;
    private boolean inFixedLayoutOption;
    private final StringBuilder text = new StringBuilder();

    public boolean isFixedLayout() {
        return fixedLayout;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // A parser that is not namespace aware leaves localName empty, so the qualified name is
        // used instead.
        String name = localName != null && localName.length() > 0 ? localName : qName;
        inFixedLayoutOption = "option".equals(name) && "fixed-layout".equals(attributes.getValue("name"));
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inFixedLayoutOption) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (inFixedLayoutOption) {
            // For example, " True " trims to "True" and gives true, while "yes" gives false.
            fixedLayout = "true".equalsIgnoreCase(text.toString().trim());
            inFixedLayoutOption = false;
        }
    }
}
