/*
 * Null-tolerant helpers for ContentValues. Getters return a caller-given default, or "", 0 or
 * false, when the key is missing or its value cannot be converted. The put overloads skip null
 * values, so the key keeps any earlier value or stays absent instead of being set to null.
 */
package com.mirivio.android.util;

import android.content.ContentValues;

import com.garridex.readerlibrary.util.Log;

public final class ContentValuesHelper {

	public static String getAsString(ContentValues cv, String key, String def) {
		String answer = cv.getAsString(key);
		return answer == null ? def : answer;
	}
	
	public static String getAsString(ContentValues cv, String key) {
		return getAsString(cv, key, "");
	}
	
	public static long getAsLong(ContentValues cv, String key, long def) {
		// A missing key, or a value ContentValues cannot convert to a Long, comes back as null and
		// yields def.
		Long answer = cv.getAsLong(key);
		return answer == null ? def : answer;
	}
	
	public static long getAsLong(ContentValues cv, String key) {
		return getAsLong(cv, key, 0);
	}
	
	public static boolean getAsBoolean(ContentValues cv, String key, boolean def) {
		Boolean answer = getAsBooleanInternal(cv, key);
		return answer == null ? def : answer;
	}
	
	/**
	 * A Boolean is returned unchanged, and a missing key casts as null. Strings are parsed as
	 * integers first, so "0" is false and "7" is true; otherwise Boolean.valueOf applies, so only
	 * "true" in any case is true. Other numbers are true when their int value is nonzero. Any
	 * other type is logged and returns null, which callers turn into the default.
	 */
	private static Boolean getAsBooleanInternal(ContentValues cv, String key) {
		Object value = cv.get(key);
		try {
			return (Boolean) value;
		} catch (ClassCastException e) {
			if (value instanceof CharSequence) {
				try {
					value = Integer.parseInt(value.toString());
				} catch (NumberFormatException ex) {
					return Boolean.valueOf(value.toString());
				}
			}
			if (value instanceof Number) {
				return ((Number) value).intValue() != 0;
			}
			Log.e(ContentValues.TAG, "Cannot cast value for " + key + " to a Boolean: " + value, e);
			return null;
		}
	}
	
	public static boolean getAsBoolean(ContentValues cv, String key) {
		return getAsBoolean(cv, key, false);
	}
	
	public static int getAsInteger(ContentValues cv, String key) {
		return getAsInteger(cv, key, 0);
	}
	
	public static int getAsInteger(ContentValues cv, String key, int def) {
		Integer answer = cv.getAsInteger(key);
		return answer == null ? def : answer;
	}
	
	public static void put(ContentValues cv, String key, String value) {
		if (value != null) {
			cv.put(key, value);
		}
	}

	public static void put(ContentValues cv, String key, Long value) {
		if (value != null) {
			cv.put(key, value);
		}
	}

	public static void put(ContentValues cv, String key, Boolean value) {
		if (value != null) {
			cv.put(key, value);
		}
	}

	public static void put(ContentValues cv, String key, Integer value) {
		if (value != null) {
			cv.put(key, value);
		}
	}

	public static void put(ContentValues cv, String key, Double value) {
		if (value != null) {
			cv.put(key, value);
		}
	}
}
