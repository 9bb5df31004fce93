/*
 * Turns the screens' on/off broadcasts into shell commands and preference writes while running in
 * the foreground. onCreate opens the "Settings" preferences, posts the notification, sets "start"
 * true and only then registers the receiver. Each on/off case builds a command line from intent
 * extras and the external files dir and passes it to run. The matching preferences are written
 * only when run returns true, so a missing or ungranted Shizuku leaves the stored state unchanged.
 * The desktop case also launches DesktopActivity on the first non-default display, and the float
 * control cases add or remove an overlay window held in floatingControl.
 */
package com.telnevel.agdisplays;

import android.app.ActivityOptions;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import rikka.shizuku.Shizuku;

/**
 * Foreground service started by the start switch. It receives the "intent.<feature>.on/off"
 * broadcasts of the screens, runs the helper scripts that MainActivity copied to the external
 * files dir as the shell user through Shizuku, and writes the "Settings" preferences that
 * MainActivity mirrors into its switches and fields.
 */
public class MyService extends Service {
    /**
     * Assigned in onCreate before the receiver is registered, so every receiver case can write
     * through it.
     */
    SharedPreferences sp;
    /**
     * Set in onCreate; showFloatingControl adds the overlay through it and removeFloatingControl
     * takes it away again.
     */
    WindowManager wm;
    /** The floating control's overlay window, null while it isn't shown. */
    View floatingControl;

