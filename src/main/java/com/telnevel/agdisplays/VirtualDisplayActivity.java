/*
 * Shows a full-screen surface with the system bars hidden and the screen kept on, and closes
 * itself on a long swipe or whenever it is paused. While it is visible it broadcasts
 * "intent.floatcontrol.off" and "intent.black.on"; on pause it broadcasts "intent.floatcontrol.on"
 * and then finishes.
 */
package com.telnevel.agdisplays;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class VirtualDisplayActivity extends AppCompatActivity  {
    boolean isShizukuRunning = true;
    boolean isShizukuGranted = false;
    SurfaceView surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_display);
        surface = findViewById(R.id.surfaceView);

        View decorView = getWindow().getDecorView();
        // Immersive full screen; 0x04000000 is a hidden system UI flag
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 0x04000000;
        decorView.setSystemUiVisibility(uiOptions);

        surface.setKeepScreenOn(true);
    }

    /**
     * Touch-down point kept for comparison with the lift point; values stay from the previous
     * gesture until the next down.
     */
    float x1 = 0, x2 = 0, y1 = 0, y2 = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                y1 = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                y2 = event.getY();

                // 判断滑动距离
                float x = x2 - x1;
                float y = y2 - y1;
                // Movement beyond 150 pixels on either axis closes the activity, e.g. down
                // (100,100) and up (100,300) gives y = 200 and finishes, while a drift of (40,-20)
                // does not.
                if (x > 150 || x < -150  || y > 150 || y < -150) {
                    finish();
                    break;
                }
        }
        // The event is still passed on whether or not finish was called.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sendBroadcast(new Intent("intent.floatcontrol.on"));
        // The activity never stays in the background.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendBroadcast(new Intent("intent.floatcontrol.off"));
        sendBroadcast(new Intent("intent.black.on"));
    }
}
