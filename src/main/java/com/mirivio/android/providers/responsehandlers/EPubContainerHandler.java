package com.mirivio.android.providers.responsehandlers;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads META-INF/container.xml: the result is the full-path of the first rootfile, the package
 * (OPF) document, or null when there is none.
 */
public class EPubContainerHandler extends DefaultHandler {
    private String result;

    public String getResult() {
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName != null && localName.length() > 0 ? localName : qName;
        if (result == null && "rootfile".equals(name)) {
            result = attributes.getValue("full-path");
        }
    }
}
