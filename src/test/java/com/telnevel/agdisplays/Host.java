package com.telnevel.agdisplays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.ShizukuServer;
import rikka.shizuku.Shizuku;

/**
 * The host's part of a run, for the start and the tests: Shizuku's stand-in server, launchable
 * apps with icons, an external display. And the system's part that Robolectric leaves out: it
 * only records a started service, so this creates it.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ShizukuServer server = new ShizukuServer();
    ServiceController<MyService> service;

    /** Hands the stand-in's binder to the app through its provider, as the Shizuku app does. */
    Host() {
        // a new server each run: the provider keeps a living binder, so the last run's goes first
        Shizuku.onBinderReceived(null, app.getPackageName());
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(server));
        app.getContentResolver().call(Uri.parse("content://" + app.getPackageName() + ".shizuku"), "sendBinder", null, extras);
        for (String label : new String[]{"Notes", "Camera", "Maps"}) {
            String packageName = "com.example." + label.toLowerCase();
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.nonLocalizedLabel = label;
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
            shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(label.hashCode() | 0xFF000000));
        }
        // Robolectric's package manager has no icon for this app either: its launcher entry is listed too
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.mipmap.ic_launcher));
    }

    /** Adds an external display and returns its id. */
    int addDisplay() {
        return ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
    }

    /** MainActivity after its start switch is turned on, with overlays and Shizuku allowed. */
    MainActivity start() {
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    /** The same through main, the controller that a test can destroy. */
    MainActivity start(ActivityController<MainActivity> main) {
        ShadowSettings.setCanDrawOverlays(true);
        Shizuku.requestPermission(0);
        MainActivity activity = main.setup().get();
        activity.switchStart.performClick();
        settle();
        return activity;
    }

    /** Lets broadcasts and posts run, and creates or destroys MyService as the system would. */
    void settle() {
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        ShadowLooper.idleMainLooper();
    }
}
