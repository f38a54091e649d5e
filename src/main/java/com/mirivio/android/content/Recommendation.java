/*
 * Wraps a content item recommended to the user and adds the recommendation type, the order the
 * server sent it in, a related volume ID, and new and deleted flags. Title, author, image, rating
 * and rating count are read straight from the wrapped content. The description getter maps null to
 * the empty string.
 */
package com.mirivio.android.content;

public class Recommendation implements ContentHolderInterface<Content>, SpotlightItem {

    private final Content mRecommendedContent;
    private final RecommendationType mType;
    private final int mOrderFromServer;
    private String mRelatedVolumeId = "";
    private boolean mIsNew;
    private boolean mIsDeleted;

    public Recommendation(Content recommendedContent, RecommendationType type, int orderFromServer) {
        mRecommendedContent = recommendedContent;
        mType = type;
        mOrderFromServer = orderFromServer;
    }

    /**
     * Leaves the type null and the order 0, so callers of getType must handle null for
     * recommendations built this way.
     */
    public Recommendation(Content recommendedContent) {
        mRecommendedContent = recommendedContent;
        mType = null;
        mOrderFromServer = 0;
    }

    @Override
    public Content getContent() {
        return mRecommendedContent;
    }

    @Override
    public String getId() {
        return mRecommendedContent.getId();
    }
    
    @Override
    public String getParentId() {
        // Recommendations have no parent, so this is always null.
        return null;
    }

    public RecommendationType getType() {
        return mType;
    }

    public String getRelatedVolumeId() {
        return mRelatedVolumeId;
    }

    public void setRelatedVolumeId(String relatedVolumeId) {
        // Null is stored as the empty string, which keeps getRelatedVolumeId non-null.
        mRelatedVolumeId = relatedVolumeId == null ? "" : relatedVolumeId;
    }

    @Override
    public String getImageId() {
        return mRecommendedContent.getImageId();
    }

    @Override
    public String getTitle() {
        return mRecommendedContent.getTitle();
    }

    @Override
    public String getAuthor() {
        return mRecommendedContent.getAuthor();
    }

    @Override
    public String getDescription() {
        String description = mRecommendedContent.getDescription();
        if (description == null) {
            description = "";
        }

        return description;
    }
    
    public int getOrderFromServer() {
        return mOrderFromServer;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    @Override
    public int getRating() {
        return mRecommendedContent.getRating();
    }

    public void setIsDeleted(boolean isDeleted) {
        mIsDeleted = isDeleted;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public int getNumRatings() {
        return mRecommendedContent.getNumRatings();
    }
}
