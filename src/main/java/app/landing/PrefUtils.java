/*
 * Static helpers over one private SharedPreferences file. Each put writes a single key and commits
 * it immediately, and each get returns the stored value or the caller's default. All methods share
 * the file through getPrefs, so a key should be read with the same type it was written with.
 */
package app.landing;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefUtils {
	private static String prefsName = "co.kr.byapps.lottechilsung" ;
	
	public static void removePreference(Context context, String key) {
		SharedPreferences.Editor prefsEdit = getPrefs(context).edit() ;
		prefsEdit.remove(key);
		prefsEdit.commit() ;
	}
	
	public static Boolean hasPreference(Context context, String key) {
		SharedPreferences prefs = getPrefs(context) ;
		return prefs.contains(key);
	}
	

	/**
	 * SharedPreferences throws ClassCastException when the key holds another type. That and any
	 * other failure return defaultValue, so reading a key stored by putStringPreference gives the
	 * default.
	 */
	public static Boolean getBooleanPreference(Context context, String key, Boolean defaultValue) {
		SharedPreferences prefs = getPrefs(context) ; 
		
		try {
			return prefs.getBoolean(key, defaultValue) ;
		} catch (Exception e) {
			return defaultValue ;
		}
	}
	
	public static Integer getIntPreference(Context context, String key, Integer defaultValue) {
		SharedPreferences prefs = getPrefs(context) ; 
		
		try {
			return prefs.getInt(key, defaultValue) ;
		} catch (Exception e) {
			return defaultValue ;
		}
	}	

	public static Long getLongPreference(Context context, String key, Long defaultValue) {
		SharedPreferences prefs = getPrefs(context) ; 
		
		try {
			return prefs.getLong(key, defaultValue) ;
		} catch (Exception e) {
			return defaultValue ;
		}
	}	
	
	/**
	 * Every method goes through here, so all keys live in the same private file.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE) ;
	}

	public static String getStringPreference(Context context, String key, String defaultValue) {
		SharedPreferences prefs = getPrefs(context) ; 
		
		try {
			return prefs.getString(key, defaultValue) ;
		} catch (Exception e) {
			return defaultValue ;
		}
	}	
	
	/**
	 * commit writes synchronously, and its success result is ignored. The same holds for every put
	 * method and for removePreference.
	 */
	public static void putBooleanPreference(Context context, String key, Boolean value) {
		SharedPreferences.Editor prefsEdit = getPrefs(context).edit() ;
		prefsEdit.putBoolean(key, value) ;
		prefsEdit.commit() ;
	}	
	
	public static void putIntPreference(Context context, String key, Integer value) {
		SharedPreferences.Editor prefsEdit = getPrefs(context).edit() ;
		prefsEdit.putInt(key, value) ;
		prefsEdit.commit() ;
	}
	
	public static void putLongPreference(Context context, String key, Long value) {
		SharedPreferences.Editor prefsEdit = getPrefs(context).edit() ;
		prefsEdit.putLong(key, value) ;
		prefsEdit.commit() ;
	}	

	public static void putStringPreference(Context context, String key, String value) {
		SharedPreferences.Editor prefsEdit = getPrefs(context).edit() ;
		prefsEdit.putString(key, value) ;
		prefsEdit.commit() ;
	}	
	
}
