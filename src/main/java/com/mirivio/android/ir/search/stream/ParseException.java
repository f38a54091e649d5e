/*
 * Checked query error whose message ends with the stream position.
 */
package com.mirivio.android.ir.search.stream;

public class ParseException extends Exception {
    public ParseException(String message, int position) {
        super(message + " at " + position);
    }
}
