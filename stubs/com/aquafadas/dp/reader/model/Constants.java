/*
 * Stand-in for the magazine engine's model constants (the engine is not served): only the types
 * the app names.
 */
package com.aquafadas.dp.reader.model;

public class Constants {
    public enum AVEDocumentType {
        AVEDocumentTypeMag,
        AVEDocumentTypePdf
    }

    public enum PageCaptionSummary {
        PageIndex,
        PageName
    }

    public static class Size {
        public double width;
        public double height;

        public Size(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
