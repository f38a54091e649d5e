package com.mirivio.android.util.images;

import android.util.Pair;

/**
 * The width and height (in pixels, as the image server takes them) asked for each image type,
 * by the type's string.
 */
enum ImageResolutions {
    iPadBookCover(768, 1024),
    Cover(353, 569),
    TabOrTOC(150, 200),
    Avatar(100, 100),
    Default(353, 569);

    private final int width;
    private final int height;

    ImageResolutions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    Pair<String, String> getWidthHeight() {
        return new Pair<String, String>(Integer.toString(width), Integer.toString(height));
    }
}
