/*
 * Names the shared-preferences file and the key used to cache the cuid.
 */
package com.zendalia.base.utils;

public class Config {
    /**
     * 缓存
     */
    public static final String PREFERENCE_NAME = "hj_settings";
    /**
     * cuid缓存key
     */
    public static final String PREFERENCE_KEY_CUID = "hj_cuid_cache";
}
