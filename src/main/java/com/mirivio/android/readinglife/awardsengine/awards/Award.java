/*
 * Models one earnable award, whose strings come from its AwardType's resources. It moves from
 * unearned to earned when setupCompleteAward records a date. While unearned, progress is tracked
 * as a fraction, and canBeCompleted requires it to reach 1.0 and the event data to hold every
 * placeholder key used by the award's text templates. Once earned, the description and Facebook
 * share strings are fixed to their filled-in values. The second constructor rebuilds an already
 * earned award from stored values.
 */
package com.mirivio.android.readinglife.awardsengine.awards;

import android.content.Context;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.Application;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.readinglife.eventengine.EventParameterKey;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a single earnable award
 */
public class Award implements ListItem, Comparable<Award> {

    private String achievementId;

    /**
     * Source of the achievement id, image and every resource string the award reads.
     */
    private AwardType type;

    private String facebookImageUrl;

    private String completeDescription;
    private String facebookShareMessage;
    private String facebookShareTitle;

    /**
     * Holds -1 while the award is unearned; isComplete and getCompleteDescription both test for
     * this value.
     */
    private long dateEarned;
    private boolean synced;

    /**
     * Fraction of the goal reached, where 1.0 or more means the goal is met.
     */
    private double progress;

    public Award(AwardType type, double progress) {
        this.type = type;

        achievementId = type.getAchievementId();
        facebookImageUrl = Application.getContext().getString(type.getFacebookImageUrlId());

        this.progress = progress;

        // The -1 value marks the award as not yet earned.
        dateEarned = -1;
        synced = false;
    }

    /**
     * The achievementId argument is resolved through AwardType.fromAchievementId, and the stored
     * id is then read back from that type. Progress is fixed at 1.0 because the award is already
     * earned.
     */
    public Award(String achievementId, String completeDescription, String facebookShareMessage, String facebookShareTitle, long dateEarned, boolean synced) {
        this(AwardType.fromAchievementId(achievementId), 1.0);
        this.completeDescription = completeDescription;
        this.facebookShareMessage = facebookShareMessage;
        this.facebookShareTitle = facebookShareTitle;
        this.dateEarned = dateEarned;
        this.synced = synced;
    }

    @Override
    public String getId() {
        return getAchievementId();
    }

    @Override
    public String getParentId() {
        return null;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public String getName() {
        return Application.getContext().getString(type.getNameId());
    }

    public int getLargeImageId() {
        return type.getLargeImageId();
    }

    public AwardType getType() {
        return type;
    }

    @Override
    public int compareTo(Award another) {
        // Awards sort by their AwardType's own ordering.
        return type.compareTo(another.getType());
    }

    public String getFacebookShareMessage() {
        return facebookShareMessage;
    }

    public String getFacebookShareTitle() {
        return facebookShareTitle;
    }

    public String getFacebookImageUrl() {
        return facebookImageUrl;
    }
    
    public String getCompleteDescription() {
        // An unearned award shows the raw template from resources, while an earned one shows the
        // text filled in when it was earned.
        return dateEarned == -1 ? Application.getContext().getString(type.getCompleteDescriptionId()) : completeDescription;
    }

    public String getIncompleteDescription() {
        return Application.getContext().getString(type.getIncompleteDescriptionId());
    }

    public String getEventLogMessage() {
        return Application.getContext().getString(type.getEventLogMessageId());
    }

    public long getDateEarned() {
        return dateEarned;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public double getProgress() {
        return progress;
    }

    public void updateProgress(double progress) {
        this.progress = progress;
    }

    public boolean isComplete() {
        return dateEarned != -1;
    }

    /**
     * Fills each template via EventParameterKey.filledString with the event data, then stamps the
     * earned date, which makes isComplete true.
     */
    public void setupCompleteAward(Map<EventParameterKey, Object> data) {
        Context context = Application.getContext();
        this.completeDescription = EventParameterKey.filledString(context.getString(type.getCompleteDescriptionId()), data);
        this.facebookShareMessage = EventParameterKey.filledString(context.getString(type.getFacebookShareMessageId()), data);
        this.facebookShareTitle = EventParameterKey.filledString(context.getString(type.getFacebookShareTitleId()), data);
        this.dateEarned = DateUtil.getStandardDate();
    }

    public boolean canBeCompleted(Map<EventParameterKey, Object> data) {
        // Both conditions must hold, so a met goal still cannot complete if the data lacks a key
        // that a template refers to.
        return getProgress() >= 1.0 && data.keySet().containsAll(getRequiredDataFields());
    }

    /**
     * Collects the key names that appear inside the placeholder markers of the three templates.
     * For example, a title template "Finished |-EVENT_PARAMETER_TITLE-|" adds
     * EVENT_PARAMETER_TITLE. Because the result is a set, a key used in several templates appears
     * once.
     */
    public Set<EventParameterKey> getRequiredDataFields() {
        Context context = AwardType.getStringContext();
        HashSet<EventParameterKey> result = new HashSet<EventParameterKey>();
        Pattern regexPattern = Pattern.compile("\\|-(EVENT_PARAMETER_[A-Z_0-9]+)-\\|");

        String completeDescriptionFmt = context.getString(type.getCompleteDescriptionId());
        String facebookMessageFmt = context.getString(type.getFacebookShareMessageId());
        String facebookTitleFmt = context.getString(type.getFacebookShareTitleId());

        extractDataFields(regexPattern.matcher(completeDescriptionFmt), result);
        extractDataFields(regexPattern.matcher(facebookMessageFmt), result);
        extractDataFields(regexPattern.matcher(facebookTitleFmt), result);

        return result;
    }

    private void extractDataFields(Matcher matcher, HashSet<EventParameterKey> result) {
        while(matcher.find()) {
            String match = matcher.group(1);
            // valueOf throws IllegalArgumentException if a placeholder names no EventParameterKey
            // constant.
            result.add(EventParameterKey.valueOf(match));
        }
    }
}
