/*
 * Describes the publication of one volume: format type, page progression, spread type, viewport
 * size, navigation and NCX paths, and three download tiers (table of contents, sample and full)
 * ranked by levels 1, 2 and 3. The tier objects are final; their URL and size are filled in later,
 * and the highest tier with a non-empty URL sets the effective level. The decryptable item map is
 * loaded lazily from the content provider by volume id, so setVolumeID must be called before
 * getEPubItems.
 */
package com.mirivio.android.content;

import com.mirivio.android.KoboException;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.EPubDecryptKeysStringStorableHashmap;

import java.io.Serializable;
import java.util.EnumSet;

public class EPubInfo {

    /**
     * isBook tests membership here; it holds all five constants now, but a new Type is not a book
     * unless it is added.
     */
    private static final EnumSet<Type> BOOK_TYPES = EnumSet.of(
            Type.COMICS,
            Type.EPUB,
            Type.EPUB3,
            Type.FLEPUB,
            Type.KEPUB
    );

    public enum Type {
        EPUB,
        KEPUB,
        FLEPUB,
        EPUB3,
        COMICS,
        ;

        /**
         * Unknown ordinals fall back to EPUB.
         */
        public static Type fromOrdinal(int n) {
            for (Type type : values()) {
                if (type.ordinal() == n) return type;
            }
            return EPUB;
        }

        public boolean isFLEPUB() {
            return this == Type.FLEPUB;
        }

        public boolean isEPUB3() {
            return this == Type.EPUB3;
        }

        public boolean isComic() {
            return this == Type.COMICS;
        }

        public boolean isBook() {
            return BOOK_TYPES.contains(this);
        }
    }

    public enum PageProgression {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT;

        /**
         * Unknown ordinals fall back to LEFT_TO_RIGHT.
         */
        public static PageProgression fromOrdinal(int n) {
            for (PageProgression type : values()) {
                if (type.ordinal() == n) return type;
            }
            return LEFT_TO_RIGHT;
        }
    }

    /**
     * One download tier: the level is fixed at construction, while URL and size are set
     * afterwards. A tier exists only when its URL is non-empty.
     */
    public static class EPubData implements Serializable {
        private static final long serialVersionUID = -3702340515472526538L;
        private String url;
        private long size;
        private final int level;

        public EPubData(int level) {
            this.level = level;
        }

        public String getURL() {
            return url;
        }

        public void setURL(String url) {
            this.url = url;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public int getLevel() {
            return level;
        }

        public boolean exists() {
            return url != null && !url.isEmpty();
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;

            if (o instanceof EPubData) {
                EPubData data = (EPubData) o;

                // Equal only if both tiers exist and URL, level and size all match, so a tier
                // without a URL is never equal to anything, including itself.
                if (exists() && data.exists()
                        && url.equals(data.url)
                        && level == data.level
                        && size == data.size) {
                    result = true;
                }
            }

            return result;
        }
    }

    private EPubDecryptKeysStringStorableHashmap currentEPubItems;
    private boolean hasSMILData;
    private boolean hasMediaContent;
    private int currentEPubLevel;
    private String navigationDocumentPath;
    private String volumeID;
    private String ncxPath;
    /**
     * Levels 1, 2 and 3 rank the tiers; getEpubByLevel, getHighestEpubLevel and hasValidEpubLevel
     * rely on these values.
     */
    private final EPubData tocEPub = new EPubData(1);
    private final EPubData sampleEPub = new EPubData(2);
    private final EPubData fullEPub = new EPubData(3);
    private RenditionSpreadType renditionSpreadType = RenditionSpreadType.getDefaultSpreadType();
    private Type type = Type.EPUB;
    private PageProgression pageProgression = PageProgression.LEFT_TO_RIGHT;
    /**
     * -1 marks an unset size; isViewportSet needs both dimensions to be positive.
     */
    private int viewportWidth = -1;
    private int viewportHeight = -1;

