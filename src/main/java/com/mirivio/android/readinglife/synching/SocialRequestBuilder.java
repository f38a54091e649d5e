/*
 * Builds each social request body as a standalone XML document by chaining calls on a small
 * writer. Every builder starts a fresh writer with the XML declaration, opens the root element,
 * writes the user id first and then its own fields. A null value or a date that is zero or less
 * leaves its element out completely. List inputs become repeated child elements inside a wrapper
 * element, in the order they are iterated. Some bodies also read stored settings or the active
 * Facebook session at build time.
 */
package com.mirivio.android.readinglife.synching;

import com.facebook.Session;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.readinglife.statsengine.ReadingDays;
import com.mirivio.android.readinglife.statsengine.Stat;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds the XML bodies of the social service requests. Every body names the user; dates go out in
 * the request date format.
 */
class SocialRequestBuilder {

    /**
     * Signs nothing itself: the requests carry the device auth token in their header.
     */
    static class HMACGenerator {
    }

    /** A small XML writer that escapes the text it is given. */
    private static class Xml {
        /**
         * Each writer produces exactly one document. Tags are appended in call order with nothing
         * checking that they balance, so every open needs a matching close in the calling chain.
         */
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        Xml open(String tag) {
            sb.append('<').append(tag).append('>');
            return this;
        }

        Xml close(String tag) {
            sb.append("</").append(tag).append('>');
            return this;
        }

        /**
         * Boxed primitives are never null, so int, long and boolean fields are always written;
         * booleans come out as "true" or "false" through String.valueOf, and enums as their string
         * form.
         */
        Xml value(String tag, Object value) {
            if (value != null) {
                open(tag);
                String text = String.valueOf(value);
                // The ampersand is replaced first; otherwise the ampersands in the entities added
                // after it would be escaped again, turning "<" into "&amp;lt;". For example, "a<b
                // & c" becomes "a&lt;b &amp; c".
                sb.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
                close(tag);
            }
            return this;
        }

        Xml date(String tag, long date) {
            // A date of zero or less is treated as unset and omits the element. Otherwise the long
            // is turned into text by the request date formatter and escaped like any other value.
            return date > 0 ? value(tag, DateUtil.getDateStringForRequest(date)) : this;
        }

