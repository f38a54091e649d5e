/*
 * Gives schema 134's creation SQL entirely by delegation to DbSchema135: the one method and every
 * constant hand back DbSchema135's SQL for the same table or view.
 */
package com.mirivio.android.providers.dbmigration;

/**
 * Schema 134. DbMigrateR134ToR135 rebuilds only Recommendations, so every other table and view of
 * 134 is the one DbSchema135 creates.
 */
public class DbSchema134
{
   /**
    * Takes the table name so the Contents layout can be created under a name other than Contents;
    * the SQL itself is DbSchema135's.
    */
   static String createCreateContentsTableSql(String tableName)
   {
      return DbSchema135.createCreateContentsTableSql(tableName);
   }

   /**
    * These are copied from DbSchema135 when the class initialises, so editing DbSchema135's
    * strings also changes what schema 134 creates.
    */
   static final String CREATE_BOOKS_TABLE = DbSchema135.CREATE_BOOKS_TABLE;
   static final String CREATE_BOOKMARKS_TABLE = DbSchema135.CREATE_BOOKMARKS_TABLE;
   static final String CREATE_CATEGORIES_TABLE = DbSchema135.CREATE_CATEGORIES_TABLE;
   static final String CREATE_TAGS_TABLE = DbSchema135.CREATE_TAGS_TABLE;
   static final String CREATE_TAGS_CONTENTS_TABLE = DbSchema135.CREATE_TAGS_CONTENTS_TABLE;
   static final String CREATE_SUBSCRIPTION_ENTITLEMENTS_TABLE = DbSchema135.CREATE_SUBSCRIPTION_ENTITLEMENTS_TABLE;
   static final String CREATE_READABLE_ENTITLEMENTS_TABLE = DbSchema135.CREATE_READABLE_ENTITLEMENTS_TABLE;
   static final String CREATE_READING_STATES_TABLE = DbSchema135.CREATE_READING_STATES_TABLE;
   /**
    * Looked up by the key "LibraryContent" in DbSchema135's view map when this class initialises.
    */
   static final String CREATE_USER_LIBRARY_CONTENT_VIEW = DbSchema135.getViewCreationMap().get("LibraryContent");
}
