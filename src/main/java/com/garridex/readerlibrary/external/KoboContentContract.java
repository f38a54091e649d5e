/*
 * Reads boolean flags from an external content provider whose authority is fixed below. Two nested
 * holder classes build their URIs from the shared SCHEME and AUTHORITY. Each of their static
 * methods queries one URI, reads column 0 of the first row and parses it with
 * Boolean.parseBoolean. Any exception after the query, including the NullPointerException from a
 * null cursor, is logged and turned into false, so a caller cannot tell a real false from an
 * unreachable provider. An exception thrown by query itself is not caught here.
 */
package com.garridex.readerlibrary.external;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garridex.readerlibrary.util.Log;

public final class KoboContentContract {
	
	private static final String LOG_TAG = "KoboContentContract";
	
	public static final String PACKAGE_NAME = "com.mirivio.android.tw";
	/**
	 * Authority shared by every URI in this class; the nested classes join SCHEME, AUTHORITY and a
	 * path with "/".
	 */
	public static final String AUTHORITY = PACKAGE_NAME + ".providers.external.KoboContentProvider";
	public static final String SCHEME = "content://";
	
	public static final class User {
		public static final String ROOT = "user";
		public static final String IS_CHILD_USER = ROOT + "/is_child_user";
		public static final String IS_MAGAZINE_USER = ROOT + "/is_magazine_user";
		public static final String LOAD_USER_PROFILE = ROOT + "/load_user_profile";
		
		public static final Uri IS_CHILD_USER_URI = Uri.parse(SCHEME + AUTHORITY + "/" + IS_CHILD_USER);
		public static final Uri IS_MAGAZINE_USER_URI = Uri.parse(SCHEME + AUTHORITY + "/" + IS_MAGAZINE_USER);
		public static final Uri FORCE_USER_PROFILE_URI = Uri.parse(SCHEME + AUTHORITY + "/" + LOAD_USER_PROFILE);
		
		public static boolean isChildUser(Context context) {
			return getUserProperty(context, IS_CHILD_USER_URI);
		}
		
		public static boolean isMagazineUser(Context context) {
			return getUserProperty(context, IS_MAGAZINE_USER_URI);
		}
		
		/**
		 * Boolean.parseBoolean ignores case, so "true" or "TRUE" gives true, while "1", "yes" or a
		 * null column value gives false.
		 */
		private static boolean getUserProperty(Context context, Uri uri) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			try {
				// The return value of moveToFirst is ignored; on an empty cursor the getString
				// call that follows throws, and the catch path returns false.
				cursor.moveToFirst();
				return Boolean.parseBoolean(cursor.getString(0));
			} catch (Exception e) {
				Log.w(LOG_TAG, "Couldn't access KoboContentProvider", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return false;
		}
		
		/**
		 * With reloadUserProfile set, the child flag is read from the load_user_profile URI
		 * instead of is_child_user; with it clear, this delegates to the one-argument overload.
		 */
		public static boolean isChildUser(Context context, boolean reloadUserProfile) {
			if (reloadUserProfile) {
				Cursor cursor = context.getContentResolver().query(FORCE_USER_PROFILE_URI, null, null, null, null);
				try {
					cursor.moveToFirst();
					return Boolean.parseBoolean(cursor.getString(0));
				} catch (Exception e) {
					Log.w(LOG_TAG, "Couldn't access KoboContentProvider", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else {
				return isChildUser(context);
			}
			// Reached only when reading the reload query failed.
			return false;
		}
	}
	
	public static final class Facebook {
		public static final String ROOT = "facebook";
    /**
     * The login status is read with the same first-row, first-column pattern as the user flags.
     */
    public static final String LOGIN_STATUS = ROOT + "/logged_in";
    public static final Uri LOGIN_STATUS_URI = Uri.parse(SCHEME + AUTHORITY + "/" + LOGIN_STATUS);

    public static boolean isFacebookLoggedIn(Context context) {
			Cursor cursor = context.getContentResolver().query(LOGIN_STATUS_URI, null, null, null, null);
			// Starts as false, so a failed read still returns false once the finally block has
			// closed the cursor.
			boolean result = false;
			try {
				cursor.moveToFirst();
				result = Boolean.parseBoolean(cursor.getString(0));
			} catch (Exception e) {
				Log.w(LOG_TAG, "Couldn't access KoboContentProvider", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
      return result;
    }
	}
}
