package com.mirivio.android.providers.responsehandlers;

import org.xml.sax.ContentHandler;

import java.util.List;

/**
 * A SAX handler of one XML API response: what it read, whether the response was read whole with
 * no error in it, and the errors it carried.
 */
public interface IResponseHandler<T> extends ContentHandler {

    T getResult();

    boolean getSuccess();

    Errors getErrors();

    interface Errors {
        List<ResponseError> getResponseErrors();
    }
}