        Xml user(User user) {
            // Dereferences the user, so every builder needs a non-null user. A null user id drops
            // the UserId element.
            return value("UserId", user.getUserID());
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    String buildAuthenticationRequestBody(User user) {
        // The Facebook id is read from the stored settings at call time. When none is stored, that
        // element is left out.
        return new Xml().open("AuthenticateUserRequest").user(user).value("UserKey", user.getUserKey())
                .value("FacebookId", SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_USER_ID.get())
                .close("AuthenticateUserRequest").toString();
    }

    /**
     * Each stat contributes only its unsynched count and time, so a body built from stats that are
     * already fully synced sends zero deltas.
     */
    String buildEventSubmissionRequestBody(User user, List<Stat> stats, Collection<ReadingDays> datesByContentId) {
        Xml xml = new Xml().open("EventSubmissionRequest").user(user).open("Events");
        for (Stat stat : stats) {
            // The event id comes from the StatType named by the stat's name, which requires that
            // name to resolve to a StatType. An id of -1 marks a stat that is kept on the device
            // only.
            xml.open("Event").value("EventId", stat.getStatType().getEventId()).value("Name", stat.getName())
                    .value("ContentType", stat.getContentType()).value("ContentId", stat.getContentID())
                    .value("Count", stat.getUnsynchedCount()).value("TimeElapsed", stat.getUnsynchedTimeElapsed())
                    .date("FirstOccurrence", stat.getFirstOccurrence()).date("LastOccurrence", stat.getLastOccurrence())
                    .close("Event");
        }
        // Reading days come after all events, one Content element per item, with the item's dates
        // nested inside it.
        xml.close("Events").open("ReadingDays");
        for (ReadingDays days : datesByContentId) {
            xml.open("Content").value("ContentId", days.getContentId()).value("ContentType", days.getContentType());
            for (long date : days.getDates()) {
                // Each date becomes a separate Date element. A date of zero or less is skipped,
                // and its Content element stays.
                xml.date("Date", date);
            }
            xml.close("Content");
        }
        return xml.close("ReadingDays").close("EventSubmissionRequest").toString();
    }

    String buildGetCountableStatsRequestBody(User user) {
        return new Xml().open("GetCountableStatsRequest").user(user).close("GetCountableStatsRequest").toString();
    }

    String buildGetContentStatsRequestBody(User user) {
        return new Xml().open("GetContentStatsRequest").user(user).close("GetContentStatsRequest").toString();
    }

    String buildAddClientAcheivementRequestBody(User user, List<Award> awards) {
        // Achievements are written in list order. An award with no earned date gives an
        // Achievement element without DateEarned.
        Xml xml = new Xml().open("AddClientAchievementRequest").user(user).open("Achievements");
        for (Award award : awards) {
            xml.open("Achievement").value("AchievementId", award.getAchievementId())
                    .value("CompleteDescription", award.getCompleteDescription())
                    .value("FacebookShareMessage", award.getFacebookShareMessage())
                    .value("FacebookShareTitle", award.getFacebookShareTitle())
                    .date("DateEarned", award.getDateEarned()).close("Achievement");
        }
        return xml.close("Achievements").close("AddClientAchievementRequest").toString();
    }

    String buildGetUserAchievementsBody(User user, long syncTime) {
        // With a sync time of zero or less, ModifiedAfter is omitted.
        return new Xml().open("GetUserAchievementsRequest").user(user).date("ModifiedAfter", syncTime)
                .close("GetUserAchievementsRequest").toString();
    }

    String buildCreateUserAnnotationRequestBody(User user, ChapterSyncObject chapter, String chapterTitle,
            GetUserAnnotationsRequest.AnnotationType type, GetUserAnnotationsRequest.AnnotationScope scope,
            GetUserAnnotationsRequest.AnnotationVisibility visibility, String startPath, int startOffset,
            String endPath, int endOffset, String highlightText, String noteText) {
        // Offsets are ints and are therefore always written, while a null chapter title, highlight
        // text or note text is dropped. The chapter supplies both the volume id and the chapter
        // file name.
        return new Xml().open("CreateAnnotationRequest").user(user).value("VolumeId", chapter.getVolumeId())
                .value("ChapterFileName", chapter.getChapterPath()).value("ChapterTitle", chapterTitle)
                .value("Type", type).value("Scope", scope).value("Visibility", visibility)
                .value("StartPath", startPath).value("StartChar", startOffset).value("EndPath", endPath).value("EndChar", endOffset)
                .value("SpanContent", highlightText).value("Body", noteText).close("CreateAnnotationRequest").toString();
    }

    String buildGetUserAnnotationsRequestBody(User user, long modifiedAfter, long modifiedBefore,
            GetUserAnnotationsRequest.AnnotationType[] types, GetUserAnnotationsRequest.AnnotationScope[] scopes,
            GetUserAnnotationsRequest.AnnotationVisibility[] visibilities) {
        // Each bound is written only when it is positive, so passing zero for either leaves that
        // side open.
        Xml xml = new Xml().open("GetAnnotationsRequest").user(user).date("ModifiedAfter", modifiedAfter).date("ModifiedBefore", modifiedBefore);
        // Each filter value becomes its own repeated element, and an empty array writes none. The
        // arrays must not be null, because they are iterated directly.
        for (GetUserAnnotationsRequest.AnnotationType type : types) {
            xml.value("Type", type);
        }
        for (GetUserAnnotationsRequest.AnnotationScope scope : scopes) {
            xml.value("Scope", scope);
        }
        for (GetUserAnnotationsRequest.AnnotationVisibility visibility : visibilities) {
            xml.value("Visibility", visibility);
        }
        return xml.close("GetAnnotationsRequest").toString();
    }

    String buildUpdateUserAnnotationsRequestBody(User user, Highlight highlight) {
        // The annotation's cloud id and version are sent along with the edited text and its
        // last-modified date.
        return new Xml().open("UpdateAnnotationRequest").user(user).value("AnnotationId", highlight.getCloudID())
                .value("Version", highlight.getVersion()).value("SpanContent", highlight.getHighlightText())
                .value("Body", highlight.getNoteText()).date("LastModified", highlight.getLastModified())
                .close("UpdateAnnotationRequest").toString();
    }

    String buildDeleteUserAnnotationRequestBody(User user, String annotationId, String version) {
        return new Xml().open("DeleteAnnotationRequest").user(user).value("AnnotationId", annotationId)
                .value("Version", version).close("DeleteAnnotationRequest").toString();
    }

    String buildSocialReadingRequestBody(User user, List<ChapterSyncObject> chapters, boolean allChapters,
            SocialReadingRequest.SparseReadCommentRequestParams params, CommentRequestType requestType) {
        // RequestComments is true only when params asks for comments and the request type is not
        // NO_COMMENTS, so NO_COMMENTS overrides the flag. The remaining params fields are copied
        // as they are.
        Xml xml = new Xml().open("SocialReadingRequest").user(user).value("AllChapters", allChapters)
                .value("CommentRequestType", requestType).value("MaxThreads", params.maxThreads)
                .value("MaxRepliesPerThread", params.maxRepliesPerThread).value("BookmarkChapter", params.bookmarkChapterNumber)
                .value("BeforePercentage", params.beforePercentage).value("AfterPercentage", params.afterPercentage)
                .value("PulseChapterIndex", params.pulseChapterIndex).value("RequestPulse", params.requestPulse)
                .value("RequestPopularity", params.requestPopularity)
                .value("RequestComments", params.requestComments && requestType != CommentRequestType.NO_COMMENTS)
                .value("RequestBookStats", params.requestBookStats).value("RequestWhosReading", params.requestWhosReading)
                .open("Chapters");
        // An index loop is used because the position of each chapter is also the key for its
        // last-modified date.
        for (int i = 0; i < chapters.size(); i++) {
            ChapterSyncObject chapter = chapters.get(i);
            xml.open("Chapter").value("VolumeId", chapter.getVolumeId()).value("ChapterFileName", chapter.getChapterPath());
            // The last-modified date is looked up by the chapter's position in the list, so index
            // 0 is the first chapter. With no map, or no entry for that position, the chapter asks
            // for everything; a stored value of zero or less is also dropped by date().
            Long lastModified = params.chapterLastDateModifiedMap != null ? params.chapterLastDateModifiedMap.get(i) : null;
            if (lastModified != null) {
                xml.date("ModifiedAfter", lastModified);
            }
            xml.close("Chapter");
        }
        return xml.close("Chapters").close("SocialReadingRequest").toString();
    }

    String buildThreadCommentsRequestBody(User user, Map<String, ThreadCommentsRequest.ThreadCommentsRequestParams> threads) {
        Xml xml = new Xml().open("ThreadCommentsRequest").user(user).open("Threads");
        for (Map.Entry<String, ThreadCommentsRequest.ThreadCommentsRequestParams> entry : threads.entrySet()) {
            ThreadCommentsRequest.ThreadCommentsRequestParams params = entry.getValue();
            // Threads are written in the map's iteration order, keyed by thread id. Either
            // creation bound is left out when it is zero or less.
            xml.open("Thread").value("ThreadId", entry.getKey()).date("CreatedBefore", params.createBefore)
                    .date("CreatedAfter", params.createAfter).value("MaxComments", params.maxComments)
                    .value("Newest", params.newest).close("Thread");
        }
        return xml.close("Threads").close("ThreadCommentsRequest").toString();
    }

    String buildCreateCommentRequestBody(User user, Comment[] comments) {
        Xml xml = new Xml().open("CreateCommentRequest").user(user).open("Comments");
        for (Comment comment : comments) {
            // The comment's local id goes out next to the parent's cloud id. The boolean spoiler
            // and anonymous flags are always written.
            xml.open("Comment").value("LocalId", comment.getLocalId()).value("ParentId", comment.getParentCloudId())
                    .value("VolumeId", comment.getVolumeID()).value("ChapterFileName", comment.getChapterPath())
                    .value("StartPercentage", comment.getStartPercentage()).value("EndPercentage", comment.getEndPercentage())
                    .value("StartPath", comment.getStartPath()).value("StartChar", comment.getStartChar())
                    .value("EndPath", comment.getEndPath()).value("EndChar", comment.getEndChar())
                    .value("CommentScope", comment.getCommentScope()).value("SpanContent", comment.getSpanContent())
                    .value("IsSpoiler", comment.isSpoiler()).value("IsAnonymous", comment.isAnonymous())
                    .value("Body", comment.getText()).date("Created", comment.getDateCreated()).close("Comment");
        }
        return xml.close("Comments").close("CreateCommentRequest").toString();
    }

    String buildDeleteCommentRequestBody(User user, Comment comment) {
        return new Xml().open("DeleteCommentRequest").user(user).value("CommentId", comment.getCloudId())
                .value("Version", comment.getVersion()).close("DeleteCommentRequest").toString();
    }

    String buildCommentOpinionRequestBody(User user, Comment comment) {
        // The comment's private like status is sent as the user's opinion of the comment.
        return new Xml().open("CommentOpinionRequest").user(user).value("CommentId", comment.getCloudId())
                .value("UserOpinion", comment.getPrivateLikeStatus()).close("CommentOpinionRequest").toString();
    }

    String buildSetUserSettingsRequestBody(User user, String facebookId) {
        // The display name and avatar come from the stored settings, while the Facebook id is
        // passed in by the caller.
        return new Xml().open("SetUserSettingsRequest").user(user).value("FacebookId", facebookId)
                .value("DisplayName", SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_DISPLAY_NAME.get())
                .value("AvatarURI", SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_IMAGE_URL.get())
                .close("SetUserSettingsRequest").toString();
    }

    String buildAddSocialCredentialsRequestBody(User user) {
        // With no active Facebook session, the AccessToken element is omitted, and the provider
        // and Facebook id are still sent.
        Session session = Session.getActiveSession();
        return new Xml().open("AddSocialCredentialsRequest").user(user).value("Provider", "Facebook")
                .value("FacebookId", SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_USER_ID.get())
                .value("AccessToken", session != null ? session.getAccessToken() : null)
                .close("AddSocialCredentialsRequest").toString();
    }

    String buildDeleteSocialCredentialsRequestBody(User user) {
        // Only the provider is named; no id or token is sent.
        return new Xml().open("DeleteSocialCredentialsRequest").user(user).value("Provider", "Facebook")
                .close("DeleteSocialCredentialsRequest").toString();
    }
}
