// Stand-in for the Chromium content view core, which can't be had here: only the text selection
// description that the stand-in web view hands back.
package org.chromium.content.browser;

public class ContentViewCore {

    /** A text selection: start and end node indexes in the document, offsets and its text. */
    public static class SelectionInfo {
        private final int startNodeIndex;
        private final int startOffset;
        private final int endNodeIndex;
        private final int endOffset;
        private final String text;

        public SelectionInfo(int startNodeIndex, int startOffset, int endNodeIndex, int endOffset, String text) {
            this.startNodeIndex = startNodeIndex;
            this.startOffset = startOffset;
            this.endNodeIndex = endNodeIndex;
            this.endOffset = endOffset;
            this.text = text;
        }

        public int startNodeIndex() {
            return startNodeIndex;
        }

        public int startOffset() {
            return startOffset;
        }

        public int endNodeIndex() {
            return endNodeIndex;
        }

        public int endOffset() {
            return endOffset;
        }

        public String text() {
            return text;
        }
    }
}
