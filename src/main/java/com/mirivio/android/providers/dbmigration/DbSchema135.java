/*
 * Describes a full database schema as SQL text, and nothing here runs it: two static methods hand
 * callers maps from a table or view name to the CREATE statement that builds it, and the caller
 * decides when and in what order to run them. Table statements are built once, when the class
 * initializes, from column lists given to two helpers: the chained TableCreator builder and the
 * DbTableFactory string helpers. The Contents and Recommendations statements instead come from
 * methods that take the table name. The views need the Contents, Books, Magazines,
 * Readable_Entitlements, Bookmarks and Reading_States tables to exist, and two tables declare
 * foreign keys to Readable_Entitlements.
 */
package com.mirivio.android.providers.dbmigration;

import com.mirivio.android.providers.DbTableFactory;
import com.mirivio.android.providers.DbTableFactory.TableCreator;

import java.util.HashMap;

/**
 * Holds no instance state: every member is static and every field is a final string computed at
 * class load, so each call to the map methods reuses the same SQL text.
 */
public class DbSchema135
{
   /**
    * Returns a new HashMap on every call, keyed by the same name that is passed into each
    * statement's builder, so a caller can look up a table's SQL by the name that table will have
    * in the database. HashMap iteration order is unspecified, so iterating this map does not
    * guarantee that Readable_Entitlements comes before Bookmarks and Reading_States, which
    * reference it.
    */
   public static HashMap<String, String> getTableCreationMap()
   {
      HashMap<String, String> creationMap = new HashMap<String, String>();
      // Contents, and Recommendations further down, are built by calling a method with the table
      // name rather than read from a constant, so the same column set can be generated under
      // whatever name is passed in; here each gets its own key.
      creationMap.put("Contents", createCreateContentsTableSql("Contents"));
      creationMap.put("Books", CREATE_BOOKS_TABLE);
      creationMap.put("Magazines", CREATE_MAGAZINES_TABLE);
      creationMap.put("Bookmarks", CREATE_BOOKMARKS_TABLE);
      creationMap.put("DownloadStatus", CREATE_DOWNLOAD_STATUS_TABLE);
      creationMap.put("EPubItems", CREATE_EPUB_ITEMS_TABLE);
      creationMap.put("Anchors", CREATE_ANCHORS_TABLE);
      creationMap.put("Pulse_Data", CREATE_PULSE_DATA_TABLE);
      creationMap.put("Comments", CREATE_COMMENTS_TABLE);
      creationMap.put("User_Profile", CREATE_USER_PROFILE_TABLE);
      creationMap.put("Highlights", CREATE_HIGHLIGHTS_TABLE);
      creationMap.put("Dogears", CREATE_DOGEARS_TABLE);
      creationMap.put("Ratings", CREATE_RATINGS_TABLE);
      creationMap.put("Countable_Metric", CREATE_COUNTABLE_METRIC_TABLE);
      creationMap.put("Awards", CREATE_AWARDS_TABLE);
      creationMap.put("Reading_Days", CREATE_READING_DAYS_TABLE);
      creationMap.put("Volume_Social_Data", CREATE_VOLUME_SOCIAL_DATA_TABLE);
      creationMap.put("Whos_Reading", CREATE_WHOS_READING_TABLE);
      creationMap.put("Recommendations", createCreateRecommendationsTableSql("Recommendations"));
      creationMap.put("Related_Reading", CREATE_RELATED_READING_TABLE);
      creationMap.put("Next_Reads",CREATE_NEXT_READS_TABLE);
      creationMap.put("Frictionless_Reading", CREATE_FRICTIONLESS_READING_TABLE);
      creationMap.put("Taste_Profile_Feedback", CREATE_TASTE_PROFILE_FEEDBACK_TABLE);
      creationMap.put("Spine", CREATE_SPINE_TABLE);
      creationMap.put("RSS_Feed_Entries", CREATE_RSS_FEED_ENTRIES_TABLE);
      creationMap.put("Reviews", CREATE_REVIEWS_TABLE);
      creationMap.put("Analytic_Events", CREATE_ANALYTIC_EVENTS_TABLE);
      creationMap.put("Search_History", CREATE_SEARCH_HISTORY_TABLE);
      creationMap.put("Flow_Tiles", CREATE_FLOW_TILES_TABLE);
      creationMap.put("Prices", CREATE_PRICES_TABLE);
      creationMap.put("Readable_Entitlements", CREATE_READABLE_ENTITLEMENTS_TABLE);
      creationMap.put("Reading_States", CREATE_READING_STATES_TABLE);
      creationMap.put("Tags", CREATE_TAGS_TABLE);
      creationMap.put("Tags_Contents", CREATE_TAGS_CONTENTS_TABLE);
      creationMap.put("Subscription_Entitlements", CREATE_SUBSCRIPTION_ENTITLEMENTS_TABLE);
      creationMap.put("Categories", CREATE_CATEGORIES_TABLE);
      return creationMap;
   }

