/*
 * Represents a magazine issue as a content item and adds publication, issue, delivery, download,
 * decryption and zoom fields to Content. Both constructors set the string fields to empty strings;
 * they differ only in origin, and the no-argument one uses a fixed default origin. The overrides
 * fix the capability answers: progressive download is supported, social reading and rating are
 * not, and cloud bookmarking depends on whether the issue was sideloaded.
 */
package com.mirivio.android.content;

import com.mirivio.android.util.EPubUtil;

public class Magazine extends Content {

    protected String decryptKey;
    protected String deliveryFrequency;
    protected int issueNumber = 0;
    protected long publicationDate;
    protected String publicationID;
    protected String publicationName;
    protected String downloadUrl;
    /**
     * Stays 0 until setZoomScale is called.
     */
    private double zoomScale = 0;

    public Magazine() {
        super(ContentType.Magazine, ContentOrigin.KOBO);
        publicationName = "";
        publicationID = "";
        downloadUrl = "";
        deliveryFrequency = "";
        decryptKey = "";
    }
    
    public Magazine(ContentOrigin contentOrigin) {
        super(ContentType.Magazine, contentOrigin);
        publicationName = "";
        publicationID = "";
        downloadUrl = "";
        deliveryFrequency = "";
        decryptKey = "";
    }

    /**
     * Magazines have no series, so both series getters return the empty string.
     */
    public String getSeries() {
        return "";
    }

    public String getDisplaySeries() {
        return "";
    }

    public String getDecryptKey() {
        return decryptKey;
    }

    public String getDeliveryFrequency() {
        return deliveryFrequency;
    }

    public int getIssueNumber() {
        return issueNumber;
    }

    public long getPublicationDate() {
        return publicationDate;
    }

    public String getPublicationID() {
        return publicationID;
    }

    public String getPublicationName() {
        // The setter can store null, so this getter maps null to the empty string. GroupType uses
        // the result directly as a pile key.
        if (publicationName == null) {
            return "";
        } else {
            return publicationName;
        }
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDecryptKey(String decryptKey) {
        this.decryptKey = decryptKey;
    }

    public double getZoomScale() {
        return zoomScale;
    }

    public void setZoomScale(double zoomScale) {
        this.zoomScale = zoomScale;
    }

    public void setDeliveryFrequency(String deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }

    public void setIssueNumber(int issueNumber) {
        this.issueNumber = issueNumber;
    }

    public void setPublicationDate(long publicationDate) {
        this.publicationDate = publicationDate;
    }

    public void setPublicationID(String publicationID) {
        this.publicationID = publicationID;
    }

    public void setPublicationName(String publicationName) {
        this.publicationName = publicationName;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public boolean supportsCloudBookmarking() {
        // Bookmarks sync only when EPubUtil does not list this ID as a sideloaded EPUB.
        return !EPubUtil.getInstance().isEpubSideloaded(getId());
    }

    @Override
    public boolean supportsProgressiveDownload() {
        return true;
    }

    @Override
    public boolean isSocialReadingSupported() {
        return false;
    }

    @Override
    public boolean canBeRated() {
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Magazine [Id=");
        builder.append(getId());
        builder.append(", contentOrigin=");
        builder.append(getContentOrigin());
        builder.append(", type=");
        builder.append(getType());
        builder.append(", publicationName=");
        builder.append(publicationName);
        builder.append(", issueNumber=");
        builder.append(issueNumber);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public Magazine getContent() {
        // Returns itself with the narrower Magazine type, so callers need no cast.
        return this;
    }

}
