/*
 * Turns reader and library actions into EventEngine events. Most fire methods build a parameter
 * map with createData and add keys for that event, then pass it with an EventType to fireEvent.
 * Overloads that take an ID first resolve the volume through the content provider and throw
 * KoboException if none is found. Note methods also check for the standalone word "lol" to raise a
 * separate event. The engine, content provider and current time are all reached through
 * non-private instance methods.
 */
package com.mirivio.android.readinglife.eventengine;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.KoboException;
import com.mirivio.android.content.Content;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.readinglife.statsengine.StatType;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Pattern;

public class EventEngineHelper {

    /**
     * The word boundaries match "lol" only as a whole word: "lol!" matches, but "lollipop" and
     * "trolol" do not. Text is lowercased first, so "LOL" matches too.
     */
    private static final Pattern LOL_PATTERN = Pattern.compile("\\blol\\b");

    public static EventEngineHelper INSTANCE = new EventEngineHelper();

    EventEngineHelper() {
    }

    public EventEngine getEventEngine() {
        return EventEngine.instance();
    }
    
    public SaxLiveContentProvider getContentProvider() {
        return SaxLiveContentProvider.getInstance();
    }

    public void fireReadingSessionEvent(String volumeID) {
        Content volume = getVolume(volumeID);
        fireReadingSessionEvent(volume);
    }

    public void fireReadingSessionEvent(Content volume) {
        HashMap<EventParameterKey, Object> data = createData(volume);
        // Of the events built here, only the reading-session event sets this flag.
        data.put(EventParameterKey.EVENT_PARAMETER_TRIGGER_SEND_STATS, true);
        getEventEngine().fireEvent(EventType.EVENT_TYPE_START_READING_SESSION, data);
    }

    public void fireReadForTwoHoursEvent(Content volume) {
        HashMap<EventParameterKey, Object> data = createData(volume);
        getEventEngine().fireEvent(EventType.EVENT_TYPE_READ_FOR_TWO_HOURS, data);
    }

    public void firePageTurnEvent(int elapsedTime, Content volume) {
        HashMap<EventParameterKey, Object> data = createData(volume);
        data.put(EventParameterKey.EVENT_PARAMETER_ELAPSED_TIME, elapsedTime);
        getEventEngine().fireEvent(EventType.EVENT_TYPE_TURN_PAGE, data);
    }

    public void fireReadingTimeElapsedEvent(int elapsedTime, Content volume) {
        HashMap<EventParameterKey, Object> data = createData(volume);
        data.put(EventParameterKey.EVENT_PARAMETER_ELAPSED_TIME, elapsedTime);
        getEventEngine().fireEvent(EventType.EVENT_TYPE_READING_TIME_ELAPSED, data);
    }

    /**
     * Fires a read-hour event only when DateUtil.isDifferentHour reports that the stored last-read
     * time and now differ. Either way it returns now, for the caller to pass back as dateLastRead
     * on the next call.
     */
    public GregorianCalendar fireReadHourEvent(GregorianCalendar dateLastRead, Content volume) {
        GregorianCalendar lastRead = getCurrentDate();
        if (DateUtil.isDifferentHour(dateLastRead, lastRead)) {
            HashMap<EventParameterKey, Object> data = createData(volume);
            data.put(EventParameterKey.EVENT_PARAMETER_DATE, lastRead);
            getEventEngine().fireEvent(EventType.EVENT_TYPE_READ_HOUR, data);
        }

        return lastRead;
    }

    /**
     * The single source of "now" for fireReadHourEvent.
     */
    GregorianCalendar getCurrentDate() {
        return DateUtil.getDeviceCalendar();
    }

    public void fireAddBookEvent(Content book) {
        HashMap<EventParameterKey, Object> data = createData(book);
        getEventEngine().fireEvent(EventType.EVENT_TYPE_ADD_NEW_BOOK, data);
    }

    public void fireAddNoteEvent(String highlightText, String noteText, String volumeID) {
        Content volume = getVolume(volumeID);
        fireAddNoteEvent(highlightText, noteText, volume);
    }

    public void fireAddNoteEvent(String highlightText, String noteText, Content volume) {
        HashMap<EventParameterKey, Object> data = createData(volume);
        data.put(EventParameterKey.EVENT_PARAMETER_HIGHLIGHT, highlightText);
        data.put(EventParameterKey.EVENT_PARAMETER_NOTE, noteText);
        getEventEngine().fireEvent(EventType.EVENT_TYPE_ADD_NOTE, data);

        // noteText must be non-null, since the check lowercases it. This LOL event carries no data
        // map, unlike the one from the edit path.
        if (textContainsLolWord(noteText)) {
            getEventEngine().fireEvent(EventType.EVENT_TYPE_NOTE_WITH_LOL);
        }
    }

