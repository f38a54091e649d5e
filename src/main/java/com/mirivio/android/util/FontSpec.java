/*
 * Holds one reading font in one of two forms, chosen by constructor. A system font has a CSS value
 * and a Typeface. A custom font has four asset file names and no Typeface, and its CSS value is
 * the regular file name. isCustomFont tells the two forms apart by whether a regular file name is
 * set.
 */
package com.mirivio.android.util;

import android.graphics.Typeface;

/**
 * A reading font: either a system family (a CSS family name and its Typeface), or a custom font
 * shipped as four asset files (regular, bold, italic, bold italic) named by its regular file.
 */
public class FontSpec {

    private static final String PUBLISHER_DEFAULT = "publisher-default";

    private final String cssValue;
    private final Typeface typeface;
    private final String fileName;
    private final String fileNameBold;
    private final String fileNameItalic;
    private final String fileNameBoldItalic;

    public FontSpec(String cssValue, Typeface typeface) {
        this.cssValue = cssValue;
        this.typeface = typeface;
        this.fileName = null;
        this.fileNameBold = null;
        this.fileNameItalic = null;
        this.fileNameBoldItalic = null;
    }

    public FontSpec(String fileName, String fileNameBold, String fileNameItalic, String fileNameBoldItalic) {
        // The regular file name doubles as the CSS value, so callers read getCSSValue the same way
        // for both forms.
        this.cssValue = fileName;
        this.typeface = null;
        this.fileName = fileName;
        this.fileNameBold = fileNameBold;
        this.fileNameItalic = fileNameItalic;
        this.fileNameBoldItalic = fileNameBoldItalic;
    }

    public String getCSSValue() {
        return cssValue;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean isCustomFont() {
        return fileName != null;
    }

    public boolean isPublisherDefault() {
        // Only a CSS value equal to the reserved marker counts. A custom font matches only if its
        // regular file name equals the marker.
        return PUBLISHER_DEFAULT.equals(cssValue);
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileNameBold() {
        return fileNameBold;
    }

    public String getFileNameItalic() {
        return fileNameItalic;
    }

    public String getFileNameBoldItalic() {
        return fileNameBoldItalic;
    }
}
