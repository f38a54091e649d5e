package com.mirivio.android.providers.responsehandlers;

/**
 * One Error element of an XML API response: its ErrorCode and Message.
 */
public class ResponseError {
    private final int errorCode;
    private final String message;

    public ResponseError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