    public void setVolumeID(String volumeID) {
        this.volumeID = volumeID;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public PageProgression getPageProgression() {
        return pageProgression;
    }

    public void setPageProgression(PageProgression pageProgression) {
        this.pageProgression = pageProgression;
    }

    public boolean isViewportSet() {
        return viewportWidth > 0 && viewportHeight > 0;
    }

    public void setViewportWidth(int width) {
        this.viewportWidth = width;
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public void setViewportHeight(int height) {
        this.viewportHeight = height;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    public boolean hasSMILData() {
        return this.hasSMILData;
    }

    public void setHasSMILData(boolean hasSMILData) {
        this.hasSMILData = hasSMILData;
    }

    public boolean hasMediaContent() {
        // Media content is reported only for FLEPUB; for other types the flag is ignored even when
        // set.
        return type == Type.FLEPUB && hasMediaContent;
    }

    public void setHasMediaContent(boolean hasMediaContent) {
        this.hasMediaContent = hasMediaContent;
    }

    /**
     * Returns null for any level other than 1, 2 or 3.
     */
    public EPubData getEpubByLevel(int level) {
        if (level == fullEPub.getLevel())
            return fullEPub;
        else if (level == sampleEPub.getLevel())
            return sampleEPub;
        else if (level == tocEPub.getLevel())
            return tocEPub;
        return null;
    }

    /**
     * Checks from full down to table of contents: with sample and full URLs set the result is 3,
     * with only a table of contents URL it is 1, and with none it is 0.
     */
    public int getHighestEpubLevel() {
        if (fullEPub.exists())
            return fullEPub.getLevel();
        if (sampleEPub.exists())
            return sampleEPub.getLevel();
        if (tocEPub.exists())
            return tocEPub.getLevel();
        return 0;
    }

    /* A TOC epub is equivalent to no epub */
    public boolean hasValidEpubLevel() {
        // True only for levels 2 and 3, so a volume with just a table of contents tier (level 1)
        // fails.
        return getHighestEpubLevel() >= sampleEPub.getLevel();
    }

    public EPubData getTocEPub() {
        return tocEPub;
    }

    public EPubData getSampleEPub() {
        return sampleEPub;
    }

    public EPubData getFullEPub() {
        return fullEPub;
    }

    public void setEPubItems(EPubDecryptKeysStringStorableHashmap items) {
        this.currentEPubItems = items;
    }

    public EPubDecryptKeysStringStorableHashmap getEPubItems() {
        return getEPubItems(false);
    }

    /**
     * Throws before touching the cache if no volume id was set. The synchronized block makes the
     * check and reload a single step per instance. A fresh query runs when invalidateCache is true
     * or the cached map is null or empty.
     */
    public EPubDecryptKeysStringStorableHashmap getEPubItems(boolean invalidateCache) {

        if(volumeID == null) {
            throw new KoboException("Volume ID not set!");
        }

        synchronized (this) {
            if (invalidateCache || currentEPubItems == null || currentEPubItems.isEmpty()) {
                currentEPubItems = SaxLiveContentProvider.getInstance().getEPubItemsForVolume(volumeID);
            }
        }

        return currentEPubItems;
    }

    /**
     * Returns the cached map as it is, which is null if nothing has been loaded or set.
     */
    public EPubDecryptKeysStringStorableHashmap getEPubItemsWithoutGoingToDatabase() {
        return currentEPubItems;
    }

    public void setCurrentEPubLevel(int level) {
        this.currentEPubLevel = level;
    }

    public int getCurrentEPubLevel() {
        return currentEPubLevel;
    }

    public String getNavigationDocumentPath() {
        return navigationDocumentPath;
    }

    public void setNavigationDocumentPath(String navigationDocumentPath) {
        this.navigationDocumentPath = navigationDocumentPath;
    }

    public String getNCXPath() {
        return ncxPath;
    }

    public void setNCXPath(String ncxPath) {
        this.ncxPath = ncxPath;
    }

    public RenditionSpreadType getRenditionSpreadType() {
        return renditionSpreadType;
    }

    public void setRenditionSpreadType(RenditionSpreadType renditionSpreadType) {
        this.renditionSpreadType = renditionSpreadType;
    }

    public boolean isFLEPubOrComic() {
        return type.isFLEPUB() || type.isComic();
    }
}