   /**
    * Also returns a fresh map per call; both views are plain SELECTs over the tables in the other
    * map, so they can only be created once those tables exist.
    */
   public static HashMap<String, String> getViewCreationMap()
   {
      HashMap<String, String> viewCreationMap = new HashMap<String, String>();
      // Left joins keep every Contents row even when it has no Books or Magazines row, leaving
      // that side's columns NULL. Contents, Books and Magazines each have a ContentID column, so
      // the star selection yields that column name more than once.
      viewCreationMap.put("ContentView",
          "CREATE VIEW ContentView " +
          "AS SELECT contents.*, books.*, magazines.* " +
          " FROM Contents AS contents " +
          " LEFT JOIN Books                 AS books        ON contents.ContentID = books.ContentID " +
          " LEFT JOIN Magazines             AS magazines    ON contents.ContentID = magazines.ContentID ");

      // Links content to entitlements through ProductId, then reaches Bookmarks and Reading_States
      // through EntitlementId, which is the primary key of both, so at most one bookmark row and
      // one state row join per entitlement. The WHERE clause tests entitlement columns, and the
      // NULLs from an unmatched left join fail those tests, so content with no entitlement row is
      // left out. So is any entitlement that is removed, transient or locked, or whose
      // Accessibility is not Full, Preview or Subscribed. Example: an entitlement with IsLocked =
      // 1 hides its content even when Accessibility is Full.
      viewCreationMap.put("LibraryContent",
          "CREATE VIEW LibraryContent " +
          "AS SELECT contents.*, books.*, magazines.* " +
          " , bmk.*, states.*, entitlements.*" +
          " FROM Contents AS contents " +
          " LEFT JOIN Books                 AS books        ON contents.ContentID = books.ContentID " +
          " LEFT JOIN Magazines             AS magazines    ON contents.ContentID = magazines.ContentID " +
          " LEFT JOIN Readable_Entitlements AS entitlements ON contents.ContentID = entitlements.ProductId " +
          " LEFT JOIN Bookmarks             AS bmk          ON entitlements.EntitlementId=bmk.EntitlementId " +
          " LEFT JOIN Reading_States        AS states       ON entitlements.EntitlementId=states.EntitlementId " +
          " WHERE entitlements.IsRemoved = 0 AND " +
          " entitlements.IsTransient = 0 AND " +
          " entitlements.IsLocked = 0 AND " +
          " entitlements.Accessibility IN ('Full', 'Preview', 'Subscribed')");

      return viewCreationMap;
   }

   /**
    * ContentID is the only primary key, so inserting the same ContentID twice conflicts.
    * CrossRevisionId is stored as ordinary text and is the column that Categories keys on.
    */
   static String createCreateContentsTableSql(String tableName)
   {
      return TableCreator.forTable(tableName)
         .addTextColumns("ContentID", "CrossRevisionId", "Title", "Description", "Publisher",
            "ImageID", "SideLoadedUniqueID", "Language", "ContentType", "Slug", "Author", "InvertedAuthor")
         .addIntegerColumns("AverageRating", "NumRatings", "ContentOrigin")
         .addBooleanColumns("IsSocialEnabled")
         .addPrimaryKeys("ContentID").createSql();
   }

