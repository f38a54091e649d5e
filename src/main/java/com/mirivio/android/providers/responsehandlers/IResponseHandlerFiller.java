package com.mirivio.android.providers.responsehandlers;

import org.xml.sax.Attributes;

/**
 * Takes over one part of a response that a handler hands on, with the same calls a
 * BaseResponseHandler gets.
 */
public interface IResponseHandlerFiller {

    void doStartElement(String uri, String localName, String qName, Attributes atts);

    void doEndElement(String uri, String localName, String qName);

    void doCharacters(String characters);
}
