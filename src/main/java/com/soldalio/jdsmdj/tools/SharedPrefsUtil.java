/*
 * Reads and writes string values in one private preferences file. putValue uses commit, so it
 * writes synchronously and blocks until the value is stored.
 */
package com.soldalio.jdsmdj.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录信息等简单键值的保存
 */
public class SharedPrefsUtil {

	private static final String PREFS_NAME = "jdsmdj_zz";

	public static String getValue(Context context, String key, String defValue) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}

	public static void putValue(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Each call opens its own editor, so values are stored one key per write.
		sp.edit().putString(key, value).commit();
	}
}
