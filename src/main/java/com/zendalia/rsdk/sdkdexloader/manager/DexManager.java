package com.zendalia.rsdk.sdkdexloader.manager;

import android.content.Context;

import com.zendalia.rsdk.report.raw.inner.RawReportProxy;
import com.zendalia.rsdk.report.startup.DailyConfigProcessor;
import com.zendalia.rsdk.sdkdexloader.HjSDKInterface;
import com.zendalia.rsdk.sdkutils.HjNetworkUrlSettings;

/**
 * Hands out the SDK's implementation and runs its start-up tasks. The SDK is built into the app,
 * so no code is loaded at run time.
 */
public class DexManager {

    private static DexManager sInstance;

    private Context mContext;

    public static synchronized DexManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DexManager();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    /**
     * Reads the server address and fetches the daily config (once a day).
     */
    public void runTasks() {
        HjNetworkUrlSettings.load();
        new DailyConfigProcessor(mContext).process();
    }

    public HjSDKInterface createSdkInterface() {
        return new RawReportProxy(mContext);
    }
}
