/*
 * Stand-in for the magazine engine's spread helper (the engine is not served): splits a page
 * index such as "3-4" into its parts.
 */
package com.aquafadas.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

public class SpreadHelper {
    public static List<String> splitString(String s) {
        List<String> parts = new ArrayList<String>();
        if (s != null) {
            for (String p : s.split("[-,;| ]+")) {
                if (p.length() > 0) {
                    parts.add(p);
                }
            }
        }
        return parts;
    }
}
