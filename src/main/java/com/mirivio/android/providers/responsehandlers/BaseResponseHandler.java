package com.mirivio.android.providers.responsehandlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the XML response handlers. The text of an element collects in characters, which each
 * start tag empties; at each end tag doCharacters() and doCharacters(text) run first, then
 * doEndElement. An error in a response has the form
 * {@code <Error><ErrorCode>300</ErrorCode><Message>...</Message></Error>}; a response counts as a
 * success when it was read to its end and carried no error.
 */
public abstract class BaseResponseHandler extends DefaultHandler implements IResponseHandler.Errors {

    protected StringBuilder characters = new StringBuilder();

    private final List<ResponseError> responseErrors = new ArrayList<ResponseError>();
    private boolean completed;
    private boolean inError;
    private int errorCode;
    private String errorMessage;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        characters.setLength(0);
        if ("Error".equals(localName)) {
            inError = true;
            errorCode = 0;
            errorMessage = null;
        }
        doStartElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (inError) {
            if ("ErrorCode".equals(localName)) {
                try {
                    errorCode = Integer.parseInt(characters.toString().trim());
                } catch (NumberFormatException e) {
                    errorCode = 0;
                }
            } else if ("Message".equals(localName)) {
                errorMessage = characters.toString();
            } else if ("Error".equals(localName)) {
                responseErrors.add(new ResponseError(errorCode, errorMessage));
                inError = false;
            }
        }
        doCharacters();
        doCharacters(characters.toString());
        doEndElement(uri, localName, qName);
        characters.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        characters.append(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        completed = true;
    }

    protected void doStartElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException {
    }

    protected void doEndElement(String uri, String localName, String name) throws SAXException {
    }

    protected void doCharacters() {
    }

    protected void doCharacters(String ch) {
    }

    public boolean getSuccess() {
        return completed && responseErrors.isEmpty();
    }

    public IResponseHandler.Errors getErrors() {
        return this;
    }

    @Override
    public List<ResponseError> getResponseErrors() {
        return responseErrors;
    }
}
