package com.quamerex.stub;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quamerex.cwacer.view.splash.InitActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host: starts the stub server, launches the launcher activity through the manifest
 * (so CwApplication runs), lets the app move on by itself, and prints each screen's activity
 * name and visible texts, saving a PNG of each under target/screens/. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppHost {
    static final List<ServiceController<? extends Service>> running = new ArrayList<>();
    static int installed;
    int shot;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void run() throws Exception {
        installApps("com.tencent.mm", "com.sina.weibo", "com.tencent.qqlive");
        for (int launch = 1; launch <= 2; launch++) {
            System.out.println("== launch " + launch);
            Activity a = Robolectric.buildActivity(InitActivity.class).setup().get();
            for (int i = 0; i < 6 && a != null; i++) {
                Intent next = shadowOf(a).getNextStartedActivity();
                if (next == null) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
                    next = shadowOf(a).getNextStartedActivity();
                }
                if (next == null && a.getClass().getSimpleName().equals("GuideActivity")) {
                    AdapterView<?> guide = a.findViewById(com.quamerex.cwacer.R.id.image_gallery);
                    int last = guide.getAdapter().getCount() - 1;
                    guide.performItemClick(null, last, last);
                    next = shadowOf(a).getNextStartedActivity();
                }
                if (next == null) break;
                a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                run(2000);
                show(a);
            }
        }
    }

    /** Installs user apps on the device, as a phone has them, each with its own uid. */
    public static void installApps(String... packages) {
        for (String name : packages) {
            PackageInfo p = new PackageInfo();
            p.packageName = name;
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = name;
            p.applicationInfo.uid = Process.FIRST_APPLICATION_UID + ++installed;
            p.applicationInfo.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        }
    }

    /** Runs the main looper for ms of real time (answers arrive on OkHttp's threads), starting the services that the app asks for. */
    public static void run(long ms) throws InterruptedException {
        // The paused main looper's idle() runs only the tasks that are due by its own clock, and
        // that clock does not move here. Delayed messages therefore wait for an idleFor, such as
        // the four seconds in run(). On a device they would fire as real time passes.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
        }
    }

    public static void runServices() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                // Each start intent builds and creates a new service instance and always passes
                // startId 1. Android instead sends a later start of a running service to that same
                // instance's onStartCommand, with a new, higher startId.
                running.add(Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // As the device does, a service that has stopped itself is destroyed.
        for (Iterator<ServiceController<? extends Service>> it = running.iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> s = it.next();
            if (shadowOf(s.get()).isStoppedBySelf()) {
                s.destroy();
                it.remove();
            }
        }
    }

    void show(Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println(a.getClass().getSimpleName() + ":" + texts);
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(new File(dir, (++shot) + "-" + a.getClass().getSimpleName() + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    static void collect(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
