/*
 * A reader comment or reply tied to a span of a book chapter. It holds its local and cloud ids,
 * thread and parent links, position as percentages and character paths, vote counts, flags and
 * sync state. Three constructors cover different cases: a fresh local comment, a full restore from
 * stored fields, and a new comment or reply with a position and author. Identity works through
 * either id: equals matches a shared non-empty local or cloud id, and hashCode is constant to stay
 * consistent with that. As a ListItem, its id and parent id are the local ones, and isValid checks
 * that every field a stored comment needs is present.
 */
package com.mirivio.android.content;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.readinglife.synching.CommentScope;

import java.io.Serializable;
import java.util.UUID;

public class Comment implements IntervalItemContent, ListItem, Serializable{

    /**
     * Fixed explicitly, so Java serialization does not derive a new UID whenever the class's
     * members change.
     */
    private static final long serialVersionUID = 7693126027893290625L;
    /**
     * Empty rather than null until set; TextUtils checks in equals and isValid treat an empty
     * cloud id as missing.
     */
    private String cloudId = "";
    private String localId;
    private String parentLocalId = "";
    private String parentCloudId = "";
    private String threadID = "";
    private boolean sentToServer;
    private String volumeID;
    private String chapterPath;
    private double startPercentage;
    private double endPercentage;
    private long dateCreated;
    private long lastModified;
    private long lastReplyDate;
    private int publicLikes;
    private int publicDislikes;
    private int totalReplies;
    private int privateLikeStatus = 0;
    private boolean privateLikeSentToServer;
    /**
     * The full constructor starts this equal to privateLikeStatus; after that, each value changes
     * only through its own setter, so the two can differ.
     */
    private int cloudPrivateLikeStatus = 0;
    private String text;
    private boolean isSpoiler;
    private boolean isAnonymous;
    private boolean isDeleted;
    private UserProfile userProfile;
    private int chapterNumber;
    private String uncommittedText;
    private String version;
    private String initialVersion;
    private String startPath;
    private String endPath;
    private int startChar;
    private int endChar;
    private CommentScope commentScope;
    private String spanContent;
   
    
    /**
     * A new comment gets a random UUID as its local id before any cloud id exists.
     * privateLikeSentToServer starts true because there is no like change to send yet.
     */
    public Comment(){
        localId = UUID.randomUUID().toString();
        privateLikeSentToServer = true;
        uncommittedText = ""; 
    }

    /**
     * Restores every field from stored values. uncommittedText is reset to empty rather than
     * passed in.
     */
    public Comment(final String localId, final String cloudId, final String parentLocalID,
            final String parentCloudID, final String threadID, final boolean sentToServer,
            final String volumeID, final String chapterPath,
            final double startPercentage, final double endPercentage,
            final long dateCreated, final long lastModified,
            final long lastReply, final String text, 
            final boolean isSpoiler, 
            final boolean isAnonymous, boolean isDeleted, 
            final int publicLikes, 
            final int publicDislikes, final int totalReplies, 
            final int privateLikeStatus,
            final boolean privateLikeSentToServer, 
            final UserProfile userProfile, final int chapterNumber,
            final String version,
            final String initialVersion,
            final String startPath,
            final String endPath,
            final int startChar,
            final int endChar,
            final CommentScope commentScope,
            final String spanContent) {

        this.localId = localId;
        this.cloudId = cloudId;
        this.parentLocalId = parentLocalID;
        this.parentCloudId = parentCloudID;
        this.threadID = threadID;
        this.sentToServer = sentToServer;
        this.volumeID = volumeID;
        this.chapterPath = chapterPath;
        this.startPercentage = startPercentage;
        this.endPercentage = endPercentage;
        this.dateCreated = dateCreated;
        this.lastModified = lastModified;
        this.lastReplyDate = lastReply;
        this.publicLikes = publicLikes;
        this.publicDislikes = publicDislikes;
        this.totalReplies = totalReplies;
        this.privateLikeStatus = privateLikeStatus;
        this.text = text;
        this.isSpoiler = isSpoiler;
        this.isAnonymous = isAnonymous;
        this.isDeleted = isDeleted;
        this.privateLikeSentToServer = privateLikeSentToServer;
        // The cloud like status starts equal to the local one, since only one like status is
        // passed in.
        this.cloudPrivateLikeStatus = privateLikeStatus;
        this.userProfile = userProfile;
        this.chapterNumber = chapterNumber;
        this.uncommittedText = ""; 
        this.version = version;
        this.initialVersion = initialVersion;
        this.startPath = startPath;
        this.endPath = endPath;
        this.startChar = startChar;
        this.endChar = endChar;
        this.commentScope = commentScope;
        this.spanContent = spanContent;
    }
    
