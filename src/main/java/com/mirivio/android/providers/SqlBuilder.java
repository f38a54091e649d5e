/*
 * Builds SQL text for library queries: a recently-read volumes query, award reads and sync
 * updates, and content lookups by download status. The volumes query takes its filters from a
 * RecentlyReadVolumesParams builder and adds each enabled filter in a fixed order through
 * appendWhereClauseStart. That method opens the WHERE clause on the first condition and joins
 * later ones with AND. String values placed inside quoted literals go through escapeSqlValues. The
 * award statements leave a ? placeholder for the user id, which the caller must bind. Enum values
 * are written as ordinals or as DownloadStatus.toInt results, so the stored columns must use the
 * same numbering.
 */
package com.mirivio.android.providers;

import android.text.TextUtils;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class SqlBuilder {
    public static SqlBuilder INSTANCE = new SqlBuilder();
    
    private SqlBuilder() {
    }
    
    public String getMostRecentlyReadVolumes(RecentlyReadVolumesParams parms) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append("LibraryContent").append(" v ");
        
        // The download join is added only with the download filter, because the DownloadStatus
        // condition further down depends on it.
        if (parms.mustBeDownloaded) {
            sb.append(" LEFT JOIN ").append("DownloadStatus").append(" d ")
                .append("ON v.").append("ContentID")
                .append(" = d.").append("ContentID").append(" ");
        }
        
        // Both preview filters read p.Currency and p.Amount, so either one needs the price join.
        if (parms.mustBePreviews || parms.excludePreviews) {
            sb.append(" LEFT JOIN ").append("Prices").append(" p ")
                .append("ON v.").append("ContentID")
                .append(" = p.").append("ContentID").append(" ");
        }
        
        if (parms.mustHaveBookmark) {
            // Counts as bookmarked a volume whose ContentOrigin is not 0 and whose ChapterProgress
            // is at least 0, or one with origin 0 and a non-empty Anchor.
            appendWhereClauseStart(sb).append("(")
            .append("(").append("ContentOrigin").append(" != ").append(0)
            .append(" AND ").append("ChapterProgress").append(" >= 0)").append(" OR ")
            .append("(").append("ContentOrigin").append(" = ").append(0)
            .append(" AND length(").append("Anchor").append(") > 0)").append(") ");
        }
        
        if (parms.excludeClosedBooks) {
            appendWhereClauseStart(sb).append("ReadingStatus").append(" = '")
                .append(ReadingStatus.Reading).append("' ");
        }
        
        if (parms.mustBeDownloaded) {
            appendWhereClauseStart(sb).append("DownloadStatus")
                .append(" = ").append(DownloadStatus.COMPLETE.ordinal()).append(" ");
        }
        
        // NULLIF turns an empty currency into NULL, so '' counts as having no price. Because of
        // the else-if, mustBePreviews wins when both preview flags are set.
        if (parms.mustBePreviews) {
            appendWhereClauseStart(sb).append("(").append("Accessibility")
                .append(" = '").append(ReadableEntitlementAccessibility.Preview).append("'")
                .append(" AND ").append("NULLIF(p.").append("Currency").append(", '')")
                    .append(" IS NOT NULL")
                .append(" AND p.").append("Amount")
                .append(" != '0') ");
        } else if (parms.excludePreviews) {
            // In SQL, AND binds tighter than OR. Inside the outer parentheses this therefore reads
            // as (Full access and no currency) or an amount of '0'.
            appendWhereClauseStart(sb).append("(").append("Accessibility")
                .append(" = '").append(ReadableEntitlementAccessibility.Full).append("'")
                .append(" AND ").append("NULLIF(p.").append("Currency").append(", '')")
                    .append(" IS NULL")
                .append(" OR p.").append("Amount")    
                .append(" = '0') ");
        }
        
        if (parms.excludeSideloaded) {
            appendWhereClauseStart(sb).append("ContentOrigin")
                .append(" != ").append(ContentOrigin.SIDE_LOADED.ordinal()).append(" ");
        }
        
        if (parms.mustBeReflowable) {
            appendWhereClauseStart(sb)
                .append("EPubType").append(" IN (").append(EPubInfo.Type.EPUB.ordinal())
                    .append(",").append(EPubInfo.Type.KEPUB.ordinal())
                    .append(",").append(EPubInfo.Type.EPUB3.ordinal()).append(") ");
        }
        
        if (parms.mustBeEnabledForFrictionlessReading) {
            // Excludes only volumes that have a row with IsEnabled = 0. Volumes with no row in
            // Frictionless_Reading pass the filter.
            appendWhereClauseStart(sb).append("v.").append("ContentID")
                .append(" NOT IN (")
                    .append("SELECT ").append("ContentID").append(" FROM ")
                    .append("Frictionless_Reading").append(" WHERE ")
                    .append("IsEnabled").append(" = 0")
                    .append(") ");
        }
        
        if (parms.idsToExclude != null && !parms.idsToExclude.isEmpty()) {
            // Each id is escaped and quoted separately. For example, [a, o'b] becomes NOT IN
            // ('a','o''b').
            appendWhereClauseStart(sb).append("v.").append("ContentID")
                .append(" NOT IN ('").append(TextUtils.join("','", escapeSqlValues(parms.idsToExclude))).append("')");
        }
        
        // ORDER BY and LIMIT are added only when the limit is positive. With the default of -1,
        // neither appears.
        if (parms.limit > 0) {
            sb.append("ORDER BY ").append("PriorityTimestamp").append(" DESC");
            sb.append(" LIMIT ").append(parms.limit);
        }
        
        return sb.toString();
    }
    
    /**
     * Fluent builder for the volume filters. Each setter returns this so calls can be chained. The
     * flags default to false and the limit to -1.
     */
    public static class RecentlyReadVolumesParams {
        private int limit = -1;
        private boolean mustHaveBookmark = false;
        private boolean excludeClosedBooks = false;
        private boolean mustBeDownloaded = false;
        private boolean mustBePreviews = false;
        private boolean excludePreviews = false;
        private boolean excludeSideloaded = false;
        private boolean mustBeReflowable = false;
        private boolean mustBeEnabledForFrictionlessReading = false;
        
        private Collection<String> idsToExclude = null;
        
        public RecentlyReadVolumesParams limit(int limit) {
            this.limit = limit;
            return this;
        }
        
        public RecentlyReadVolumesParams mustHaveBookmark(boolean mustHaveBookmark) {
            this.mustHaveBookmark = mustHaveBookmark;
            return this;
        }
        
        public RecentlyReadVolumesParams excludeClosedBooks(boolean excludeClosedBooks) {
            this.excludeClosedBooks = excludeClosedBooks;
            return this;
        }
        
        public RecentlyReadVolumesParams mustBeDownloaded(boolean mustBeDownloaded) {
            this.mustBeDownloaded = mustBeDownloaded;
            return this;
        }
        
        public RecentlyReadVolumesParams excludePreviews(boolean excludePreviews) {
            this.excludePreviews = excludePreviews;
            return this;
        }
        
        public RecentlyReadVolumesParams excludeSideloaded(boolean excludeSideloaded) {
            this.excludeSideloaded = excludeSideloaded;
            return this;
        }
        
        public RecentlyReadVolumesParams mustBeReflowable(boolean mustBeReflowable) {
            this.mustBeReflowable = mustBeReflowable;
            return this;
        }
        
        public RecentlyReadVolumesParams mustBeEnabledForFrictionlessReading(boolean mustBeEnabledForFrictionlessReading) {
            this.mustBeEnabledForFrictionlessReading = mustBeEnabledForFrictionlessReading;
            return this;
        }
    }
    
    /**
     * Looks for an existing clause by searching the whole text built so far for WHERE. The first
     * filter therefore opens the clause and later ones add AND.
     */
    private StringBuilder appendWhereClauseStart(StringBuilder sb) {
        if (sb.indexOf("WHERE")==-1) {
            sb.append("WHERE ");
        } else {
            sb.append("AND ");
        }
        return sb;
    }
    
    // Doubles single quotes so values can sit inside quoted SQL literals
    private static List<String> escapeSqlValues(Collection<String> values) {
        List<String> escaped = new ArrayList<String>();
        for (String value : values) {
            // Null values stay null, and TextUtils.join writes them out as the text null.
            escaped.add(value == null ? null : value.replace("'", "''"));
        }
        return escaped;
    }
    
    /**
     * The caller must bind the user id to the ?. With unsynched set, only awards with Synched = 0
     * are returned.
     */
    public String getCompleteAwards(boolean unsynched) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append("Awards")
            .append(" WHERE ").append("UserID").append(" = ?");
        if(unsynched) {
            sb.append(" AND ").append("Synched").append(" = 0");
        }
        return sb.toString();
    }
    
    /**
     * Marks the listed achievements of one user as synced. The ids are escaped and quoted. An
     * empty list gives IN ('').
     */
    public String markAwardsAsSynced(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append("Awards")
            .append(" SET ").append("Synched").append(" = 1")
            .append(" WHERE ").append("UserID").append(" = ?")
            .append(" AND ").append("AchievementID").append(" IN ('").append(TextUtils.join("','", escapeSqlValues(ids))).append("')");
        return sb.toString();
    }
    
    public String getContentIdsWithDownloadStatus(DownloadStatus... downloadStatuses) {
        String statusList = createDownloadStatusList(downloadStatuses); 
        String statusQueryFmt = "SELECT %s FROM %s WHERE %s in (%s)";
        // Locale.US keeps the formatting independent of the device locale. Only %s arguments are
        // used here.
        String statusQuery = String.format(Locale.US, statusQueryFmt, 
                "ContentID", 
                "DownloadStatus", 
                "DownloadStatus", statusList);
        
        return statusQuery;
    }
    
    public String getContentsAndTypeWithDownloadStatus(DownloadStatus... downloadStatuses) {
        String statusList = createDownloadStatusList(downloadStatuses); 
        // The LEFT JOIN keeps download rows that have no Contents match, and their ContentType
        // comes back null.
        String statusQueryFmt = "SELECT d.%s, c.%s FROM %s d LEFT JOIN %s c ON d.%s = c.%s WHERE d.%s in (%s)";
        String statusQuery = String.format(Locale.US, statusQueryFmt, 
                "ContentID", "ContentType",
                "DownloadStatus", "Contents",
                "ContentID", "ContentID",
                "DownloadStatus", statusList);
        
        return statusQuery;
    }
    
    public String getLastReadContentWithDownloadStatus(DownloadStatus... downloadStatuses) {
        String statusList = createDownloadStatusList(downloadStatuses);
        return "SELECT d.ContentID, v.ContentType "
             + "FROM DownloadStatus d "
             + "LEFT JOIN Contents v "
             + "ON d.ContentID = v.ContentID "
             + "WHERE d.DownloadStatus in ("+statusList+")";
    }
    
    /**
     * Joins the toInt values with commas, so three statuses give "a,b,c". Passing no statuses
     * gives an empty string.
     */
    private String createDownloadStatusList(DownloadStatus... downloadStatuses) {
    	String statusList = "";
        for (int i = 0; i < downloadStatuses.length; i++) {
            if (i > 0) {
                statusList += ",";
            }
            statusList += DownloadStatus.toInt(downloadStatuses[i]);
        }
        return statusList;
    }
}
