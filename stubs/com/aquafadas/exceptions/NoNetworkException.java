/*
 * Stand-in for the magazine engine's download failure of the same name (the engine's task
 * library is not served).
 */
package com.aquafadas.exceptions;

import java.io.IOException;

public class NoNetworkException extends IOException {
    public NoNetworkException(String message) {
        super(message);
    }
}
