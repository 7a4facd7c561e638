package com.zendalia.rsdk.sdkdexloader.processor;

/**
 * Names of the preferences where the daily config stores the server's update switch.
 */
public class HjDexUpdateProcessor {

    /** Preferences file name. */
    public static final String DEX_LOAD_INFO = "hj_dex_load_info";

    /** Boolean key: the server's check_update_switch is 1. */
    public static final String DEX_UPDATE = "dex_update";
}
