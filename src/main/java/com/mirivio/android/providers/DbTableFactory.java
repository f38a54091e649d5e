/*
 * Builds and upgrades the app's SQLite schema. createTables creates every table and view from the
 * schema-135 maps and then copies data in from an external database. migrateTables first drops a
 * fixed set of retired tables and one view, then runs the chain of step migrations that begins at
 * the stored version. The static string builders and TableCreator assemble column lists and
 * CREATE, ALTER and INSERT statements for callers to run. ColumnType maps a type name back to an
 * enum constant.
 */
package com.mirivio.android.providers;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mirivio.android.providers.dbmigration.DbMigrateHelper;
import com.mirivio.android.providers.dbmigration.DbMigrateHotfix1_0R79To2_0R84;
import com.mirivio.android.providers.dbmigration.DbMigrateR100ToR101;
import com.mirivio.android.providers.dbmigration.DbMigrateR101ToR103;
import com.mirivio.android.providers.dbmigration.DbMigrateR102ToR104;
import com.mirivio.android.providers.dbmigration.DbMigrateR103ToR104;
import com.mirivio.android.providers.dbmigration.DbMigrateR104ToR105;
import com.mirivio.android.providers.dbmigration.DbMigrateR105ToR106Japan;
import com.mirivio.android.providers.dbmigration.DbMigrateR106ToR107;
import com.mirivio.android.providers.dbmigration.DbMigrateR107ToR108;
import com.mirivio.android.providers.dbmigration.DbMigrateR108ToR109;
import com.mirivio.android.providers.dbmigration.DbMigrateR109ToR110;
import com.mirivio.android.providers.dbmigration.DbMigrateR110ToR111;
import com.mirivio.android.providers.dbmigration.DbMigrateR111ToR112;
import com.mirivio.android.providers.dbmigration.DbMigrateR112ToR113;
import com.mirivio.android.providers.dbmigration.DbMigrateR113ToR114;
import com.mirivio.android.providers.dbmigration.DbMigrateR114ToR115;
import com.mirivio.android.providers.dbmigration.DbMigrateR115ToR116;
import com.mirivio.android.providers.dbmigration.DbMigrateR116ToR117;
import com.mirivio.android.providers.dbmigration.DbMigrateR117ToR118;
import com.mirivio.android.providers.dbmigration.DbMigrateR118ToR119;
import com.mirivio.android.providers.dbmigration.DbMigrateR119ToR120;
import com.mirivio.android.providers.dbmigration.DbMigrateR120ToR121;
import com.mirivio.android.providers.dbmigration.DbMigrateR121ToR122;
import com.mirivio.android.providers.dbmigration.DbMigrateR122ToR123;
import com.mirivio.android.providers.dbmigration.DbMigrateR123ToR124;
import com.mirivio.android.providers.dbmigration.DbMigrateR124ToR125;
import com.mirivio.android.providers.dbmigration.DbMigrateR125ToR126;
import com.mirivio.android.providers.dbmigration.DbMigrateR126ToR127;
import com.mirivio.android.providers.dbmigration.DbMigrateR127ToR128;
import com.mirivio.android.providers.dbmigration.DbMigrateR128ToR129;
import com.mirivio.android.providers.dbmigration.DbMigrateR129ToR130;
import com.mirivio.android.providers.dbmigration.DbMigrateR130ToR131;
import com.mirivio.android.providers.dbmigration.DbMigrateR131ToR132;
import com.mirivio.android.providers.dbmigration.DbMigrateR132ToR133;
import com.mirivio.android.providers.dbmigration.DbMigrateR133ToR134;
import com.mirivio.android.providers.dbmigration.DbMigrateR134ToR135;
import com.mirivio.android.providers.dbmigration.DbMigrateR84ToR85;
import com.mirivio.android.providers.dbmigration.DbMigrateR85ToR86;
import com.mirivio.android.providers.dbmigration.DbMigrateR86ToR89;
import com.mirivio.android.providers.dbmigration.DbMigrateR89ToR90;
import com.mirivio.android.providers.dbmigration.DbMigrateR90ToR91;
import com.mirivio.android.providers.dbmigration.DbMigrateR91ToR92;
import com.mirivio.android.providers.dbmigration.DbMigrateR92ToR93;
import com.mirivio.android.providers.dbmigration.DbMigrateR93ToR94;
import com.mirivio.android.providers.dbmigration.DbMigrateR94ToR100;
import com.mirivio.android.providers.dbmigration.DbSchema135;

