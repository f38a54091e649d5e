/*
 * Stand-in for the magazine engine's download failure of the same name (the engine's task
 * library is not served).
 */
package com.aquafadas.exceptions;

import java.io.IOException;

public class NetworkLostException extends IOException {
    public NetworkLostException(String message) {
        super(message);
    }
}
