package com.mirivio.android.providers.dbmigration;

import com.mirivio.android.providers.DbTableFactory.TableCreator;

/**
 * Schema 133, as far as DbMigrateR133ToR134 reads it: the Contents columns it copies on, plus
 * IsPurchased, DateLastRead and IsFinished, which it reads before rebuilding the table.
 */
public class DbSchema133
{
   static final String CREATE_CONTENTS_TABLE = TableCreator.forTable("Contents")
      .addTextColumns("ContentID", "Title", "Description", "Publisher", "ImageID", "SideLoadedUniqueID",
         "Language", "ContentType", "Slug", "Author", "InvertedAuthor")
      .addIntegerColumns("AverageRating", "NumRatings", "ContentOrigin")
      .addBooleanColumns("IsSocialEnabled", "IsPurchased", "IsFinished")
      .addLongColumns("DateLastRead")
      .addPrimaryKeys("ContentID").createSql();
}
