package com.garridex.readerlibrary.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    private StringUtil() {
    }

    /**
     * Turns "First Middle Last" into "Last, First Middle" for each name of a comma-separated
     * list, e.g. "Jane Doe, John Smith" gives "Doe, Jane, Smith, John". Null gives null.
     */
    public static String invertName(String names) {
        if (names == null) {
            return null;
        }
        List<String> inverted = new ArrayList<String>();
        for (String name : names.split(",")) {
            name = name.trim();
            int lastSpace = name.lastIndexOf(' ');
            if (lastSpace > 0) {
                name = name.substring(lastSpace + 1) + ", " + name.substring(0, lastSpace).trim();
            }
            if (name.length() > 0) {
                inverted.add(name);
            }
        }
        return TextUtils.join(", ", inverted);
    }

    /**
     * Removes bracketed parts such as "(ed.)", "[illus.]" or the Japanese role marks in 【】 and
     * （）, e.g. "Taro Yamada【著】" gives "Taro Yamada". Null gives "".
     */
    public static String removeBracketedSection(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\([^)]*\\)|\\[[^\\]]*\\]|【[^】]*】|（[^）]*）", "").trim();
    }
}