    /**
     * Fires only when an edit adds the word: "ok" changed to "lol ok" fires, but "lol" changed to
     * "lol lol" does not. Both note texts must be non-null.
     */
    public void fireNoteWithLolWordEventIfAddedLol(String highlightText, String previousNoteText, String newNoteText, String volumeID) {
        if (!textContainsLolWord(previousNoteText) && textContainsLolWord(newNoteText)) {
            HashMap<EventParameterKey, Object> data = createData(volumeID);
            data.put(EventParameterKey.EVENT_PARAMETER_NOTE, newNoteText);
            data.put(EventParameterKey.EVENT_PARAMETER_HIGHLIGHT, highlightText);
            getEventEngine().fireEvent(EventType.EVENT_TYPE_NOTE_WITH_LOL, data);
        }
    }

    public void fireAddHighlightEvent(String highlightText, Content volume) {
        HashMap<EventParameterKey, Object> data = createData(volume);
        data.put(EventParameterKey.EVENT_PARAMETER_HIGHLIGHT, highlightText);
        getEventEngine().fireEvent(EventType.EVENT_TYPE_ADD_HIGHLIGHT, data);
    }

    public void fireStartReadingLifeEvent() {
        getEventEngine().fireEvent(EventType.EVENT_TYPE_START_READING_LIFE);
    }

    /**
     * Fired with no data map.
     */
    public void fireSideloadBookEvent(Content volume) {
        getEventEngine().fireEvent(EventType.EVENT_TYPE_SIDELOAD_BOOK);
    }

    public void fireFlepubOpenedEvent(Content volume) {
        getEventEngine().fireEvent(EventType.EVENT_TYPE_FLEPUB_OPENED);
    }

    public void fireCompleteBookEvent(Content book) {
        HashMap<EventParameterKey, Object> data = createData(book);
        getEventEngine().fireEvent(EventType.EVENT_TYPE_COMPLETE_BOOK, data);
    }

    public void fireSignIntoFacebookEvent() {
        getEventEngine().fireEvent(EventType.EVENT_TYPE_SIGN_INTO_FACEBOOK);
    }

    public void fireSharedReadingLifeItemToFacebookEvent(StatType statType) {
        // Any StatType that is not a share type is rejected before an event is fired.
        if (!statType.isShareType()){
            throw new IllegalArgumentException("type must be a share StatType");
        }

        // The data holds only the stat type, with no content fields.
        HashMap<EventParameterKey, Object> data = new HashMap<EventParameterKey, Object>();

        data.put(EventParameterKey.EVENT_PARAMETER_SHARE_STAT_TYPE, statType);

        getEventEngine().fireEvent(EventType.EVENT_TYPE_SHARE_TO_FACEBOOK, data);
    }

    public void fireSharedContentToFacebookEvent(StatType statType, String contentId) {
        if (!statType.isShareType()){
            throw new IllegalArgumentException("type must be a share StatType");
        }

        // The type check runs before the content lookup, which can throw KoboException.
        HashMap<EventParameterKey, Object> data = createData(contentId);

        data.put(EventParameterKey.EVENT_PARAMETER_SHARE_STAT_TYPE, statType);

        getEventEngine().fireEvent(EventType.EVENT_TYPE_SHARE_TO_FACEBOOK, data);
    }

    public void fireAwardEarnedEvent(AwardType awardType) {
        HashMap<EventParameterKey, Object> data = new HashMap<EventParameterKey, Object>();

        // The data holds only the award type.
        data.put(EventParameterKey.EVENT_PARAMETER_AWARD_TYPE, awardType);

        getEventEngine().fireEvent(EventType.EVENT_TYPE_EARN_AWARD, data);
    }

    private boolean textContainsLolWord(String noteText) {
        return LOL_PATTERN.matcher(noteText.toLowerCase()).find();
    }

    private Content getVolume(String volumeID) {
        Content volume = getContentProvider().getLocalContent(volumeID, true);
        if (volume == null) {
            // A missing volume aborts the caller before any event is fired.
            throw new KoboException("No Volume associated with volumeId "+ volumeID);
        }

        return volume;
    }

    private HashMap<EventParameterKey, Object> createData(String volumeID) {
        Content volume = getVolume(volumeID);
        return createData(volume);
    }

    /**
     * The content ID and type are always added. Title and author are added only when non-null, so
     * in that case the key is missing rather than mapped to null, and Award.canBeCompleted checks
     * for the key itself.
     */
    protected HashMap<EventParameterKey, Object> createData(Content volume) {
        HashMap<EventParameterKey, Object> data = new HashMap<EventParameterKey, Object>();

        data.put(EventParameterKey.EVENT_PARAMETER_CONTENT_ID, volume.getId());

        String title = volume.getTitle();
        if (title != null) {
            data.put(EventParameterKey.EVENT_PARAMETER_TITLE, title);
        }

        String author = volume.getAuthor();
        if (author != null) {
            data.put(EventParameterKey.EVENT_PARAMETER_AUTHOR, author);
        }
        data.put(EventParameterKey.EVENT_PARAMETER_CONTENT_TYPE, volume.getType());

        return data;
    }
}