   /**
    * Uses ContentID as its primary key, like Contents, so there is at most one magazine row per
    * content item and ContentView joins it one-to-one. ZoomScale is a real column and DecryptKey
    * is stored as a blob rather than text.
    */
   static final String CREATE_MAGAZINES_TABLE = TableCreator.forTable("Magazines")
      .addTextColumns("ContentID", "IssueNumber", "PublicationDate", "PublicationName", "PublicationID",
         "DeliveryFrequency", "DownloadUrl")
      .addRealColumns("ZoomScale")
      .addBlobColumns("DecryptKey")
      .addPrimaryKeys("ContentID").createSql();

   /**
    * Has the same one-row-per-ContentID shape as Magazines. The three EPub sizes use
    * addLongColumns rather than addIntegerColumns, and both ContentView and LibraryContent pull in
    * every column declared here.
    */
   static final String CREATE_BOOKS_TABLE = TableCreator.forTable("Books")
      .addTextColumns("ContentID", "Series", "SeriesId","SeriesNumber", "SeriesNumberFloat", "Subtitle",
         "SampleEpubURL", "TOCEpubURL", "FullEpubURL", "NavigationDocumentPath", "RenditionSpread",
         "ISBN", "ApplicableSubscriptions")
      .addBooleanColumns("HasSMILData", "HasMediaContent", "HasEpubData")
      .addIntegerColumns("EPubType", "PageProgression", "EPubViewportWidth", "EPubViewportHeight", "ImagesOnlyStatus")
      .addLongColumns("FullEPubSize", "SampleEPubSize", "TOCEPubSize")
      .addBlobColumns("ObfuscationKey")
      .addPrimaryKeys("ContentID").createSql();

   /**
    * The composite key lets one CrossRevisionId belong to many categories and one category hold
    * many revisions, with ServerOrder kept as a plain column. For example, (R1, C1) and (R1, C2)
    * are two rows, while a second (R1, C1) conflicts.
    */
   static final String CREATE_CATEGORIES_TABLE = TableCreator.forTable("Categories")
      .addTextColumns("CrossRevisionId", "CategoryId")
      .addIntegerColumns("ServerOrder")
      .addPrimaryKeys("CrossRevisionId", "CategoryId").createSql();

   /**
    * EntitlementId is both the primary key and a foreign key into Readable_Entitlements, so each
    * entitlement has at most one bookmark row. LibraryContent joins this row in under the alias
    * bmk.
    */
   static final String CREATE_BOOKMARKS_TABLE = TableCreator.forTable("Bookmarks")
      .addTextColumns("EntitlementId", "Anchor", "EpubContentSource", "ChapterAnchor", "BookmarkType")
      .addRealColumns("BookProgress", "ChapterProgress")
      .addIntegerColumns("ChapterNumber")
      .addLongColumns("BookmarkDateCreated")
      .addForeignKey("EntitlementId", "Readable_Entitlements", "EntitlementId")
      .addPrimaryKeys("EntitlementId").createSql();

   /**
    * Built with the DbTableFactory helpers, whose fragments are joined with + and passed to
    * createStatement along with the table name. Columns come first and keys last, the same order
    * the TableCreator tables use. The table holds one DownloadStatus value per ContentID.
    */
   static final String CREATE_DOWNLOAD_STATUS_TABLE = DbTableFactory.createStatement("DownloadStatus",
      DbTableFactory.addTextColumns("ContentID") +
      DbTableFactory.addIntegerColumns("DownloadStatus") +
      DbTableFactory.addPrimaryKeys("ContentID")
   );

   /**
    * Keyed by the pair ParentContentID and EPubItemKey, so the same item key may repeat across
    * different parent contents but only once within one content. NCXOrder and NavOrder are
    * separate integer columns.
    */
   static final String CREATE_EPUB_ITEMS_TABLE = DbTableFactory.createStatement("EPubItems",
      DbTableFactory.addTextColumns("ParentContentID", "EPubItemKey", "DecryptKey", "Title", "FullPath",
         "OpfID", "SMILPath", "MediaType", "ImageItemKey") +
      DbTableFactory.addIntegerColumns("NCXOrder", "NavOrder", "Level") +
      DbTableFactory.addBooleanColumns("IsChapter", "ShowInTOC", "IsObfuscated") +
      DbTableFactory.addLongColumns("Size") +
      DbTableFactory.addPrimaryKeys("ParentContentID", "EPubItemKey")
   );