import java.util.ArrayList;
import java.util.HashMap;

public class DbTableFactory {
	/**
	 * The copy from the external database runs only after both the tables and the views exist.
	 */
	static void createTables(SQLiteDatabase db) {
		createNewTables(db, DbSchema135.getTableCreationMap());
		createNewView(db, DbSchema135.getViewCreationMap());

		DbMigrateHelper.copyAllFromExternalDatabaseIntoInternal(db);
	}

	/**
	 * fromVersion is the schema version found on disk. Because no case ends in a break, entering
	 * at version N runs every later step in order up to R134ToR135. For example, 131 runs
	 * R131ToR132, R132ToR133, R133ToR134 and R134ToR135. A version with no case, such as 80, 95 or
	 * 135, matches nothing, so no step runs. An exception from any step propagates out and leaves
	 * the later steps unrun.
	 */
	public static void migrateTables(SQLiteDatabase db, int fromVersion) throws InstantiationException, SQLException {
		// Retired tables are dropped before any step, whatever the starting version.
		deleteDeprecatedTablesAndViews(db);

		int version = fromVersion;

		// Version 102 migrates straight to 104, then falls through the main version chain from 104 on.
		if (version == 102) {
			new DbMigrateR102ToR104(db).doMigration();
			version = 104;
		}

		// To add a version, append its case at the end without a break, so every older version
		// still falls through into the new step.
		switch (version) {
		// The hotfix step is followed directly by the 84 case, so versions 80 to 83 have no case
		// of their own.
		case 79:
			new DbMigrateHotfix1_0R79To2_0R84(db).doMigration();
		case 84:
			new DbMigrateR84ToR85(db).doMigration();
		case 85:
			new DbMigrateR85ToR86(db).doMigration();
		case 86:
			new DbMigrateR86ToR89(db).doMigration();
		case 89:
			new DbMigrateR89ToR90(db).doMigration();
		case 90:
			new DbMigrateR90ToR91(db).doMigration();
		case 91:
			new DbMigrateR91ToR92(db).doMigration();
		case 92:
			new DbMigrateR92ToR93(db).doMigration();
		case 93:
			new DbMigrateR93ToR94(db).doMigration();
		case 94:
			new DbMigrateR94ToR100(db).doMigration();
		case 100:
			new DbMigrateR100ToR101(db).doMigration();
		// This step lands on 103 and continues at the 103 case. Version 102 never reaches the
		// switch as 102, because the block above has already turned it into 104.
		case 101:
			new DbMigrateR101ToR103(db).doMigration();
		case 103:
			new DbMigrateR103ToR104(db).doMigration();
		case 104:
			new DbMigrateR104ToR105(db).doMigration();
		case 105:
			new DbMigrateR105ToR106Japan(db).doMigration();
		case 106:
			new DbMigrateR106ToR107(db).doMigration();
		case 107:
			new DbMigrateR107ToR108(db).doMigration();
		case 108:
			new DbMigrateR108ToR109(db).doMigration();
		case 109:
			new DbMigrateR109ToR110(db).doMigration();
		case 110:
			new DbMigrateR110ToR111(db).doMigration();
		case 111:
			new DbMigrateR111ToR112(db).doMigration();
		case 112:
			new DbMigrateR112ToR113(db).doMigration();
		case 113:
			new DbMigrateR113ToR114(db).doMigration();
		case 114:
			new DbMigrateR114ToR115(db).doMigration();
		case 115:
			new DbMigrateR115ToR116(db).doMigration();
		case 116:
			new DbMigrateR116ToR117(db).doMigration();
		case 117:
			new DbMigrateR117ToR118(db).doMigration();
		case 118:
			new DbMigrateR118ToR119(db).doMigration();
		case 119:
			new DbMigrateR119ToR120(db).doMigration();
		case 120:
			new DbMigrateR120ToR121(db).doMigration();
		case 121:
			new DbMigrateR121ToR122(db).doMigration();
		case 122:
			new DbMigrateR122ToR123(db).doMigration();
		case 123:
			new DbMigrateR123ToR124(db).doMigration();
		case 124:
			new DbMigrateR124ToR125(db).doMigration();
		case 125:
			new DbMigrateR125ToR126(db).doMigration();
		case 126:
			new DbMigrateR126ToR127(db).doMigration();
		case 127:
			new DbMigrateR127ToR128(db).doMigration();
		case 128:
			new DbMigrateR128ToR129(db).doMigration();
		case 129:
			new DbMigrateR129ToR130(db).doMigration();
		case 130:
			new DbMigrateR130ToR131(db).doMigration();
		case 131:
			new DbMigrateR131ToR132(db).doMigration();
		case 132:
			new DbMigrateR132ToR133(db).doMigration();
		case 133:
			new DbMigrateR133ToR134(db).doMigration();
		case 134:
			new DbMigrateR134ToR135(db).doMigration();
		}
	}

