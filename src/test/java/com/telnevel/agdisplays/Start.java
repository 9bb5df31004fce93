package com.telnevel.agdisplays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The start: runs the app under Robolectric, its host here, with an external display, three
 * launchable apps and Shizuku's stand-in server. -Dtap="Start,Start,Primary display,Yes" says what
 * the user does, in order: a switch by its label, "Yes" in the dialog, "wait" for 10 seconds,
 * "Black" on the floating control, "swipe" across the black screen, or an app's label, on the
 * floating control when it is shown, else on the desktop. After each step it does the system's
 * part and prints what happened; at the end it prints each switch and field of the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The settings screen's switches, top to bottom. */
    static final int[] SWITCHES = {R.id.switch0, R.id.switch4, R.id.switch1, R.id.switch5, R.id.switch2, R.id.switch3};

    @Test
    public void start() {
        Host host = new Host();
        System.out.println("external display " + host.addDisplay());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        ActivityController<DesktopActivity> desktop = null;
        ActivityController<VirtualDisplayActivity> black = null;
        boolean floating = false;
        host.settle();
        // Steps are separated by commas. If the property is unset, "" splits into one empty
        // element, which is skipped, so no step runs and only the final state is printed.
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("> " + tap);
            // The toast count taken before the step means only a toast raised by this step, or by
            // the activities it started, gets printed.
            int toasts = ShadowToast.shownToastCount();
            switch (tap) {
                // This relies on an earlier step having opened activity.alertDialog.
                case "Yes" -> activity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // idleFor moves the main looper's clock forward 10 seconds and runs whatever comes
                // due in that time.
                case "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                case "Black" -> host.service.get().floatingControl.findViewById(R.id.buttonBlack).performClick();
                case "swipe" -> {
                    // This needs a black-screen activity from an earlier step, because black is
                    // null until one starts. The swipe goes 200 px straight down, from (100,100)
                    // to (100,300).
                    FloatingControlTest.swipe(black.get(), 100, 100, 100, 300);
                    // When the swipe finishes the activity, its lifecycle is run through to
                    // destroyed.
                    if (black.get().isFinishing()) {
                        black.pause().stop().destroy();
                    }
                }
                default -> {
                    // Any other text is tried both as a switch label and as an app label, so text
                    // matching both clicks both.
                    for (int id : SWITCHES) {
                        Switch s = activity.findViewById(id);
                        if (s.getText().toString().equals(tap)) {
                            s.performClick();
                        }
                    }
                    // Index i in launchableApps is used as the position in the floating list and
                    // in the desktop grid alike.
                    List<ApplicationInfo> apps = DesktopActivity.launchableApps(host.app.getPackageManager());
                    for (int i = 0; i < apps.size(); i++) {
                        if (!host.app.getPackageManager().getApplicationLabel(apps.get(i)).toString().equals(tap)) {
                            continue;
                        }
                        if (host.service != null && host.service.get().floatingControl != null) {
                            RecyclerView list = host.service.get().floatingControl.findViewById(R.id.myRecycleView);
                            // The list has no parent to lay it out, so it is measured and laid out
                            // by hand at 480x2000. Only positions laid out within that height get
                            // a view holder.
                            list.measure(0, 0);
                            list.layout(0, 0, 480, 2000);
                            list.findViewHolderForAdapterPosition(i).itemView.performClick();
                        } else if (desktop != null) {
                            GridView grid = desktop.get().findViewById(R.id.gridView);
                            // A null view and id 0 are enough to reach the grid's item click
                            // listener for position i.
                            grid.performItemClick(null, i, 0);
                        }
                    }
                }
            }
            host.settle();
            ShadowActivity.IntentForResult started;
            // Activities started by an earlier iteration's settle are picked up in this same loop.
            while ((started = shadowOf(host.app).getNextStartedActivityForResult()) != null) {
                // An intent with no component is implicit, so it is named by its action instead.
                String target = started.intent.getComponent() == null ? started.intent.getAction() : started.intent.getComponent().getClassName();
                String display = started.options == null ? "" : " on display " + ActivityOptions.fromBundle(started.options).getLaunchDisplayId();
                System.out.println("started " + target + display);
                if (target.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                    // the user allows it in system settings and comes back
                    ShadowSettings.setCanDrawOverlays(true);
                    // Pausing before the result and resuming after it gives the order a device
                    // uses when returning from settings.
                    main.pause();
                    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
                    main.resume();
                } else if (target.equals(DesktopActivity.class.getName())) {
                    desktop = Robolectric.buildActivity(DesktopActivity.class, started.intent).setup();
                    GridView grid = desktop.get().findViewById(R.id.gridView);
                    for (int i = 0; i < grid.getCount(); i++) {
                        System.out.println("  desktop icon: " + host.app.getPackageManager().getApplicationLabel(((AppsAdapter) grid.getAdapter()).getItem(i)));
                    }
                } else if (target.equals(VirtualDisplayActivity.class.getName())) {
                    black = Robolectric.buildActivity(VirtualDisplayActivity.class, started.intent).setup();
                }
                host.settle();
            }
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // This is read after all the started activities have run. It is printed only when it
            // differs from the last step.
            boolean shown = host.service != null && host.service.get().floatingControl != null;
            if (shown != floating) {
                System.out.println("floating control " + (shown ? "shown" : "hidden"));
                floating = shown;
            }
            // Once the desktop is dropped, an app label reaches it no more.
            if (desktop != null && desktop.get().isFinishing()) {
                System.out.println("desktop closed");
                desktop = null;
            }
        }
        for (int id : SWITCHES) {
            Switch s = activity.findViewById(id);
            System.out.println("switch " + s.getText() + ": " + (s.isChecked() ? "on" : "off") + (s.isEnabled() ? "" : " (disabled)"));
        }
        // Each field is printed under its resource entry name.
        for (int id : new int[]{R.id.PriDisWidth, R.id.PriDisHeight, R.id.PriDisDensity, R.id.VirDisWidth, R.id.VirDisHeight, R.id.VirDisDensity}) {
            EditText field = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + field.getText());
        }
    }
}
