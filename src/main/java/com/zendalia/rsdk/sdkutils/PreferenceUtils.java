/*
 * Writes and reads int values in the private shared preferences file named by
 * Config.PREFERENCE_NAME. putInt uses commit, so the write has finished when it returns. getInt
 * returns defValue when the key is absent.
 */
package com.zendalia.rsdk.sdkutils;

import android.content.Context;

import com.zendalia.base.utils.Config;

/**
 * Values kept in the SDK's settings file (Config.PREFERENCE_NAME).
 */
public class PreferenceUtils {

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putInt(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getInt(key, defValue);
    }
}