   /**
    * AnchorNavOrder is part of the key, so the same AnchorValue within one AnchorEPubItemKey can
    * be stored at several navigation positions, for example (K, a, 1) and (K, a, 4).
    */
   static final String CREATE_ANCHORS_TABLE = DbTableFactory.createStatement("Anchors",
      DbTableFactory.addTextColumns("AnchorEPubItemKey", "AnchorValue", "AnchorTitle") +
      DbTableFactory.addIntegerColumns("AnchorLevel", "AnchorNavOrder") +
      DbTableFactory.addBooleanColumns("AnchorShowInTOC") +
      DbTableFactory.addPrimaryKeys("AnchorEPubItemKey", "AnchorValue", "AnchorNavOrder")
   );

   /**
    * Uses the same key pair as EPubItems, giving one row per item of a parent content. PulseLevel,
    * Likes and Dislikes are declared as text, not integers.
    */
   static final String CREATE_PULSE_DATA_TABLE = DbTableFactory.createStatement("Pulse_Data",
      DbTableFactory.addTextColumns("ParentContentID", "EPubItemKey", "PulseLevel",
         "Likes", "Dislikes") +
      DbTableFactory.addLongColumns("LastPulseUpdateTime") +
      DbTableFactory.addPrimaryKeys("ParentContentID", "EPubItemKey")
   );

   /**
    * The key combines LocalID with ContentID and ChapterPath, so a LocalID is only unique within
    * one chapter path of one content. Parent links are held as text in ParentLocalID and
    * ParentCloudID, with no declared foreign key.
    */
   static final String CREATE_COMMENTS_TABLE = DbTableFactory.createStatement("Comments",
      DbTableFactory.addTextColumns("LocalID", "CloudID", "Text", "ContentID", "ChapterPath",
         "ParentLocalID", "ParentCloudID", "ThreadID", "UserID", "InitialVersion", "Version",
         "StartElementPath", "EndElementPath", "SpanContent") +
      DbTableFactory.addRealColumns("StartPercentage", "EndPercentage") +
      DbTableFactory.addLongColumns("DateCreated", "LastModified", "LastReplyDate") +
      DbTableFactory.addIntegerColumns("PublicLikes", "PublicDislikes", "TotalReplies",
         "PrivateLikeStatus", "ChapterNumber", "StartCharOffset", "EndCharOffset",
         "CommentScope") +
      DbTableFactory.addBooleanColumns("SentToServer", "PrivateLikeSentToServer", "IsSpoiler",
         "IsAnonymous", "IsDeleted") +
      DbTableFactory.addPrimaryKeys("LocalID", "ContentID", "ChapterPath")
   );

   static final String CREATE_USER_PROFILE_TABLE = DbTableFactory.createStatement("User_Profile",
      DbTableFactory.addTextColumns("UserID", "DisplayName", "AvatarURI") +
      DbTableFactory.addPrimaryKeys("UserID")
   );

   /**
    * A link table in which the pair is both the whole row and the key, so recording the same user
    * reading the same content twice conflicts.
    */
   static final String CREATE_WHOS_READING_TABLE = DbTableFactory.createStatement("Whos_Reading",
      DbTableFactory.addTextColumns("UserID", "ContentID") +
      DbTableFactory.addPrimaryKeys("UserID", "ContentID")
   );

   /**
    * One row per ContentID. Counts such as TimesRead, NumComments and TotalReadingUsers are text
    * columns.
    */
   static final String CREATE_VOLUME_SOCIAL_DATA_TABLE = DbTableFactory.createStatement("Volume_Social_Data",
      DbTableFactory.addTextColumns("ContentID", "TimesRead", "Likes", "Dislikes", "NumComments", "TotalReadingUsers") +
      DbTableFactory.addPrimaryKeys("ContentID")
   );
   
   /**
    * Keyed only by HighlightID, so ContentID and the chapter fields are ordinary columns and many
    * highlights may share one content item.
    */
   static final String CREATE_HIGHLIGHTS_TABLE = DbTableFactory.createStatement("Highlights",
      DbTableFactory.addTextColumns("HighlightID", "ContentID", "StartElementPath", "EndElementPath", "HighlightText", "NoteText", "CloudID", "Version", "ChapterPath", "ChapterTitle", "HighlightColor") +
      DbTableFactory.addIntegerColumns("ChapterNumber", "StartCharOffset", "EndCharOffset") +
      DbTableFactory.addBooleanColumns("IsDeleted", "IsAnnotation", "IsKoboBook", "SentToServer") +
      DbTableFactory.addRealColumns("ChapterProgress") +
      DbTableFactory.addLongColumns("LastModified") +
      DbTableFactory.addPrimaryKeys("HighlightID"));

