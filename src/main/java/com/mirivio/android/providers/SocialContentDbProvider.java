/*
 * Stores and reads the social data of books in a local SQLite database: comments with their
 * authors' profiles, who-is-reading lists and per-volume social counts. Each writer turns model
 * objects into ContentValues and writes them through getDb(). Batch writers wrap their loop in one
 * transaction, and every database call runs inside a Querier lambda. Comment readers build a WHERE
 * clause with ? arguments, or with quoted IN lists from toSqlInList, and pass it to the private
 * getComments. That method joins Comments with User_Profile, orders by DateCreated and maps each
 * row to a Comment keyed by cloud or local ID. Comment reads that find rows consult UserProvider's
 * current user, so a user should be loaded first.
 */
package com.mirivio.android.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.User;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.content.VolumeSocialData;
import com.mirivio.android.readinglife.synching.ChapterSyncObject;
import com.mirivio.android.readinglife.synching.CommentScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each public method runs its database work in a new Querier. Read methods store their cursor in
 * outCursor.cursor and never close it themselves.
 */
public class SocialContentDbProvider extends DbProviderImpl {

    protected SocialContentDbProvider(final Context ctx) {
        super(ctx);
    }

    /**
     * Updates the comment and its user profile as well.
     */
    public void updateComment(final Comment comment) {
        // The comment row is written first, then the author's profile, as two REPLACE statements
        // with no explicit transaction. SQLite's REPLACE overwrites an existing row only when a
        // unique or primary key constraint conflicts; otherwise it inserts a new row.
        new Querier<>().tryQuery(outCursor -> {
            getDb().replaceOrThrow(
                    "Comments",
                    null,
                    getCommentContentValues(comment));
            if (comment.getUserProfile() != null) {
                getDb().replaceOrThrow(
                        "User_Profile",
                        null,
                        getUserProfileContentValues(comment.getUserProfile()));
            } else {
                Log.e(SocialContentDbProvider.class.getName(), "No user profile for comment: " +
                        comment.getLocalId());
            }
            return null;
        });
    }

