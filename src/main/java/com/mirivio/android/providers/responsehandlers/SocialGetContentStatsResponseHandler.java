package com.mirivio.android.providers.responsehandlers;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.readinglife.statsengine.ReadingDays;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the days the user read each content, as the event submission sends them: one Content
 * element each with ContentId, ContentType and a Date element per day.
 */
public class SocialGetContentStatsResponseHandler extends BaseResponseHandler implements IResponseHandler<Collection<ReadingDays>> {
    private final List<ReadingDays> readingDays = new ArrayList<ReadingDays>();
    private boolean inContent;
    private String contentId;
    private ContentType contentType;
    private final List<Long> dates = new ArrayList<Long>();

    @Override
    public Collection<ReadingDays> getResult() {
        return readingDays;
    }

    @Override
    protected void doStartElement(String namespaceURI, String localName, String name, Attributes atts) {
        if ("Content".equals(localName)) {
            inContent = true;
            contentId = null;
            contentType = null;
            dates.clear();
        }
    }

    @Override
    protected void doEndElement(String uri, String localName, String name) {
        if (!inContent) {
            return;
        }
        String text = characters.toString();
        if ("ContentId".equals(localName)) {
            contentId = text;
        } else if ("ContentType".equals(localName)) {
            contentType = ContentType.safeValueOf(text);
        } else if ("Date".equals(localName)) {
            dates.add(DateUtil.parseDateStringToLong(text));
        } else if ("Content".equals(localName)) {
            inContent = false;
            if (contentId != null) {
                ReadingDays days = new ReadingDays(contentId, contentType);
                for (long date : dates) {
                    days.addDate(date);
                }
                readingDays.add(days);
            }
        }
    }
}
