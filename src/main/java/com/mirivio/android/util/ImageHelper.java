package com.mirivio.android.util;

public class ImageHelper {

    public static final ImageHelper INSTANCE = new ImageHelper();

    private ImageHelper() {
    }
}
