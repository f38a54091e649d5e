/*
 * Wraps a related Content item with the ordering and date it was added, as handed out by the
 * server, for use as a content holder. Whatever Content is set, by constructor or setter, also
 * sets this object's contentId and imageId. Its identity, from getId, is that content id.
 */
package com.mirivio.android.content;

public class RelatedReading implements ContentHolderInterface<Content> {
    private String relatedContentId;
    private Content content;
    private String imageId;
    private String contentId;
    private int orderFromServer;
    private long dateAdded;

    /**
     * Starts every string field as "" instead of null, so getId and toString see empty ids until
     * content is set.
     */
    public RelatedReading() {
        this.relatedContentId = "";
        this.imageId = "";
        this.contentId = "";
    }

    /**
     * Sets content through setContent so the content and image ids are copied from it; with null
     * content both ids become "".
     */
    public RelatedReading(Content content, String relatedId, int order, long dateAdded) {
        this.setContent(content);
        this.setRelatedContentId(relatedId);
        this.setOrderFromServer(order);
        this.setDateAdded(dateAdded);
    }

    @Override
    public String getParentId() {
        return null;
    }

    @Override
    public String getId() {
        return this.getContentId();
    }

    public String getRelatedContentId() {
        return this.relatedContentId;
    }

    public void setRelatedContentId(String relatedContentId) {
        this.relatedContentId = relatedContentId;
    }

    public String getImageId() {
        return this.imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getContentId() {
        return this.contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public int getOrderFromServer() {
        return this.orderFromServer;
    }

    public void setOrderFromServer(int orderFromServer) {
        this.orderFromServer = orderFromServer;
    }

    public long getDateAdded() {
        return this.dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    @Override
    public Content getContent() {
        return this.content;
    }

    /**
     * Keeps contentId and imageId in step with the content; setting content again overwrites any
     * value given earlier by setContentId or setImageId.
     */
    public void setContent(Content content) {
        this.content = content;
        if (content != null) {
            this.contentId = this.content.getId();
            this.imageId = this.content.getImageId();
        } else {
            this.contentId = "";
            this.imageId = "";
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("RelatedReading [");
        if (this.relatedContentId != null) {
            builder.append("relatedContentId=");
            builder.append(this.relatedContentId);
            builder.append(", ");
        }
        if (this.imageId != null) {
            builder.append("imageId=");
            builder.append(this.imageId);
            builder.append(", ");
        }
        if (this.contentId != null) {
            builder.append("contentId=");
            builder.append(this.contentId);
            builder.append(", ");
        }
        builder.append("orderFromServer=");
        builder.append(this.orderFromServer);
        builder.append(", ");
        builder.append("dateAdded=");
        builder.append(this.dateAdded);
        builder.append(", ");
        if (this.content != null) {
            builder.append("content=");
            builder.append(this.content);
        }
        builder.append("]");
        return builder.toString();
    }
}
