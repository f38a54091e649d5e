/*
 * The abstract base for an item of library content, holding catalog fields such as id, title,
 * author, language, publisher and rating, along with its type and origin. The title, author and
 * inverted-author getters turn null into an empty string, while getDisplayTitle returns the stored
 * title. The capability checks combine these fields. Downloading needs a non-side-loaded origin.
 * Archiving also needs the id to be in the library according to EntitlementsDbProvider. Sharing
 * needs social features on and a language that LangUtil does not report as Japanese. Subclasses
 * decide social reading, cloud bookmarking and rating, and equality rests on the id within one
 * concrete class.
 */
package com.mirivio.android.content;

import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.util.LangUtil;

public abstract class Content implements ContentHolderInterface<Content>, SpotlightItem {
    protected String id;
    protected String author;
    protected String title;
    protected String description;
    protected String language;
    protected String imageId;
    private String crossRevisionId;
    private ContentOrigin contentOrigin;
    /**
     * Fixed at construction, whereas contentOrigin can be replaced through setContentOrigin.
     */
    private final ContentType type;
    private String sideLoadedUniqueID;
    private String invertedAuthor;
    protected String slug;
    protected String publisher;
    protected int rating;
    
    private int numRatings;
    
    /**
     * Social features stay on unless setIsSocialEnabled turns them off.
     */
    private boolean isSocialEnabled = true;


    protected Content(final ContentType type, final ContentOrigin contentOrigin) {
        this.type = type;
        this.contentOrigin = contentOrigin;
    }

    /**
     * Never returns null; a missing author reads as an empty string.
     */
    @Override
    public String getAuthor() {
        return author == null ? "" : author;
    }

    public ContentOrigin getContentOrigin() {
        return contentOrigin;
    }

    public String getSlug() {
        return slug;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getImageId() {
        return imageId;
    }

    public String getInvertedAuthor() {
        return invertedAuthor == null ? "" : invertedAuthor;
    }

    public void setInvertedAuthor(final String invertedAuthor) {
        this.invertedAuthor = invertedAuthor;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String getParentId() {
        return null;
    }
    
    public String getSideLoadedUniqueID() {
        return sideLoadedUniqueID;
    }

    @Override
    public String getTitle() {
        return title == null ? "" : title;
    }
    
    public ContentType getType() {
        return type;
    }
    
    public boolean isSideloaded() {
        return contentOrigin == ContentOrigin.SIDE_LOADED;
    }

    public void setAuthor(final String author) {
        this.author = author;
    }

    public void setContentOrigin(ContentOrigin source) {
        this.contentOrigin = source;
    }

    public void setSlug(final String slug) {
        this.slug = slug;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setImageId(final String imageId) {
        this.imageId = imageId;
    }

    public void setSideLoadedUniqueID(final String sideLoadedUniqueID) {
        this.sideLoadedUniqueID = sideLoadedUniqueID;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    /**
     * Unlike getTitle, returns the title as stored, which may be null.
     */
    public String getDisplayTitle() {
        return title;
    }
    
    /**
     * Derives a cover image id from the content id; for example, id "v42" gives "v42-cover".
     */
    public String generateImageIdForVolume() {
        return this.id + "-cover";
    }
    
    public boolean supportsProgressiveDownload() {
        return false;
    }
    
    public abstract boolean isSocialReadingSupported();
    
    public String getPublisher() {
        return publisher;
    }
    
    public void setIsSocialEnabled(final boolean isSocialEnabled) {
        this.isSocialEnabled = isSocialEnabled;
    }
    
    public abstract boolean supportsCloudBookmarking();
    
    public void setPublisher(final String publisher) {
        this.publisher = publisher;
    }

    public abstract boolean canBeRated();
    
    public void setRating(final int rating){
        this.rating = rating;
    }

    @Override
    public int getRating(){
        return this.rating;
    }
    
    public boolean isSocialEnabled() {
        return isSocialEnabled;
    }
    
    /**
     * Both conditions must hold: social features enabled, and LangUtil not reporting the language
     * as Japanese.
     */
    public boolean canShareContent() {
        return isSocialEnabled && !LangUtil.isJapanese(language);
    }
    
    public boolean canBeDownloaded() {
        return !isSideloaded();
    }
    
    /**
     * Short-circuits, so a side-loaded item is never archivable and skips the entitlements lookup;
     * for other items, the library check runs on every call.
     */
    public boolean canBeArchived() {
        return canBeDownloaded() && EntitlementsDbProvider.getInstance().isInLibrary(id);
    }

    public int getNumRatings() {
        return numRatings;
    }

    public void setNumRatings(int numRatings) {
        this.numRatings = numRatings;
    }
    
    public String getCrossRevisionId() {
        return crossRevisionId;
    }

    public void setCrossRevisionId(final String crossRevisionId) {
        this.crossRevisionId = crossRevisionId;
    }

    /**
     * Prints only id, title, type and origin.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Content [id=");
        builder.append(id);
        builder.append(", title=");
        builder.append(title);
        builder.append(", type=");
        builder.append(type);
        builder.append(", contentOrigin=");
        builder.append(contentOrigin);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Equal only for the same runtime class with equal ids, so instances of two subclasses that
     * share an id are not equal. id must be set before comparing, since it is dereferenced.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Content content = (Content) o;
        return id.equals(content.id);
    }

    /**
     * Hashes the same id that equals compares, so equal objects share a hash code; id must be
     * non-null here too.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
