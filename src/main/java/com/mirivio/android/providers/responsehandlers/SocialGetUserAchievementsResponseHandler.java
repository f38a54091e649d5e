package com.mirivio.android.providers.responsehandlers;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.readinglife.awardsengine.awards.Award;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the user's awards kept on the server, as the achievement request sends them: one
 * Achievement element each (AchievementId, CompleteDescription, FacebookShareMessage,
 * FacebookShareTitle, DateEarned), and the LastUpdated time of the answer.
 */
public class SocialGetUserAchievementsResponseHandler extends BaseResponseHandler implements IResponseHandler<List<Award>> {
    private final List<Award> awards = new ArrayList<Award>();
    private long lastUpdated;
    private boolean inAchievement;
    private String achievementId;
    private String completeDescription;
    private String facebookShareMessage;
    private String facebookShareTitle;
    private long dateEarned;

    @Override
    public List<Award> getResult() {
        return awards;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    protected void doStartElement(String namespaceURI, String localName, String name, Attributes atts) {
        if ("Achievement".equals(localName)) {
            inAchievement = true;
            achievementId = null;
            completeDescription = null;
            facebookShareMessage = null;
            facebookShareTitle = null;
            dateEarned = 0;
        }
    }

    @Override
    protected void doEndElement(String uri, String localName, String name) {
        String text = characters.toString();
        if (!inAchievement) {
            if ("LastUpdated".equals(localName)) {
                lastUpdated = DateUtil.parseDateStringToLong(text);
            }
        } else if ("AchievementId".equals(localName)) {
            achievementId = text;
        } else if ("CompleteDescription".equals(localName)) {
            completeDescription = text;
        } else if ("FacebookShareMessage".equals(localName)) {
            facebookShareMessage = text;
        } else if ("FacebookShareTitle".equals(localName)) {
            facebookShareTitle = text;
        } else if ("DateEarned".equals(localName)) {
            dateEarned = DateUtil.parseDateStringToLong(text);
        } else if ("Achievement".equals(localName)) {
            inAchievement = false;
            if (achievementId != null) {
                awards.add(new Award(achievementId, completeDescription, facebookShareMessage, facebookShareTitle, dateEarned, true));
            }
        }
    }
}
