/*
 * Settings screen whose switches and number fields drive display changes by broadcasting "on" and
 * "off" intent actions, with size and density extras for the display ones. Switch states and field
 * values are read from the "Settings" preferences: onResume copies them into the views and
 * registers myListener to keep them in step while the screen is in front, and onPause unregisters
 * it. Checking the start switch chains notification permission, overlay permission and a Shizuku
 * permission request through onRequestPermissionsResult and onActivityResult, and starts MyService
 * only once the first two checks pass. onCreate also copies five asset files into the app's
 * external files directory.
 */
package com.telnevel.agdisplays;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rikka.shizuku.Shizuku;

public class MainActivity extends AppCompatActivity {
    /**
     * Each dependent switch is enabled only while switchStart is checked, and switchVirDisplay and
     * switchDesktop block each other. Both myListener and onResume enforce this.
     */
    Switch switchStart, switchVirDisplay, switchDesktop, switchFloatControl, switchSoftKeyboard, switchPriDisplay;
    EditText virDisWidth, virDisHeight, virDisDensity, priDisWidth, priDisHeight, priDisDensity;
    /**
     * The most recently shown "Keep this change?" dialog, kept so the delayed revert runnable can
     * dismiss it.
     */
    AlertDialog alertDialog;
    /** Holds the primary display's 10 second revert until "Yes" or onDestroy removes it. */
    final Handler handler = new Handler();
    /**
     * Lets onActivityResult add the Shizuku listener at most once; onStop removes it and clears
     * the flag so the next grant adds it again.
     */
    Boolean isListenerAdded = false;
    /**
     * Set in onResume and never cleared, so onPause unregisters on every pause after the first
     * resume.
     */
    Boolean isSharedPreferenceRegistered = false;
    public SharedPreferences sp;
    /**
     * Shizuku calls this with the result of Shizuku.requestPermission(0) from onActivityResult.
     * The request code is not checked, and the only effect is a toast.
     */
    private final Shizuku.OnRequestPermissionResultListener REQUEST_PERMISSION_RESULT_LISTENER = (requestCode, grantResult) -> {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Thank you for granting permissions. Now you can start to use all features", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Please grant permission to use Shizuku. Otherwise, some functions cannot work", Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Mirrors one changed key into its view, then re-applies the enable rule for the dependent
     * switches. Calling setChecked runs a switch's own change listener only when the state
     * actually differs, so a stored change can re-send that switch's broadcast.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener myListener = (sharedPreferences, key) -> {
        switch (key) {
            case "start" -> switchStart.setChecked(sharedPreferences.getBoolean("start", false));
            case "virtualdisplay" -> {
                switchVirDisplay.setChecked(sharedPreferences.getBoolean("virtualdisplay", false));
                // A checked virtual display disables the desktop switch. Only this key applies the
                // block directly; desktop's own block on switchVirDisplay happens in its change
                // listener.
                if (sharedPreferences.getBoolean("virtualdisplay", false)) {
                    switchDesktop.setEnabled(false);
                } else {
                    switchDesktop.setEnabled(true);
                }
            }
            case "floatcontrol" ->
                    switchFloatControl.setChecked(sharedPreferences.getBoolean("floatcontrol", false));
            case "softkeyboard" ->
                    switchSoftKeyboard.setChecked(sharedPreferences.getBoolean("softkeyboard", false));
            case "desktop" -> switchDesktop.setChecked(sharedPreferences.getBoolean("desktop", false));
            case "primarydisplay" ->
                    switchPriDisplay.setChecked(sharedPreferences.getBoolean("primarydisplay", false));
            // Only the three virtual display numbers are mirrored. The primary display's widthP,
            // heightP and dpiP are read only in onResume and sizeOf.
            case "widthD" -> virDisWidth.setText("" + sharedPreferences.getInt("widthD", 1920));
            case "dpiD" -> virDisDensity.setText("" + sharedPreferences.getInt("dpiD", 160));
            case "heightD" -> virDisHeight.setText("" + sharedPreferences.getInt("heightD", 1080));
        }
        // Same rule as the end of onResume. With start off, all five switches are disabled. With
        // start on, each of the two display switches is enabled only if the other is unchecked,
        // and it is never disabled in this branch.
        if (switchStart.isChecked()) {
            switchPriDisplay.setEnabled(true);
            if (!switchDesktop.isChecked()) {
                switchVirDisplay.setEnabled(true);
            }
            if (!switchVirDisplay.isChecked()) {
                switchDesktop.setEnabled(true);
            }
            switchFloatControl.setEnabled(true);
            switchSoftKeyboard.setEnabled(true);
        } else {
            switchPriDisplay.setEnabled(false);
            switchVirDisplay.setEnabled(false);
            switchDesktop.setEnabled(false);
            switchFloatControl.setEnabled(false);
            switchSoftKeyboard.setEnabled(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        switchStart = findViewById(R.id.switch0);
        switchVirDisplay = findViewById(R.id.switch1);
        switchFloatControl = findViewById(R.id.switch2);
        switchSoftKeyboard = findViewById(R.id.switch3);
        switchPriDisplay = findViewById(R.id.switch4);
        switchDesktop = findViewById(R.id.switch5);
        virDisWidth = findViewById(R.id.VirDisWidth);
        virDisHeight = findViewById(R.id.VirDisHeight);
        virDisDensity = findViewById(R.id.VirDisDensity);
        priDisWidth = findViewById(R.id.PriDisWidth);
        priDisHeight = findViewById(R.id.PriDisHeight);
        priDisDensity = findViewById(R.id.PriDisDensity);
        sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        switchStart.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Intent i = new Intent(MainActivity.this, MyService.class);
            if (isChecked) {
                // From Android 13, disabled notifications trigger a POST_NOTIFICATIONS request
                // with code 0. onRequestPermissionsResult continues the chain, and this call
                // returns without starting the service.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && !((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled()) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
                    return;
                }

                // Without overlay permission, the system overlay settings page opens with code 1.
                // onActivityResult then asks for Shizuku permission, and the service is not
                // started on this pass.
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1);
                    return;
                }
                // Skipped when "start" is already stored true. onResume calls setChecked(true)
                // from the stored value, which runs this listener again, and the check stops it
                // from starting the service a second time.
                if (!sp.getBoolean("start", false)) {
                    // Android 8 and later require startForegroundService for a service started
                    // while the app may be in the background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(i);
                    } else {
                        startService(i);
                    }
                }
            } else {
                stopService(i);
                // Writing false fires myListener, which disables every dependent switch.
                sp.edit().putBoolean("start", false).apply();
            }
        });
        switchPriDisplay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Falls back to the stored value or the default when the field holds no number.
                // For example, an empty width field with nothing stored under widthP becomes
                // "1080", and 1080 is sent.
                int widthP = sizeOf(priDisWidth, "widthP", 1080);
                int heightP = sizeOf(priDisHeight, "heightP", 1920);
                int dpiP = sizeOf(priDisDensity, "dpiP", 450);
                // Any value below 100, including negatives, is raised to 100 in both the field and
                // the broadcast. For example, "50" becomes "100".
                if (widthP < 100) {
                    priDisWidth.setText("100");
                    widthP = 100;
                }
                if (heightP < 100) {
                    priDisHeight.setText("100");
                    heightP = 100;
                }
                if (dpiP < 100) {
                    priDisDensity.setText("100");
                    dpiP = 100;
                }
                // Unless "Yes" or onDestroy removes the callback, the runnable fires after
                // 10000 ms, dismisses the dialog and sends the off broadcast. The dialog is not
                // cancelable, so only "Yes" or the timeout closes it.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.dismiss();
                        sendBroadcast(new Intent("intent.primarydisplay.off"));
                    }
                };
                // Not cancelable, so back or an outside touch cannot close it. "Yes" removes only
                // this runnable, which keeps the new size.
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle("Keep this change?")
                        .setMessage("If you don't press \"Yes\", your screen will be reverted after 10 seconds")
                        .setPositiveButton("Yes", (dialog, which) -> handler.removeCallbacks(runnable)).setCancelable(false).create();
                alertDialog.show();
                // The "on" broadcast goes out before the revert is scheduled, so the 10 s
                // countdown starts after the change is requested.
                Intent i = new Intent("intent.primarydisplay.on");
                i.putExtra("widthP", widthP).putExtra("heightP", heightP).putExtra("dpiP", dpiP);
                sendBroadcast(i);
                // The fields stay locked while the primary display override is on, so the numbers
                // shown match the ones that were sent.
                priDisWidth.setEnabled(false);
                priDisHeight.setEnabled(false);
                priDisDensity.setEnabled(false);
                // If the activity is destroyed first, onDestroy removes this callback and the
                // revert never fires.
                handler.postDelayed(runnable, 10000);
            } else {
                sendBroadcast(new Intent("intent.primarydisplay.off"));
                priDisWidth.setEnabled(true);
                priDisHeight.setEnabled(true);
                priDisDensity.setEnabled(true);
            }
        });
        // Same fields and stored keys as the desktop switch, but the extras are named width,
        // height and dpi rather than widthD, heightD and dpiD.
        switchVirDisplay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                int width = sizeOf(virDisWidth, "widthD", 1920);
                int height = sizeOf(virDisHeight, "heightD", 1080);
                int dpi = sizeOf(virDisDensity, "dpiD", 160);
                if (width < 100) {
                    virDisWidth.setText("100");
                    width = 100;
                }
                if (height < 100) {
                    virDisHeight.setText("100");
                    height = 100;
                }
                if (dpi < 100) {
                    virDisDensity.setText("100");
                    dpi = 100;
                }
                Intent i = new Intent("intent.virtualdisplay.on");
                i.putExtra("width", width).putExtra("height", height).putExtra("dpi", dpi);
                sendBroadcast(i);
                virDisWidth.setEnabled(false);
                virDisHeight.setEnabled(false);
                virDisDensity.setEnabled(false);
                // Blocks desktop mode while the virtual display is on. The else branch releases
                // it.
                switchDesktop.setEnabled(false);
            } else {
                sendBroadcast(new Intent("intent.virtualdisplay.off"));
                virDisWidth.setEnabled(true);
                virDisHeight.setEnabled(true);
                virDisDensity.setEnabled(true);
                switchDesktop.setEnabled(true);
            }
        });
        // Uses the virtual display fields and their defaults of 1920, 1080 and 160, and sends them
        // under the widthD, heightD and dpiD extras.
        switchDesktop.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                int width = sizeOf(virDisWidth, "widthD", 1920);
                int height = sizeOf(virDisHeight, "heightD", 1080);
                int dpi = sizeOf(virDisDensity, "dpiD", 160);
                if (width < 100) {
                    virDisWidth.setText("100");
                    width = 100;
                }
                if (height < 100) {
                    virDisHeight.setText("100");
                    height = 100;
                }
                if (dpi < 100) {
                    virDisDensity.setText("100");
                    dpi = 100;
                }
                Intent i = new Intent("intent.desktop.on");
                i.putExtra("widthD", width).putExtra("heightD", height).putExtra("dpiD", dpi);
                sendBroadcast(i);
                virDisWidth.setEnabled(false);
                virDisHeight.setEnabled(false);
                virDisDensity.setEnabled(false);
                // Desktop mode and the virtual display block each other through these enable
                // calls.
                switchVirDisplay.setEnabled(false);
            } else {
                sendBroadcast(new Intent("intent.desktop.off"));
                virDisWidth.setEnabled(true);
                virDisHeight.setEnabled(true);
                virDisDensity.setEnabled(true);
                switchVirDisplay.setEnabled(true);
            }
        });
        switchFloatControl.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Opens overlay settings with code 1234, which onActivityResult does not act on. The
            // broadcast below is sent whether or not permission is granted.
            if (!Settings.canDrawOverlays(MainActivity.this)) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(i, 1234);
            }
            if (isChecked) {
                sendBroadcast(new Intent("intent.floatcontrol.on"));
            } else {
                sendBroadcast(new Intent("intent.floatcontrol.off"));
            }
        });
        // the switch disables the soft keyboard when checked
        switchSoftKeyboard.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                sendBroadcast(new Intent("intent.softkeyboard.off"));
            } else {
                sendBroadcast(new Intent("intent.softkeyboard.on"));
            }
        });
        // copy the helper scripts and dex files from the assets to the external files dir
        String externalFilePath = getExternalFilesDir(null).getPath() + "/extScreen.sh";
        // Runs on every onCreate and overwrites the previous copy. Any IOException is swallowed,
        // so a failed copy is silent; both streams are closed either way.
        try (InputStream is = this.getAssets().open("extScreen.sh");
             FileOutputStream fos = new FileOutputStream(externalFilePath)) {
            // read returns -1 at end of stream, and only byteCount bytes are written each time, so
            // the last partial buffer adds no trailing bytes.
            int byteCount = 0;
            byte[] buffer = new byte[1024];
            while (-1 != (byteCount = is.read(buffer))) {
                fos.write(buffer, 0, byteCount);
            }
        } catch (IOException ignored) {
        }
        // Same copy for the keyboard script. Each file has its own try, so one failure does not
        // stop the others.
        String keyboardSh = getExternalFilesDir(null).getPath() + "/keyboard.sh";
        try (InputStream is = this.getAssets().open("keyboard.sh");
             FileOutputStream fos = new FileOutputStream(keyboardSh)) {
            int byteCount = 0;
            byte[] buffer = new byte[1024];
            while (-1 != (byteCount = is.read(buffer))) {
                fos.write(buffer, 0, byteCount);
            }
        } catch (IOException ignored) {
        }
        // The dex files are copied with the same byte loop, which leaves binary content unchanged.
        String keyboardDex = getExternalFilesDir(null).getPath() + "/keyboard.dex";
        try (InputStream is = this.getAssets().open("keyboard.dex");
             FileOutputStream fos = new FileOutputStream(keyboardDex)) {
            int byteCount = 0;
            byte[] buffer = new byte[1024];
            while (-1 != (byteCount = is.read(buffer))) {
                fos.write(buffer, 0, byteCount);
            }
        } catch (IOException ignored) {
        }
        String virtualSh = getExternalFilesDir(null).getPath() + "/virtualdisplay.sh";
        try (InputStream is = this.getAssets().open("virtualdisplay.sh");
             FileOutputStream fos = new FileOutputStream(virtualSh)) {
            int byteCount = 0;
            byte[] buffer = new byte[1024];
            while (-1 != (byteCount = is.read(buffer))) {
                fos.write(buffer, 0, byteCount);
            }
        } catch (IOException ignored) {
        }
        String virtualDex = getExternalFilesDir(null).getPath() + "/virtualdisplay.dex";
        try (InputStream is = this.getAssets().open("virtualdisplay.dex");
             FileOutputStream fos = new FileOutputStream(virtualDex)) {
            int byteCount = 0;
            byte[] buffer = new byte[1024];
            while (-1 != (byteCount = is.read(buffer))) {
                fos.write(buffer, 0, byteCount);
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the setChecked calls below. Those calls only change views and write no
        // preferences, so the listener is not triggered by them.
        sp.registerOnSharedPreferenceChangeListener(myListener);
        isSharedPreferenceRegistered = true;
        // Default values here match the ones sizeOf falls back to for the same keys.
        virDisWidth.setText("" + sp.getInt("widthD", 1920));
        virDisHeight.setText("" + sp.getInt("heightD", 1080));
        virDisDensity.setText("" + sp.getInt("dpiD", 160));
        priDisWidth.setText("" + sp.getInt("widthP", 1080));
        priDisHeight.setText("" + sp.getInt("heightP", 1920));
        priDisDensity.setText("" + sp.getInt("dpiP", 450));
        // Restoring each switch runs its change listener when the stored state differs from the
        // view. On a fresh view, a stored primarydisplay of true re-sends the "on" broadcast and
        // shows the 10 s dialog again.
        switchStart.setChecked(sp.getBoolean("start", false));
        switchFloatControl.setChecked(sp.getBoolean("floatcontrol", false));
        switchSoftKeyboard.setChecked(sp.getBoolean("softkeyboard", false));
        switchVirDisplay.setChecked(sp.getBoolean("virtualdisplay", false));
        switchDesktop.setChecked(sp.getBoolean("desktop", false));
        switchPriDisplay.setChecked(sp.getBoolean("primarydisplay", false));
        // Re-applies the enable rule here, because setChecked with an unchanged value does not
        // reach myListener.
        if (switchStart.isChecked()) {
            switchPriDisplay.setEnabled(true);
            if (!switchDesktop.isChecked()) {
                switchVirDisplay.setEnabled(true);
            }
            if (!switchVirDisplay.isChecked()) {
                switchDesktop.setEnabled(true);
            }
            switchFloatControl.setEnabled(true);
            switchSoftKeyboard.setEnabled(true);
        } else {
            switchPriDisplay.setEnabled(false);
            switchVirDisplay.setEnabled(false);
            switchDesktop.setEnabled(false);
            switchFloatControl.setEnabled(false);
            switchSoftKeyboard.setEnabled(false);
        }
        // Sent on every resume, with no extras.
        sendBroadcast(new Intent("intent.agdisplays.check"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means preference changes made while paused are picked up only by the
        // reads in the next onResume.
        if (isSharedPreferenceRegistered)
            sp.unregisterOnSharedPreferenceChangeListener(myListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the add in onActivityResult, so the listener is not registered twice.
        if (isListenerAdded) {
            Shizuku.removeRequestPermissionResultListener(REQUEST_PERMISSION_RESULT_LISTENER);
            isListenerAdded = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A new screen asks again: onResume turns the primary display switch back on.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The number in field. A field without one (empty, or too long for an int) is filled with the
     * value stored under key, as onResume fills it, and that value is returned.
     */
    int sizeOf(EditText field, String key, int defValue) {
        // Negative or small numbers parse without error. Only the callers clamp them to 100.
        try {
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            int stored = sp.getInt(key, defValue);
            field.setText("" + stored);
            return stored;
        }
    }

    /**
     * Only code 0, from the start switch's notification request, is handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            // An empty grantResults, which Android returns when the request is cancelled, counts
            // as denied. A grant continues the chain to the overlay check with code 1, the same as
            // the start switch does.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(i, 1);
                }
            } else {
                // On denial, the app's notification settings page opens. Before Android 8, the
                // package is passed under the extras "app_package" and "app_uid" rather than
                // EXTRA_APP_PACKAGE.
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                } else {
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                }
                // onActivityResult ignores code 0, so returning from settings does not restart the
                // chain.
                startActivityForResult(intent, 0);
                Toast.makeText(this, "Please grant permission to show notification. Otherwise, it cannot be started", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is used by both the start switch and the notification grant path.
        if (requestCode == 1) {
            if (Settings.canDrawOverlays(this)) {
                if (!isListenerAdded) {
                    Shizuku.addRequestPermissionResultListener(REQUEST_PERMISSION_RESULT_LISTENER);
                    isListenerAdded = true;
                }
                try {
                    // Permission is requested only when it is missing, and the answer arrives in
                    // REQUEST_PERMISSION_RESULT_LISTENER.
                    if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                        Shizuku.requestPermission(0);
                    }
                } catch (Exception e) {
                    // The class is compared exactly, so only IllegalStateException itself, not a
                    // subclass, shows the toast to start Shizuku. Any other exception is dropped
                    // silently.
                    if (e.getClass() == IllegalStateException.class) {
                        Toast.makeText(this, "Please start Shizuku app", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Overlay permission was still denied, so the user must toggle start again to
                // retry.
                Toast.makeText(this, "Please start again and grant overlays permission. Otherwise, it cannot be started", Toast.LENGTH_LONG).show();
            }
        }
    }
}