    /**
     * Calls this() first so the comment gets its UUID. dateCreated and lastModified take the same
     * current standard date, while cloudId, the counters and the flags keep their defaults. A
     * non-empty parentLocalID makes the result a reply according to isReply.
     */
    public Comment(String text, String volumeID, String parentLocalID,
            String parentCloudID, String threadID, String chapterPath,
            double startPercentage, double endPercentage, UserProfile profile, int chapterNumber) {
        this();
        this.parentLocalId = parentLocalID;
        this.parentCloudId = parentCloudID;
        this.threadID = threadID;
        this.volumeID = volumeID;
        this.chapterPath = chapterPath;
        this.startPercentage = startPercentage;
        this.endPercentage = endPercentage;
        this.dateCreated = DateUtil.getStandardDate();
        this.lastModified = this.dateCreated;
        this.text = text;
        this.privateLikeSentToServer = true;
        this.userProfile = profile;
        this.chapterNumber = chapterNumber;
    }
    
    /**
     * Equal when this comment's local id is non-empty and matches the other's, or its cloud id is
     * non-empty and matches. For example, local id "a" with cloud id "c" equals local id "b" with
     * cloud id "c". Comments whose ids are all empty never match.
     */
    @Override
    public boolean equals(Object object) {
	    return object != null && object instanceof Comment
	    			&& 	(! TextUtils.isEmpty(localId) && TextUtils.equals(((Comment)object).getLocalId(), localId)
	    					|| (! TextUtils.isEmpty(cloudId) && TextUtils.equals(((Comment)object).getCloudId(), cloudId)));
	}
    
    /**
     * Hash-based sets and maps of comments therefore fall back to equals for every entry.
     */
    @Override
    public int hashCode() {
    	// Comments may be equal by local id or by cloud id, so neither id can be hashed.
    	return 0;
	}
    
    /**
     * Only the local parent id decides; a comment that has just a parent cloud id is not reported
     * as a reply.
     */
    public boolean isReply() {
        return !TextUtils.isEmpty(this.parentLocalId);
    }

