package com.mirivio.android.providers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shared database access. connectionsOpen counts open() calls across all adapters, so the helper
 * is closed only when the last one calls close().
 */
public class DbAdapter {
	private SQLiteDatabase mDb;
	protected static ISQLiteOpenHelper mDbHelper;

	private static ReentrantLock lock = new ReentrantLock();
	private static int connectionsOpen = 0;
	private static final List<ISQLiteOpenHelper> replacedHelpers = new ArrayList<ISQLiteOpenHelper>();

	private static DbAdapter instance = null;
	
	/**
	 * The first context passed creates the instance. Later contexts are ignored until
	 * resetInstance().
	 */
	public static DbAdapter getInstance(Context ctx){
		if(instance == null){
			instance = new DbAdapter(ctx);
		}
		return instance;
	}
	
	public static void resetInstance(){
		instance = null;
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	protected DbAdapter(Context ctx) {
		createHelper(ctx);
	}

	protected DbAdapter(Context ctx, SQLiteDatabase db) {
		this(ctx);
		
		mDb = db;
	}

	protected void createHelper(Context ctx) {
		// mDbHelper is static, so each new adapter replaces the helper used by every adapter. A
		// helper replaced while its database is open is closed by the last close().
		lock.lock();
		try {
			if (mDbHelper != null && connectionsOpen > 0) {
				replacedHelpers.add(mDbHelper);
			}
			mDbHelper = new InternalDatabaseHelper(ctx);
		}
		finally {
			lock.unlock();
		}
	}

	private static void doUpgrade(
		final ISQLiteOpenHelper helper,
		SQLiteDatabase db, 
		int oldVersion, 
		int newVersion
	) {
		Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion);
		try {
			// If migration fails, onCreate runs on the same database to build the tables from the
			// factory.
			DbTableFactory.migrateTables(db, oldVersion);
		}
		catch (Exception e) {
			Log.e("DbAdapter", "Exception caught while migrating from version " + oldVersion + " to " + newVersion, e);
			helper.onCreate(db);
		}
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new instance
	 * of the database. If it cannot be created, throw an exception to signal
	 * the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
    protected DbAdapter open() throws SQLException {
    	lock.lock();
    	
    	try {
    		// The count and the connection fetch share the lock with close(), so every open() must
    		// be paired with exactly one close().
    		connectionsOpen++;
    		mDb = mDbHelper.getWritableDatabase();
    	}
    	finally {
    		lock.unlock();
    	}
        return this;
    }
    
    protected void close() {
    	lock.lock();
    	try {
    		connectionsOpen--;
    		// The helper closes only when the count is back to zero.
    		if (connectionsOpen == 0) {
    			mDbHelper.close();
    			for (ISQLiteOpenHelper helper : replacedHelpers) {
    				helper.close();
    			}
    			replacedHelpers.clear();
    		}
    	}
    	finally {
    		lock.unlock();
    	}
    }
    
    public void clear(){
    	if(mDb != null){
	    	lock.lock();
	    	String path = getDatabasePath();
	    	// Removes the database file at the connection's path. mDb is left as it was.
	    	boolean success = new File(path).delete();
	    	Log.d(getClass().getName(), "DB deleted: " + success);
	    	lock.unlock();
    	}
    }
    
    public String getDatabasePath(){
    	
    	String path = null;
    	// Null until open() or the two-argument constructor has set mDb.
    	if(mDb != null){
    		path = mDb.getPath();
    	}
    	return path;
    }
    
    public SQLiteDatabase getDb() {
    	return mDb;
    }
	
    private static class InternalDatabaseHelper extends SQLiteOpenHelper implements ISQLiteOpenHelper {
        
        InternalDatabaseHelper(Context context) {
            // 135 is the schema version handed to SQLiteOpenHelper. A database stored with a lower
            // version goes through onUpgrade.
            super(context,
            		Application.DATABASE_NAME,
            		null,
                  135
            );
        }

        @Override
        synchronized public SQLiteDatabase getWritableDatabase() {
        	SQLiteDatabase db = super.getWritableDatabase();
        	// Foreign key enforcement is switched on for every handed-out connection, because
        	// SQLite leaves it off by default.
        	db.setForeignKeyConstraintsEnabled(true);
			return db;
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
        	DbTableFactory.createTables(db);
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			doUpgrade(this, db, oldVersion, newVersion);
		}
    }

}
