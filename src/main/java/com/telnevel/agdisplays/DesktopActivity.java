/*
 * Shows a fullscreen grid of launchable apps and starts whichever one is tapped. It also adds a
 * small overlay image through the window manager, visible only while this activity is paused;
 * tapping that image reopens the activity on the recorded display and hides the image again. A
 * listener on the "Settings" preferences finishes the activity whenever the "hdmi" key changes.
 * onCreate must run first, because onPause, onResume and onDestroy all use the overlay view and
 * preferences it sets up.
 */
package com.telnevel.agdisplays;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DesktopActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the window manager's default display, then used as the launch display
     * when the overlay is tapped.
     */
    int displayId = 0;
    ImageView view;
    List<ApplicationInfo> apps;
    SharedPreferences sp;
    public final SharedPreferences.OnSharedPreferenceChangeListener myListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key){
                case "hdmi":
                    // Any change to "hdmi" finishes the activity, but the listener drops itself
                    // only when the value turns false; onDestroy unregisters it in either case.
                    if (!(sharedPreferences.getBoolean("hdmi", false))) {
                        sp.unregisterOnSharedPreferenceChangeListener(myListener);
                    }
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desktop);
        // Sticky immersive mode hides the status and navigation bars, which come back briefly on a
        // swipe and then hide again.
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        GridView gridView = findViewById(R.id.gridView);

        sp= getSharedPreferences("Settings",MODE_PRIVATE);
        PackageManager pm = getPackageManager();
        // Kept in a field because the click listener indexes it by grid position, which matches
        // the adapter's positions since both use this same list.
        apps = launchableApps(pm);

        AppsAdapter appsAdapter = new AppsAdapter(this, apps);
        gridView.setAdapter(appsAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                try {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(apps.get(i).packageName);
                    if (launchIntent != null) {
                        // The launch intent is looked up again here, so a package removed after
                        // the list was built yields null and is skipped.
                        startActivity(launchIntent);//null pointer check in case package name was not found
                    }
                } catch (Exception e) {
                    // Any exception from the lookup or launch is rethrown unchecked.
                    throw new RuntimeException(e);
                }

            }
        });
        //overlay on other app
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        displayId = wm.getDefaultDisplay().getDisplayId();
        view = new ImageView(this);
        view.setImageResource(R.mipmap.ic_launcher);
        // FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets key input and touches outside the
        // small image reach the window beneath.
        WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                // TYPE_APPLICATION_OVERLAY exists from API 26; TYPE_PHONE stands before it.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.OPAQUE);
        myParams.x = -50000;
        myParams.y = 50000;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            myParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        //add cutout support

        wm.addView(view, myParams);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // Reopens this activity; from API 26 the options pin it to displayId, for example
                // the display captured when the activity was created.
                intent = new Intent(DesktopActivity.this, DesktopActivity.class);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    Bundle options = ActivityOptions.makeBasic()
                            .setLaunchDisplayId(displayId)
                            .toBundle();

                    startActivity(intent, options);
                }
                else {
                    startActivity(intent);
                }
                // Hiding the image after the tap matches onResume, which hides it again once the
                // activity is back in front.
                view.setVisibility(View.GONE);
            }
        });
        // Starts hidden because the activity is in front; onPause is what reveals it.
        view.setVisibility(View.GONE);
        sp.registerOnSharedPreferenceChangeListener(myListener);
    }

    // The installed apps with a launcher entry, sorted by label; MyService's floating control
    // lists them too.
    static List<ApplicationInfo> launchableApps(PackageManager pm) {
        List<ApplicationInfo> apps = new ArrayList<>();
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);


        for (ApplicationInfo app : installedApps) {
            // Keeps only packages that have a launcher entry, so services and libraries without a
            // launch intent never reach the grid.
            if (pm.getLaunchIntentForPackage(app.packageName) != null) {
                apps.add(app);
            }
        }
        // Sorts by the label the PackageManager reports, which is the same text the adapter shows.
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
        return apps;
    }

    // Show the overlay button while another app is in front, so the desktop can be reopened.
    @Override
    protected void onPause() {
        super.onPause();
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the preference registration in onCreate, so a destroyed activity no longer
        // finishes on "hdmi" changes; the next line removes the overlay window, which would
        // otherwise outlive the activity.
        sp.unregisterOnSharedPreferenceChangeListener(myListener);
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(view);
    }
}