   /**
    * Has the same progress columns as Bookmarks but is keyed by DogearID and tied to ContentID
    * rather than to an entitlement, so one content item can have many dogears.
    */
   static final String CREATE_DOGEARS_TABLE = DbTableFactory.createStatement("Dogears",
      DbTableFactory.addTextColumns("DogearID", "ContentID", "Anchor", "EpubContentSource") +
      DbTableFactory.addLongColumns("DateCreated") +
      DbTableFactory.addRealColumns("BookProgress", "ChapterProgress") +
      DbTableFactory.addIntegerColumns("ChapterNumber") +
      DbTableFactory.addPrimaryKeys("DogearID"));

   /**
    * One user rating per ContentID, with a SentToServer flag alongside it.
    */
   static final String CREATE_RATINGS_TABLE = DbTableFactory.createStatement("Ratings",
      DbTableFactory.addTextColumns("ContentID") +
      DbTableFactory.addIntegerColumns("UserRating") +
      DbTableFactory.addBooleanColumns("SentToServer") +
      DbTableFactory.addPrimaryKeys("ContentID"));

   /**
    * The four-column key gives one row per user, metric Name, ContentType and ContentID.
    * TotalCount is kept next to SynchedCount, and TimeLapsed next to SynchedTimeLapsed.
    */
   static final String CREATE_COUNTABLE_METRIC_TABLE = DbTableFactory.createStatement("Countable_Metric",
      DbTableFactory.addTextColumns("UserID", "Name", "ContentID", "ContentType") +
      DbTableFactory.addLongColumns("FirstOccurrence", "LastOccurrence", "TimeLapsed", "SynchedTimeLapsed") +
      DbTableFactory.addIntegerColumns("TotalCount", "SynchedCount") +
      DbTableFactory.addPrimaryKeys("UserID", "Name", "ContentType", "ContentID"));

   /**
    * One row per user and AchievementID, so the same award cannot be stored twice for one user.
    */
   static final String CREATE_AWARDS_TABLE = DbTableFactory.createStatement("Awards",
      DbTableFactory.addTextColumns("UserID", "AchievementID", "CompleteDescription", "FacebookShareMessage", "FacebookShareTitle") +
      DbTableFactory.addLongColumns("DateEarned") +
      DbTableFactory.addBooleanColumns("Synched") +
      DbTableFactory.addPrimaryKeys("UserID", "AchievementID"));

   /**
    * DateRead is a long and part of the key. Two different DateRead values for the same user and
    * content make two rows, while a repeated value conflicts.
    */
   static final String CREATE_READING_DAYS_TABLE = DbTableFactory.createStatement("Reading_Days",
      DbTableFactory.addTextColumns("UserID", "ContentID", "ContentType") +
      DbTableFactory.addLongColumns("DateRead") +
      DbTableFactory.addBooleanColumns("Synched") +
      DbTableFactory.addPrimaryKeys("UserID", "ContentType", "ContentID", "DateRead"));

   /**
    * Has the same columns and key as Next_Reads below but is a separate table: one row per
    * VolumeID and RelatedVolumeID pair, with OrderFromServer as a plain column.
    */
   static final String CREATE_RELATED_READING_TABLE = DbTableFactory.createStatement("Related_Reading",
      DbTableFactory.addTextColumns("VolumeID", "RelatedVolumeID", "ImageID") +
      DbTableFactory.addIntegerColumns("OrderFromServer") +
      DbTableFactory.addLongColumns("DateAdded") +
      DbTableFactory.addPrimaryKeys("VolumeID", "RelatedVolumeID")
   );

   static final String CREATE_NEXT_READS_TABLE = DbTableFactory.createStatement("Next_Reads",
      DbTableFactory.addTextColumns("VolumeID", "RelatedVolumeID", "ImageID") +
      DbTableFactory.addIntegerColumns("OrderFromServer") +
      DbTableFactory.addLongColumns("DateAdded") +
      DbTableFactory.addPrimaryKeys("VolumeID", "RelatedVolumeID")
   );