    public String getLocalId() {
        return localId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getParentLocalId() {
        return parentLocalId;
    }

    public void setParentLocalId(String parentLocalId) {
        this.parentLocalId = parentLocalId;
    }

    public String getParentCloudId() {
        return parentCloudId;
    }


    public void setParentCloudId(String parentCloudId) {
        this.parentCloudId = parentCloudId;
    }


    public String getThreadID() {
        return threadID;
    }

    public boolean isSentToServer() {
        return sentToServer;
    }

    public String getVolumeID() {
        return volumeID;
    }

    public String getChapterPath() {
        return chapterPath;
    }

    public double getStartPercentage() {
        return startPercentage;
    }

    public double getEndPercentage() {
        return endPercentage;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public String getText() {
        return text;
    }

    public int getPublicLikes() {
        return publicLikes;
    }

    public int getPublicDislikes() {
        return publicDislikes;
    }

    public int getTotalReplies() {
        return totalReplies;
    }

    /**
     * The midpoint of the span: a start of 0.2 and an end of 0.4 give 0.3.
     */
    @Override
    public double getChapterProgress() {
        return (startPercentage + endPercentage) / 2.0D;
    }

    public int getPrivateLikeStatus() {
        return privateLikeStatus;
    }

    @Override
    public int getChapterNumber() {
        return chapterNumber;
    }
    
    /**
     * Stores the value unchecked, although getStringForLikeStatus accepts only 1, -1 and 0.
     */
    public void setPrivateLikeStatus(int newStatusValue)
    {
        privateLikeStatus = newStatusValue;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setVolumeID(String volumeID) {
        this.volumeID = volumeID;
    }

    public void setChapterPath(String chapterPath) {
        this.chapterPath = chapterPath;
    }

    public void setStartPercentage(double startPercentage) {
        this.startPercentage = startPercentage;
    }

    public void setEndPercentage(double endPercentage) {
        this.endPercentage = endPercentage;
    }

    public void setPublicLikes(int publicLikes) {
        this.publicLikes = publicLikes;
    }

    public void setPublicDislikes(int publicDislikes) {
        this.publicDislikes = publicDislikes;
    }

    public void incrementPublicLikes() {
        this.publicLikes++;
    }

    /**
     * The like and dislike counters change by one with no bounds, so a decrement from zero gives
     * -1.
     */
    public void decrementPublicLikes() {
        this.publicLikes--;
    }

    public void incrementPublicDislikes() {
        this.publicDislikes++;
    }

    public void decrementPublicDislikes() {
        this.publicDislikes--;
    }

    /**
     * Adds the given count to the running total instead of replacing it.
     */
    public void addTotalReplies(int totalReplies) {
        this.totalReplies += totalReplies;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setText(String text) {
        this.text = text;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isSpoiler() {
        return isSpoiler;
    }

    public void setSpoiler(boolean isSpoiler) {
        this.isSpoiler = isSpoiler;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public void setAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }



    public void setChapterNumber(int chapterNumber) {
        this.chapterNumber = chapterNumber;
    }

    public boolean isPrivateLikeSentToServer() {
        return privateLikeSentToServer;
    }


    public void setPrivateLikeSentToServer(boolean sentToServerComplete) {
        this.privateLikeSentToServer = sentToServerComplete;
    }

    public int getCloudPrivateLikeStatus() {
        return cloudPrivateLikeStatus;
    }

    public void setCloudPrivateLikeStatus(int cloudPrivateLikeStatus) {
        this.cloudPrivateLikeStatus = cloudPrivateLikeStatus;
    }

    /**
     * Valid only when the comment also has a cloud id, thread id, volume, chapter path and author,
     * besides its local id. Text may be empty only for a deleted comment. A comment from the
     * new-comment constructor therefore stays invalid until setCloudId gives it a cloud id.
     */
    public boolean isValid() {        
        return !TextUtils.isEmpty(localId) 
                && !TextUtils.isEmpty(cloudId) 
                && !TextUtils.isEmpty(threadID)
                && !TextUtils.isEmpty(volumeID)
                && !TextUtils.isEmpty(chapterPath)
                && (isDeleted() || !TextUtils.isEmpty(text))
                && userProfile != null;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getInitialVersion() {
        return initialVersion;
    }

    public void setInitialVersion(String version) {
        this.initialVersion = version;
    }

    public long getLastReplyDate() {
        return lastReplyDate;
    }

    public void setLastReplyDate(long lastReply) {
        this.lastReplyDate = lastReply;
    }

    /**
     * Maps 1, -1 and 0 to "Like", "Dislike" and "Neutral"; any other value throws
     * IllegalArgumentException.
     */
    public static String getStringForLikeStatus(int likeStatus) {
        String result;
        
        switch (likeStatus) {
            case 1:
                result = "Like";
                break;
                
            case -1:
                result = "Dislike";
                break;
                
            case 0:
                result = "Neutral";
                break;
            
            default:
                throw new IllegalArgumentException("LikeStatus is not one of Like, Dislike or Neutral");
         }
        
        return result;
    }

   
    public String getStartPath() {
        return startPath;
    }

    public void setStartPath(String startPath) {
        this.startPath = startPath;
    }

    public String getEndPath() {
        return endPath;
    }

    public void setEndPath(String endPath) {
        this.endPath = endPath;
    }

    public int getStartChar() {
        return startChar;
    }

    public void setStartChar(int startChar) {
        this.startChar = startChar;
    }

    public int getEndChar() {
        return endChar;
    }

    public void setEndChar(int endChar) {
        this.endChar = endChar;
    }

    public CommentScope getCommentScope() {
        return commentScope;
    }

    public void setCommentScope(CommentScope commentScope) {
        this.commentScope = commentScope;
    }

    public String getSpanContent() {
        return spanContent;
    }

    public void setSpanContent(String content) {
        this.spanContent = content;
    }

    /**
     * List identity uses the local ids, so a comment's place in a ListItem hierarchy does not
     * depend on its cloud ids.
     */
    @Override
    public String getId() {
        return getLocalId();
    }

    @Override
    public String getParentId() {
        return getParentLocalId();
    }
}
