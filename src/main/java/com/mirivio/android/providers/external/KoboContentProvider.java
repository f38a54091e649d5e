package com.mirivio.android.providers.external;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.social.facebook.FacebookHelper;

/**
 * ContentProvider for checking conditions in Kobo TW. It answers queries on:
 *    1. whether the user is logged in to a Facebook account
 *    2. whether the user is a child user
 *    3. whether the user should have access to magazines
 *    4. forcing a reload of the user profile
 */
public class KoboContentProvider extends AbstractContentProvider {
	/**
	 * This authority is the one the matcher registers every path under, so a URI with another
	 * authority never matches.
	 */
	private static final String AUTHORITY = "com.mirivio.android.tw.providers.external.KoboContentProvider";

	//Query matching strings
	private static final String PATH_FACEBOOK_LOGGED_IN_SEGMENT = "facebook/logged_in";
	private static final String PATH_IS_CHILD_USER_SEGMENT = "user/is_child_user";
	private static final String PATH_IS_MAGAZINE_USER_SEGMENT = "user/is_magazine_user";
	private static final String PATH_FORCE_USER_LOAD_USER_PROFILE = "user/load_user_profile";
	
	//Query matcher
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
	    // The codes 1 to 4 given here must match the case labels in query(); changing one without
	    // the other sends a path to the wrong method.
	    uriMatcher.addURI(AUTHORITY, 
	    		PATH_FACEBOOK_LOGGED_IN_SEGMENT, 1);
	    uriMatcher.addURI(AUTHORITY,
	    		PATH_IS_CHILD_USER_SEGMENT, 2);
	    uriMatcher.addURI(AUTHORITY,
	    		PATH_IS_MAGAZINE_USER_SEGMENT, 3);
	    uriMatcher.addURI(AUTHORITY, 
	    		PATH_FORCE_USER_LOAD_USER_PROFILE, 4);
	}

	/**
	 * This provider is query-only; the write methods do nothing and report zero rows or null
	 * rather than throwing.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

       // An unmatched URI falls to default and returns a null cursor, not an empty one.
       switch (uriMatcher.match(uri)) {
       case 1:
    	   cursor = getFacebookLoginStatus();
           break;
       case 2:
    	   cursor = getIsChildUser();
           break;
       case 3:
    	   cursor = getIsMagazineUser();
           break;
       case 4:
    	   cursor = forceUserProfileUpdate();
           break;
       default:
    	   break;
       }
       
       return cursor;
	}

	/**
	 * Gets whether the user is logged into Facebook
	 * @return - Cursor object with whether the user is logged into facebook
	 */
	private Cursor getFacebookLoginStatus() {
		// The single column is named after the path segment, so callers read the value under the
		// same string they queried.
		MatrixCursor loggedIn = new MatrixCursor(new String[] {PATH_FACEBOOK_LOGGED_IN_SEGMENT});
    	boolean isLoggedIn = FacebookHelper.isLoggedIntoFacebook();
		loggedIn.addRow(new Object[] {isLoggedIn});
		return loggedIn;
	}
	
	/**
	 * Gets whether the current user is a child user
	 * @return - Cursor object with whether the current user is a child user
	 */
	private Cursor getIsChildUser() {
		boolean isChildUser = UserProvider.getInstance().isUserChild();
 		MatrixCursor is_child_user = new MatrixCursor(new String[] {PATH_IS_CHILD_USER_SEGMENT});
        is_child_user.addRow(new Object[] {isChildUser});
        return is_child_user;
	}
	
	/**
	 * Reloads the user profile synchronously
	 * @return - Cursor object with whether the current user is a child user, followed by a row holding true
	 */
	private Cursor forceUserProfileUpdate() {
		// The profile is reloaded before the child flag is read, so the first row reflects the
		// freshly loaded profile.
		UserProvider.getInstance().loadProfileSynchronously(false);
		MatrixCursor loaded = new MatrixCursor(new String[] {PATH_FORCE_USER_LOAD_USER_PROFILE});
		// Callers get two rows in one column: row 0 is the child flag and row 1 is always true.
		// Keep this order.
		loaded.addRow(new Object[] {UserProvider.getInstance().isUserChild()});
		loaded.addRow(new Object[] {true});
		return loaded;
	}
	
	/**
	 * Gets whether the current user should have access to magazines
	 * @return - Cursor object with whether the current user should have access to magazines
	 */
	private Cursor getIsMagazineUser() {
		boolean shouldHaveMagazines = TagsProvider.shouldHaveMagazines();
 		MatrixCursor is_magazine_user = new MatrixCursor(new String[] {PATH_IS_MAGAZINE_USER_SEGMENT});
 		is_magazine_user.addRow(new Object[] {shouldHaveMagazines});
 		return is_magazine_user;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