   /**
    * RecommendationType is part of the key, so the same volume pair may be stored once per
    * recommendation type, for example (V1, V2, 1) and (V1, V2, 2).
    */
   static String createCreateRecommendationsTableSql(String tableName)
   {
      return TableCreator.forTable(tableName)
         .addTextColumns("RecommendedVolumeID", "RelatedVolumeID")
         .addIntegerColumns("RecommendationType", "OrderFromServer")
         .addBooleanColumns("IsNew", "IsDeleted")
         .addPrimaryKeys("RecommendedVolumeID", "RelatedVolumeID", "RecommendationType")
         .createSql();
   }

   /**
    * Holds one IsEnabled flag per ContentID.
    */
   static final String CREATE_FRICTIONLESS_READING_TABLE = DbTableFactory.createStatement("Frictionless_Reading",
      DbTableFactory.addTextColumns("ContentID") +
      DbTableFactory.addBooleanColumns("IsEnabled") +
      DbTableFactory.addPrimaryKeys("ContentID")
   );

   /**
    * Keyed by VolumeID alone, so a second feedback row for the same volume conflicts with the
    * existing one.
    */
   static final String CREATE_TASTE_PROFILE_FEEDBACK_TABLE = DbTableFactory.createStatement("Taste_Profile_Feedback",
      DbTableFactory.addTextColumns("VolumeID", "FeedbackType", "Title", "Author", "Description", "ImageID") +
      DbTableFactory.addIntegerColumns("RecommendationType") +
      DbTableFactory.addLongColumns("DateReviewed") +
      DbTableFactory.addPrimaryKeys("VolumeID")
   );

   /**
    * EPubItemOrder is part of the key, so the same EPubItemIdRef can appear at more than one
    * position in one content's spine.
    */
   static final String CREATE_SPINE_TABLE = DbTableFactory.createStatement("Spine",
      DbTableFactory.addTextColumns("ContentID","EPubItemIdRef","PageSpread") +
      DbTableFactory.addIntegerColumns("EPubItemOrder") +
      DbTableFactory.addPrimaryKeys("ContentID", "EPubItemIdRef", "EPubItemOrder"));

   /**
    * Uses lower-case column names, unlike the other tables, and is keyed by the text id, giving
    * one row per feed entry.
    */
   static final String CREATE_RSS_FEED_ENTRIES_TABLE = DbTableFactory.createStatement("RSS_Feed_Entries",
      DbTableFactory.addTextColumns("id","title","content","link", "category") +
      DbTableFactory.addLongColumns("published") +
      DbTableFactory.addBooleanColumns("isRead") +
      DbTableFactory.addPrimaryKeys("id"));

   static final String CREATE_REVIEWS_TABLE = DbTableFactory.createStatement("Reviews",
      DbTableFactory.addTextColumns("Id", "Header", "Content", "VolumeId", "AuthorDisplayName", "Sentiment", "UserId") +
      DbTableFactory.addIntegerColumns("Likes", "Dislikes", "Rating") +
      DbTableFactory.addLongColumns("CreationDate") +
      DbTableFactory.addPrimaryKeys("Id"));

   static final String CREATE_ANALYTIC_EVENTS_TABLE = DbTableFactory.createStatement("Analytic_Events",
      DbTableFactory.addTextColumns("Id", "Event") +
      DbTableFactory.addPrimaryKeys("Id"));

   /**
    * SearchTerm is the key, so there is one row per distinct term and a repeated term cannot add a
    * second row.
    */
   static final String CREATE_SEARCH_HISTORY_TABLE = DbTableFactory.createStatement("Search_History",
      DbTableFactory.addLongColumns("SearchDate") +
      DbTableFactory.addTextColumns("SearchTerm") +
      DbTableFactory.addPrimaryKeys("SearchTerm"));

