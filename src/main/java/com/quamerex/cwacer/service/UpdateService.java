/*
 * Downloads the file named by the apkUrl extra on a new thread. It then returns to the main
 * thread, where it either opens the installer on that file or shows a failure toast, and stops
 * that start. Every start writes to the same update.apk, so a later download overwrites an earlier
 * one.
 */
package com.quamerex.cwacer.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Forced upgrade: downloads the "apkUrl" extra into the app's files dir on a worker thread, hands
 * the file to the installer (a file Uri, as HjDownLoadManager does) and stops itself.
 */
public class UpdateService extends Service {

    private static final String TAG = "UpdateService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String apkUrl = intent.getStringExtra("apkUrl");
        // This is null when shared storage is unavailable, and the cache dir is used instead.
        File dir = getExternalFilesDir(null);
        final File apkFile = new File(dir != null ? dir : getCacheDir(), "update.apk");
        // Bound to the main looper, so startActivity, the toast and stopSelf run on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apk = download(apkUrl, apkFile);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apk != null) {
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            // Needed because a service has no task of its own to start an activity
                            // into.
                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            startActivity(install);
                        } else {
                            Toast.makeText(UpdateService.this, "下载失败", Toast.LENGTH_SHORT).show();
                        }
                        // With startId, the service stops only if no later start has arrived, so a
                        // second download that is still running keeps it alive.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        // If the process dies, the system does not restart the service to resume the download.
        return START_NOT_STICKY;
    }

    /**
     * Returns the file, or null when the address is missing or the download fails.
     */
    private File download(String apkUrl, File file) {
        try {
            // A null or malformed address throws here, and the catch returns null.
            HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            // Any status other than 200 counts as a failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            conn.disconnect();
            return file;
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + apkUrl, e);
            return null;
        }
    }
}
