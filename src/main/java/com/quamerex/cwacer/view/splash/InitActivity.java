/*
 * Serves as the entry and exit point of the task. On creation or on a new intent it either opens
 * SplashActivity or, once exit has set the static isExit flag, drops the global package list,
 * shuts down the TrackingIO SDK and finishes. exit sets that flag and starts this activity with
 * FLAG_ACTIVITY_CLEAR_TOP, which finishes the activities above an existing instance, so the exit
 * branch runs on whichever instance receives the intent.
 */
package com.quamerex.cwacer.view.splash;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.quamerex.cwlib.TCWGlobalConstants;
import com.reyun.sdk.TrackingIO;

public class InitActivity extends Activity {
    /**
     * Static so the value set in exit survives until the next onNewIntent, which resets it so a
     * later launch opens the splash again.
     */
    private static boolean isExit = false;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent goes through the same branch as later intents, so a recreated instance
        // also honours isExit.
        onNewIntent(getIntent());
        getWindowManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent newIntent) {
        if (!isExit){
            String scheme = newIntent.getScheme();
            Uri uri = newIntent.getData();
            if (uri != null) {
                String clickId = uri.getHost();
            }
            Intent intent = new Intent(InitActivity.this, SplashActivity.class);
            startActivity(intent);
        }else{
            // Drops the package list that SplashActivity's init response built.
            TCWGlobalConstants.packageList = null;
            isExit = false;
            TrackingIO.exitSdk();
            finish();
        }

    }
    public static void exit(Context context){
        isExit = true;
        Intent intent = new Intent(context, InitActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
