/*
 * Exercises MyService's receiver end to end: MainActivity's switches send the broadcasts and
 * host.settle delivers them. Each test then checks the shell commands that reached the test
 * Shizuku server through host.server.output, along with the "Settings" preferences and the
 * screen's state. host.start first allows overlays, requests Shizuku permission and turns on the
 * start switch. The cases cover Shizuku missing, the primary display with its ten-second
 * confirmation, the virtual display, the soft keyboard, and the desktop with and without an
 * external display.
 */
package com.telnevel.agdisplays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rikka.shizuku.Shizuku;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    final Host host = new Host();
    final SharedPreferences sp = host.app.getSharedPreferences("Settings", Context.MODE_PRIVATE);

    @Test
    public void startGrantsShizukuAfterOverlays() {
        // Overlays are not yet allowed and Shizuku was not requested, so the start switch first
        // opens the overlay settings.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.switchStart.performClick();
        ShadowActivity.IntentForResult overlays = shadowOf(activity).getNextStartedActivityForResult();
        // Allowed before the result arrives, as if it had been granted on that screen.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlays.intent, Activity.RESULT_OK, null);
        host.settle();
        assertEquals("Thank you for granting permissions. Now you can start to use all features", ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.PERMISSION_GRANTED, Shizuku.checkSelfPermission());
    }

    @Test
    public void withoutShizukuNothingChanges() {
        // Shizuku permission is never requested in this test, so run finds no grant.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.switchStart.performClick();
        host.settle();
        activity.switchSoftKeyboard.performClick();
        host.settle();
        assertEquals("Please start Shizuku app", ShadowToast.getTextOfLatestToast());
        // The failed run left the key unset and sent no command to the server.
        assertFalse(sp.contains("softkeyboard"));
        assertEquals("", host.server.output.toString());

        // A null binder drops the connection to the server, so the overlay result below must
        // report the same toast.
        Shizuku.onBinderReceived(null, host.app.getPackageName());
        ShadowToast.reset();
        // Request code 1 is the overlay request's code, as MainActivityTest checks.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("Please start Shizuku app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void primaryDisplayIsRaisedTo100AndRevertedAfter10sWithoutYes() {
        MainActivity activity = host.start();
        // With width 50 and an empty height, the commands show 100 and 1920, and density 450 is
        // the default.
        activity.priDisWidth.setText("50");
        activity.priDisHeight.setText("");
        activity.switchPriDisplay.performClick();
        host.settle();
        assertEquals("100", activity.priDisWidth.getText().toString());
        assertEquals("1920", activity.priDisHeight.getText().toString());
        assertTrue(activity.alertDialog.isShowing());
        assertEquals("wm size 100x1920 -d 0\nwm density 450 -d 0\n", host.server.output.toString());
        assertEquals(100, sp.getInt("widthP", 0));
        assertTrue(sp.getBoolean("primarydisplay", false));

        // Ten seconds without Yes must send the reset for display 0 and turn both the switch and
        // "primarydisplay" off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.settle();
        assertFalse(activity.alertDialog.isShowing());
        assertTrue(host.server.output.toString().endsWith("wm size reset -d 0\nwm density reset -d 0\n"));
        assertFalse(activity.switchPriDisplay.isChecked());
        assertFalse(sp.getBoolean("primarydisplay", true));
    }

    @Test
    public void primaryDisplayTimerGoesWithTheScreenAndANewScreenAsksAgain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        host.start(main);
        main.get().switchPriDisplay.performClick();
        host.settle();
        // Destroying the screen before the ten seconds pass must stop the countdown, so no reset
        // is sent; a new MainActivity then shows the dialog again.
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.settle();
        assertFalse(host.server.output.toString().contains("reset"));
        assertTrue(Robolectric.setupActivity(MainActivity.class).alertDialog.isShowing());
    }

    @Test
    public void primaryDisplayStaysAfterYes() {
        MainActivity activity = host.start();
        activity.switchPriDisplay.performClick();
        host.settle();
        // Yes ends the countdown, so the display stays changed after ten seconds.
        activity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.settle();
        assertFalse(host.server.output.toString().contains("reset"));
        assertTrue(activity.switchPriDisplay.isChecked());
    }

    @Test
    public void virtualDisplayLocksDesktopUntilOff() {
        MainActivity activity = host.start();
        // 1280, 720 and 200 become the global overlay_display_devices value "1280x720/200" and are
        // stored under the desktop's widthD, heightD and dpiD keys.
        activity.virDisWidth.setText("1280");
        activity.virDisHeight.setText("720");
        activity.virDisDensity.setText("200");
        activity.switchVirDisplay.performClick();
        host.settle();
        assertEquals("settings put global overlay_display_devices 1280x720/200\n", host.server.output.toString());
        assertEquals(1280, sp.getInt("widthD", 0));
        assertEquals(720, sp.getInt("heightD", 0));
        assertEquals(200, sp.getInt("dpiD", 0));
        assertTrue(sp.getBoolean("virtualdisplay", false));
        // The desktop switch stays disabled while the virtual display is on and is enabled again
        // after off.
        assertFalse(activity.switchDesktop.isEnabled());

        activity.switchVirDisplay.performClick();
        host.settle();
        assertTrue(host.server.output.toString().endsWith("settings delete global overlay_display_devices\n"));
        assertFalse(sp.getBoolean("virtualdisplay", true));
        assertTrue(activity.switchDesktop.isEnabled());
    }

    @Test
    public void softKeyboardSwitchTurnsItOffWhenChecked() {
        MainActivity activity = host.start();
        activity.switchSoftKeyboard.performClick();
        host.settle();
        // A checked switch sends show_ime_with_hard_keyboard 0 and stores "softkeyboard" true.
        assertEquals("settings put secure show_ime_with_hard_keyboard 0\n", host.server.output.toString());
        assertTrue(sp.getBoolean("softkeyboard", false));
        activity.switchSoftKeyboard.performClick();
        host.settle();
        assertTrue(host.server.output.toString().endsWith("settings put secure show_ime_with_hard_keyboard 1\n"));
        assertFalse(sp.getBoolean("softkeyboard", true));
    }

    @Test
    public void desktopOpensOnExternalDisplayAndClosesWhenOff() {
        int displayId = host.addDisplay();
        MainActivity activity = host.start();
        // An empty density falls back to 160, as the expected command shows.
        activity.virDisDensity.setText("");
        activity.switchDesktop.performClick();
        host.settle();
        assertEquals("wm size 1920x1080 -d " + displayId + "\nwm density 160 -d " + displayId + "\n", host.server.output.toString());
        // Started from the service with launch options that name the added display.
        ShadowActivity.IntentForResult started = shadowOf(host.app).getNextStartedActivityForResult();
        assertEquals(DesktopActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(displayId, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());

        // Built from the captured intent so the desktop runs as the service launched it.
        ActivityController<DesktopActivity> controller = Robolectric.buildActivity(DesktopActivity.class, started.intent).setup();
        DesktopActivity desktop = controller.get();
        GridView grid = desktop.findViewById(R.id.gridView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.AppNameTextView)).getText().toString());
        }
        // The grid lists the same four apps, in the same order, as the floating control.
        assertEquals(List.of("AGDisplays", "Camera", "Maps", "Notes"), labels);
        // Position 1 is Camera.
        grid.performItemClick(null, 1, 0);
        assertEquals("com.example.camera", shadowOf(desktop).getNextStartedActivity().getComponent().getPackageName());

        activity.switchDesktop.performClick();
        host.settle();
        assertTrue(host.server.output.toString().endsWith("wm size reset -d " + displayId + "\nwm density reset -d " + displayId + "\n"));
        // Switching the desktop off resets the external display and finishes DesktopActivity.
        assertTrue(desktop.isFinishing());
        controller.pause().stop().destroy();
        // After destroy, the desktop's view must no longer be registered with the window manager.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(desktop.getSystemService(WindowManager.class))).getViews().contains(desktop.view));
    }

    @Test
    public void desktopWithoutExternalDisplayOnlyToasts() {
        MainActivity activity = host.start();
        activity.switchDesktop.performClick();
        host.settle();
        // Without a second display no script ran, nothing was launched and "desktop" was never
        // written.
        assertEquals("No external display", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
        assertFalse(sp.contains("desktop"));
    }
}