    /**
     * Writes the map's values in a single transaction and ignores its keys. Only comment rows are
     * written here, so profiles must be stored separately, for example through updateUserProfiles.
     */
    public void updateComments(final HashMap<String, Comment> pendingCommentsToCommit) {
        new Querier<>().tryQuery(outCursor -> {
            getDb().beginTransaction();
            try {
                for (Comment comment : pendingCommentsToCommit.values()) {
                    getDb().replaceOrThrow(
                            "Comments",
                            null,
                            getCommentContentValues(comment));
                }
                // This line is reached only when every REPLACE succeeded. Without it,
                // endTransaction in the finally block rolls the batch back, so one failing comment
                // leaves none of the batch stored.
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Profiles whose isValid() is false are skipped silently; the rest are replaced in one
     * transaction that commits only if every write succeeds.
     */
    public void updateUserProfiles(final Collection<UserProfile> userProfiles) {
        new Querier<>().tryQuery(outCursor -> {
            getDb().beginTransaction();
            try {
                for (UserProfile userProfile : userProfiles) {
                    if (userProfile.isValid()) {
                        getDb().replaceOrThrow(
                                "User_Profile",
                                null,
                                getUserProfileContentValues(userProfile));
                    }
                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Returns comments of one volume under one parent, keyed by LocalID and newest first unless
     * sortAscending. Optional filters narrow the set. Passing size 0 or less means no LIMIT,
     * because getComments appends LIMIT only for positive page sizes.
     */
    public LinkedHashMap<String, Comment> getChapterComments(final String contentID, final String chapterPath,
                                                             final String parentLocalID, final boolean sortAscending, final long beforeTime,
                                                             double startPercentage, double endPercentage, final int size, final boolean
                                                                     excludeDeleted) {
        ArrayList<String> args = new ArrayList<>();
        String where = "ContentID = ?";
        args.add(contentID);
        // An empty or null chapterPath drops the chapter filter, so comments from every chapter of
        // the volume match.
        if (!TextUtils.isEmpty(chapterPath)) {
            where += " AND ChapterPath = ?";
            args.add(chapterPath);
        }
        where += " AND ParentLocalID = ? ";
        args.add(parentLocalID);
        // A beforeTime of 0 or less disables the time filter. A positive value keeps only rows
        // whose LastModified is strictly earlier, which supports paging backwards from the oldest
        // comment already shown.
        if (beforeTime > 0) {
            where += " AND LastModified < ? ";
            args.add(String.valueOf(beforeTime));
        }
        // A bound of 0 or less is treated as absent. With start 0.2 and end 0.5, only comments
        // with StartPercentage >= 0.2 and EndPercentage <= 0.5 match, so a comment must lie wholly
        // inside the range. A range that starts at exactly 0 gets no lower bound.
        if (startPercentage > 0) {
            where += " AND StartPercentage >= ? ";
            args.add(String.valueOf(startPercentage));
        }
        if (endPercentage > 0) {
            where += " AND EndPercentage <= ? ";
            args.add(String.valueOf(endPercentage));
        }
        // IsDeleted is compared with 0 because getCommentContentValues stores booleans as 1 or 0.
        if (excludeDeleted) {
            where += " AND IsDeleted = 0 ";
        }
        // The arguments were added in the same order as their placeholders, which is contentID,
        // optional chapterPath, parent, optional time, then optional percentages.
        final String[] whereArgs = args.toArray(new String[args.size()]);
        return getComments(where, whereArgs, sortAscending, false, size);
    }

    /**
     * Unfiltered, unlimited variant. The third argument is matched against the ParentLocalID
     * column, and the result is keyed by LocalID.
     */
    public LinkedHashMap<String, Comment> getChapterComments(final String contentID, String chapterPath, final String parentCloudID,
                                                             final boolean sortAscending) {
        String where = "ContentID = ?";
        final String[] whereArgs;
        // The argument array is built per branch because the placeholder count changes from 2 to 3
        // when a chapter filter is present.
        if (!TextUtils.isEmpty(chapterPath)) {
            where += " AND ChapterPath = ?";
            whereArgs = new String[]{contentID, chapterPath, parentCloudID};
        } else {
            whereArgs = new String[]{contentID, parentCloudID};
        }
        where += " AND ParentLocalID = ?";
        return getComments(where, whereArgs, sortAscending, false);
    }

    /**
     * Comments not yet sent to the server, newest first and keyed by LocalID. Local IDs are used
     * as keys because unsent comments may have no cloud ID yet.
     */
    public LinkedHashMap<String, Comment> getCommentsToSync() {
        String where = "SentToServer = 0";
        return getComments(where, null, false, false);
    }

    /**
     * Comments whose private like status is still unsent, newest first and keyed by LocalID.
     */
    public LinkedHashMap<String, Comment> getCommentLikesToSync() {
        String where = "PrivateLikeSentToServer = 0";
        return getComments(where, null, false, false);
    }

    /**
     * Returns synced comments (non-empty CloudID) for the given chapters, keyed by CloudID.
     * ContentID is bound from the first chapter only, so the list is expected to belong to one
     * volume. For a null or empty list no WHERE clause is built, and getComments then returns
     * every stored comment.
     */
    public HashMap<String, Comment> getCommentsWithCloudId(List<ChapterSyncObject> chaptersBeingSynced) {
        StringBuilder whereClause = new StringBuilder();
        List<String> whereClauseValues = new ArrayList<>();
        if((chaptersBeingSynced != null) && ! chaptersBeingSynced.isEmpty()) {
            boolean firstChapter = true;
            for (ChapterSyncObject chapterSyncObject : chaptersBeingSynced) {
                // The opening of the clause is written once. For volume "V" with chapters "a" and
                // "b", the result is "ContentID = ? AND ChapterPath IN (?, ?) AND CloudID <> ''"
                // with arguments V, a, b.
                if (firstChapter) {
                    whereClause.append("ContentID").append(" = ? AND ");
                    whereClause.append("ChapterPath").append(" IN (");
                    whereClauseValues.add(chapterSyncObject.getVolumeId());
                }

                if (!firstChapter) {
                    whereClause.append(", ");
                }

                whereClause.append("?");
                whereClauseValues.add(chapterSyncObject.getChapterPath());
                firstChapter = false;
            }

            // The builder is never empty inside this branch, so the IN list is always closed.
            if(whereClause.length() > 0) {
                whereClause.append(")");
            }

            // The <> '' test excludes empty strings; a NULL CloudID also fails it, because any
            // comparison with NULL is not true.
            whereClause.append(" AND ").append("CloudID").append(" <> ''");
        }

        String[] whereClauseArgs = whereClauseValues.toArray(new String[whereClauseValues.size()]);
        final HashMap<String, Comment> comments =
                getComments(whereClause.toString(), whereClauseArgs, false, true);
        return comments;
    }

    /**
     * The result is keyed by CloudID, so looking up the requested cloud ID finds the single match.
     * Returns null when no row matches.
     */
    public Comment getCommentByCloudId(String cloudID) {
        String where = "CloudID = ?";
        final String[] whereArgs = new String[]{cloudID};
        final HashMap<String, Comment> commentsList = getComments(where, whereArgs, false, true);
        Comment comment = null;
        if (!commentsList.isEmpty()) {
            comment = commentsList.get(cloudID);
        }
        return comment;
    }

    /**
     * The result is keyed by LocalID, so the requested local ID is the key of its own row. Returns
     * null when absent.
     */
    public Comment getCommentByLocalId(String localID) {
        String where = "LocalID = ?";
        final String[] whereArgs = new String[]{localID};
        final HashMap<String, Comment> commentsList = getComments(where, whereArgs, false, false);
        Comment comment = null;
        if (!commentsList.isEmpty()) {
            comment = commentsList.get(localID);
        }
        return comment;
    }

    @SuppressWarnings("unused")
    public Collection<Comment> getRepliesToCommentByCloudId(
            final String parentID) {
        // Non-deleted replies under a cloud parent, oldest first, keyed by CloudID. Replies that
        // share the same CloudID, such as unsynced ones with an empty value, collapse into one map
        // entry.
        String where = "ParentCloudID = ?"
                + " AND IsDeleted = 0";
        final String[] whereArgs = new String[]{parentID};
        final HashMap<String, Comment> commentsList = getComments(where, whereArgs, true, true);
        return commentsList.values();
    }

    public Collection<Comment> getRepliesToCommentByLocalId(final String localID) {
        // Non-deleted replies under a local parent, oldest first. Keying by LocalID keeps unsynced
        // replies apart.
        String where = "ParentLocalID = ?"
                + " AND IsDeleted = 0";
        final String[] whereArgs = new String[]{localID};
        final HashMap<String, Comment> commentsList = getComments(where, whereArgs, true, false);
        return commentsList.values();
    }

    public Collection<Comment> getRepliesToCommentByCloudIds(Collection<String> parentReplyIds) {
        // The parent IDs are inlined as quoted literals instead of ? arguments, so null is passed
        // as whereArgs. An empty collection becomes IN (''), which matches only empty
        // ParentCloudID values.
        String where = "%s = 0 AND %s IN (%s)";
        String whereClause = String.format(Locale.US, where, "IsDeleted",
                "ParentCloudID", toSqlInList(parentReplyIds));
        final HashMap<String, Comment> commentsList = getComments(whereClause, null, true, true);
        return commentsList.values();
    }

    @SuppressWarnings("unused")
    public Collection<Comment> getCommentsForChapterList(List<ChapterSyncObject> chaptersBeingSynced) {
        // Only chapter paths are collected. The volume IDs are ignored, so equal paths in other
        // volumes match too. The result is keyed by CloudID and newest first.
        List<String> chapters = new ArrayList<>();
        for (int i = 0; i < chaptersBeingSynced.size(); i++) {
            chapters.add(chaptersBeingSynced.get(i).getChapterPath());
        }
        String where = "%s IN (%s)";
        String whereClause = String.format(Locale.US, where, "ChapterPath", toSqlInList(chapters));
        return getComments(whereClause, null, false, true).values();
    }

    public HashMap<String, Comment> getThreadStartingCommentsForCurrentUser(Collection<String> allVolumeIds) {
        // Without a logged-in user with a non-empty ID, the method returns an empty map and runs
        // no query.
        User user = UserProvider.getInstance().getUser();
        HashMap<String, Comment> currentUserComments;
        if(user != null && !TextUtils.isEmpty(user.getUserID())){
            // NULLIF(x, '') IS NULL holds when x is NULL or empty. The clause therefore selects
            // non-deleted comments with no parent of either kind and with a cloud ID, that is,
            // synced thread starters. The user is matched on u.UserID, the joined profile column,
            // so comments whose author has no User_Profile row never match.
            String where = "u.%s = ? AND %s = 0 AND NULLIF(%s, '') IS NULL AND "
                    + "NULLIF(%s, '') IS NULL AND NULLIF(%s, '') IS NOT NULL AND %s IN (%s)";
            String whereClause = String.format(Locale.US, where, "UserID",
                    "IsDeleted", "ParentCloudID", "ParentLocalID",
                    "CloudID", "ContentID", toSqlInList(allVolumeIds));
            // Only the user ID is bound; the volume IDs are inlined as a quoted IN list.
            currentUserComments = getComments(whereClause, new String[]{user.getUserID()}, false, true);
        } else {
            currentUserComments = new HashMap<>();
        }
        return currentUserComments;
    }

    /**
     * Quotes each value as an SQL string literal for an IN list; an empty collection gives a single empty string.
     */
    private static String toSqlInList(Collection<String> values) {
        // Each value goes through String.valueOf, so a null element becomes the literal 'null'
        // rather than SQL NULL.
        List<String> quoted = new ArrayList<>();
        for (String value : values) {
            // sqlEscapeString wraps the value in single quotes and doubles any inner quote. For
            // example, [a, b's] becomes 'a','b''s'.
            quoted.add(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        }
        // An empty collection yields '', so the surrounding IN list stays well-formed and matches
        // only empty strings.
        return quoted.isEmpty() ? "''" : TextUtils.join(",", quoted);
    }

    /**
     * Retrieves comments using the basic SELECT <columns> FROM Comments LEFT JOIN User_Profile
     * and allows a where clause to be included in the query.
     *
     * @return Comments keyed by cloud ID or local ID
     */
    private LinkedHashMap<String, Comment> getComments(
            final String whereClause, final String[] whereArgs, final boolean sortAscending,
            final boolean prioritizeCloudIDs) {
        // A page size of -1 means no LIMIT clause.
        return getComments( whereClause, whereArgs, sortAscending, prioritizeCloudIDs, -1);
    }

    /**
     * Retrieves comments using the basic SELECT <columns> FROM Comments LEFT JOIN User_Profile
     * and allows a where clause to be included in the query.
     *
     * @return Comments keyed by cloud ID or local ID
     */
    private LinkedHashMap<String, Comment> getComments(
            final String whereClause, final String[] whereArgs, final boolean sortAscending,
            final boolean prioritizeCloudIDs, int pageSize) {
        final StringBuilder buffer = new StringBuilder();
        // LEFT JOIN keeps comments whose author has no User_Profile row; their DisplayName and
        // AvatarURI columns then read as NULL.
        buffer.append("Select c.*, u.DisplayName, u.AvatarURI")
                .append(" from ").append("Comments")
                .append(" c").append(" left join ").append("User_Profile")
                .append(" u").append(" on c.").append("UserID").append(" = u.").append("UserID");
        // A null or empty clause adds no WHERE, which returns every comment.
        if (!TextUtils.isEmpty(whereClause)) {
            buffer.append(" WHERE ").append(whereClause);
        }
        // Ordering by DateCreated fixes the iteration order of the returned LinkedHashMap.
        buffer.append(" ORDER BY ")
                .append("DateCreated")
                .append(sortAscending ? " ASC" : " DESC");

        // Only a positive page size limits the rows; 0 or a negative value returns all of them.
        if(pageSize > 0)
            buffer.append(" LIMIT ").append(pageSize);

        final String query = buffer.toString();
        LinkedHashMap<String, Comment> comments = new Querier<LinkedHashMap<String, Comment>>
                ().tryQuery(outCursor -> {
            LinkedHashMap<String, Comment> tempComments = new LinkedHashMap<>();
            outCursor.cursor = getDb().rawQuery(query, whereArgs);
            if (outCursor.cursor.getCount() != 0) {
                // Caches one UserProfile per user ID for this query, so all comments by the same
                // author share a single profile object.
                final HashMap<String, UserProfile> userProfileMap = new HashMap<>();
                User user = UserProvider.getInstance().getUser();
                // The current user's in-memory profile is seeded first, so that user's comments
                // carry it instead of the joined DisplayName and AvatarURI columns.
                if (null != user.getUserProfile()) {
                    userProfileMap.put(user.getUserID(), user.getUserProfile());
                }
                while (outCursor.cursor.moveToNext()) {
                    final String userId = getString(outCursor.cursor, "UserID");

                    UserProfile userProfile = userProfileMap.get(userId);
                    if (userProfile == null) {
                        userProfile = new UserProfile(userId,
                                getString(outCursor.cursor, "DisplayName"),
                                getString(outCursor.cursor, "AvatarURI"));
                        userProfileMap.put(userId, userProfile);
                    }
                    // When two rows produce the same key, the later row replaces the earlier
                    // value. The LinkedHashMap keeps the earlier row's position, so the order
                    // still follows the first occurrence.
                    final String key = prioritizeCloudIDs ? "CloudID" : "LocalID";
                    tempComments.put(getString(outCursor.cursor, key), populateComment(outCursor.cursor,
                            userProfile));
                }
            }
            return tempComments;
        });
        return comments;
    }

    /**
     * Returns a page of comments under one parent, ordered by closeness to the reader's position.
     * Positions are chapter number plus the midpoint of the start and end fractions. Unlike
     * getComments, the result is a list, so rows are never merged by key.
     */
    public List<Comment> getBookCommentsForPulse(final String contentID, final String parentLocalID,
                                                 final double startPage, final double endPage,  final int chapterNumber, final int pageSize, final int pageOffset,
                                                 boolean spoilerMode ) {

        ArrayList<String> args = new ArrayList<>();

        // comments that are most "near" to the current location come first

        // current position, truncated to three decimal places
        double dist = (chapterNumber + ((startPage + endPage)/2));
        // Truncates to three decimals by the int cast. For chapter 3 with pages 0.25 and 0.5, dist
        // is 3 + 0.375 = 3.375, then 3375 after scaling and 3.375 again. For chapter 2 with pages
        // 0.1234 and 0.2, dist is 2.1617, which becomes 2161 and then 2.161.
        dist = (int)(dist * 1000);
        dist = dist / 1000;
        // The position is written into the SQL text as a number rather than bound as an argument.
        // A comment in chapter 2 spanning 0.1 to 0.3 against dist 3.375 gets stat 2.2 - 3.375 =
        // -1.175.
        final StringBuilder buffer = new StringBuilder();

        // stat is the distance between the comment and the current position:
        // negative if the comment is before the current position, positive if after it (a spoiler)
        buffer.append("Select c.*, u.DisplayName, u.AvatarURI")
                .append(", ( (ChapterNumber + (StartPercentage+EndPercentage)/2) - ").append(dist)
                .append(") as stat ")
                .append(" from ").append("Comments")
                .append(" c").append(" left join ").append("User_Profile")
                .append(" u").append(" on c.").append("UserID").append(" = u.").append("UserID");
        buffer.append(" WHERE ");

        buffer.append("ContentID").append(" = ?");
        args.add(contentID);

        // only comments with the given parent
        buffer.append(" AND ").append("ParentLocalID").append(" = ? ");
        args.add(parentLocalID);

        // Without spoiler mode only comments at or before the current position are kept, and the
        // nearest of them come first.
        if( ! spoilerMode ) {
            buffer.append (" AND ").append("stat").append(" <= 0 ");
            buffer.append (" ORDER BY ").append("abs(stat)").append (" ASC").append(", ");
        } else {
            // In spoiler mode later comments are included too. When an earlier and a later comment
            // are equally distant, stat ASC puts the earlier (negative) one first.
            buffer.append (" ORDER BY ").append("abs(stat)").append (" ASC").append(", ");
            buffer.append("stat").append(" ASC").append(", ");
        }

        // Among comments at the same distance, the newest comes first.
        buffer.append("DateCreated").append(" DESC");

        // pageSize and pageOffset are always appended. OFFSET counts rows in the final ordering,
        // so page n starts at pageOffset = n * pageSize when the caller pages that way.
        buffer.append(" LIMIT ").append(pageSize);
        buffer.append(" OFFSET ").append(pageOffset);

        final String query = buffer.toString();
        final String[] whereArgs = args.toArray(new String[args.size()]);

        List<Comment> comments = new Querier<List<Comment>>().tryQuery(outCursor -> {
            List<Comment> tempComments = new ArrayList<>();
            outCursor.cursor = getDb().rawQuery(query, whereArgs);
            if (outCursor.cursor.getCount() != 0) {
                final HashMap<String, UserProfile> userProfileMap = new HashMap<>();
                User user = UserProvider.getInstance().getUser();
                if (null != user.getUserProfile()) {
                    userProfileMap.put(user.getUserID(), user.getUserProfile());
                }
                while (outCursor.cursor.moveToNext()) {
                    final String userId = getString(outCursor.cursor, "UserID");

                    UserProfile userProfile = userProfileMap.get(userId);
                    if (userProfile == null) {
                        userProfile = new UserProfile(userId,
                                getString(outCursor.cursor, "DisplayName"),
                                getString(outCursor.cursor, "AvatarURI"));
                        userProfileMap.put(userId, userProfile);
                    }
                    tempComments.add(populateComment(outCursor.cursor, userProfile));
                }
            }
            return tempComments;
        });
        return comments;
    }

    /**
     * Counts the comments of one volume, optionally leaving out those flagged deleted.
     */
    public int getNumBookComments(final String contentID, final boolean includeDeleted) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("SELECT COUNT(*) AS ").append("numComments").append(" FROM ")
                .append("Comments")
                .append(" WHERE ").append("ContentID")
                .append(" = ?");
        if(!includeDeleted) {
            buffer.append(" AND ").append("IsDeleted")
                    .append(" = 0");
        }
        final String query = buffer.toString();
        final String[] whereArgs = new String[]{contentID};
        return new Querier<Integer>().tryQuery(outCursor -> {
            int count = 0;
            outCursor.cursor = getDb().rawQuery(query, whereArgs);
            // Returns 0 if the cursor yields no row; otherwise it reads the aliased COUNT column.
            if (outCursor.cursor.getCount() != 0 && outCursor.cursor.moveToNext()) {
                count = getInt(outCursor.cursor, "numComments");
            }
            return count;
        });
    }

    /**
     * Generates a ContentValues object that contains the comment data.
     *
     * @return A ContentValues object with the comment data.
     */
    private ContentValues getCommentContentValues(final Comment comment) {
        // Maps every persisted Comment field to its column, including UserID from the comment's
        // profile, so the comment must carry a non-null profile. The same column names are read
        // back by populateComment.
        final ContentValues contentValues = new ContentValues();
        contentValues.put("LocalID", comment.getLocalId());
        contentValues.put("CloudID", comment.getCloudId());
        contentValues.put("ParentLocalID", comment.getParentLocalId());
        contentValues.put("ParentCloudID", comment.getParentCloudId());
        contentValues.put("ThreadID", comment.getThreadID());
        // Boolean values are stored by SQLite as 1 or 0, which is what filters such as
        // SentToServer = 0 and IsDeleted = 1 elsewhere in this class test against.
        contentValues.put("SentToServer", comment.isSentToServer());
        contentValues.put("ChapterPath", comment.getChapterPath());
        contentValues.put("ContentID", comment.getVolumeID());
        contentValues.put("DateCreated", comment.getDateCreated());
        contentValues.put("LastModified", comment.getLastModified());
        contentValues.put("LastReplyDate", comment.getLastReplyDate());
        contentValues.put("StartPercentage", comment.getStartPercentage());
        contentValues.put("EndPercentage", comment.getEndPercentage());
        contentValues.put("Text", comment.getText());
        contentValues.put("IsSpoiler", comment.isSpoiler());
        contentValues.put("IsAnonymous", comment.isAnonymous());
        contentValues.put("IsDeleted", comment.isDeleted());
        contentValues.put("PublicLikes", comment.getPublicLikes());
        contentValues.put("PublicDislikes", comment.getPublicDislikes());
        contentValues.put("TotalReplies", comment.getTotalReplies());
        contentValues.put("PrivateLikeStatus", comment.getPrivateLikeStatus());
        contentValues.put("PrivateLikeSentToServer", comment.isPrivateLikeSentToServer());
        contentValues.put("UserID", comment.getUserProfile().getUserId());
        contentValues.put("ChapterNumber", comment.getChapterNumber());
        contentValues.put("Version", comment.getVersion());
        contentValues.put("InitialVersion", comment.getInitialVersion());
        contentValues.put("StartElementPath", comment.getStartPath());
        contentValues.put("EndElementPath", comment.getEndPath());
        contentValues.put("StartCharOffset", comment.getStartChar());
        contentValues.put("EndCharOffset", comment.getEndChar());
        // The scope is stored as an integer through CommentScope.toInt and restored with
        // CommentScope.fromInt in populateComment.
        contentValues.put("CommentScope", CommentScope.toInt(comment.getCommentScope()));
        contentValues.put("SpanContent", comment.getSpanContent());
        return contentValues;
    }

    /**
     * Generates a ContentValues object that contains the user profile data.
     *
     * @return A ContentValues object with the user profile data.
     */
    private ContentValues getUserProfileContentValues(final UserProfile userProfile) {
        // Holds the three columns that getComments joins from User_Profile.
        final ContentValues contentValues = new ContentValues();
        contentValues.put("UserID", userProfile.getUserId());
        contentValues.put("DisplayName", userProfile.getDisplayName());
        contentValues.put("AvatarURI", userProfile.getAvatarURI());
        return contentValues;
    }

    /**
     * Builds one Whos_Reading row linking a volume to a reader. Only the user ID is taken from the
     * profile; the profile itself is stored through updateUserProfiles.
     */
    private ContentValues getWhosReadingContentValues(String contentID, UserProfile userProfile) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("ContentID", contentID);
        contentValues.put("UserID", userProfile.getUserId());
        return contentValues;
    }

    /**
     * Translates a cursor of user profiles into a user profile object.
     */
    private UserProfile populateUserProfile(final Cursor _cursor) {
        // Reads the columns by name, so it works on any cursor that exposes AvatarURI, DisplayName
        // and UserID, such as the joined rows from getWhosReading.
        final UserProfile userProfile = new UserProfile();
        userProfile.setAvatarURI(getString(_cursor, "AvatarURI"));
        userProfile.setDisplayName(getString(_cursor, "DisplayName"));
        userProfile.setUserId(getString(_cursor, "UserID"));
        return userProfile;
    }

    /**
     * Translates a cursor to comments list into a comment object.
     */
    private Comment populateComment(final Cursor _cursor, final UserProfile userProfile) {
        // The arguments follow the Comment constructor's order, so a change to either side must
        // keep them aligned. The profile comes from the caller's per-query cache instead of the
        // cursor.
        return new Comment(
                    getString(_cursor, "LocalID"),
                    getString(_cursor, "CloudID"),
                    getString(_cursor, "ParentLocalID"),
                    getString(_cursor, "ParentCloudID"),
                    getString(_cursor, "ThreadID"),
                    getBoolean(_cursor, "SentToServer"),
                    getString(_cursor, "ContentID"),
                    getString(_cursor, "ChapterPath"),
                    getReal(_cursor, "StartPercentage"),
                    getReal(_cursor, "EndPercentage"),
                    getLong(_cursor, "DateCreated"),
                    getLong(_cursor, "LastModified"),
                    getLong(_cursor, "LastReplyDate"),
                    getString(_cursor, "Text"),
                    getBoolean(_cursor, "IsSpoiler"),
                    getBoolean(_cursor, "IsAnonymous"),
                    getBoolean(_cursor, "IsDeleted"),
                    getInt(_cursor, "PublicLikes"),
                    getInt(_cursor, "PublicDislikes"),
                    getInt(_cursor, "TotalReplies"),
                    getInt(_cursor, "PrivateLikeStatus"),
                    getBoolean(_cursor, "PrivateLikeSentToServer"),
                    userProfile,
                    getInt(_cursor, "ChapterNumber"),
                    getString(_cursor, "Version"),
                    getString(_cursor, "InitialVersion"),
                    getString(_cursor, "StartElementPath"),
                    getString(_cursor, "EndElementPath"),
                    getInt(_cursor, "StartCharOffset"),
                    getInt(_cursor, "EndCharOffset"),
                    CommentScope.fromInt(getInt(_cursor, "CommentScope")),
                    getString(_cursor, "SpanContent"));
    }

    /**
     * Removes a comment row by LocalID. A reply is always deleted. A top-level comment is deleted
     * only when no non-deleted comment names it as ParentLocalID; otherwise the row stays and
     * nothing is removed.
     */
    public void deleteComment(final Comment comment) {
        final ArrayList<String> argsList = new ArrayList<>();
        final String localID = comment.getLocalId();
        StringBuilder buffer = new StringBuilder();
        buffer.append("LocalID").append(" = ?");
        argsList.add(localID);
        // if this is a parent comment, then only delete it if it has no replies,
        // otherwise leave it in to keep the conversation threaded.
        if (!comment.isReply()) {
            // The subquery is part of the delete's WHERE, so both the check and the delete happen
            // in one statement. For a parent with two live replies the count is 2, the condition
            // fails and 0 rows are deleted.
            buffer.append(" AND 0 = (SELECT count(*) FROM ");
            buffer.append("Comments").append(" WHERE ");
            buffer.append("IsDeleted").append(" = 0 ");
            buffer.append("AND ").append("ParentLocalID").append(" = ? )");
            // The local ID is bound twice, once for the row itself and once for the reply count.
            argsList.add(localID);
        }
        String[] args = argsList.toArray(new String[argsList.size()]);
        String query = buffer.toString();
        new Querier<>().tryQuery(outCursor -> {
            getDb().delete("Comments", query, args);
            return null;
        });
    }

    public Collection<Comment> getCommentsToDelete() {
        // Selects the current user's comments flagged deleted, keyed by LocalID. UserID is
        // qualified with c. because both joined tables have a UserID column.
        String format = "%s = 1 AND c.%s = ?";
        String whereQuery = String.format(Locale.US, format, "IsDeleted",
                "UserID");
        String userId = UserProvider.getInstance().getUser().getUserID();
        return getComments(whereQuery, new String[]{userId}, false, false).values();
    }

    public List<UserProfile> getWhosReading(String contentId) {
        // The ContentID filter applies to the Whos_Reading side of the LEFT JOIN, so profiles
        // without a reading entry for that volume have a NULL ContentID and are dropped. The
        // result therefore keeps only the readers of that volume.
        String format = "SELECT * FROM %s v LEFT JOIN %s b ON v.%s = b.%s WHERE %s = ?";
        final String query = String.format(Locale.US, format, "User_Profile", "Whos_Reading",
                "UserID", "UserID", "ContentID");
        return new Querier<List<UserProfile>>().tryQuery(outCursor -> {
            List<UserProfile> users = new ArrayList<>();
            outCursor.cursor = getDb().rawQuery(query, new String[]{contentId});
            while (outCursor.cursor.moveToNext()) {
                users.add(populateUserProfile(outCursor.cursor));
            }
            return users;
        });
    }

    /**
     * Replaces the reader lists of the given volumes. Old rows for those volumes are deleted
     * first, so users missing from the new lists disappear. The deletion runs as its own statement
     * before the insert transaction begins.
     */
    public void updateWhosReading(final Map<String, List<UserProfile>> allWhosReadingEntries) {
        deleteWhosReadingForVolumes(allWhosReadingEntries.keySet());
        new Querier<>().tryQuery(outCursor -> {
            getDb().beginTransaction();
            try {
                // Each volume's profiles become one Whos_Reading row apiece. All inserts commit
                // together or roll back together.
                for(String contentId : allWhosReadingEntries.keySet()) {
                    List<UserProfile> userProfiles = allWhosReadingEntries.get(contentId);
                    for (UserProfile user : userProfiles) {
                        getDb().replaceOrThrow(
                                "Whos_Reading",
                                null,
                                getWhosReadingContentValues(contentId, user));
                    }
                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * The volume IDs are inlined as a quoted IN list. An empty set becomes IN (''), which deletes
     * only rows with an empty ContentID.
     */
    public void deleteWhosReadingForVolumes(Set<String> contentIds) {
        final String contentIdList = toSqlInList(contentIds);
        new Querier<>().tryQuery(outCursor -> {
            getDb().delete(
                    "Whos_Reading",
                    "ContentID IN (" + contentIdList + ")",
                    null);
            return null;
        });
    }

    @SuppressWarnings("unused")
    public void cleanUserProfiles() {
        // Deletes profiles referenced by neither Whos_Reading nor Comments, which keeps every
        // profile still needed by a join. An empty argument array is passed because the clause has
        // no placeholders.
        String format = "%s NOT IN (SELECT DISTINCT %s FROM %s) AND %s " +
                "NOT IN (SELECT DISTINCT %s FROM %s)";
        final String query = String.format(Locale.US, format, "UserID",
                "UserID", "Whos_Reading",
                "UserID", "UserID",
                "Comments");
        new Querier<>().tryQuery(outCursor -> {
            int rowsDeleted = getDb().delete("User_Profile", query,
                    new String[]{});
            Log.d(SocialContentDbProvider.class.getName(), rowsDeleted + " User_Profiles cleaned");
            return null;
        });
    }

    /**
     * After a parent comment receives its cloud ID, copies that ID and the thread ID into its
     * replies that are linked only by local ID.
     */
    public void updateChildComments(Comment comment) {
        final ContentValues cv = new ContentValues();
        cv.put("ParentCloudID", comment.getCloudId());
        cv.put("ThreadID", comment.getThreadID());
        new Querier<>().tryQuery(outCursor -> {
            // LIKE '' without wildcards matches only the empty string. Replies that already have a
            // ParentCloudID, or have NULL there, are left unchanged.
            int rowsUpdated = getDb().update("Comments",
                    cv, "ParentLocalID = ? AND ParentCloudID LIKE ''", new String[]{comment.getLocalId()});
            Log.d(SocialContentDbProvider.class.getName(), rowsUpdated + " Child Replies Updated");
            return null;
        });
    }

    /**
     * Returns the stored counts for one volume, or null when no row exists. Only the first row is
     * read.
     */
    public VolumeSocialData getVolumeSocialData(String contentId) {
        final String format = "SELECT * FROM %s WHERE %s = ?";
        final String query = String.format(Locale.US, format,
                "Volume_Social_Data", "ContentID");

        return new Querier<VolumeSocialData>().tryQuery(outCursor -> {
            VolumeSocialData ssd = null;
            outCursor.cursor = getDb().rawQuery(query, new String[]{contentId});
            if (outCursor.cursor.moveToFirst()) {
                ssd = populateVolumeSocialData(outCursor.cursor);
            }
            return ssd;
        });
    }

    /**
     * Converts a volumeSocialData object into a db row
     * @return ContentValues
     */
    private ContentValues getVolumeSocialDataContentValues(final VolumeSocialData
                                                                   volumeSocialData) {
        // The column names match those read in populateVolumeSocialData, so a row written here
        // round-trips.
        final ContentValues cv = new ContentValues();
        cv.put("ContentID", volumeSocialData.getContentID());
        cv.put("Dislikes", volumeSocialData.getDislikes());
        cv.put("Likes", volumeSocialData.getLikes());
        cv.put("NumComments", volumeSocialData.getNumComments());
        cv.put("TimesRead", volumeSocialData.getTimesRead());
        cv.put("TotalReadingUsers", volumeSocialData
                .getTotalReadingUsers());
        return cv;
    }

    /**
     * Translates a cursor to pulse volumeSocialData into a volumeSocialData object.
     */
    private VolumeSocialData populateVolumeSocialData(final Cursor _cursor) {
        // Every count column is read with getString and passed to the string setters.
        VolumeSocialData volumeSocialData = new VolumeSocialData();
        volumeSocialData.setContentID(getString(_cursor, "ContentID"));
        volumeSocialData.setDislikes(getString(_cursor, "Dislikes"));
        volumeSocialData.setLikes(getString(_cursor, "Likes"));
        volumeSocialData.setTimesRead(getString(_cursor, "TimesRead"));
        volumeSocialData.setNumComments(getString(_cursor, "NumComments"));
        volumeSocialData.setTotalReadingUsers(getString(_cursor, "TotalReadingUsers"));
        return volumeSocialData;
    }

    /**
     * Creates or updates stat for each volumeSocialData
     */
    public void updateVolumeSocialData(final Collection<VolumeSocialData> volumeSocialDataList) {
        // An upsert per volume inside one transaction: an UPDATE by ContentID runs first, and an
        // INSERT follows only when no row changed. This works whether or not ContentID has a
        // unique constraint.
        new Querier<>().tryQuery(outCursor -> {
            getDb().beginTransaction();
            try {
                for (VolumeSocialData volumeSocialData : volumeSocialDataList) {
                    ContentValues cv = getVolumeSocialDataContentValues(volumeSocialData);
                    int numUpdated = getDb().update("Volume_Social_Data",
                            cv, "ContentID = ?", new
                                    String[]{volumeSocialData.getContentID()});
                    // A count of 0 means no row exists yet for this volume, because the UPDATE
                    // sets every column and matches on ContentID.
                    if (numUpdated == 0) {
                        getDb().insert("Volume_Social_Data", null, cv);
                    }
                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Returns a list of comment's local IDs that have been deleted, have
     * no real replies but have been left in the system to keep the
     * conversation threaded.
     */
    public List<String> findUnusableComments(final String volumeID, final String chapterPath) {
        // Finds top-level comments, whose ParentLocalID is the empty string, that are flagged
        // deleted and have no non-deleted reply in the same volume and optional chapter. Results
        // come back ordered by LocalID.
        final ArrayList<String> argsList = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        buffer.append("SELECT ").append("LocalID");
        buffer.append(" FROM ").append("Comments");
        buffer.append(" WHERE ");
        buffer.append("IsDeleted").append(" = 1 ");
        buffer.append("AND ").append("ParentLocalID").append(" = ? ");
        // The empty-string arguments and the volume and chapter arguments are added in the order
        // their ? placeholders appear. The subquery repeats the same filters, so the arguments
        // appear twice.
        argsList.add("");
        buffer.append("AND ").append("ContentID").append(" = ? ");
        argsList.add(volumeID);
        if (!TextUtils.isEmpty(chapterPath)) {
            buffer.append("AND ").append("ChapterPath").append(" = ? ");
            argsList.add(chapterPath);
        }
        // The subquery lists every LocalID that still has a live reply. GROUP BY only removes
        // duplicates. The test != '' excludes top-level rows and NULL values, so NOT IN is never
        // affected by a NULL in the list.
        buffer.append("AND ").append("LocalID").append(" NOT IN ( ");
        buffer.append("SELECT ").append("ParentLocalID").append(" ");
        buffer.append("FROM ").append("Comments");
        buffer.append(" WHERE ");
        buffer.append("IsDeleted").append(" = 0 ");
        buffer.append("AND ").append("ParentLocalID").append(" != ? ");
        argsList.add("");
        buffer.append("AND ").append("ContentID").append(" = ? ");
        argsList.add(volumeID);
        if (!TextUtils.isEmpty(chapterPath)) {
            buffer.append("AND ").append("ChapterPath").append(" = ? ");
            argsList.add(chapterPath);
        }
        buffer.append("GROUP BY ").append("ParentLocalID");
        buffer.append(" ) ORDER BY ").append("LocalID").append(" ASC ");
        final String[] whereArgs = argsList.toArray(new String[argsList.size()]);
        final String query = buffer.toString();
        final List<String> localIDs = new Querier<List<String>>().tryQuery(outCursor -> {
            List<String> tempLocalIDs = new ArrayList<>();
            outCursor.cursor = getDb().rawQuery(query, whereArgs);
            if (outCursor.cursor.getCount() != 0) {
                while (outCursor.cursor.moveToNext()) {
                    // Column 0 is LocalID, the only column selected.
                    tempLocalIDs.add(outCursor.cursor.getString(0));
                }
            }
            return tempLocalIDs;
        });
        return localIDs;
    }

}