	/**
	 * Every drop runs before any create, so a table already in the database is rebuilt empty and
	 * its rows are lost. HashMap iteration order is unspecified, so the tables are created in no
	 * fixed order.
	 */
	static void createNewTables(SQLiteDatabase db, HashMap<String, String> tableMap) {
		// drop table may not be necessary, but it allows for table redefinition
		for (String tableName : tableMap.keySet()) {
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
		}

		for (String creationSQL : tableMap.values()) {
			db.execSQL(creationSQL);
		}
	}

	/**
	 * The keys are view names despite the loop variable's name. As with tables, all drops run
	 * before any create, in unspecified order.
	 */
	static void createNewView(SQLiteDatabase db, HashMap<String, String> viewsMap) {
		for (String tableName : viewsMap.keySet()) {
			db.execSQL("DROP VIEW IF EXISTS " + tableName);
		}

		for (String creationSQL : viewsMap.values()) {
			db.execSQL(creationSQL);
		}
	}

	/**
	 * IF EXISTS turns each drop into a no-op when the object is already gone, so this is harmless
	 * to run on every migration.
	 */
	private static void deleteDeprecatedTablesAndViews(
			SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + "VolumeShortCovers");
		db.execSQL("DROP TABLE IF EXISTS " + "ShortCovers");
		db.execSQL("DROP TABLE IF EXISTS " + "ShortCoverPages");
		db.execSQL("DROP TABLE IF EXISTS " + "Images");

		db.execSQL("DROP TABLE IF EXISTS " + "OfflineBookmarks");
		db.execSQL("DROP TABLE IF EXISTS " + "Tabs");

		db.execSQL("DROP TABLE IF EXISTS " + "Page_Like_Data");
		db.execSQL("DROP TABLE IF EXISTS " + "Notification_Log_Items");

		db.execSQL("DROP TABLE IF EXISTS " + "Private_Books");

