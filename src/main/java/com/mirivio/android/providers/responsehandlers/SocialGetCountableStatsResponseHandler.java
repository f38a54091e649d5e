package com.mirivio.android.providers.responsehandlers;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.readinglife.statsengine.IStat;
import com.mirivio.android.readinglife.statsengine.Stat;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the user's countable stats kept on the server: one Event element each, with the names the
 * event submission uses (Name, ContentType, ContentId, Count, TimeElapsed, FirstOccurrence,
 * LastOccurrence). The server's figures are synced figures.
 */
public class SocialGetCountableStatsResponseHandler extends BaseResponseHandler implements IResponseHandler<List<? extends IStat>> {
    private final List<Stat> stats = new ArrayList<Stat>();
    private boolean inEvent;
    private String statName;
    private ContentType contentType;
    private String contentId;
    private int count;
    private long timeElapsed;
    private long firstOccurrence;
    private long lastOccurrence;

    @Override
    public List<? extends IStat> getResult() {
        return stats;
    }

    @Override
    protected void doStartElement(String namespaceURI, String localName, String name, Attributes atts) {
        if ("Event".equals(localName)) {
            inEvent = true;
            statName = null;
            contentType = Stat.DEFAULT_CONTENT_TYPE;
            contentId = null;
            count = 0;
            timeElapsed = 0;
            firstOccurrence = 0;
            lastOccurrence = 0;
        }
    }

    @Override
    protected void doEndElement(String uri, String localName, String name) {
        if (!inEvent) {
            return;
        }
        String text = characters.toString();
        try {
            if ("Name".equals(localName)) {
                statName = text;
            } else if ("ContentType".equals(localName)) {
                ContentType type = ContentType.safeValueOf(text);
                contentType = type != null ? type : Stat.DEFAULT_CONTENT_TYPE;
            } else if ("ContentId".equals(localName)) {
                contentId = text;
            } else if ("Count".equals(localName)) {
                count = Integer.parseInt(text.trim());
            } else if ("TimeElapsed".equals(localName)) {
                timeElapsed = Long.parseLong(text.trim());
            } else if ("FirstOccurrence".equals(localName)) {
                firstOccurrence = DateUtil.parseDateStringToLong(text);
            } else if ("LastOccurrence".equals(localName)) {
                lastOccurrence = DateUtil.parseDateStringToLong(text);
            } else if ("Event".equals(localName)) {
                inEvent = false;
                if (statName != null) {
                    stats.add(new Stat(statName, contentType, contentId, firstOccurrence, lastOccurrence,
                            timeElapsed, timeElapsed, count, count));
                }
            }
        } catch (NumberFormatException e) {
            // a figure that is not a number stays 0
        }
    }
}
