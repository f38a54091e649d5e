/*
 * Stand-in for the magazine engine's string helper (the engine's library is not served).
 */
package com.aquafadas.utils;

public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