		db.execSQL("DROP VIEW IF EXISTS LibraryStackContent");
		db.execSQL("DROP TABLE IF EXISTS " + "Friends");
		db.execSQL("DROP TABLE IF EXISTS " + "Stacks");
		db.execSQL("DROP TABLE IF EXISTS " + "Keywords");
	}

	/**
	 * Each column becomes "name type, " including a trailing separator. For example, ("text", "a",
	 * "b") gives "a text, b text, ", and no columns give an empty string. Output from the public
	 * wrappers can therefore be concatenated directly, for example followed by addPrimaryKeys.
	 */
	private static String addColumns(String columnType, String... columns) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < columns.length; i++) {
			s.append(columns[i] + " "  + columnType + ", ");
		}
		return s.toString();
	}

	public static String addBooleanColumns(String... columns) {
		return addColumns("bit", columns);
	}

	public static String addIntegerColumns(String... columns) {
		return addColumns("integer", columns);
	}

	public static String addRealColumns(String... columns) {
		return addColumns("real", columns);
	}

	public static String addTextColumns(String... columns) {
		return addColumns("text", columns);
	}

	public static String addLongColumns(String...columns) {
		return addColumns("long", columns);
	}

	/**
	 * Separators go only between names: ("a", "b") gives "primary key (a, b)". No names give
	 * "primary key ()".
	 */
	public static String addPrimaryKeys(String... columns) {
		StringBuffer s = new StringBuffer();
		s.append("primary key (");
		for (int i = 0; i < columns.length; i++) {
			s.append(columns[i]);
			if (i < columns.length - 1) {
				s.append(", ");
			}
		}
		s.append(")");
		return s.toString();
	}


	public static String renameTableStatement(String oldName, String newName) {
		return "ALTER TABLE " + oldName + " RENAME TO " + newName + ";";
	}

	/**
	 * fields is inserted verbatim. A field list that ends with the trailing ", " from the
	 * addXxxColumns helpers needs another definition after it to be valid SQL.
	 */
	public static String createStatement(String tableName, String fields) {
		return "CREATE TABLE " + tableName + " ( " + fields + " );";
	}

	/**
	 * The INSERT names no destination columns. So fieldsToSelect must yield exactly the
	 * destination's column count, in the destination's column order.
	 */
	public static String copyTableStatement(String srcTableName, String dstTableName, String fieldsToSelect) {
		return "INSERT INTO "
			+ dstTableName + " SELECT " + fieldsToSelect + " FROM "
			+ srcTableName + ";";
	}

	/**
	 * A builder that keeps column and constraint definitions in call order. createSql joins them
	 * with commas and leaves no trailing separator. For example,
	 * forTable("T").addAutoIncrPrimaryKey("id").addTextColumns("name").createSql() gives "CREATE
	 * TABLE T ( id INTEGER PRIMARY KEY AUTOINCREMENT,name text );".
	 */
	public static class TableCreator {

		private String tableName;
		private ArrayList<String> columnList;

		public static TableCreator forTable(String tableName) {
			return new TableCreator(tableName);
		}

		private TableCreator(String tableName) {
			this.tableName = tableName;
			columnList = new ArrayList<String>();
		}

		private TableCreator addColumns(String columnType, String... columns) {
			for (String column : columns) {
				columnList.add(String.format("%s %s", column, columnType));
			}
			return this;
		}

		/**
		 * SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY column. A table can have
		 * only one primary key, so do not combine this with addPrimaryKeys.
		 */
		public TableCreator addAutoIncrPrimaryKey(String key) {
			columnList.add(key + " INTEGER PRIMARY KEY AUTOINCREMENT");
			return this;
		}

		public TableCreator addBooleanColumns(String... columns) {
			return addColumns("bit", columns);
		}

		public TableCreator addIntegerColumns(String... columns) {
			return addColumns("integer", columns);
		}

		public TableCreator addRealColumns(String... columns) {
			return addColumns("real", columns);
		}

		public TableCreator addTextColumns(String... columns) {
			return addColumns("text", columns);
		}

		public TableCreator addLongColumns(String...columns) {
			return addColumns("long", columns);
		}

		public TableCreator addBlobColumns(String... columns) {
			return addColumns("BLOB", columns);
		}

		/**
		 * TextUtils.join uses "," with no space: ("a", "b") gives "primary key ( a,b )". SQLite
		 * requires table constraints after all column definitions, so call this after the column
		 * adders.
		 */
		public TableCreator addPrimaryKeys(String... keys) {
			columnList.add(String.format("primary key ( %s )", TextUtils.join(",", keys)));
			return this;
		}

		public TableCreator addForeignKey(String key, String referenceTable, String referenceKey) {
			columnList.add(String.format("FOREIGN KEY (%s) REFERENCES %s(%s) %s", key, referenceTable, referenceKey, "ON UPDATE CASCADE ON DELETE CASCADE"));
			return this;
		}

		/**
		 * The list is never cleared, so repeated calls return the same statement.
		 */
		public String createSql() {
			return String.format("CREATE TABLE %s ( %s );", tableName, TextUtils.join(",", columnList));
		}

	}

	public enum ColumnType {
		UNKNOWN,
		TEXT,
		INTEGER,
		REAL,
		BIT,
		LONG;

		/**
		 * Matching ignores case, so both "text" and "TEXT" give TEXT. A null name or an unmatched
		 * one, such as the "BLOB" type that TableCreator can write, gives UNKNOWN.
		 */
		public static ColumnType fromText(String text) {
			for (ColumnType columnType : values()) {
				if (columnType.name().equalsIgnoreCase(text)) {
					return columnType;
				}
			}
			return UNKNOWN;
		}

	}
}
