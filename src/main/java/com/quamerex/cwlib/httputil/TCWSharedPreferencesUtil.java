/*
 * Static helpers that read and write typed values in named SharedPreferences files through one
 * shared static Context. Every getter opens the file by name and returns either the stored value
 * or the caller's default. Every setter opens a new Editor, puts a single key and commits it
 * before returning. The context field must be assigned before any method is called, since each
 * call starts from context.getSharedPreferences.
 */
package com.quamerex.cwlib.httputil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class TCWSharedPreferencesUtil {

	/**
	 * 应用程序上下文，使用之前需要初始化
	 */
	public static Context context;

	/**
	 * 获取指定文件名的SharedPreferences
	 */
	public static SharedPreferences getSharedPreferences(String fileName) {
		// MODE_PRIVATE limits the file to the calling app; a null context makes this throw
		// NullPointerException, and so every other method here too.
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	/**
	 * 获取指定文件名的SharedPreferences的Editor对象
	 */
	public static SharedPreferences.Editor getSharedPreferencesEditor(String fileName) {
		// A fresh Editor per call means each setter below commits on its own; several values are
		// never batched into one write.
		return getSharedPreferences(fileName).edit();
	}

	/**
	 * 从sharedpreferences中获取所有数据，使用Map<String, ?>接受
	 */
	public static Map<String, ?> getAll(String fileName) {
		// Each entry keeps the type it was stored with, so callers must check or cast the values
		// themselves.
		return getSharedPreferences(fileName).getAll();
	}

	/**
	 * 从sharedpreferences中获取Boolean类型数据
	 */
	public static boolean getBoolean(String fileName,String key, boolean defValue) {
		// Returns defValue when the key is absent; a key stored under another type makes Android
		// throw ClassCastException, and the same holds for the other getters.
		return getSharedPreferences(fileName).getBoolean(key, defValue);
	}

	/**
	 * 从sharedpreferences中获取Float类型数据
	 */
	public static float getFloat(String fileName,String key, float defValue) {
		return getSharedPreferences(fileName).getFloat(key, defValue);
	}

	/**
	 * 从sharedpreferences中获取Int类型数据
	 */
	public static int getInt(String fileName,String key, int defValue) {
		return getSharedPreferences(fileName).getInt(key, defValue);
	}

	/**
	 * 从sharedpreferences中获取Long类型数据
	 */
	public static long getLong(String fileName,String key, long defValue) {
		return getSharedPreferences(fileName).getLong(key, defValue);
	}

	/**
	 * 从sharedpreferences中获取String类型数据
	 */
	public static String getString(String fileName,String key, String defValue) {
		return getSharedPreferences(fileName).getString(key, defValue);
	}

	/**
	 * 从sharedpreferences中获取StringSet（集合）类型数据
	 */
	@SuppressLint("NewApi")
	public static Set<String> getStringSet(String fileName,String key, Set<String> defValue) {
		// The lint suppression hides the API-level check for string sets, so the minimum SDK is
		// not verified for this call.
		return getSharedPreferences(fileName).getStringSet(key, defValue);
	}

	/**
	 * 向sharedpreferences中保存Boolean类型数据
	 */
	public static void setBoolean(String fileName,String key, boolean value) {
		// commit() writes synchronously on the calling thread, so each setter blocks until its
		// write finishes.
		getSharedPreferencesEditor(fileName).putBoolean(key, value).commit();
	}

	/**
	 * 向sharedpreferences中保存Float类型数据
	 */
	public static void setFloat(String fileName,String key, float value) {
		getSharedPreferencesEditor(fileName).putFloat(key, value).commit();
	}

	/**
	 * 向sharedpreferences中保存Int类型数据
	 */
	public static void setInt(String fileName,String key, int value) {
		getSharedPreferencesEditor(fileName).putInt(key, value).commit();
	}

	/**
	 * 向sharedpreferences中保存Long类型数据
	 */
	public static void setLong(String fileName,String key, long value) {
		getSharedPreferencesEditor(fileName).putLong(key, value).commit();
	}

	/**
	 * 向sharedpreferences中保存String类型数据
	 */
	public static void setString(String fileName,String key, String value) {
		// Passing null as value removes the key, as Android's putString does.
		getSharedPreferencesEditor(fileName).putString(key, value).commit();
	}

	/**
	 * 向sharedpreferences中保存StringSet(集合)类型数据
	 */
	@SuppressLint("NewApi")
	public static void setStringSet(String fileName,String key, Set<String> value) {
		getSharedPreferencesEditor(fileName).putStringSet(key, value).commit();
	}


}
