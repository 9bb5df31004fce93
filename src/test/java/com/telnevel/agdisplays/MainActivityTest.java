/*
 * Checks MainActivity's start screen under Robolectric. It covers the fields filled from the
 * "Settings" preferences or their defaults, the helper scripts copied from assets to the external
 * files dir, and the start switch. That switch either starts and stops MyService or first asks for
 * permissions. host.settle acts for the system by creating or destroying the service that
 * MainActivity started or stopped.
 */
package com.telnevel.agdisplays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Constructing Host hands Shizuku the test server's binder and installs the apps before any
     * activity is built.
     */
    final Host host = new Host();
    /**
     * The same preference file MyService writes, so a test can seed values before the activity
     * opens and read what the service stored.
     */
    final SharedPreferences sp = host.app.getSharedPreferences("Settings", Context.MODE_PRIVATE);

    @Test
    public void opensWithFieldsFromSettingsAndCopiesScripts() throws Exception {
        // Only two keys are seeded, so the height field must show its default of 1080 while
        // density shows the seeded 320.
        sp.edit().putInt("widthD", 1280).putInt("dpiP", 320).apply();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("1280", ((EditText) activity.findViewById(R.id.VirDisWidth)).getText().toString());
        assertEquals("1080", ((EditText) activity.findViewById(R.id.VirDisHeight)).getText().toString());
        assertEquals("320", ((EditText) activity.findViewById(R.id.PriDisDensity)).getText().toString());
        assertFalse(((Switch) activity.findViewById(R.id.switch0)).isChecked());
        // Every feature switch stays disabled while the service is not running.
        for (int id : new int[]{R.id.switch1, R.id.switch2, R.id.switch3, R.id.switch4, R.id.switch5}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        for (String script : new String[]{"extScreen.sh", "virtualdisplay.sh", "keyboard.sh"}) {
            File copy = new File(activity.getExternalFilesDir(null), script);
            // Each copy must match its asset exactly when both are read as text.
            assertEquals(new String(activity.getAssets().open(script).readAllBytes()), Files.readString(copy.toPath()));
        }
    }

    @Test
    public void startSwitchRunsServiceInForegroundAndStopsIt() {
        // With overlays already allowed, the switch goes straight to starting the service.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Switch start = activity.findViewById(R.id.switch0);

        start.performClick();
        // peek leaves the intent queued so that settle can take it and create the service.
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        host.settle();
        // 1 is the id MyService.onCreate passes to startForeground.
        assertEquals(1, shadowOf(host.service.get()).getLastForegroundNotificationId());
        assertTrue(sp.getBoolean("start", false));
        assertTrue(activity.findViewById(R.id.switch4).isEnabled());
        assertTrue(activity.findViewById(R.id.switch2).isEnabled());

        start.performClick();
        host.settle();
        assertFalse(sp.getBoolean("start", true));
        // settle sets service to null after destroying it.
        assertEquals(null, host.service);
        assertFalse(activity.findViewById(R.id.switch4).isEnabled());
    }

    @Test
    public void startSwitchAsksForNotificationsThenOverlays() {
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // With notifications off, the first click asks for POST_NOTIFICATIONS instead of starting
        // anything.
        shadowOf(notifications).setNotificationsEnabled(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Switch start = activity.findViewById(R.id.switch0);
        start.performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(notifications).setNotificationsEnabled(true);
        // After these two clicks the overlay settings screen must be the started activity, with
        // request code 1, and still no service may have started.
        start.performClick();
        start.performClick();
        ShadowActivity.IntentForResult overlays = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlays.intent.getAction());
        assertEquals(1, overlays.requestCode);
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }
}