   /**
    * Gives no addPrimaryKeys call. Instead a literal column definition is appended directly,
    * declaring Id inline as an auto-incrementing integer key. The literal is joined straight onto
    * the output of addIntegerColumns, so it depends on that output ending in a form that another
    * column definition can follow.
    */
   static final String CREATE_FLOW_TILES_TABLE = DbTableFactory.createStatement("Flow_Tiles",
      DbTableFactory.addLongColumns("date_stamp") +
      DbTableFactory.addTextColumns("type", "json", "data_id") +
      DbTableFactory.addIntegerColumns("data_type", "sort_class") +
      " Id INTEGER PRIMARY KEY AUTOINCREMENT");

   /**
    * Keyed by TagId only, so Type, Name and State are plain text columns.
    */
   static final String CREATE_TAGS_TABLE = TableCreator.forTable("Tags")
      .addTextColumns("Type", "TagId", "Name", "State")
      .addLongColumns("Created", "LastModified")
      .addIntegerColumns("LocalSortOrder")
      .addPrimaryKeys("TagId").createSql();

   /**
    * A link table between tags and content revisions, with one row per TagId and RevisionId pair;
    * unlike Bookmarks it declares no foreign key.
    */
   static final String CREATE_TAGS_CONTENTS_TABLE = TableCreator.forTable("Tags_Contents")
      .addTextColumns("TagId", "Type", "RevisionId", "State")
      .addPrimaryKeys("TagId", "RevisionId").createSql();

   /**
    * Each of the text, long and integer column groups is passed in two chained calls before
    * createSql. EntitlementId is the key; Readable_Entitlements has a SubscriptionEntitlementId
    * text column but declares no foreign key to this table.
    */
   static final String CREATE_SUBSCRIPTION_ENTITLEMENTS_TABLE = TableCreator.forTable("Subscription_Entitlements")
         .addTextColumns("EntitlementId", "SubscriptionStatus", "TierId")
         .addTextColumns("SubscriptionId", "CrossRevisionId", "SyncSpecifications_IntervalUnitType")
         .addLongColumns("Created", "LastModified", "NextBillingDate", "EndDate", "Phases_Period_From", "Phases_Period_To")
         .addLongColumns("SyncThreshold")
         .addIntegerColumns("DeferredReadingLimit", "OfflineReadingLimit")
         .addIntegerColumns("SyncSpecifications_IntervalUnits")
         .addBooleanColumns("IsLocked")
         .addPrimaryKeys("EntitlementId").createSql();

   /**
    * One price row per ContentID. Amount and LoveAmount are text, while LovePoints is an integer.
    */
   static final String CREATE_PRICES_TABLE = TableCreator.forTable("Prices")
         .addTextColumns("ContentID", "Currency", "Amount", "LoveCurrency", "LoveAmount")
         .addIntegerColumns("LovePoints")
         .addBooleanColumns("IsEligibleForLoveDiscount")
         .addPrimaryKeys("ContentID").createSql();

   /**
    * The parent table for the foreign keys of Bookmarks and Reading_States. ProductId holds the
    * ContentID that LibraryContent joins on, and IsRemoved, IsLocked, IsTransient and
    * Accessibility are the columns that view filters on.
    */
   static final String CREATE_READABLE_ENTITLEMENTS_TABLE = TableCreator.forTable("Readable_Entitlements")
            .addTextColumns("EntitlementId", "ProductId", "Accessibility", "Status", "SubscriptionEntitlementId",
                            "CrossRevisionId", "OriginCategory")
            .addLongColumns("ActivePeriodStartDate", "ActivePeriodEndDate", "LastModifiedDate", "CreationDate")
            .addBooleanColumns("IsRemoved", "IsLocked", "IsSentToServer", "IsTransient")
            .addPrimaryKeys("EntitlementId").createSql();

   /**
    * Has the same EntitlementId key and foreign key as Bookmarks, so each entitlement has at most
    * one reading state. LibraryContent joins this row in under the alias states.
    */
   static final String CREATE_READING_STATES_TABLE = TableCreator.forTable("Reading_States")
           .addTextColumns("EntitlementId", "ReadingStatus")
           .addIntegerColumns("TimesStartedReading")
           .addLongColumns("StatusLastModified", "LastTimeStartedReading", "LastTimeFinished", "PriorityTimestamp")
           .addBooleanColumns("IsSynced")
           .addForeignKey("EntitlementId", "Readable_Entitlements", "EntitlementId")
           .addPrimaryKeys("EntitlementId").createSql();

}
