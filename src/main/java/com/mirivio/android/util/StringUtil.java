package com.mirivio.android.util;

public class StringUtil {

    public static final StringUtil INSTANCE = new StringUtil();

    private StringUtil() {
    }
}