    /**
     * Dispatches on the action string; an action with no case is ignored. Missing extras fall back
     * to per-case defaults: a primarydisplay.on with no extras runs "extScreen.sh 0 1080 1920
     * 450".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every command names a script by its path in this directory, so the scripts must
            // already have been copied there.
            String dir = getExternalFilesDir(null).getPath();
            switch (intent.getAction()) {
                // Only rewrites "start" as true; no script runs for this action.
                case "intent.agdisplays.check" -> sp.edit().putBoolean("start", true).apply();
                case "intent.primarydisplay.on" -> {
                    int widthP = intent.getIntExtra("widthP", 1080);
                    int heightP = intent.getIntExtra("heightP", 1920);
                    int dpiP = intent.getIntExtra("dpiP", 450);
                    // Display 0 is the default display. With extras 100, 1920 and 450 the command
                    // ends in "extScreen.sh 0 100 1920 450". Those values are stored only after
                    // run succeeds.
                    if (run("sh " + dir + "/extScreen.sh 0 " + widthP + " " + heightP + " " + dpiP)) {
                        sp.edit().putInt("widthP", widthP).putInt("heightP", heightP).putInt("dpiP", dpiP)
                                .putBoolean("primarydisplay", true).apply();
                    }
                }
                case "intent.primarydisplay.off" -> {
                    // Only the flag is cleared; the last "widthP", "heightP" and "dpiP" stay
                    // stored.
                    if (run("sh " + dir + "/extScreen.sh 0 reset")) {
                        sp.edit().putBoolean("primarydisplay", false).apply();
                    }
                }
                case "intent.virtualdisplay.on" -> {
                    int width = intent.getIntExtra("width", 1920);
                    int height = intent.getIntExtra("height", 1080);
                    int dpi = intent.getIntExtra("dpi", 160);
                    // Stores its size under the same "widthD", "heightD" and "dpiD" keys as the
                    // desktop case, so turning either one on overwrites the other's last values.
                    if (run("sh " + dir + "/virtualdisplay.sh " + width + " " + height + " " + dpi)) {
                        sp.edit().putInt("widthD", width).putInt("heightD", height).putInt("dpiD", dpi)
                                .putBoolean("virtualdisplay", true).apply();
                    }
                }
                case "intent.virtualdisplay.off" -> {
                    if (run("sh " + dir + "/virtualdisplay.sh off")) {
                        sp.edit().putBoolean("virtualdisplay", false).apply();
                    }
                }
                case "intent.desktop.on" -> {
                    // Found once and used both for the script and for launch, so both target the
                    // same display.
                    int displayId = externalDisplayId();
                    int widthD = intent.getIntExtra("widthD", 1920);
                    int heightD = intent.getIntExtra("heightD", 1080);
                    int dpiD = intent.getIntExtra("dpiD", 160);
                    // Without a second display nothing runs and no preference is written; only the
                    // toast appears.
                    if (displayId == Display.INVALID_DISPLAY) {
                        Toast.makeText(MyService.this, "No external display", Toast.LENGTH_LONG).show();
                    } else if (run("sh " + dir + "/extScreen.sh " + displayId + " " + widthD + " " + heightD + " " + dpiD)) {
                        // "hdmi" is set together with "desktop" here and cleared together with it
                        // in the off case.
                        sp.edit().putInt("widthD", widthD).putInt("heightD", heightD).putInt("dpiD", dpiD)
                                .putBoolean("desktop", true).putBoolean("hdmi", true).apply();
                        // Starts only after the script has run, on the display it just resized.
                        launch(new Intent(MyService.this, DesktopActivity.class), displayId);
                    }
                }
                case "intent.desktop.off" -> {
                    // With the display gone there is nothing left to reset.
                    int displayId = externalDisplayId();
                    if (displayId == Display.INVALID_DISPLAY || run("sh " + dir + "/extScreen.sh " + displayId + " reset")) {
                        sp.edit().putBoolean("desktop", false).putBoolean("hdmi", false).apply();
                    }
                }
                case "intent.softkeyboard.off" -> {
                    if (run("sh " + dir + "/keyboard.sh off")) {
                        // The stored value is the inverse of the action: "softkeyboard" true
                        // records that keyboard.sh off ran, which the screens show as a checked
                        // switch.
                        sp.edit().putBoolean("softkeyboard", true).apply();
                    }
                }
                case "intent.softkeyboard.on" -> {
                    if (run("sh " + dir + "/keyboard.sh on")) {
                        sp.edit().putBoolean("softkeyboard", false).apply();
                    }
                }
                case "intent.floatcontrol.on" -> {
                    // Without overlay permission the action is dropped and "floatcontrol" keeps
                    // its old value.
                    if (Settings.canDrawOverlays(MyService.this)) {
                        // Keeps a repeated on from adding a second overlay window; the preference
                        // is still written.
                        if (floatingControl == null) {
                            showFloatingControl();
                        }
                        sp.edit().putBoolean("floatcontrol", true).apply();
                    }
                }
                case "intent.floatcontrol.off" -> {
                    // Does nothing when no overlay is shown, so off still clears the preference.
                    removeFloatingControl();
                    sp.edit().putBoolean("floatcontrol", false).apply();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede the receiver registration below, since onReceive writes through sp.
        sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Channels exist from API 26. The id "MyService" must match the one the builder below
        // uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("MyService", "Display service", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Notification id 1 is what MainActivityTest reads back as the foreground notification.
        startForeground(1, new NotificationCompat.Builder(this, "MyService")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("AGDisplays is running")
                .build());
        sp.edit().putBoolean("start", true).apply();
        IntentFilter filter = new IntentFilter();
        // Registers ten feature actions, for example "intent.desktop.on" and "intent.desktop.off",
        // plus the check action. A feature left out of this array never reaches the receiver.
        for (String feature : new String[]{"primarydisplay", "virtualdisplay", "desktop", "softkeyboard", "floatcontrol"}) {
            filter.addAction("intent." + feature + ".on");
            filter.addAction("intent." + feature + ".off");
        }
        filter.addAction("intent.agdisplays.check");
        // Only this app's own screens send these.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Removing the overlay here keeps its window from
        // outliving the service.
        unregisterReceiver(receiver);
        removeFloatingControl();
    }

    /**
     * Runs cmd with sh as the shell user through Shizuku and waits for it. Without a running and
     * granted Shizuku it only shows a toast, and returns false so that no preference is written.
     */
    boolean run(String cmd) {
        // Both checks are needed: pingBinder tells whether the Shizuku binder is alive, and
        // checkSelfPermission tells whether this app was granted access.
        if (!Shizuku.pingBinder() || Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Please start Shizuku app", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            // cmd is handed whole to sh -c, so the shell splits it. waitFor blocks the calling
            // thread, the main thread for this receiver, until the script ends. Its exit value is
            // not read, so true means only that the command ran to completion.
            Shizuku.newProcess(new String[]{"sh", "-c", cmd}, null, null).waitFor();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /** The first display besides the default one, or Display.INVALID_DISPLAY when there is none. */
    int externalDisplayId() {
        // With the default display plus one added display, as in the tests, this returns the added
        // one's id. With several extra displays, the first one listed wins.
        for (Display display : ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return display.getDisplayId();
            }
        }
        return Display.INVALID_DISPLAY;
    }

    /** Starts intent in a new task, on the given display unless it is Display.INVALID_DISPLAY. */
    void launch(Intent intent, int displayId) {
        // Required when starting an activity from a service context, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Launch-display options exist from API 26; below that, or for INVALID_DISPLAY, the intent
        // is started without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && displayId != Display.INVALID_DISPLAY) {
            startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle());
        } else {
            startActivity(intent);
        }
    }

    // An overlay with the launchable apps, each opened on the external display when there is one,
    // and a "Black" button that opens VirtualDisplayActivity.
    void showFloatingControl() {
        // Inflated without a parent because addView below attaches it to its own window.
        floatingControl = LayoutInflater.from(this).inflate(R.layout.floating_control, null);
        // The app list is taken once, when the overlay is built.
        MyRecyclerViewAdapter adapter = new MyRecyclerViewAdapter(this, DesktopActivity.launchableApps(getPackageManager()));
        adapter.setClickListener((view, position) -> {
            // Resolved at click time, so a package removed since the list was built gives null and
            // the click does nothing.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(adapter.getItem(position));
            if (launchIntent != null) {
                // The display is looked up on each click. If there is none, the app opens without
                // a display option.
                launch(launchIntent, externalDisplayId());
            }
        });
        RecyclerView recyclerView = floatingControl.findViewById(R.id.myRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Started with INVALID_DISPLAY, that is, without any launch display option.
        floatingControl.findViewById(R.id.buttonBlack).setOnClickListener(view ->
                launch(new Intent(this, VirtualDisplayActivity.class), Display.INVALID_DISPLAY));
        // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26, and TYPE_PHONE is used
        // before that. FLAG_NOT_FOCUSABLE leaves key input with the window beneath while the list
        // still takes touches.
        wm.addView(floatingControl, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT));
    }

    void removeFloatingControl() {
        // The null check makes repeated calls harmless, as from the off action and then onDestroy.
        if (floatingControl != null) {
            wm.removeView(floatingControl);
            // Cleared so that a later floatcontrol.on shows the overlay again.
            floatingControl = null;
        }
    }
}
